package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

/**
 * Each method checks its parameters, packs one device command, exchanges it through comm, checks
 * the response code and then parses the payload. Nothing is sent when a parameter check fails.
 */
public class HardLib extends BaseHardLib{

	/**
	 * command S4
	 * 
	 * Symmetric decryption of data.
	 * 
	 * @param encFlag
	 * @param keyType
	 * @param key
	 * @param deriveFactor
	 * @param sessionKeyFlag
	 * @param sessionKeyFactor
	 * @param paddingFlag
	 * @param iv
	 * @param data
	 * @return
	 * @throws TAException
	 */
	
	public byte[] symmDecryptData(int encFlag, int keyType, Object key, String deriveFactor,
			int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iv,
			byte[] data) throws TAException{

		
		/* 判断 encFlag */
		switch (encFlag){
			case 0x00:
				// With encFlag 0 no IV is sent. The empty string makes the trailing writeString
				// add nothing. Flags 1 to 3 require a non-null IV, but its length is not checked
				// here.
				iv = "";
				break;
			case 0x01:
			case 0x02:
			case 0x03:
				if (iv == null) {
					Logger.appendError("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
					throw new TAException("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
				}
				break;
			default:
				Logger.appendError("Value of parameter encFlag <%d> Invalid.", encFlag);
				throw new TAException("Value of parameter encFlag <%d> Invalid.", encFlag);
		}
		
		/* 判断 keyType如下 */
		if (!Driver.KeyType.hasValue(keyType)){
			Logger.appendError("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}

		/* 转换keyStr */
		String keyStr = null; 
		if (key instanceof Integer){
			if ((Integer)key < 1){
				Logger.appendError("Value of parameter rsaKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '2048'");
			}
			// An integer key is sent as 'K' plus a four-digit index, for example 7 becomes
			// "K0007". A String key is sent unchanged.
			keyStr = String.format("K%04d", (Integer)key);
		} else if (key instanceof String){
			keyStr = (String)key;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		
		// deriveTimes stays 0 when no deriveFactor is given, so the derivation count field is sent
		// as "00".
		int deriveTimes = 0;
		if (deriveFactor != null){
			// Each derivation level takes 32 characters of deriveFactor, and at most 8 levels are
			// allowed. For example, 64 characters give deriveTimes 2, and 256 characters is the
			// maximum. An empty string gives 0 levels.
			deriveTimes = deriveFactor.length() / 32;
			if ((deriveFactor.length() % 32 != 0)||(deriveTimes > 8)){
				Logger.appendError("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
			}
		} else {
			deriveFactor = ""; /* null导致后面拼包异常 */
		}
		
		/* 会话密钥 */
		switch (sessionKeyFlag){
			// Flags 0, 3 and 4 send no session factor. Flag 1 needs exactly 16 characters, and
			// flags 2 and 5 need exactly 32.
			case 0x00:
			case 0x03:
			case 0x04:
				sessionKeyFactor = "";
				break;
			case 0x01:
				if (sessionKeyFactor == null){
					Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
					throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				}
				if (sessionKeyFactor.length() != 16){
					Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
					throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				}
				break;
			case 0x02:
				if (sessionKeyFactor == null){
					Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
					throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				}
				if (sessionKeyFactor.length() != 32){
					Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
					throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				}
				break;
			case 0x05:
				if (sessionKeyFactor == null){
					Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
					throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				}
				if (sessionKeyFactor.length() != 32){
					Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
					throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				}
				break;
			default:
				Logger.appendError("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
		}
		
		/* 填充 */
		if ((paddingFlag < 0 && paddingFlag > 0x05) && (paddingFlag < 0x0A && paddingFlag > 0x0B)){
			Logger.appendError("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}
		// Field order is encFlag (2 hex), keyType (3 hex), key, deriveTimes (2 hex), deriveFactor,
		// sessionKeyFlag, sessionKeyFactor, paddingFlag, then data length as 4 hex digits. For
		// example, 300 bytes is sent as "012C". Data bytes and then the IV follow the header, so
		// the IV must be written last.
		Bytes bytes = Driver.Commands.CommandS4.packageBuffer("%02X%03X%s%02X%s%02X%s%02X%04X", 
				encFlag, keyType, keyStr, deriveTimes, deriveFactor, sessionKeyFlag, sessionKeyFactor, paddingFlag, data.length);
		bytes.writeBytes(data);
		bytes.writeString(iv);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandS4.checkResponse(rsp);
		// A non-zero response code is mapped to a device error and thrown, so no partial result is
		// ever returned.
		if (rc != 0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		bytes = new Bytes(rsp);
		// The first 4 bytes of the response are skipped before the length field is read.
		bytes.setOffset(4);
		int length = bytes.ReadInteger(4, 16);
		if (length < 0){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		byte[] ret = bytes.ReadByteArray();
		// A declared length of 0 always yields an empty array, whatever bytes remain after the
		// length field. Any other length must match the remaining byte count exactly.
		if (length == 0){
			ret = new byte[0];
		}
		if (length != ret.length){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;	
	}
	
	/**
	 * Command S0 computes a MAC over data and returns it as a string of length*2 characters. Any
	 * extra data in the response must be exactly 16 characters, or the call fails.
	 */
	public String symmCalculateMac(int macMode, int valueFlag, int keyType, Object key, String deriveFactor,
			int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iv,
			byte[] data) throws TAException{
		String ret = null;

		switch (macMode){
			case 0x01:
			case 0x03:
				if (valueFlag > 80 || valueFlag < 0x00) {
					Logger.appendError("Value of parameter valueFlag <%#X> Invalied.", valueFlag);
					throw new TAException("Value of parameter valueFlag <%#X> Invalied.", valueFlag);
				}
				break;
			case 11:
				if (valueFlag > 80 || valueFlag < 0x00) {
					Logger.appendError("Value of parameter valueFlag <%#X> Invalied.", valueFlag);
					throw new TAException("Value of parameter valueFlag <%#X> Invalied.", valueFlag);
				}
				break;
			default:
				Logger.appendError("Value of parameter encFlag <%d> Invalid.", macMode);
				throw new TAException("Value of parameter encFlag <%d> Invalid.", macMode);
		}
		
		/* 判断 keyType */
		if (!Driver.KeyType.hasValue(keyType)){
			Logger.appendError("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}
		
		/* 转换keyStr */
		String keyStr = null; 
		if (key instanceof Integer){
			if (((Integer)key > 2048) || ((Integer)key < 1)){
				Logger.appendError("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			keyStr = String.format("K%04d", (Integer)key);
		} else if (key instanceof String){
			keyStr = (String)key;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		
		int deriveTimes = 0;
		if (deriveFactor != null){
			deriveTimes = deriveFactor.length() / 32;
			if ((deriveFactor.length() % 32 != 0)||(deriveTimes > 8)){
				Logger.appendError("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
			}
		} else {
			deriveFactor = ""; /* null导致后面拼包异常 */
		}	
		
		
		/* 会话密钥 */
		switch (sessionKeyFlag){
			case 0x00:
			case 0x03:
			case 0x04:
				sessionKeyFactor = "";
				break;
			case 0x01:
				if (sessionKeyFactor == null){
					Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
					throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				}
				if (sessionKeyFactor.length() != 16){
					Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
					throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				}
				break;
			case 0x02:
				if (sessionKeyFactor == null){
					Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
					throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				}
				if (sessionKeyFactor.length() != 32){
					Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
					throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				}
				break;
			case 0x05:
				if (sessionKeyFactor == null){
					Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
					throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				}
				if (sessionKeyFactor.length() != 32){
					Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
					throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
				}
				break;
			default:
				Logger.appendError("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
		}
		
		/* 填充 */
		if ((paddingFlag < 0 && paddingFlag > 0x05) && (paddingFlag < 0x0A && paddingFlag > 0x0B)){
			Logger.appendError("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}
		
		// Only MAC modes 1 and 3 send an IV, and it must be 16 or 32 characters. Mode 11 sends an
		// empty IV.
		if (macMode != 0x01 && macMode != 0x03){
			iv = new String();
		} else {
			if (iv.length() != 16 && iv.length() != 32){
				Logger.appendError("Value of parameter IV <%s> Invalid.", iv);
				throw new TAException("Value of parameter IV <%s> Invalid.", iv);
			}
		}
		
		// macMode and valueFlag are sent as two decimal digits, unlike the hex fields after them.
		// Mode 11 is sent as "11" and valueFlag 80 as "80". The 0..80 check keeps valueFlag within
		// two digits.
		Bytes bytes = Driver.Commands.CommandS0.packageBuffer("%02d%02d%03X%s%02X%s%02X%s%02X%04X", 
				macMode, valueFlag, keyType, keyStr, deriveTimes, deriveFactor, sessionKeyFlag, sessionKeyFactor, paddingFlag, data.length);
		bytes.writeBytes(data);
		bytes.writeString(iv);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandS0.checkResponse(rsp);
		if (rc != 0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
	
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		
		// The MAC length in bytes is the last decimal digit of valueFlag, and a digit of 0 means
		// 16 bytes. For example, valueFlag 8 gives 8 and valueFlag 20 gives 16.
		int length = (valueFlag%10 == 0) ? 16 : valueFlag%10;
		if (length == 0) length = 16;
		
		// Two response characters are read per MAC byte, so an 8-byte MAC takes 16 characters and
		// the default 16-byte MAC takes 32.
		ret = bytes.ReadString(length * 2);
		if (ret == null){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		
		/* 响应中若还有剩余数据，视为管理密钥加密下的MAC并校验其长度 */
		String encryptMAC = null;
		if (bytes.remainLength() != 0){
			encryptMAC = bytes.ReadString();
			if (encryptMAC.length() != 16){
				Logger.appendError("MAC ciphertext Length Faild.<%d>", encryptMAC.length());
				throw new TAException("MAC ciphertext Length Faild.<%d>", encryptMAC.length());
			}
		}
		return ret;
	}
	
	/**
	 * command 3A
	 * @param rsaKey
	 * @param paddingMode
	 * @param data
	 * @return
	 * @throws TAException
	 */
	public byte[] rsaEncryptData(Object rsaKey, int paddingMode, byte[] data) throws TAException {
		if (paddingMode != 0 && paddingMode != 1) {
			Logger.appendError("Value of parameter padFlag Invalid, '0' or '1'.");
			throw new TAException("Type of parameter rsaKey Invalid, '0' or '1'.");
		}
		if (data == null) {
			Logger.appendError("Value of parameter data Invalid, cannot be null.");
			throw new TAException("Value of parameter data Invalid, cannot be null.");
		}
		// The header is "01", then paddingMode as 2 decimal digits, then the data length as 4
		// decimal digits. For example, mode 1 with 100 bytes gives "01010100". The key reference
		// must be appended after the data.
		Bytes bytes = Driver.Commands.Command3A.packageBuffer(String.format("01%02d%04d", paddingMode, data.length).getBytes(), data);
		byte[] msg = null;
		if (rsaKey instanceof Integer) {
			if ((Integer) rsaKey > 64 || (Integer) rsaKey < 1) {
				Logger.appendError("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			// A stored key is referenced by index, for example 5 becomes ";K0005". A key passed as
			// bytes is sent as the ";K9999" marker followed by those bytes.
			bytes.writeString(String.format(";K%04d", (Integer) rsaKey));
			msg = bytes.getBytes();
		} else if (rsaKey instanceof byte[]) {
			bytes.appendBuffer(String.format(";K9999").getBytes(), (byte[]) rsaKey);
			msg = bytes.getBytes();
		} else {
			Logger.appendError("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.Command3A.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The declared length must equal the number of bytes that follow it. Otherwise the
		// response is rejected rather than returned truncated or padded.
		int length = bytes.ReadInteger(4);
		byte[] ret = bytes.ReadByteArray();
		if (ret.length != length) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		
		return ret;
	}
	
	/**
	 * command 3A with OAEP data and MGF hash algorithm
	 * @param mgfHashAlg
	 * @param OAEPData
	 * @param indata
	 * @param rsaKey
	 * @return
	 * @throws TAException
	 */
	public byte[] rsaEncryptData_3A(int mgfHashAlg, byte[] OAEPData, byte[] indata, Object rsaKey) throws TAException {
		switch (mgfHashAlg){
			case 0x01:
			case 0x02:
			case 0x05:
			case 0x06:
			case 0x07:
			case 0x08:
				// The OAEPData length is sent as two decimal digits, so 99 bytes is the largest
				// value that fits. Empty indata is rejected along with null.
				if (OAEPData.length > 99){
					Logger.appendError("Value of parameter OAEPData <%d> Invalid ", OAEPData.length);
					throw new TAException("Type of parameter OAEPData <%d> Invalid ", OAEPData.length);
				}
				if (indata == null || indata.length == 0){
					Logger.appendError("Value of parameter indata Invalid, cannot be null.");
					throw new TAException("Value of parameter indata Invalid, cannot be null.");
				}
				break;
			default:
				Logger.appendError("Value of parameter mgfHashAlg <%d> Invalid", mgfHashAlg);
				throw new TAException("Value of parameter mgfHashAlg <%d> Invalid", mgfHashAlg);
		}
		
		
		// The header is "010201", then mgfHashAlg and the OAEPData length as two decimal digits
		// each, then the OAEPData bytes. For example, mgfHashAlg 2 with empty OAEPData gives
		// "0102010200". The indata block follows after a ';' separator, with its length as 4
		// decimal digits.
		Bytes bytes = Driver.Commands.Command3A.packageBuffer(String.format("010201%02d%02d", mgfHashAlg, OAEPData.length).getBytes(), OAEPData);
		bytes.writeString(";");
		bytes.writeString("%04d", indata.length);
		bytes.writeBytes(indata);
		
		byte[] msg = null;
		if (rsaKey instanceof Integer) {
			if ((Integer) rsaKey > 64 || (Integer) rsaKey < 1) {
				Logger.appendError("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			bytes.writeString(String.format(";K%04d", (Integer) rsaKey));
			msg = bytes.getBytes();
		} else if (rsaKey instanceof byte[]) {
			bytes.appendBuffer(String.format(";K9999").getBytes(), (byte[]) rsaKey);
			msg = bytes.getBytes();
		} else {
			Logger.appendError("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.Command3A.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int length = bytes.ReadInteger(4);
		byte[] ret = bytes.ReadByteArray();
		if (ret.length != length) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}	
		return ret;
	}
	
	
	
}
