package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

/**
 * These are device commands for the SJJ1310. Each method validates its arguments, packs the
 * request, exchanges it through comm.buffSwap, checks the response code, and then reads fields
 * from a fixed offset.
 */
public class HardLib extends BaseHardLib{
	
	/**
	 * <p>Description: AES-MAC计算指令</p>
	 */
	public String[] S6_generateAESMAC(int algType, int valueType, int srcKeyType, Object srcKey,
			String disperFactor, int sessionType, String sessionFactor, int padFlag,
			byte[] inData, String IV, char keyFlag, int keyType) throws TAException {
		// Null factors become empty strings so the length checks work and "%s" writes nothing
		// instead of "null".
		if(disperFactor == null){
			disperFactor = "";
		}
		if(sessionFactor == null){
			sessionFactor = "";
		}
		if(!Driver.KeyType.hasValue(srcKeyType)){
			Logger.appendError("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}
		if(!Driver.KeyType.hasValue(keyType)){
			Logger.appendError("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}
		String srcKeyStr = null;
		if (srcKey instanceof Integer) {
			if((Integer) srcKey>2048||(Integer) srcKey<1){
				Logger.appendError("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
			}
			// An Integer index becomes "K" plus 4 digits, so 7 gives "K0007". A String is passed
			// through unchanged as a key reference.
			srcKeyStr = String.format("K%04d", (int)srcKey);
		}else  if (srcKey instanceof String) {
			srcKeyStr = (String) srcKey;
		}else{
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		// The dispersion factor must be empty or a multiple of 16 characters.
		if(disperFactor.length()!=0&&disperFactor.length()%16!=0){
			Logger.appendError("Value of parameter disperFactor <null> Invalid.", disperFactor);
			throw new TAException("Value of parameter disperFactor <null> Invalid.", disperFactor);
		}
		if(!(sessionType>=0&&sessionType<=5)){
			Logger.appendError("Value of parameter sessionType <%d> Invalid.", sessionType);
			throw new TAException("Value of parameter sessionType <%d> Invalid.", sessionType);
		}
		// These session types need a 16- or 32-character session factor.
		if((sessionType==1||sessionType==2||sessionType==5)&&(!(sessionFactor.length()==16||sessionFactor.length()==32))){
			Logger.appendError("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
			throw new TAException("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
		}
		if((padFlag>5)&&(padFlag<10)&&(padFlag>11)){
			Logger.appendError("Value of parameter padFlag <%d> Invalid.", padFlag);
			throw new TAException("Value of parameter padFlag <%d> Invalid.", padFlag);
		}
		if(inData.length==0){
			Logger.appendError("Value of parameter inData <null> Invalid.", inData);
			throw new TAException("Value of parameter inData <null> Invalid.", inData);
		}
		if(IV.length() != 32){
			Logger.appendError("Value of parameter IV <%s> Invalid.", IV);
			throw new TAException("Value of parameter IV <%s> Invalid.", IV);
		}
		byte[] msg = null;
		byte[] rsp = null;
		Bytes bytes = null;
		if((sessionType==1||sessionType==2||sessionType==5)){
			// The factor count is the factor length divided by 32, so 64 characters give "02". The
			// data length is 4 hex digits, so 300 bytes give "012C". The session factor field is
			// present only for session types 1, 2 and 5.
			bytes = Driver.Commands.CommandS6.packageBuffer("%02d%02d%03X%s%02d%s%02d%s%02d%04X", algType, valueType,
					srcKeyType, srcKeyStr, disperFactor.length() / 32, disperFactor, sessionType,
					sessionFactor, padFlag, inData.length);
			bytes.writeBytes(inData);
			bytes.writeString(IV);
			bytes.writeString("%c%03X", keyFlag, keyType);
		}else {
			bytes = Driver.Commands.CommandS6.packageBuffer("%02d%02d%03X%s%02d%s%02d%02d%04X", algType, valueType,
					srcKeyType, srcKeyStr, disperFactor.length() / 32, disperFactor, sessionType,
					padFlag, inData.length);
			bytes.writeBytes(inData);
			bytes.writeString(IV);
			bytes.writeString("%c%03X", keyFlag, keyType);
		}
		msg = bytes.getBytes();
		rsp = comm.buffSwap(msg);
		// A nonzero response code is mapped through Driver.ErrorCodes and thrown, and no body
		// fields are read in that case.
		int rc = Driver.Commands.CommandS6.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		String[] ret = new String[2];
		bytes = new Bytes(rsp);
		// Fields start after the first 4 bytes. The last 16 characters are the check value and the
		// rest is the MAC, so 48 remaining characters give a 32-character MAC.
		bytes.setOffset(4);
		ret[0] = bytes.ReadString(bytes.remainLength() - 16);
		// A null read is treated as a malformed response.
		if(ret[0] == null){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret[1] = bytes.ReadString();
		if(ret[1].length()>16){
			Logger.appendError("response of key check Value Faild.<%s>",ret[1]);
			throw new TAException("response of key check Value Faild.<%s>",ret[1]);
		}
		return ret;
	}
	
	public String[] PH_generatePhash(int hashFlag, int keyType, Object key, byte[] seedData,
			int PHASHtype, char keyFlag) throws TAException {
		if(!Driver.KeyType.hasValue(keyType)){
			Logger.appendError("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}
		if(!Driver.KeyType.hasValue(PHASHtype)){
			Logger.appendError("Value of parameter PHASHtype <%#X> Invalid.", PHASHtype);
			throw new TAException("Value of parameter PHASHtype <%#X> Invalid.", PHASHtype);
		}
		String srcKeyStr = null;
		if (key instanceof Integer) {
			if((Integer) key>2048||(Integer) key<1){
				Logger.appendError("Value of parameter key Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter key Invalid, between '1' and '2048'");
			}
			srcKeyStr = String.format("K%04d", (int)key);
		}else  if (key instanceof String) {
			srcKeyStr = (String) key;
		}else{
			Logger.appendError("Type of parameter key Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter key Invalid, 'int' or 'String'.");
		}
		Bytes bytes = null;
		byte[] msg = null;
		byte[] rsp = null;
		// The seed length here is 4 decimal digits, unlike the hex length in S6, so 300 bytes give
		// "0300".
		bytes = Driver.Commands.CommandPH.packageBuffer("%02d%03X%s%04d", hashFlag, keyType, srcKeyStr, seedData.length);
		bytes.writeBytes(seedData);
		bytes.writeString("%03X%c", PHASHtype, keyFlag);
		msg = bytes.getBytes();
		rsp = comm.buffSwap(msg);
		String[] result = new String[2];
        
		int rc = Driver.Commands.CommandPH.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The trailing 16 characters are the check value. The part before them must be 16, 33 or
		// 49 characters long.
		int cipher = bytes.remainLength() - 16;
		result[0] = bytes.ReadString(cipher);
		if (result[0] == null || !(result[0].length() == 16 || result[0].length() == 33 || result[0].length() == 49)){
			Logger.appendError(ErrorCodes.FRMERR_SOCKET, "Response Buffer abnormal.");
			throw new TAException(ErrorCodes.FRMERR_SOCKET, "Response Buffer abnormal.");
		}
		result[1] = bytes.ReadString();
		if (result[1] == null || result[1].length() != 16){
			Logger.appendError(ErrorCodes.FRMERR_SOCKET, "Response Buffer abnormal.");
			throw new TAException(ErrorCodes.FRMERR_SOCKET, "Response Buffer abnormal.");
        }
        
		return result;
    }

	public String[] N6_TransferPinCipherAsymm2Zpk(int asymmAlg, Object privateKey, int pinCipherType, int padFlagAsymm,
			Object zpk, int pinblockType, String pan, byte[] srcPinCipher,char T,int macType,int macPad)
					throws TAException {
		if(privateKey==null){
			Logger.appendError("Value of parameter privateKey<"+privateKey+"> Invalid.");
			throw new TAException("Value of parameter privateKey<"+privateKey+"> Invalid.");
		}
		String privateKeyStr = null;
		if (privateKey instanceof Integer) {
			if((Integer) privateKey>64||(Integer) privateKey<1){
				Logger.appendError("Value of parameter privateKey Invalid, between 64 and 1");
				throw new TAException("Value of parameter privateKey Invalid, between 64 and 1");
			}
			// Private key indexes have no "K" prefix, so 5 becomes "0005".
			privateKeyStr = String.format("%04d", (int)privateKey);
		}else  if (privateKey instanceof byte[]) {
			// A byte[] private key is sent under the index "9999", followed by its 4-digit length
			// and the raw key bytes.
			privateKeyStr = "9999";
		}else{
			Logger.appendError("DataType of parameter privateKey Invalid, "+privateKey.getClass().getName());
			throw new TAException("DataType of parameter privateKey Invalid, "+privateKey.getClass().getName());
		}
		if(pinCipherType!=1&&pinCipherType!=0&&pinCipherType!=2){
			Logger.appendError("Value of parameter pinCipherType<%d> Invalid.",pinCipherType);
			throw new TAException("Value of parameter pinCipherType<%d> Invalid.",pinCipherType);
		}
		
		String zpkStr = null;
		if (zpk instanceof Integer) {
			if((Integer) zpk>2048||(Integer) zpk<1){
				Logger.appendError("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
			}
			zpkStr = String.format("K%04d", (int)zpk);
		}else  if (zpk instanceof String) {
			zpkStr = (String) zpk;
		}
		// A null PAN is sent as an empty field with length "00".
		if(pan==null){
			pan = new String();
		}
		if(srcPinCipher==null){
			Logger.appendError("Value of parameter srcPinCipher<"+srcPinCipher+"> Invalid.");
			throw new TAException("Value of parameter srcPinCipher<"+srcPinCipher+"> Invalid.");
		}
		byte[] msg = null;
		byte[] rsp = null;
		Bytes bytes = null;
		bytes = Driver.Commands.CommandN6.packageBuffer("%02d%s", asymmAlg, privateKeyStr);
		if(!(privateKey instanceof Integer)){
			bytes.writeString("%04d", ((byte[])privateKey).length);
			bytes.writeBytes((byte[])privateKey);
		}
		// Only algorithms 0x01 and 0x07 are accepted, and only 0x01 sends padFlagAsymm. An unknown
		// value throws after the key has been written to the buffer, but before anything is sent.
		switch (asymmAlg) {
		
		case 0x01:
			bytes.writeString("%02d%02d%s%02d%02d%s%04d", pinCipherType, padFlagAsymm, zpkStr,
					pinblockType, pan.length(), pan, srcPinCipher.length);
			break;

		case 0x07:
			bytes.writeString("%02d%s%02d%02d%s%04d", pinCipherType, zpkStr, pinblockType,
					pan.length(), pan, srcPinCipher.length);
			break;

		default:
			Logger.appendError("Value of parameter asymmAlg<%d> Invalid.",asymmAlg);
			throw new TAException("Value of parameter asymmAlg<%d> Invalid.",asymmAlg);
		}
		bytes.writeBytes(srcPinCipher);
		// The result size is set before sending and drives the parsing below. pinCipherType 0 or 2
		// returns two fields and type 1 returns one. A 'T' flag adds one slot for the MAC, so the
		// size is 1, 2 or 3.
		String[] ret = new String[pinCipherType==0||pinCipherType==2?2:1];
		// MAC type and padding are sent as two hex digits each.
		if(T=='T'){
			bytes.writeString("%c%02X%02X", T, macType, macPad);
			ret = new String[ret.length+1];
		}
		msg = bytes.getBytes();
		rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandN6.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		// This response has a 6-byte header, not 4 as in the other commands. Each field carries a
		// 2-digit length in bytes and is read as twice that many hex characters, so a length of 08
		// gives 16 characters.
		bytes.setOffset(6);
		int len = bytes.ReadInteger(2);
		ret[0] = bytes.ReadString(len * 2);
		if(ret.length == 2){
			if(pinCipherType==0||pinCipherType==2){
				len = bytes.ReadInteger(2);
				ret[1] = bytes.ReadString(len * 2);
			}else{
				// Two slots with pinCipherType 1 means the second slot is the MAC, read to the end
				// and required to be 16 or 32 characters.
				ret[1] = bytes.ReadString();
				if(ret[1].length()!=16&&ret[1].length()!=32){
					Logger.appendError("response of MAC.length Faild.<%d>",ret[1].length());
					throw new TAException("response of MAC.length Faild.<%d>",ret[1].length());
				}
			}
		}
		// Three slots means two length-prefixed fields and then the MAC.
		if(ret.length == 3){
			len = bytes.ReadInteger(2);
			ret[1] = bytes.ReadString(len * 2);
			ret[2] = bytes.ReadString();
			if(ret[2].length()!=16&&ret[2].length()!=32){
				Logger.appendError("response of MAC.length Faild.<%d>",ret[2].length());
				throw new TAException("response of MAC.length Faild.<%d>",ret[2].length());
			}
		}
		
		return ret;
	}

	public String CL_keyCheck(int keyType, Object key, int hash) throws TAException {
		if(!Driver.KeyType.hasValue(keyType)){
			Logger.appendError("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}
		String zmkKeyStr = null;
		if (key instanceof Integer) {
			if((Integer) key>2048||(Integer) key<1){
				Logger.appendError("Value of parameter zmkKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkKeyIndex Invalid, between '1' and '2048'");
			}
			zmkKeyStr = String.format("K%04d", (int)key);
		}else  if (key instanceof String) {
			zmkKeyStr = (String) key;
		}else{
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		Bytes bytes = null;
		byte[] msg = null;
		byte[] rsp = null;
		bytes = Driver.Commands.CommandCL.packageBuffer("%03X%s%02d", keyType,zmkKeyStr,hash);
		msg = bytes.getBytes();
		rsp = comm.buffSwap(msg);
		String result = null;
		int rc = Driver.Commands.CommandCL.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		result = bytes.ReadString();
		// The key check value must be exactly 16 characters.
		if(result.length()!=16){
			Logger.appendError("Length of KeyCheck Faild.<%d>",result.length());
			throw new TAException("Length of KeyCheck Faild.<%d>",result.length());
		}
		return result;
	}

	public String P6_ZPKEncryptPIN(Object key, String PIN, int PINBLOCK, String PAN)
			throws TAException {
		
		String srcKeyStr = null;
		if (key instanceof Integer) {
			if((Integer) key>2048||(Integer) key<1){
				Logger.appendError("Value of parameter key Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter key Invalid, between '1' and '2048'");
			}
			srcKeyStr = String.format("K%04d", (int)key);
		}else  if (key instanceof String) {
			srcKeyStr = (String) key;
		}else{
			Logger.appendError("Type of parameter key Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter key Invalid, 'int' or 'String'.");
		}
		// PIN block format 2 limits the PAN to 16 characters; other formats allow up to 24.
		if(PINBLOCK==2&&PAN.length()>16){
			Logger.appendError("Length of PAN Invalid.<%d>",PAN.length());
			throw new TAException("Length of PAN Invalid.<%d>",PAN.length());
		}else if(PAN.length()>24){
			Logger.appendError("Length of PAN Invalid.<%d>",PAN.length());
			throw new TAException("Length of PAN Invalid.<%d>",PAN.length());
		}
		Bytes bytes = null;
		byte[] msg = null;
		byte[] rsp = null;
		// The PIN and PAN are each preceded by their character count as 2 decimal digits.
		bytes = Driver.Commands.CommandP6.packageBuffer("%s%02d%s%02d%02d%s", srcKeyStr,PIN.length(),PIN,PINBLOCK,PAN.length(),PAN);
		msg = bytes.getBytes();
		rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandP6.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The length is in bytes and is read as twice as many hex characters.
		int length = bytes.ReadInteger(2);
		String result = bytes.ReadString(length*2);
		return result;
	}

	public String[] P7_TransferZpkPIN(Object zpkKey, int keyType, Object key, String srcPIN,
			int srcPINBLOCK, String srcPAN, int PINBLOCK, String PAN) throws TAException {

		String ZPK = null;
		if (zpkKey instanceof Integer) {
			if((Integer) zpkKey>2048||(Integer) zpkKey<1){
				Logger.appendError("Value of parameter zpkKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zpkKey Invalid, between '1' and '2048'");
			}
			ZPK = String.format("K%04d", (int)zpkKey);
		}else  if (zpkKey instanceof String) {
			ZPK = (String) zpkKey;
		}else{
			Logger.appendError("Type of parameter zpkKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zpkKey Invalid, 'int' or 'String'.");
		}
		if(!Driver.KeyType.hasValue(keyType)){
			Logger.appendError("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}
		String encKey = null;
		if (key instanceof Integer) {
			if((Integer) key>2048||(Integer) key<1){
				Logger.appendError("Value of parameter key Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter key Invalid, between '1' and '2048'");
			}
			encKey = String.format("K%04d", (int)key);
		}else  if (key instanceof String) {
			encKey = (String) key;
		}else{
			Logger.appendError("Type of parameter key Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter key Invalid, 'int' or 'String'.");
		}
		if(srcPINBLOCK==2&&srcPAN.length()>16){
			Logger.appendError("Length of srcPAN Invalid.<%d>",srcPAN.length());
			throw new TAException("Length of srcPAN Invalid.<%d>",srcPAN.length());
		}else if(srcPAN.length()>24){
			Logger.appendError("Length of srcPAN Invalid.<%d>",srcPAN.length());
			throw new TAException("Length of srcPAN Invalid.<%d>",srcPAN.length());
		}
		if(PINBLOCK==2&&PAN.length()>16){
			Logger.appendError("Length of PAN Invalid.<%d>",PAN.length());
			throw new TAException("Length of PAN Invalid.<%d>",PAN.length());
		}else if(PAN.length()>24){
			Logger.appendError("Length of PAN Invalid.<%d>",PAN.length());
			throw new TAException("Length of PAN Invalid.<%d>",PAN.length());
		}
		Bytes bytes = null;
		byte[] msg = null;
		byte[] rsp = null;

		// The source PIN length is sent as half its character count, so 16 hex characters give
		// "08".
		bytes = Driver.Commands.CommandP7.packageBuffer("%s%03X%s%02d%s%02d%02d%s%02d%02d%s", ZPK,keyType,encKey,srcPIN.length()/2,srcPIN,srcPINBLOCK,srcPAN.length(),srcPAN,PINBLOCK,PAN.length(),PAN);
		msg = bytes.getBytes();
		rsp = comm.buffSwap(msg);
		String[] result = new String[2];
		int rc = Driver.Commands.CommandP7.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The first field is a 2-digit number returned as text. It is followed by a
		// length-prefixed ciphertext read as length*2 characters.
		result[0] = String.valueOf(bytes.ReadInteger(2));
		int pinEncLength = bytes.ReadInteger(2);
		result[1] = bytes.ReadString(pinEncLength*2);
		return result;
	}
	
}
