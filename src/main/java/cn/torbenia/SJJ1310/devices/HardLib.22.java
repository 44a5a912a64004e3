package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

/**
 * Each method checks its arguments, packs one device command, exchanges it through comm.buffSwap
 * and throws TAException on any nonzero response code that the method does not handle itself.
 */
public class HardLib extends BaseHardLib {

	/**
	 * Signs data with an internal or inline ECC private key and returns the signature bytes from
	 * the reply.
	 */
	public byte[] ED_genEccSignature_1(char ADD, int hashAlg, int curveFlag, byte[] data, Object eccPrivateKey, int codeFormat) throws TAException {
		// hashAlg is written as two digits; only the listed codes are passed on to the device.
		switch (hashAlg) {
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
		case 20:
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter hashAlg<%d> Invalid. ", hashAlg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter hashAlg<%d> Invalid. ", hashAlg);
		}
		switch (curveFlag) {
		case 7:
		case 30:
		case 31:
		case 32:
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter curveFlag<%d> Invalid. ", curveFlag);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter curveFlag<%d> Invalid. ", curveFlag);
		}
		// The format is sent as a single digit, so only 0 and 1 are allowed.
		if (codeFormat != 0 && codeFormat != 1) {
			Logger.appendError("Value of parameter codeFormat <%d> Invalid.", codeFormat);
			throw new TAException("Value of parameter codeFormat <%d> Invalid.", codeFormat);
		}
		/*
		 * .send
		 * [1]     ADD
		 * [2]     hashAlg
		 * [2]     curveFlag
		 * [ ]     data
		 * [ ]     私钥：Knnnn 选中内部第nnnn个私钥，或 K9999 + 4位长度 + 私钥值
		 * [1]     签名输出格式：0 裸格式；1 DER格式
		 * .return
		 * 偏移4起：4位长度 + 签名值
		 */
		Bytes bytes = null;
		bytes = Driver.Commands.CommandED.packageBuffer("%1c%02d%02d",ADD, hashAlg, curveFlag);
		bytes.writeBytes(data);
		if(eccPrivateKey instanceof Integer)//私钥id
		{
			// Internal key indexes run from 1 to 64 and are written as "K" plus four digits, for
			// example 5 becomes "K0005".
			if((int)eccPrivateKey < 1 || (int)eccPrivateKey > 64){
				Logger.appendError("Value of parameter eccPrivateKey <%d> Invalid.", (int)eccPrivateKey);
				throw new TAException("Value of parameter eccPrivateKey <%d> Invalid.", (int)eccPrivateKey);
			}
			bytes.writeString(String.format("K%04d", (int)eccPrivateKey));
		}else if(eccPrivateKey instanceof byte[]) //私钥
		{
			bytes.writeString("K9999");
			// An inline key is "K9999", a 4-digit decimal length and the key bytes, so the key
			// must stay under 10000 bytes.
			bytes.writeString("%04d", ((byte[])eccPrivateKey).length);
			bytes.writeBytes((byte[])eccPrivateKey);
		}else 
		{
			Logger.appendError("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
			throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		}
		
		// One digit: 0 asks for a raw signature, 1 for DER.
		bytes.writeString("%1d", codeFormat);
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandED.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The reply carries a 4-digit decimal length at offset 4 and then the signature; for
		// example "0064" must be followed by exactly 64 bytes, otherwise the reply is rejected.
		int len = Integer.parseInt(bytes.ReadString(4));
		byte[] signResult = bytes.ReadByteArray();
		if(signResult == null || len != signResult.length){
			Logger.appendError("Response Buffer abnormal.");
			 throw new TAException("Response Buffer abnormal.");
		}
		return signResult;
	}
	
	/**
	 * Verifies an SM2 signature against an internal key index or, with 9999, an inline public key,
	 * and returns the integer the device reports.
	 */
	public int E6_verifySM2Signature_1(byte[] userId, int signCodeFormat, byte[] signature, byte[] srcData, int SM2Index, byte[] SM2PublicKey) throws TAException {
		// A null ID is sent as an empty field with length "0000". At most 32 bytes are allowed.
		if(userId == null) userId = new byte[0];
		if(userId.length > 32){
			Logger.appendError("Value of parameter userId <%d> Invalid.", userId.length);
			throw new TAException("Value of parameter userId <%d> Invalid.", userId.length);
		}
		if (signCodeFormat != 0 && signCodeFormat != 1) {
			Logger.appendError("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
			throw new TAException("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
		}
		// Source data longer than 1984 bytes is refused before anything is sent.
		if(srcData.length > 1984){
			Logger.appendError("Length of parameter srcData <%d> Invalid.", srcData.length);
			throw new TAException("Length of parameter srcData <%d> Invalid.", srcData.length);
		}
		// 1 to 64 selects an internal key; 9999 means the public key bytes follow the index and
		// must not be empty.
		if(SM2Index < 1 || (SM2Index > 64 && SM2Index != 9999))
		{
			Logger.appendError("Value of parameter SM2Index <%d> Invalid.", SM2Index);
			throw new TAException("Value of parameter SM2Index <%d> Invalid.", SM2Index);
		}
		if(SM2Index == 9999){
			if(SM2PublicKey == null || SM2PublicKey.length == 0)
			{
				int keyLength = SM2PublicKey == null ? 0 : SM2PublicKey.length;
				Logger.appendError("Value of parameter SM2PublicKey <%d> Invalid.", keyLength);
				throw new TAException("Value of parameter SM2PublicKey <%d> Invalid.", keyLength);
			}
		}
		Bytes bytes = null;
		if(SM2Index == 9999)//外部公钥
		{
			// The hash and curve fields are fixed to "20" and "07" here; the callers choose only
			// the ID, format, signature, data and key.
			bytes = Driver.Commands.CommandE6.packageBuffer("%s%s%04d", String.valueOf(20), String.format("%02d", 7), userId.length);
			bytes.writeBytes(userId);
			bytes.writeString(";");
			bytes.writeString("%1d", signCodeFormat);
			bytes.writeString("%04d", signature.length);
			bytes.writeBytes(signature);
			bytes.writeString(";");
			bytes.writeString("%04d", srcData.length);
			bytes.writeBytes(srcData);
			bytes.writeString(";");
			// For 9999 the raw public key follows "K9999" directly, with no length field.
			bytes.writeString("K%04d", SM2Index);
			bytes.writeBytes(SM2PublicKey);
		}else //公钥id
		{
			bytes = Driver.Commands.CommandE6.packageBuffer("%s%s%04d", String.valueOf(20), String.format("%02d", 7), userId.length);
			bytes.writeBytes(userId);
			bytes.writeString(";");
			bytes.writeString("%1d", signCodeFormat);
			bytes.writeString("%04d", signature.length);
			bytes.writeBytes(signature);
			bytes.writeString(";");
			bytes.writeString("%04d", srcData.length);
			bytes.writeBytes(srcData);
			bytes.writeString(";");
			bytes.writeString("K%04d", SM2Index);
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandE6.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(2);
		// Everything after offset 2 is parsed as a decimal integer; a non-numeric reply throws
		// NumberFormatException.
		String verifyResult = String.format("%02d", Integer.valueOf(bytes.ReadString()));
		return Integer.valueOf(verifyResult);
	}
	
	/**
	 * Verifies an ECC signature with a user ID; an Integer selects a key index and a byte[] is
	 * sent inline after "K9999".
	 */
	public boolean E6_verifyEccSignature_1(int hashAlg, int curveFlag, byte[] userId, int signCodeFormat, byte[] signature, byte[] srcData, Object eccPublicKey) throws TAException {
		switch (curveFlag) {
		case 7:
		case 30:
		case 31:
		case 32:
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter curveFlag<%d> Invalid. ", curveFlag);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter curveFlag<%d> Invalid. ", curveFlag);
		}
		// A null ID is sent as an empty field with length "0000". At most 32 bytes are allowed.
		if(userId == null) userId = new byte[0];
		if(userId.length > 32){
			Logger.appendError("Value of parameter userId <%d> Invalid.", userId.length);
			throw new TAException("Value of parameter userId <%d> Invalid.", userId.length);
		}
		if (signCodeFormat != 0 && signCodeFormat != 1) {
			Logger.appendError("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
			throw new TAException("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
		}
		// Source data longer than 1984 bytes is refused before anything is sent.
		if(srcData.length > 1984){
			Logger.appendError("Length of parameter srcData <%d> Invalid.", srcData.length);
			throw new TAException("Length of parameter srcData <%d> Invalid.", srcData.length);
		}
		Bytes bytes = null;
		bytes = Driver.Commands.CommandE6.packageBuffer("%02d%02d",  hashAlg, curveFlag);
		bytes.writeString("%04d", userId.length);
		bytes.writeBytes(userId);// 拼接ID号
		bytes.writeString(";");
		bytes.writeString("%1d", signCodeFormat);// 签名格式
		bytes.writeString("%04d", signature.length);
		bytes.writeBytes(signature);// 拼接签名值
		bytes.writeString(";");
		bytes.writeString("%04d", srcData.length);
		bytes.writeBytes(srcData);// 拼接数据的值
		bytes.writeString(";");
		// 拼接公钥
		if(eccPublicKey instanceof Integer)//密钥id
		{
			// Any index that fits the four digits of "Knnnn" is accepted here, which is wider than
			// the 1 to 64 used by the other commands.
			if((int)eccPublicKey < 0 || (int)eccPublicKey > 9999){
				Logger.appendError("Value of parameter eccPublicKey <%d> Invalid.", (int)eccPublicKey);
				throw new TAException("Value of parameter eccPublicKey <%d> Invalid.", (int)eccPublicKey);
			}
			bytes.writeString(String.format("K%04d", (int)eccPublicKey));
		}else if(eccPublicKey instanceof byte[])//公钥
		{
			bytes.writeString("K9999");
			bytes.writeBytes((byte[])eccPublicKey);
		}else 
		{
			Logger.appendError("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
			throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		}
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandE6.checkResponse(rsp);
		// 0：验签成功；1：验签失败；其它为错误
		if ( rc != 0 && rc != 1) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		return rc == 0? true : false;
	}
	
	/**
	 * Verifies an ECC signature without a user ID; the source data is written directly after the
	 * ';' separator.
	 */
	public boolean EF_verifyEccSignature_1(char ADD, int hashAlg, int curveFlag, int signCodeFormat, byte[] signature, byte[] srcData, Object eccPublicKey) throws TAException {
		switch (curveFlag) {
		case 7:
		case 30:
		case 31:
		case 32:
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter curveFlag <%d> Invalid. ", curveFlag);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter curveFlag <%d> Invalid. ", curveFlag);
		}
		if (signCodeFormat != 0 && signCodeFormat != 1) {
			Logger.appendError("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
			throw new TAException("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
		}
		// Only signatures of 64 to 80 bytes are sent.
		if(signature.length >= 64 && signature.length <= 80)
		{}else{
			Logger.appendError("Length of parameter signature.length <%d> Invalid.", signature.length);
			throw new TAException("Length of parameter signature.length <%d> Invalid.", signature.length);
		}
		Bytes bytes = null;

		bytes = Driver.Commands.CommandEF.packageBuffer("%1c%02d%02d%01d",  ADD, hashAlg, curveFlag, signCodeFormat);
		bytes.writeString("%04d", signature.length);
		bytes.writeBytes(signature);// 拼接签名值
		bytes.writeString(";");
		bytes.writeBytes(srcData);// 拼接数据的值
		// 拼接公钥
		if(eccPublicKey instanceof Integer)//密钥id
		{
			if((int)eccPublicKey < 1 || (int)eccPublicKey > 64){
				Logger.appendError("Value of parameter eccPublicKey <%d> Invalid.", (int)eccPublicKey);
				throw new TAException("Value of parameter eccPublicKey <%d> Invalid.", (int)eccPublicKey);
			}
			bytes.writeString(String.format("K%04d", (int)eccPublicKey));
		}else if(eccPublicKey instanceof byte[])//公钥
		{
			bytes.writeString("K9999");
			bytes.writeBytes((byte[])eccPublicKey);
		}else 
		{
			Logger.appendError("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
			throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		}
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandEF.checkResponse(rsp);
		// 0：验签成功；1：验签失败；其它为错误
		if ( rc != 0 && rc != 1) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		return rc == 0? true : false;
	}
    /**
     * Sends the peer public key and key type, and returns the DER block, the middle field and the
     * final 16 characters.
     */
    public ArrayList<Object> F1_EckaEgConsultASK(int hashAlg, int curveFlag, byte[] publicKeyANS, int keyType, char keyAlg) throws TAException {
    	if (hashAlg < 0 || hashAlg > 99) {
    		Logger.appendError("Value of parameter hashAlg <%d> Invalid.", hashAlg);
    		throw new TAException("Value of parameter hashAlg <%d> Invalid.", hashAlg);
		}
    	if (curveFlag < 0 || curveFlag > 99) {
    		Logger.appendError("Value of parameter curveFlag <%d> Invalid.", curveFlag);
    		throw new TAException("Value of parameter curveFlag <%d> Invalid.", curveFlag);
		}
    	if (publicKeyANS == null) {
    		Logger.appendError("Parameter publicKeyANS=<null> Invalid.");
    		throw new TAException("Parameter publicKeyANS=<null> Invalid.");
    	}
		if (keyType < 0 || keyType > 4095) {
			Logger.appendError("Parameter keyType=<0x%3X> Invalid.", keyType);
			throw new TAException("Parameter keyType=<0x%3X> Invalid.", keyType);
		}
		// 65 to 90 are the characters 'A' to 'Z'.
		if (keyAlg < 65 || keyAlg > 90) {
			Logger.appendError("Parameter keyAlg=<%c> Invalid.", keyAlg);
			throw new TAException("Parameter keyAlg=<%c> Invalid.", keyAlg);
		} 

		Bytes bytes = Driver.Commands.CommandF1.packageBuffer("%02d%02d", hashAlg, curveFlag);
		bytes.writeBytes(publicKeyANS);
		// keyType goes out as exactly three uppercase hex digits, which is why it is limited to 0
		// to 4095 (0xFFF). For example, 26 is written as "01A".
		bytes.writeString("%03X%c", keyType, keyAlg);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandF1.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// 响应：DER结构数据，其后为剩余字段，最后16字符单独取出
		ArrayList<Object> ret = new ArrayList<Object>();
		// The reply starts with a DER structure whose size is read from its own header; whatever
		// follows it is split so the last 16 characters form a separate third entry. For example,
		// 40 remaining characters give a 24-character field and a 16-character field.
		int len = bytes.calcDerBuffLength();
		ret.add(bytes.ReadByteArray(len));
		len = bytes.remainLength();
		ret.add(bytes.ReadString(len - 16));
		ret.add(bytes.ReadString(16));
		return ret;
	}
    
    /**
     * Counterpart of F1 that also takes a private key, given as an index from 1 to 64 or as inline
     * bytes.
     */
    public ArrayList<String> F2_EckaEgConsultANS(int hashAlg, int curveFlag, byte[] publicKeyASK, Object privateKey, int keyType, char keyAlg) throws TAException {
    	if (hashAlg < 0 || hashAlg > 99) {
    		Logger.appendError("Value of parameter hashAlg <%d> Invalid.", hashAlg);
    		throw new TAException("Value of parameter hashAlg <%d> Invalid.", hashAlg);
		}
    	if (curveFlag < 0 || curveFlag > 99) {
    		Logger.appendError("Value of parameter curveFlag <%d> Invalid.", curveFlag);
    		throw new TAException("Value of parameter curveFlag <%d> Invalid.", curveFlag);
		}
    	if (publicKeyASK == null) {
    		Logger.appendError("Parameter publicKeyASK=<null> Invalid.");
    		throw new TAException("Parameter publicKeyASK=<null> Invalid.");
    	}
		if (keyType < 0 || keyType > 4095) {
			Logger.appendError("Parameter keyType=<0x%3X> Invalid.", keyType);
			throw new TAException("Parameter keyType=<0x%3X> Invalid.", keyType);
		}
		// Besides 'A' to 'Z', this command also accepts ';' (59) and '%' (37).
		if ((keyAlg < 65 || keyAlg > 90) && keyAlg != 59 && keyAlg != 37) {
			Logger.appendError("Parameter keyType=<%c> Invalid.", keyAlg);
			throw new TAException("Parameter keyType=<%c> Invalid.", keyAlg);
		} 
		
		Bytes bytes = Driver.Commands.CommandF2.packageBuffer("%02d%02d", hashAlg, curveFlag);
		bytes.writeBytes(publicKeyASK);
		if((privateKey instanceof Integer))
		{
			if((int)privateKey > 64 || (int)privateKey < 1)
			{
				Logger.appendError("Value of parameter privateKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter privateKey Invalid, between '1' and '64'");
			}
			bytes.writeString(String.format("%04d", (int)privateKey));
		}else if((privateKey instanceof byte[]))
		{
			// An inline private key is sent as "9999", a 4-digit length and the key bytes. An
			// index is sent as four digits with no 'K' prefix, unlike the other commands here.
			bytes.appendBuffer(String.format("9999%04d", ((byte[])privateKey).length).getBytes(), (byte[])privateKey);
		}else {
			Logger.appendError("Type of parameter privateKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter privateKey Invalid, 'int' or 'String'.");
		}
		bytes.writeString("%03X%c", keyType, keyAlg);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandF2.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		ArrayList<String> ret = new ArrayList<String>();
		// A letter keyAlg yields two strings, the body and the trailing 16 characters. ';' or '%'
		// yields the whole rest as a single string.
		if(keyAlg >='A' && keyAlg <= 'Z'){
			int len = bytes.remainLength();
			ret.add(bytes.ReadString(len - 16));
			ret.add(bytes.ReadString(16));
		}else{
			ret.add(bytes.ReadString());
		}
		return ret;
	}
    /**
     * Asks the device for a new key pair with algorithm code "07" and returns X, Y and d in that
     * order.
     */
    public ArrayList<byte[]> E8_genSM2KeyPair() throws TAException {
		/*
		 * .send
		 * 产生密钥算法：07
		 * .return
		 * X坐标、Y坐标、d整数，各32字节
		 */
		
		Bytes bytes = null;
		bytes = Driver.Commands.CommandE8.packageBuffer("07");
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandE8.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		ArrayList<byte[]> ret = new ArrayList<byte[]>();
		
		ret.add(bytes.ReadByteArray(32));
		ret.add(bytes.ReadByteArray(32));
		ret.add(bytes.ReadByteArray(32));
		// After offset 4 the reply must be exactly 3 × 32 = 96 bytes; any leftover bytes raise an
		// error instead of being ignored.
		if(bytes.remainLength() != 0)
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "read result <%d> Faild.", bytes.remainLength());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "read result <%d> Faild.", bytes.remainLength());
		}
		return ret;
	}
}
