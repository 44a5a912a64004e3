package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

/**
 * Sends commands to the device through this.comm.buffSwap. Every method follows the same order:
 * check the arguments, build the request, swap buffers, check the response code, then parse. Any
 * failure is logged and then thrown as a TAException.
 */
public class HardLib extends BaseHardLib
{
	//GCM加密命令（XC）
	public String[] gcmEnc_XC(int hashAlgFlag, int keyType, Object AESKey, String random, String seed, String IV, String Plaintext, String Sntv ) throws TAException
	{
		if (keyType != 0x109){
			Logger.appendError("Value of parameter keyType <%d> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid.", keyType);	
		} 
		// An Integer key is only range-checked here. A String key goes into the command with no
		// check of its content or length.
		if (AESKey instanceof Integer) {
			if (((int)AESKey) > 2048 || ((int)AESKey)< 1) {
				Logger.appendError("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
			}
		}else if (!(AESKey instanceof String)) {
			Logger.appendError("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
			throw new TAException("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
		}
		// Every hex input must be 1 to 1984 characters, at most 992 bytes, so each count fits the
		// four-digit field. A null argument fails here with a NullPointerException, not a
		// TAException.
		if (random.length() < 1 || random.length() > 2*992){
			Logger.appendError("Value of parameter random <%s> Invalid.", random);
			throw new TAException("Value of parameter random <%s> Invalid.", random);	
		} 
		if (seed.length() < 1 || seed.length() > 2*992 ){
			Logger.appendError("Value of parameter seed <%s> Invalid.", seed);
			throw new TAException("Value of parameter seed <%s> Invalid.", seed);	
		} 
		if (IV.length() < 1 || IV.length() > 2*992){
			Logger.appendError("Value of parameter IV <%s> Invalid.", IV);
			throw new TAException("Value of parameter IV <%s> Invalid.", IV);	
		} 
		if (Plaintext.length() < 1 || Plaintext.length() > 2*992){
			Logger.appendError("Value of parameter Plaintext <%s> Invalid.", Plaintext);
			throw new TAException("Value of parameter Plaintext <%s> Invalid.", Plaintext);	
		} 
		if (Sntv.length() < 1 || Sntv.length() > 2*992){
			Logger.appendError("Value of parameter Sntv <%s> Invalid.", Sntv);
			throw new TAException("Value of parameter Sntv <%s> Invalid.", Sntv);	
		} 
		// Each hex string is preceded by its byte count, length/2, as four decimal digits. A
		// 1984-character Plaintext, the upper bound, gives "0992". keyType 0x109 under %03X
		// becomes "109".
		Bytes bytes = Driver.Commands.CommandXC.packageBuffer("%02d%03X%s%04d%s%04d%s%04d%s%04d%s%04d%s", hashAlgFlag, keyType, AESKey, random.length()/2, random,  seed.length()/2, seed, IV.length()/2, IV,  Plaintext.length()/2, Plaintext, Sntv.length()/2, Sntv);
		byte[] msg = bytes.getBytes();
		
		byte[] rsp = this.comm.buffSwap(msg);
		
		int rc = Driver.Commands.CommandXC.checkResponse(rsp);
		// A nonzero code from checkResponse is mapped through Driver.ErrorCodes, logged and
		// thrown. Nothing is parsed from a failed response.
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		// The result is the hex text wrapped in a one-element array.
		String [] ret = new String[1];
		bytes = new Bytes(rsp);
		// Reading starts at byte 4. The four-character field there gives the result length in
		// bytes, and the result follows as two characters per byte. A count of 16 means 32
		// characters must follow, and a shorter read is rejected.
		bytes.setOffset(4);
		int len = bytes.ReadInteger(4);
		ret[0] = bytes.ReadString(len*2);
		if (ret[0] == null || ret[0].length() != len*2) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		} 
		return ret;
	}
	
	//测试校验数据命令（XD）
	public String[] testVD_XD(int hashAlgFlag, int keyType, Object AESKey, String random, String inData, String testVD ) throws TAException
	{
		if (keyType != 0x109){
			Logger.appendError("Value of parameter keyType <%d> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid.", keyType);	
		} 
		
		if (AESKey instanceof Integer) {
			if (((int)AESKey) > 2048 || ((int)AESKey)< 1) {
				Logger.appendError("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
			}
		}else if (!(AESKey instanceof String)) {
			Logger.appendError("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
			throw new TAException("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
		}
		
		if (random.length() < 1 || random.length() > 2*992){
			Logger.appendError("Value of parameter random <%s> Invalid.", random);
			throw new TAException("Value of parameter random <%s> Invalid.", random);	
		} 
		
		if (inData.length() < 1 || inData.length() > 2*992 ){
			Logger.appendError("Value of parameter inData <%s> Invalid.", inData);
			throw new TAException("Value of parameter inData <%s> Invalid.", inData);	
		} 
		if (testVD.length() < 1 || testVD.length() > 2*992){
			Logger.appendError("Value of parameter testVD <%s> Invalid.", testVD);
			throw new TAException("Value of parameter testVD <%s> Invalid.", testVD);	
		} 
		
		Bytes bytes = Driver.Commands.CommandXD.packageBuffer("%02d%03X%s%04d%s%04d%s%04d%s", hashAlgFlag, keyType, AESKey, random.length()/2, random, inData.length()/2, inData,  testVD.length()/2, testVD);
		byte[] msg = bytes.getBytes();
		
		byte[] rsp = this.comm.buffSwap(msg);
		
		int rc = Driver.Commands.CommandXD.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		String [] ret = new String[1];
		bytes = new Bytes(rsp);
		// XD has no length field in its reply. The text from byte 2 onward is read whole and must
		// be exactly 2 characters.
		bytes.setOffset(2);
		ret[0] = bytes.ReadString();
		if (ret[0] == null || ret[0].length() != 2) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		} 
		return ret;
	}
	
	//XE命令，IV固定为32个十六进制字符
	public String[] XE_XE(int hashAlgFlag, int keyType, Object AESKey, String random, String seed, String IV, String inData, String Sntv ) throws TAException
	{
		if (keyType != 0x109){
			Logger.appendError("Value of parameter keyType <%d> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid.", keyType);	
		} 
		if (AESKey instanceof Integer) {
			if (((int)AESKey) > 2048 || ((int)AESKey)< 1) {
				Logger.appendError("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
			}
		}else if (!(AESKey instanceof String)) {
			Logger.appendError("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
			throw new TAException("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
		}
		if (random.length() < 1 || random.length() > 2*992){
			Logger.appendError("Value of parameter random <%s> Invalid.", random);
			throw new TAException("Value of parameter random <%s> Invalid.", random);	
		} 
		if (seed.length() < 1 || seed.length() > 2*992){
			Logger.appendError("Value of parameter seed <%s> Invalid.", seed);
			throw new TAException("Value of parameter seed <%s> Invalid.", seed);	
		} 
		// The IV goes into the request with a plain %s and no length field in front of it, so its
		// length must be fixed. 32 hex characters are 16 bytes.
		if (IV.length() != 32){
			Logger.appendError("Value of parameter IV <%s> Invalid.", IV);
			throw new TAException("Value of parameter IV <%s> Invalid.", IV);	
		} 
		if (inData.length() < 1 || inData.length() > 2*992){
			Logger.appendError("Value of parameter inData <%s> Invalid.", inData);
			throw new TAException("Value of parameter inData <%s> Invalid.", inData);	
		} 
		if (Sntv.length() < 1 || Sntv.length() > 2*992){
			Logger.appendError("Value of parameter Sntv <%s> Invalid.", Sntv);
			throw new TAException("Value of parameter Sntv <%s> Invalid.", Sntv);	
		} 
		// The layout matches XC except for the IV, which has no %04d count. For example, a
		// 64-character random is sent as "0032" followed by the text.
		Bytes bytes = Driver.Commands.CommandXE.packageBuffer("%02d%03X%s%04d%s%04d%s%s%04d%s%04d%s", hashAlgFlag, keyType, AESKey, random.length()/2,random, seed.length()/2, seed, IV, inData.length()/2, inData, Sntv.length()/2, Sntv);
		byte[] msg = bytes.getBytes();
		
		byte[] rsp = this.comm.buffSwap(msg);
		
		int rc = Driver.Commands.CommandXE.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		String [] ret = new String[1];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int len = bytes.ReadInteger(4);
		ret[0] = bytes.ReadString(len*2);
		if (ret[0] == null || ret[0].length() != len*2) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		} 
		return ret;
	}
	
	//GCM解密命令（XF）
	public String[] gcmDec_XF(int hashAlgFlag, int keyType, Object AESKey, String random, String seed, String IV, String cipher, String Sntv ) throws TAException
	{
		if (keyType != 0x109){
			Logger.appendError("Value of parameter keyType <%d> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid.", keyType);	
		} 
		if (AESKey instanceof Integer) {
			if (((int)AESKey) > 2048 || ((int)AESKey)< 1) {
				Logger.appendError("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
			}
		}else if (!(AESKey instanceof String)) {
			Logger.appendError("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
			throw new TAException("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
		}
		if (random.length() < 1 || random.length() > 2*992){
			Logger.appendError("Value of parameter random <%s> Invalid.", random);
			throw new TAException("Value of parameter random <%s> Invalid.", random);	
		} 
		if (seed.length() < 1 || seed.length() > 2*992){
			Logger.appendError("Value of parameter seed <%s> Invalid.", seed);
			throw new TAException("Value of parameter seed <%s> Invalid.", seed);	
		} 
		if (IV.length() < 1 || IV.length() > 2*992){
			Logger.appendError("Value of parameter IV <%s> Invalid.", IV);
			throw new TAException("Value of parameter IV <%s> Invalid.", IV);	
		} 
		if (cipher.length() < 1 || cipher.length() > 2*992){
			Logger.appendError("Value of parameter cipher <%s> Invalid.", cipher);
			throw new TAException("Value of parameter cipher <%s> Invalid.", cipher);	
		} 
		if (Sntv.length() < 1 || Sntv.length() > 2*992){
			Logger.appendError("Value of parameter Sntv <%s> Invalid.", Sntv);
			throw new TAException("Value of parameter Sntv <%s> Invalid.", Sntv);	
		} 
		Bytes bytes = Driver.Commands.CommandXF.packageBuffer("%02d%03X%s%04d%s%04d%s%04d%s%04d%s%04d%s", hashAlgFlag, keyType, AESKey, random.length()/2, random, seed.length()/2, seed,  IV.length()/2, IV, cipher.length()/2, cipher, Sntv.length()/2, Sntv);
		byte[] msg = bytes.getBytes();
		
		byte[] rsp = this.comm.buffSwap(msg);
		
		int rc = Driver.Commands.CommandXF.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		String [] ret = new String[1];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int len = bytes.ReadInteger(4);
		ret[0] = bytes.ReadString(len*2);
		if (ret[0] == null || ret[0].length() != len*2) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		} 
		return ret;
	}
	
	public byte[] LR_calcHMAC(int hashAlg, byte[] key, byte[] data) throws TAException {
		// hashAlg is only checked to be non-negative, and any such value is sent as is.
		if (hashAlg < 0) {
			Logger.appendError("Value of parameter hashAlg <%d> Invalid.",hashAlg);
			throw new TAException("Value of parameter hashAlg <%d> Invalid.", hashAlg);
		}
		// key and data are raw bytes here, not hex. key must be 1 to 256 bytes and data 1 to 1984
		// bytes. data is checked only after key passes.
		if (key.length < 1 || key.length > 256) {
			Logger.appendError("Length of parameter key <%d> Invalid.", key.length);
			throw new TAException("Length of parameter key <%d> Invalid.", key.length);
		}else if(data.length <1 || data.length > 1984) {
			Logger.appendError("Length of parameter data <%d> Invalid.", data.length);
			throw new TAException("Length of parameter data <%d> Invalid.", data.length);
		}
		
		//编辑命令
		Bytes bytes = null;
		
		//编辑基础数据
		bytes = Driver.Commands.CommandLR.packageBuffer("%02d%04d",
				hashAlg, key.length);
		bytes.appendBuffer(key);
		
		//编辑后续数据
		bytes.writeString(";%04d", data.length);
		bytes.appendBuffer(data);
		
		byte[] msg = bytes.getBytes();
		
		//运行命令
		byte[] rsp = this.comm.buffSwap(msg);
		
		//检查响应
		int rc = Driver.Commands.CommandLR.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		//转换响应
		bytes = new Bytes(rsp);
		// The result is everything from byte 8 to the end, and no length is checked against it.
		bytes.setOffset(8);
		return bytes.ReadByteArray();
	}
	
	
		public byte[] HX_calcHMAC(int hashAlg, int keyType, Object key, byte[] seed) throws TAException {
		if (hashAlg < 0) {
			Logger.appendError("Value of parameter hashAlg <%d> Invalid.",hashAlg);
			throw new TAException("Value of parameter hashAlg <%d> Invalid.",hashAlg);
		}
		// keyType must be one of the values known to Driver.KeyType. It is sent as three hex
		// digits.
		if (!Driver.KeyType.hasValue(keyType)) {
			Logger.appendError("Value of parameter keyType <%d> Invalid.",keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid.",keyType);
		}
		String strKey = null;
		if (key == null) {
			Logger.appendError("Value of parameter key <null> Invalid.");
			throw new TAException("Value of parameter key <null> Invalid.");
		} else if (key instanceof Integer) {
			if (((Integer) key).intValue() < 0) {
				Logger.appendError("Value of parameter key <%d> Invalid.",((Integer) key).intValue());
				throw new TAException("Value of parameter key <%d> Invalid.",((Integer) key).intValue());
			}
			// An index key is sent as "K" plus four digits, so 12 becomes "K0012". A String key is
			// sent exactly as given.
			strKey = String.format("K%04d", key);
		} else if (key instanceof String) {
			strKey = (String) key;
		} else {
			Logger.appendError("Type of parameter key Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter key Invalid, 'int' or 'String'.");
		}
		// A null seed is sent as an empty one, so the request carries the count "0000" and no seed
		// bytes.
		if (seed == null)
			seed = new byte[0];
		if (seed.length > 1984) {
			Logger.appendError("Length of parameter seed <%d> Invalid.",seed.length);
			throw new TAException("Length of parameter seed <%d> Invalid.",seed.length);
		}
		
		//编辑命令
		Bytes bytes = null;
		
		//编辑基础数据
		bytes = Driver.Commands.CommandHX.packageBuffer("%02d%03X",
				hashAlg, keyType);
		
		//编辑后续数据
		bytes.writeString("%s%04d", strKey, seed.length);
		bytes.appendBuffer(seed);
		
		byte[] msg = bytes.getBytes();
		
		//运行命令
		byte[] rsp = this.comm.buffSwap(msg);
		
		//检查响应
		int rc = Driver.Commands.CommandHX.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}	
		//转换响应
		bytes = new Bytes(rsp);
		// The four digits at byte 4 give the result length, and only that many bytes are returned.
		bytes.setOffset(4);
		int length = bytes.ReadInteger(4);
		return bytes.ReadByteArray(length);
	}

	public byte[] H1_hashInit(int hashAlgFlag, byte[] userId, byte[] publicKey) throws TAException {
		// Only these flags are accepted, and any other value fails before anything is sent.
		switch (hashAlgFlag) {
			case 1:
			case 2:
			case 3:
			case 5:
			case 6:
			case 7:
			case 8:
			case 20:
				break;
			default:
				Logger.appendError("Value of parameter hashAlgFlag <%d> Invalid.",hashAlgFlag);
				throw new TAException("Value of parameter hashAlgFlag <%d> Invalid.", hashAlgFlag);
		}
		// userId must be non-null and at most 32 bytes for every flag, even though only flag 20
		// sends it.
		if (userId.length > 32) {
			Logger.appendError("Length of parameter userId <%d> Invalid.",userId.length);
			throw new TAException("Length of parameter userId <%d> Invalid.",userId.length);
		}
		//编辑命令
		Bytes bytes = null;
		
		//编辑基础数据
		bytes = Driver.Commands.CommandH1.packageBuffer("%02d",
				hashAlgFlag);
		// Only flag 20 carries userId and publicKey, each after its own four-digit length.
		// publicKey has no length check but must be non-null for this flag. Other flags send the
		// flag alone.
		if(hashAlgFlag == 20) {
			bytes.writeString("%04d",userId.length);
			bytes.writeBytes(userId);
			bytes.writeString("%04d", publicKey.length);
			bytes.writeBytes(publicKey);
		}
		
		byte[] msg = bytes.getBytes();
		
		//运行命令
		byte[] rsp = this.comm.buffSwap(msg);
		
		//检查响应
		int rc = Driver.Commands.CommandH1.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		//转换响应
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The length is read as four decimal digits. A negative value, or a byte count that
		// differs from what remains in the response, marks the reply as malformed.
		int length = bytes.ReadInteger(4,10);
		if (length < 0) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		} 
		byte[] ret = bytes.ReadByteArray(); 
		if (length != ret.length) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		} 
		return ret;
	}
	
	public byte[] H2_hashUpdate(byte[] hashContext, byte[] data) throws TAException {
		if (hashContext == null) {
			Logger.appendError("Parameter hashContext=<null> Invalid.");
			throw new TAException("Parameter hashContext=<null> Invalid.");
		}
		if (data == null) {
			Logger.appendError("Parameter data=<null> Invalid.");
			throw new TAException("Parameter data=<null> Invalid.");
		}
		// data may be empty but not longer than 4096 bytes. The length of hashContext is not
		// checked here.
		if (data.length > 4096) {
			Logger.appendError("Length of parameter data <%d> Invalid.",data.length);
			throw new TAException("Length of parameter data <%d> Invalid.",data.length);
		}
		
		//编辑命令
		Bytes bytes = null;
		
		//编辑基础数据
		bytes = Driver.Commands.CommandH2.packageBuffer();
		
		//编辑后续数据
		bytes.appendBuffer(String.format("%04d",hashContext.length).getBytes(), hashContext , String.format("%04d",data.length).getBytes(), data);
		
		byte[] msg = bytes.getBytes();
		
		//运行命令
		byte[] rsp = this.comm.buffSwap(msg);
		
		//检查响应
		int rc = Driver.Commands.CommandH2.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		//转换响应
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int length = bytes.ReadInteger(4,10);
		if (length < 0) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		} 
		byte[] ret = bytes.ReadByteArray(); 
		if (length != ret.length) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		} 
		return ret;
		
	}
	
	
	
}
