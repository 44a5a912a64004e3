package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Session;

public class HardLib extends BaseHardLib {

	public byte[] I4_SymmDecryptData(int encFlag,int keyType,Object keyT,int keyVersion,String deriveFactor,int sessionKeyFlag,String sessionKeyFactor,int paddingFlag,String iv, byte[] data , String outDate) throws TAException{
		switch (encFlag) {
		case 0:
			// With encFlag 0 the IV is blanked so that none is sent; flags 1 to 3 require a
			// non-null iv.
			iv = "";
			break;
		case 1:
		case 2:
		case 3:
			if(iv == null){
				Logger.appendError("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
				throw new TAException("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
			}
			break;
		default:
			Logger.appendError("Value of parameter encFlag <%d> Invalid.", encFlag);
			throw new TAException("Value of parameter encFlag <%d> Invalid.", encFlag);
		}
		
		if(!Driver.KeyType.hasValue(keyType)){
			Logger.appendError("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}
		
		String keyStr = null;
		if ((Integer)keyT > 32) {
			Logger.appendError("Value of Parameter KT Faild<%d>",keyT);
			throw new TAException("Value of Parameter KT Faild<%d>",keyT);
		}
		if (keyT instanceof Integer) {
			if ((Integer)keyT > 2048 || (Integer)keyT < 1) {
				Logger.appendError("Value of parameter keyT Invalid, between '1' and '32'");
				throw new TAException("Value of parameter keyT Invalid, between '1' and '32'");
			}
			// The key is named as 'K' plus four digits, so keyT 7 becomes "K0007".
			keyStr = String.format("K%04d", (Integer)keyT);
		}
		if (keyVersion > 31) {
			Logger.appendError("Value of Parameter KV Faild<%d>",keyVersion);
			throw new TAException("Value of Parameter KV Faild<%d>",keyVersion);
		}
		int deriveTimes = 0;
		if (deriveFactor != null) {
			// Each derivation step takes 32 characters. The allowed lengths are 0 to 256 in steps
			// of 32, so 64 characters give deriveTimes 2. A null factor is sent as empty with 0
			// steps.
			deriveTimes = deriveFactor.length() / 32;
			if (deriveFactor.length() % 32 != 0 || deriveTimes > 8) {
				Logger.appendError("Length of deriveFactor <%d> Invalid.",deriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.",deriveFactor.length());
			}
		}else {
			deriveFactor = "";
		}
		
		// sessionKeyFlag 0, 3 and 4 send no factor. Flag 1 needs exactly 16 characters, and flags
		// 2 and 5 need exactly 32. Any other flag throws.
		switch (sessionKeyFlag) {
		case 0:
			sessionKeyFactor = "";
			break;
		case 1:
			if(sessionKeyFactor == null){
				Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
			}
			if (sessionKeyFactor.length() != 16) {
				Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
			}
			break;
		case 2:
			if(sessionKeyFactor == null){
				Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
			}
			if (sessionKeyFactor.length() != 32) {
				Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
			}
			break;
		case 3:
			sessionKeyFactor = "";
			break;
		case 4:
			sessionKeyFactor = "";
			break;
		case 5:
			if(sessionKeyFactor == null){
				Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
			}
			if (sessionKeyFactor.length() != 32) {
				Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
			}
			break;
		default:
			Logger.appendError("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
			throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
		}
		
		if(paddingFlag < 0 && paddingFlag > 5 && paddingFlag < 10 && paddingFlag > 11){
			Logger.appendError("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}
		
		Bytes bytes = null;
		// The I4 header is encFlag as 2 hex digits, keyType as 3 hex digits, the key name,
		// keyVersion as 2 decimal digits, deriveTimes as 2 hex digits, the derive factor,
		// sessionKeyFlag as 2 hex digits, its factor, paddingFlag as 2 hex digits and the data
		// length as 4 hex digits. For example, 16 data bytes give "0010", so this field holds at
		// most 65535.
		bytes = Driver.Commands.CommandI4.packageBuffer("%02X%03X%s%02d%02X%s%02X%s%02X%04X", encFlag,keyType,keyStr,keyVersion,deriveTimes,deriveFactor,sessionKeyFlag,sessionKeyFactor,paddingFlag,data.length);
		bytes.writeBytes(data);
		if (encFlag != 0) {
			// The IV follows the data only for encFlag 1 to 3; encFlag 0 sends none, which is why
			// iv was cleared above.
			bytes.writeString(iv);
		}
		// outDate is sent as 'P', a 4-digit decimal length and the text, so "ABC" becomes
		// "P0003ABC".
		bytes.writeString("P%04d%s", outDate.length(),outDate);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rc = Driver.Commands.CommandI4.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		byte[] ret = null;
		if (bytes.remainLength() != 0) {
			// 长度字段为4位十六进制
			int length = bytes.ReadInteger(4, 16);
			ret = bytes.ReadByteArray();
			// The 4-hex-digit length must equal the bytes left exactly, so "0010" needs 16 bytes.
			// A response with nothing after the first four bytes yields an empty array, not null.
			if (ret == null || ret.length != length) {
				Logger.appendError("Response Buffer abnormal.");
				throw new TAException("Response Buffer abnormal.");
			}
		}else {
			ret = new byte[0];
		}
		return ret;
	}
	
	/**
	 * 打印密钥信封。
	 * 打印字段按指定字符集编码，未指定时使用UTF-8。
	 * @throws TAException
	 */
	public String NF_printKeyLetterWithInData(int keyType,String charset,String cipherByLmk, String... printFields ) throws TAException {
		if(!Driver.KeyType.hasValue(keyType)){
			Logger.appendError("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}
		if (cipherByLmk == null) {
			Logger.appendError("Value of parameter cipherByLmk <null> Invalid.");
			throw new TAException("Value of parameter cipherByLmk <null> Invalid.");
		}
		if(charset == null) charset = "UTF-8";
		Bytes bytes = Driver.Commands.CommandNF.packageBuffer("%03X%s", keyType,cipherByLmk);
		for (int i = 0; i < printFields.length; i++) {
			// Fields are joined with ';' and no separator follows the last one, so fields "A" and
			// "B" send "A;B". With no fields, nothing follows the key ciphertext.
			if (i + 1 == printFields.length) {
				bytes.writeStringBuffer("%s",charset, printFields[i]);
			}else {
				bytes.writeStringBuffer("%s",charset, printFields[i]);
				bytes.writeString("%c", ';');
			}
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		String ret = null;
		int rc = Driver.Commands.CommandNF.checkResponse(rsp);
		if(rc != 0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		ret = bytes.ReadString();
		// Only an eight-character string after the first four response bytes is accepted; anything
		// else throws.
		if(ret != null && ret.length() == 8){
			return ret;
		}else{
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
	}
	
	/**
	 * 装载打印格式。
	 * @param charset 字符集
	 * @param data  打印格式数据
	 * @return String[0] 响应中的两位字符串
	 * @throws TAException
	 */
	public String[] loadPrintFormat_PA(String charset,String data) throws TAException{
		// Empty format data is rejected before anything is sent.
		if (data.length() == 0) {
			Logger.appendError("Value of parameter data <%s> Invalid.", data);
			throw new TAException("Value of parameter data <%s> Invalid.", data);
		}
		Bytes bytes = Driver.Commands.CommandPA.packageBuffer();
		bytes.writeStringBuffer("%s",charset, data);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rc = Driver.Commands.CommandPA.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		// This response is read from offset 2, unlike the other commands here, and must leave
		// exactly two characters.
		bytes.setOffset(2);
		String[] ret = new String[1];
		ret[0] = bytes.ReadString();
		if(ret[0] != null && ret[0].length() == 2){
			return ret;
		}else{
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		} 
	}
	
	/**
	 * 打印密钥信封，打印完成后读取设备的第二个响应。
	 * @param keyType       密钥类型
	 * @param charset       字符集
	 * @param cipherByLmk   LMK加密的密钥密文
	 * @param printFields   打印字段
	 * @throws TAException
	 */
	public String NF_printKeyLetter_WithCarset(int keyType,String charset,String cipherByLmk, String... printFields ) throws TAException {
		if(!Driver.KeyType.hasValue(keyType)){
			Logger.appendError("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}
		if (cipherByLmk == null) {
			Logger.appendError("Value of parameter cipherByLmk <null> Invalid.");
			throw new TAException("Value of parameter cipherByLmk <null> Invalid.");
		}
		Bytes bytes = Driver.Commands.CommandNF.packageBuffer("%03X%s", keyType,cipherByLmk);
		for (int i = 0; i < printFields.length; i++) {
			if (i + 1 == printFields.length) {
				bytes.writeStringBuffer("%s",charset, printFields[i]);
			}else {
				bytes.writeString("%s",charset, printFields[i]);
				bytes.writeString("%c", ';');
			}
		}
		
		byte[] msg = bytes.getBytes();
		// This uses its own session rather than buffSwap because the device sends two responses to
		// one NF request, and both must be read from the same session.
		Session s = comm.openSession();
		s.bufferWrite(msg);
		byte[] rsp = s.bufferRead();
		
		String ret = null;
		int rc = Driver.Commands.CommandNF.checkResponse(rsp);
		if(rc != 0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		ret = bytes.ReadString();
		if(ret != null && ret.length() == 8){
			// 打印结束后设备在同一会话中返回第二个响应
			rsp = s.bufferRead();
			comm.closeSession(s);
			rc = Driver.Commands.CommandNFr.checkResponse(rsp);
			if(rc != 0){
				Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
				throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
			}
			return ret;
		}else{
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
	}
	
	/**
	 * 采用ECC算法,使用模块内指定序号或外部ECC密钥明文对数据进行签名并输出。
	 * @throws TAException
	 */
	public byte[] FS_genEccSignature(int hashAlg,int curveFlag,byte[] data,Object eccPrivateKey,int codeFormat) throws TAException{
		// The data is limited to 1984 bytes, and codeFormat must be 0 or 1; it is sent as one
		// digit at the end.
		if (data.length > 1984) {
			Logger.appendError("Length of parameter data.length <%d> Invalid.", data.length);
			throw new TAException("Length of parameter data.length <%d> Invalid.", data.length);
		}
		if (codeFormat != 0 && codeFormat != 1) {
			Logger.appendError("Value of parameter codeFormat <%d> Invalid.", codeFormat);
			throw new TAException("Value of parameter codeFormat <%d> Invalid.", codeFormat);
		}
		
		Bytes bytes = null;
		bytes = Driver.Commands.CommandFS.packageBuffer("%02d%02d%04d",hashAlg,curveFlag,data.length);
		bytes.writeBytes(data);
		if (eccPrivateKey instanceof Integer) {
			if ((Integer)eccPrivateKey < 0 || (Integer)eccPrivateKey > 9999) {
				Logger.appendError("Value of parameter eccPrivateKey <%d> Invalid.", (Integer)eccPrivateKey);
				throw new TAException("Value of parameter eccPrivateKey <%d> Invalid.", (Integer)eccPrivateKey);
			}
			// An index is sent as ";K" plus four digits, such as 12 becoming ";K0012". A byte[]
			// key is sent as ";K9999" followed by a 4-digit decimal length and the key bytes.
			bytes.writeString(String.format(";K%04d",(Integer)eccPrivateKey));
		} else if (eccPrivateKey instanceof byte[]) {
			bytes.writeString(";K9999");
			bytes.writeString("%04d",((byte[])eccPrivateKey).length);
			bytes.writeBytes( (byte[]) eccPrivateKey );
		}
		else {
			Logger.appendError("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
			throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		}
		bytes.writeString("%1d",codeFormat);
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		
		byte[] signResult = null;
		int rc = Driver.Commands.CommandFS.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The signature length here is 4 decimal digits, not hex, and it must match the remaining
		// bytes exactly.
		int len = Integer.parseInt(bytes.ReadString(4));
		signResult = bytes.ReadByteArray();
		if (signResult != null && signResult.length == len) {
			return signResult;
		}else{
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
	}
	
	/**
	 * ECC算法验证ECC数字签名。
	 * 使用模块内指定序号或外部ECC公钥明文对数字签名进行验证。
	 * @throws TAException
	 */
	public boolean FV_verifyEccSignature(int hashAlg,int curveFlag,int signCodeFormat,byte[] signature,byte[] srcData,Object eccPublicKey) throws TAException{
		if (srcData.length > 1984) {
			Logger.appendError("Value of parameter srcData.length <%d> Invalid.", srcData.length);
			throw new TAException("Value of parameter srcData.length <%d> Invalid.", srcData.length);
		}
		
		Bytes bytes = null;
		// The signature length is 4 decimal digits, then ';', the 4-digit data length, the data,
		// and another ';' before the key.
		bytes = Driver.Commands.CommandFV.packageBuffer("%02d%02d%1d%04d",hashAlg,curveFlag,signCodeFormat,signature.length);
		bytes.writeBytes(signature);
		bytes.writeString(";%04d",srcData.length);
		bytes.writeBytes(srcData);
		bytes.writeString(";");
		
		if (eccPublicKey instanceof Integer) {
			if ((Integer)eccPublicKey < 0 || (Integer)eccPublicKey > 9999) {
				Logger.appendError("Value of parameter eccPublicKey <%d> Invalid.", (Integer)eccPublicKey);
				throw new TAException("Value of parameter eccPublicKey <%d> Invalid.", (Integer)eccPublicKey);
			}
			bytes.writeString(String.format("K%04d",(Integer)eccPublicKey));
		} else if (eccPublicKey instanceof byte[]) {
			bytes.writeString("K9999");
			// The external public key is written straight after "K9999" with no length prefix,
			// unlike the private key in FS.
			bytes.writeBytes( (byte[]) eccPublicKey );
		}
		else {
			Logger.appendError("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
			throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		}
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		
		int rc = Driver.Commands.CommandFV.checkResponse(rsp);
		// Code 1 is a normal outcome meaning the signature did not verify, so it returns false.
		// Every other non-zero code throws.
		if (rc == 0 || rc == 1) {
			return rc == 0;
		}else{
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
	}
	
	public String KeyAgreement_T4(int curveFlag,int keyAlg,int keyIndex,byte[] myPrivateKey,byte[] objectPublicKey,char keyFlag) throws TAException {
		// The header is built before the checks below, but each check throws before anything is
		// sent, so the partial buffer is simply dropped.
		Bytes bytes = Driver.Commands.CommandT4.packageBuffer("%02d%02dK%04d",curveFlag,keyAlg,keyIndex);
		
		// Index 9999 means the private key is sent inline with a 4-digit decimal length and must
		// not be empty. Any other index must be in 1 to 64.
		if (keyIndex != 9999) {
			if (keyIndex > 64 || keyIndex < 1) {
				Logger.appendError("Value of parameter keyIndex <%d> Invalid.", keyIndex);
				throw new TAException("Value of parameter keyIndex <%d> Invalid.", keyIndex);
			}
		} else {
			if (myPrivateKey.length == 0) {
				Logger.appendError("Length of parameter myPrivateKey <%d> Invalid.", myPrivateKey.length);
				throw new TAException("Length of parameter myPrivateKey <%d> Invalid.", myPrivateKey.length);
			}
			bytes.writeString("%04d",myPrivateKey.length);
			bytes.writeBytes(myPrivateKey);
		}
		
		if (objectPublicKey.length == 0) {
			Logger.appendError("Length of parameter objectPublicKey <%d> Invalid.", objectPublicKey.length);
			throw new TAException("Length of parameter objectPublicKey <%d> Invalid.", objectPublicKey.length);
		}
		bytes.writeBytes(objectPublicKey);
		if (keyFlag > 'Z' || keyFlag < 'A') {
			Logger.appendError("Value of parameter keyFlag <%c> Invalid",keyFlag);
			throw new TAException("Value of parameter keyFlag <%c> Invalid",keyFlag);
		}
		// The fixed field is 0x0A written as three lowercase hex digits, so keyFlag 'B' ends the
		// request with "00aB"; keyFlag must be an uppercase ASCII letter.
		bytes.writeString("%03x%c", 0x0A, keyFlag);
		
		byte[] msg = bytes.getBytes();
		byte [] rsp = comm.buffSwap(msg);
		
		String result = null;
		int rc = Driver.Commands.CommandT4.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The result is a 4-digit length followed by a string of exactly that many characters.
		int len = bytes.ReadInteger(4);
		result = bytes.ReadString(len);
		return result;
	}
	
}
