package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

/**
 * Builds the ZK, TW and TV command buffers for the device, exchanges them through comm.buffSwap
 * and parses the replies. Any non-zero response code is logged and thrown.
 */
public class HardLib extends BaseHardLib {

	/**
	 * Sends the ZK command and returns the ciphertext from the reply.
	 */
	@Override
	public byte[] symmTransferRSAEnc_ZK(int srcKeyType, Object srcKey,
			String srcDeriveFactor, byte[] srcCipherData, int srcAlgType,
			String srcIv, int srcAddIden, byte[] srcAdd, String srcTag,
			Object rsaKey, int rsaPadding, int rsaMgfHashAlg, byte[] OAEPdata)
			throws TAException {
		if(!Driver.KeyType.hasValue(srcKeyType)){
			Logger.appendError("Value of parameter srcKeyType <%#X> Invalid.",srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
		}
		// The key type is written as three hex digits.
		Bytes bytes=Driver.Commands.CommandZK.packageBuffer("%03X",srcKeyType);
		
		String rscKeyStr=null;
		
		if (srcKey instanceof Integer) {	
			if(((Integer)srcKey)>2048 || ((Integer)srcKey)<1 ){
				Logger.appendError("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			// An index is sent as "K" plus four digits. For example, 7 gives "K0007".
			rscKeyStr=String.format("K%04d", (Integer)srcKey);
		}else if (srcKey instanceof String) {
			rscKeyStr=(String)srcKey;
		} else{
			Logger.appendError("Type of parameter distKey Invalid,it must be 'int' or 'String'.");
			throw new TAException("Type of parameter distKey Invalid, it must be 'int' or 'String'.");
		}
		bytes.writeString(rscKeyStr);
		//派生因子
		if(srcDeriveFactor.length()/32>8 ||srcDeriveFactor.length()/32<0){
			Logger.appendError("Length of parameter srcDeriveFactor <%d> Invalid,it must be '0' and '8'",srcDeriveFactor.length());
			throw new TAException("Length of parameter srcDeriveFactor <%d> Invalid,it must be '0' and '8'",srcDeriveFactor.length());
		}
		// The count is the derive-factor length divided by 32, written as two decimal digits and
		// followed by "00". For example, 64 characters give "02" plus the factor plus "00".
		bytes.writeString("%02d%s00",srcDeriveFactor.length()/32,srcDeriveFactor);
		
		if(srcCipherData.length>1968){
			Logger.appendError("Length of parameter srcCipherData <%d> Invalid,it must be '0' to '1968'",srcCipherData.length);
			throw new TAException("Length of parameter srcCipherData <%d> Invalid,it must be '0' to '1968'",srcCipherData.length);
		}
		bytes.writeString("%04d",srcCipherData.length);
		bytes.writeBytes(srcCipherData);
		
		if(srcAlgType<1||srcAlgType>2){
			Logger.appendError("Value of parameter algTsrcAlgTypeype Invalid,it must be '1' or '2'.");
			throw new TAException("Value of parameter srcAlgType Invalid, it must be '1' or '2'.");
		}
		bytes.writeString("%d",srcAlgType);
		
		if(srcIv.length()/2<1 ||srcIv.length()/2>128){
			Logger.appendError("Length of parameter srcIv <%d> Invalid,it must be '1' to '128'",srcIv.length());
			throw new TAException("Length of parameter srcIv <%d> Invalid,it must be '1' to '128'",srcIv.length());
		}
		// srcIv is a hex string, so its byte count is half its length. For example, 32 characters
		// give "0016" before the string.
		bytes.writeString("%04d%s",srcIv.length()/2,srcIv);
		
		if(srcAddIden<0||srcAddIden>1){
			Logger.appendError("Value of parameter srcAddIden Invalid,it must be '0' or '1'.");
			throw new TAException("Value of parameter srcAddIden Invalid, it must be '0' or '1'.");
		}
		bytes.writeString("%d",srcAddIden);
		// The additional data and its four-digit length are sent only when the flag is 1.
		// Otherwise srcAdd is not read.
		if(srcAddIden==1){
			if(srcAdd.length>256){
				Logger.appendError("Length of parameter srcAdd <%d> Invalid,it must be '1' to '256'",srcAdd.length);
				throw new TAException("Length of parameter srcAdd <%d> Invalid,it must be '1' to '256'",srcAdd.length);
			}
			bytes.writeString("%04d",srcAdd.length);
			bytes.writeBytes(srcAdd);
		}
		// A tag is sent only for algorithm type 1.
		if(srcAlgType==1){
			if(srcTag.length()/2<1 ||srcTag.length()/2>16){
				Logger.appendError("Length of parameter srcTag <%d> Invalid,it must be '1' to '256'",srcTag.length());
				throw new TAException("Length of parameter srcTag <%d> Invalid,it must be '1' to '256'",srcTag.length());
			}
			bytes.writeString("%02d%s",srcTag.length()/2,srcTag);
		}
		
		if (rsaKey instanceof Integer) {
			if(((Integer)rsaKey)>64 || ((Integer)rsaKey)<1 ){
				Logger.appendError("Value of parameter rsaKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '2048'");
			}
			bytes.writeString("K%04d", (Integer)rsaKey);
		}else if(rsaKey instanceof byte[]){
			// An RSA key passed as bytes is written raw, with no prefix or length.
			bytes.writeBytes((byte[]) rsaKey);
		}else{
			Logger.appendError("Type of parameter rsaKey Invalid,it must be 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, it must be 'int' or ' byte[]'.");		
		}
		
		if(rsaPadding>2){
			Logger.appendError("Value of parameter rsaPadding Invalid, it must be '0' or '1' or '2'");
			throw new TAException("Value of parameter rsaPadding Invalid, it must be '0' or '1' or '2'");
		}
		bytes.writeString("%02d",rsaPadding);
		
		if(rsaPadding==2){

			switch (rsaMgfHashAlg) {
			case 1:
			case 2:
			case 5:
			case 6:
			case 7:
			case 8:
				if(OAEPdata.length>99){
					Logger.appendError("Value of parameter OAEPdata <%d> Invalid ",OAEPdata.length);
					throw new TAException("Type of parameter OAEPdata <%d> Invalid ",OAEPdata.length);
				}
				// The OAEP block is "01", the MGF hash code and the OAEP data length, each as two
				// decimal digits. For example, code 5 with 10 bytes gives "010510". The two-digit
				// field is why the data is capped at 99 bytes.
				bytes.writeString("01%02d%02d",rsaMgfHashAlg,OAEPdata.length);
				// Empty OAEP data sends only the header, ending in "00".
				if(OAEPdata.length!=0){
					bytes.writeBytes(OAEPdata);
				}
				break;
			default:
				Logger.appendError("Value of parameter rsaMgfHashAlg <%d> Invalid",rsaMgfHashAlg);
				throw new TAException("Value of parameter rsaMgfHashAlg <%d> Invalid",rsaMgfHashAlg);
			}
		}
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandZK.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		

		bytes = new Bytes(rsp);
		// Skips the first four bytes of the reply. The ciphertext follows a four-digit length.
		bytes.setOffset(4);
		int cipher_len=bytes.ReadInteger(4);
		byte[] ret = bytes.ReadByteArray(cipher_len);
		return ret;
	}
	
	/**
	 * Sends the TW command and returns two strings split from the reply.
	 */
	public String[] rsaImportSymmKey_TW(Object rsaKey, int paddingMode,
			int MgfHashAlg, byte[] OAEPdata, int tarKeyType, char tarKeyAlg,
			int tarKeyIndex, String tarKeyTag, String tarKeyCV,
			byte[] tarKeyCipher) throws TAException {
		if(paddingMode!=1 &&paddingMode!=2){
			Logger.appendError("Value of parameter paddingMode <%02d> Invalid.",paddingMode);
			throw new TAException("Value of parameter paddingMode <%02d> Invalid.",paddingMode);
		}
		Bytes bytes=Driver.Commands.CommandTW.packageBuffer("%02d",paddingMode);
		
		if(paddingMode==2){
			
			switch (MgfHashAlg) {
			case 1:
			case 2:
			case 5:
			case 6:
			case 7:
			case 8:
				if(OAEPdata.length>99){
					Logger.appendError("Value of parameter OAEPdata <%d> Invalid ",OAEPdata.length);
					throw new TAException("Type of parameter OAEPdata <%d> Invalid ",OAEPdata.length);
				}
				bytes.writeString("01%02d%02d",MgfHashAlg,OAEPdata.length);
				if(OAEPdata.length!=0){
					bytes.writeBytes(OAEPdata);
				}
				// In this command the OAEP block is terminated by ";", which the ZK command does
				// not write.
				bytes.writeString(";");
				break;
			default:
				Logger.appendError("Value of parameter MgfHashAlg <%d> Invalid",MgfHashAlg);
				throw new TAException("Value of parameter MgfHashAlg <%d> Invalid",MgfHashAlg);
			}
		}
		if(tarKeyType!=Driver.KeyType.KEK.getValue() &&
				tarKeyType!=Driver.KeyType.DEK.getValue() &&
				tarKeyType!=Driver.KeyType.MDK.getValue()){
			Logger.appendError("Value of parameter tarKeyType <%03X> Invalid.",tarKeyType);
			throw new TAException("Value of parameter tarKeyType <%03X> Invalid.",tarKeyType);
		}
		// A null tag is sent as length "00" with no text.
		if(tarKeyTag==null)
			tarKeyTag="";
		
		if(tarKeyCV==null){
			tarKeyCV="";
		}else if(tarKeyCV.length()>16){
			Logger.appendError("Length of parameter tarKeyCV <%d> Invalid.",tarKeyCV.length());
			throw new TAException("Length of parameter tarKeyCV <%d> Invalid.",tarKeyCV.length());
		}
		if(tarKeyCipher==null){
			Logger.appendError("Value of parameter tarKeyCipher <null> Invalid.");
			throw new TAException("Value of parameter tarKeyCipher <null> Invalid.");
		}
		
		
		bytes.writeString("%03X%c",tarKeyType,tarKeyAlg);
		// An index outside 1 to 2048 writes no index or tag field at all.
		if((tarKeyIndex >= 1 && tarKeyIndex <= 2048) ){
			bytes.writeString("K%04d%02d%s",tarKeyIndex,tarKeyTag.length(),tarKeyTag);
		}
		// The check value is right-padded with '0' to exactly 16 characters. For example, "ABCD"
		// becomes "ABCD000000000000". Longer values are rejected above.
		tarKeyCV=(tarKeyCV+"00000000000000000000000000000000").substring(0, 16);
		// The cipher length is four hex digits. For example, 16 bytes give "0010".
		bytes.writeString("%s%04X",tarKeyCV,tarKeyCipher.length );
		bytes.writeBytes(tarKeyCipher);
		if(rsaKey instanceof Integer){
			bytes.writeString("K%04d",(Integer)rsaKey);
		}else if(rsaKey instanceof byte[]){	
			// A key passed as bytes is marked K9999 and followed by its length in four decimal
			// digits. For example, 270 bytes give "K99990270".
			bytes.writeString("K9999%04d",((byte[])rsaKey).length);
			bytes.writeBytes((byte[])rsaKey);
		}else{
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandTW.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		
		String[] ret = new String[2];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// Everything except the last 16 characters is ret[0]. The final 16 characters are returned
		// separately as ret[1].
		ret[0] = bytes.ReadString(bytes.remainLength() - 16);
		if(ret[0]==null){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret[1] = bytes.ReadString();
		if(ret[1]==null){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}
	
	/**
	 * Sends the TV command and returns the key bytes and a 16-character tag.
	 */
	@Override
	public Object[] rsaExportSymmKey_TV(Object rsaKey, int paddingMode,
			int MgfHashAlg, byte[] OAEPdata, byte[] rsaAuthData,
			byte[] rsaAuthMac, int tarKeyType, Object tarKey,
			String tarKeyDeriveFactor) throws TAException {
		if(paddingMode!=1 &&paddingMode!=2){
			Logger.appendError("Value of parameter paddingMode <%02d> Invalid.",paddingMode);
			throw new TAException("Value of parameter paddingMode <%02d> Invalid.",paddingMode);
		}
		Bytes bytes=Driver.Commands.CommandTV.packageBuffer("%02d",paddingMode,tarKeyDeriveFactor.length()/32,tarKeyDeriveFactor);
		
		if(paddingMode==2){
			
			switch (MgfHashAlg) {
			case 1:
			case 2:
			case 5:
			case 6:
			case 7:
			case 8:
				if(OAEPdata.length>99){
					Logger.appendError("Value of parameter OAEPdata <%d> Invalid ",OAEPdata.length);
					throw new TAException("Type of parameter OAEPdata <%d> Invalid ",OAEPdata.length);
				}
				bytes.writeString("01%02d%02d",MgfHashAlg,OAEPdata.length);
				if(OAEPdata.length!=0){
					bytes.writeBytes(OAEPdata);
				}
				bytes.writeString(";");
				break;
			default:
				Logger.appendError("Value of parameter MgfHashAlg <%d> Invalid",MgfHashAlg);
				throw new TAException("Value of parameter MgfHashAlg <%d> Invalid",MgfHashAlg);
			}
		}
		if(tarKeyType!=Driver.KeyType.KEK.getValue() &&
				tarKeyType!=Driver.KeyType.DEK.getValue() &&
				tarKeyType!=Driver.KeyType.MDK.getValue()){
			Logger.appendError("Value of parameter tarKeyType <%03X> Invalid.",tarKeyType);
			throw new TAException("Value of parameter tarKeyType <%03X> Invalid.",tarKeyType);
		}
		bytes.writeString("%03X",tarKeyType );
		
		String keyStr=null;
		if (tarKey instanceof Integer )
			keyStr= String.format("K%04d", (Integer) tarKey);
		else if (tarKey instanceof String) {
			keyStr= (String) tarKey;
		}else {
			Logger.appendError("Type of parameter tarKey Invalid.");
			throw new TAException("Type of parameter tarKey Invalid.");
		}		
		
		
		// A null derive factor counts as zero factors, and any other length must be a multiple of
		// 32.
		tarKeyDeriveFactor= tarKeyDeriveFactor==null?"":tarKeyDeriveFactor ;
		if(tarKeyDeriveFactor.length() % 32 != 0){
			Logger.appendError("Value(length) of parameter tarKeyDeriveFactor Invalid.");
			throw new TAException("Value(length) of parameter tarKeyDeriveFactor Invalid.");
		}
		// Here the derive-factor count is written as two hex digits, unlike the decimal count in
		// the ZK command.
		bytes.writeString("%s%02X%s", keyStr, tarKeyDeriveFactor.length()/32, tarKeyDeriveFactor);
		
		if(rsaKey instanceof Integer){
			bytes.writeString("K%04d",(Integer)rsaKey);
		}else if(rsaKey instanceof byte[]){
			// A key passed as bytes is sent after K9999 with no length field. It is followed by
			// the auth data, ";" and the MAC.
			bytes.writeString("K9999");
			bytes.writeBytes((byte[])rsaKey);
			
			if(rsaAuthData.length>128){
				Logger.appendError("Length of parameter publickeyAuthData <%d> Invalid,between '0' and '128'",rsaAuthData.length);
				throw new TAException("Length of parameter publickeyAuthData <%d> Invalid,between '0' and '128'",rsaAuthData.length);			
			}
			bytes.writeBytes(rsaAuthData);
			bytes.writeString(";");
			if(rsaAuthMac.length<4){
				Logger.appendError("Length of parameter publickeyAuthData <%d> Invalid,must is 4.",rsaAuthData.length);
				throw new TAException("Length of parameter publickeyAuthData <%d> Invalid,must is 4",rsaAuthData.length);
			}
			bytes.writeBytes(rsaAuthMac);
		}else{
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}
		
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandTV.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}


		
		Object[] ret = new Object[2];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The length field precedes the key bytes.
		int len = bytes.ReadInteger(4, 16);
		
		byte[] outTmpKey = bytes.ReadByteArray(len);
		if(outTmpKey==null){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		String outTmpKeyTag = bytes.ReadString();
		// The reply must end in a tag of exactly 16 characters, or it is treated as malformed.
		if(outTmpKeyTag==null || outTmpKeyTag.length() !=16){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret[0]=outTmpKey;
		ret[1]=outTmpKeyTag;
		return ret;
	}
}
