package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;


/**
 * Sends device commands through comm.buffSwap and reads the replies. Each method checks its
 * arguments, builds the request with the matching Driver command format, and throws TAException
 * when a check fails or the device returns a non-zero code. Reply data is read from offset 4.
 */
public class HardLib extends BaseHardLib {


	/**
	 * Returns a one-element array holding the reply string read from offset 4.
	 */
	@Override
	public String[] GenMAC_D0(int algType, int valueType, int srcKeyType,
	        Object srcKey, String disperFactor, int sessionType,
	        String sessionFactor, int padFlag, String inData,String IV)
	        throws TAException {

		if(!Driver.KeyType.hasValue(srcKeyType)){
			Logger.appendError("Value of parameter srcKeyType <%#X> Invalid.",srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.",srcKeyType);
		}

		String srcKeyStr = null;
		if(srcKey instanceof Integer){
			// A numeric key index must be from 1 to 2048 and is sent as "K" plus four digits. For
			// example, 7 becomes "K0007". A String key is sent unchanged.
			if((int)srcKey > 2048 || (int)srcKey < 1){
				Logger.appendError("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}else{
				srcKeyStr = String.format("K%04d",(Integer)srcKey);
			}
		}else if(srcKey instanceof String){
			srcKeyStr = (String) srcKey;
		}else{
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		// An empty factor is allowed and is sent with count "00". Otherwise the length must be a
		// multiple of 16, and length/16 is sent as a two-digit count. For example, 32 characters
		// give "02".
		if(disperFactor.length() != 0 && disperFactor.length()%16 != 0){
			Logger.appendError("Length of parameter disperFactor <%s> Invalid.",disperFactor.length());
			throw new TAException("Length of parameter disperFactor <%s> Invalid.",disperFactor.length());
		}

		// Only session types 1 and 2 carry a session factor, which must be exactly 4 characters.
		// Types 0, 3 and 4 send none.
		if(sessionType < 0 || sessionType >4){
			Logger.appendError("Value of parameter sessionType <%d> Invalid.",sessionType);
			throw new TAException("Value of parameter sessionType <%d> Invalid.",sessionType);
		}else if(sessionType == 1 || sessionType == 2){
			if(sessionFactor.length() != 4){
				Logger.appendError("Value of parameter sessionFactor <%s> Invalid.",sessionFactor);
				throw new TAException("Value of parameter sessionFactor <%s> Invalid.",sessionFactor);
			}
		}


		if(padFlag <= 5 && padFlag >= 10 && padFlag <= 11){
			Logger.appendError("Value of parameter padFlag <%d> Invalid.",padFlag);
			throw new TAException("Value of parameter padFlag <%d> Invalid.",padFlag);
		}

		// The data length is sent as length/2 in 4 hex digits. For example, 20 characters give
		// "000A".
		if(inData.length() == 0){
			Logger.appendError("Length of parameter inData <null> Invalid.",inData.length());
			throw new TAException("Length of parameter inData <null> Invalid.",inData.length());
		}
	
		if(IV.length() != 16 && IV.length() != 32){
			Logger.appendError("Length of parameter IV <%s> Invalid.",IV.length());
			throw new TAException("Length of parameter IV <%s> Invalid.",IV.length());
		}
		Bytes bytes = null;
		// The two formats differ only by the sessionFactor field after sessionType.
		if(sessionType == 1 || sessionType == 2){
			bytes = Driver.Commands.CommandD0.packageBuffer("%02d%02d%03X%s%02d%s%02d%s%02d%04X%s%s",
                                            algType,valueType,srcKeyType,srcKeyStr,
                                            disperFactor.length()/16,disperFactor,
                                            sessionType,sessionFactor,padFlag,inData.length()/2,inData,IV); 
		}else{
			bytes = Driver.Commands.CommandD0.packageBuffer("%02d%02d%03X%s%02d%s%02d%02d%04X%s%s",
                                            algType,valueType,srcKeyType,srcKeyStr,
                                            disperFactor.length()/16,disperFactor,
                                            sessionType,padFlag,inData.length()/2,inData,IV); 
		}

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandD0.checkResponse(rsp);

		// A non-zero code is mapped to the device error before it is logged and thrown.
		if(rc != 0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		String[] ret = new String[1];
		bytes = new Bytes(rsp);
		// The reply data starts after the first 4 bytes.
		bytes.setOffset(4);

		ret[0] = bytes.ReadString();
		if (ret[0] == null) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}

	/**
	 * Returns three strings: key data whose length comes from a 4-hex-digit byte count, the middle
	 * data, and a trailing 16-character code.
	 */
	public String[] KH_exportKeyByTranserKey(int encAlgModel, int macAlgModel,
	        int macValueType, int proKeyType, Object proKey,
	        String proDisperFactor, int exportKeyType, Object exportKey,
	        String exporKeyDisperFactor, int macKeyType, Object macKey,
	        String macKeyDisperFactor, String keyHead, String commandHead,
	        String random, String IV) throws TAException {

		// Only key types 0x000 and 0x109 are accepted for the protecting key.
		if(proKeyType == 0x00 || proKeyType == 0x109){

		}else{
			Logger.appendError("Value of parameter proKeyType <%d> Invalid.",proKeyType);
			throw new TAException("Value of parameter proKeyType <%d> Invalid.",proKeyType);
		}

		String proKeyStr = null;
		if(proKey instanceof Integer){
			if((Integer)proKey < 1){
				Logger.appendError("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}else{
				proKeyStr = String.format("K%04d",(Integer)proKey);
			}
		}else if(proKey instanceof String){
			proKeyStr = (String) proKey;
		}else{
			Logger.appendError("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}

		if(proDisperFactor.length() %16 != 0){
			Logger.appendError("Length of parameter proDisperFactor <%s> Invalid.",proDisperFactor.length());
			throw new TAException("Length of parameter proDisperFactor <%s> Invalid.",proDisperFactor.length());
		}

		if(!Driver.KeyType.hasValue(exportKeyType)){
			Logger.appendError("Value of parameter exportKeyType <%03X> Invalid.",exportKeyType);
			throw new TAException("Value of parameter exportKeyType <%03X> Invalid.",exportKeyType);
		}
		String  exportKeyStr = null;  
		if(exportKey instanceof Integer){
			if((Integer)exportKey < 1){
				Logger.appendError("Value of parameter exportKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter exportKey Invalid, between '1' and '2048'");
			}else{
				exportKeyStr = String.format("K%04d",(Integer)exportKey);
			}
		}else if(exportKey instanceof String){
			exportKeyStr = (String) exportKey;
		}else{
			Logger.appendError("Type of parameter exportKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter exportKey Invalid, 'int' or 'String'.");
		}

		if(exporKeyDisperFactor.length() % 16 != 0){
			Logger.appendError("Length of parameter exporKeyDisperFactor <%s> Invalid.",exporKeyDisperFactor.length());
			throw new TAException("Length of parameter exporKeyDisperFactor <%s> Invalid.",exporKeyDisperFactor.length());
		}

		// The accepted MAC key types are 0x000, 0x109 and 0x999. Type 0x999 skips the check on
		// macKeyDisperFactor.
		if(macKeyType == 0x00 || macKeyType == 0x109 || macKeyType == 0x999){

		}else{
			Logger.appendError("Value of parameter exporKeyDisperFactor <%s> Invalid.",exporKeyDisperFactor);
			throw new TAException("Value of parameter exporKeyDisperFactor <%s> Invalid.",exporKeyDisperFactor);
		}

		if(macKeyType != 0x999){
			if(macKeyDisperFactor.length() % 16 != 0){
				Logger.appendError("Length of parameter macKeyDisperFactor <%s> Invalid.",macKeyDisperFactor.length());
				throw new TAException("Length of parameter macKeyDisperFactor <%s> Invalid.",macKeyDisperFactor.length());
			}
		}

		// keyHead, commandHead and random may each be up to 64 characters. Each is preceded by its
		// byte count in 2 hex digits, so the largest value is "20".
		if(keyHead.length() > 64){
			Logger.appendError("Length of parameter keyHead <%s> Invalid.",keyHead.length());
			throw new TAException("Length of parameter keyHead <%s> Invalid.",keyHead.length());
		}

		if(commandHead.length() > 64){
			Logger.appendError("Length of parameter commandHead <%s> Invalid.",commandHead.length());
			throw new TAException("Length of parameter commandHead <%s> Invalid.",commandHead.length());
		}

		if(random.length() > 64){
			Logger.appendError("Length of parameter random <%s> Invalid.",random.length());
			throw new TAException("Length of parameter random <%s> Invalid.",random.length());
		}

		// A null IV is rejected here and reported as length 0.
		if(IV == null || (IV.length() != 16 && IV.length() != 32)){
			Logger.appendError("Length of parameter IV <%d> Invlvalid.",IV == null ? 0 : IV.length());
			throw new TAException("Length of parameter IV <%d> Invlvalid.",IV == null ? 0 : IV.length());
		}

		Bytes bytes = null;
		// Key types are sent as 3 hex digits. Each dispersion factor follows its decimal count of
		// 16-character blocks.
		bytes = Driver.Commands.CommandKH.packageBuffer("%02X%02X%02X%03X%s%02d%s%03X%s%02d%s%03X%02X%s%02X%s%02X%s%s",
			encAlgModel,
			macAlgModel,
			macValueType,
			proKeyType,
			proKeyStr,
			proDisperFactor.length()/16,
			proDisperFactor,
			exportKeyType,
			exportKeyStr,
			exporKeyDisperFactor.length()/16,
			exporKeyDisperFactor,
			macKeyType,
			keyHead.length()/2,
			keyHead,
			commandHead.length()/2,
			commandHead,
			random.length()/2,
			random,
			IV);

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandKH.checkResponse(rsp);

		if(rc != 0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		String[] ret = new String[3];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The length field is 4 hex digits counting bytes, and the string is two characters per
		// byte. For example, "0010" means 16 bytes, so 32 characters are read.
		int len = bytes.ReadInteger(4,16);

		ret[0] = bytes.ReadString(len * 2);
		if(ret[0] == null || ret[0].length() != len*2){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}

		// The middle part takes everything except the last 16 characters. That leaves exactly the
		// 16 characters that the next read must find.
		ret[1] = bytes.ReadString(bytes.remainLength() - 16); //取得需要加密数据部分

		if(ret[1] == null || ret[1].length() < 0){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}

		ret[2] = bytes.ReadString();	 //取最后返回的报文认证码
		if(ret[2] == null || ret[2].length() != 16){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}

	/**
	 * Returns two strings: data whose length comes from a 4-hex-digit byte count, and a trailing
	 * 16-character code.
	 */
	@Override
	public String[] SH_encExportKeyByProKey(int encAlgModel, int proKeyType,
	        Object proKey, String proKeyDisperFactor, int sessionKeyType,
	        String sessionKeyFactor, int exportKeyType, Object exportKey,
	        String exporKeyDisperFactor, String keyHead, char extendFlag,
	        int PADFlag, String IV) throws TAException {

		// The accepted protecting-key types are 0x000, 0x109 and 0x011.
		if(proKeyType == 0 || proKeyType == 0x109 || proKeyType == 0x11){

		}else{
			Logger.appendError("Value of parameter proKeyType <%03X> Invalid.",proKeyType);
			throw new TAException("Value of parameter proKeyType <%03X> Invalid.",proKeyType);
		}

		String proKeyStr = null;
		if(proKey instanceof Integer){
			if((Integer)proKey  > 2048 || (Integer)proKey < 1){
				Logger.appendError("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}else{
				proKeyStr = String.format("K%04d",(Integer)proKey);
			}
		}else if(proKey instanceof String){
			proKeyStr = (String) proKey;
		}else{
			Logger.appendError("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}

		// In this command the dispersion factors are counted in 32-character units. For example,
		// 64 characters are sent with the count "02". In the other two methods the unit is 16
		// characters.
		if(proKeyDisperFactor.length() % 32 != 0){
			Logger.appendError("Length of parameter proKeyDisperFactor <%s> Invalid.",proKeyDisperFactor.length());
			throw new TAException("Length of parameter proKeyDisperFactor <%s> Invalid.",proKeyDisperFactor.length());
		}

		// Session key type 1 needs a factor whose length is a multiple of 16. Types 2 and 5 need a
		// multiple of 32. Types 0, 3 and 4 have no length check. Negative values reach the default
		// branch and are rejected. sessionKeyFactor is always placed in the request.
		if(sessionKeyType > 5){
			Logger.appendError("Value of parameter sessionKeyType <%02X> Invalid.",sessionKeyType);
			throw new TAException("Value of parameter sessionKeyType <%02X> Invalid.",sessionKeyType);
		}else{

			switch (sessionKeyType) {

				case 0:
				case 3:
				case 4:{

				}
				break;
				case 1:{
					if(sessionKeyFactor.length() % 16 != 0){
						Logger.appendError("Length of parameter sessionKeyFactor <%s> Invalid.  When sessionKeyType=1",sessionKeyFactor.length());
						throw new TAException("Length of parameter sessionKeyFactor <%s> Invalid.  When sessionKeyType=1",sessionKeyFactor.length());
					}
				}
				break;
				case 2:
				case 5:{
					if(sessionKeyFactor.length() % 32 != 0){
						Logger.appendError("Length of parameter sessionKeyFactor <%s> Invalid. When sessionKeyType=5 ",sessionKeyFactor.length());
						throw new TAException("Length of parameter sessionKeyFactor <%s> Invalid.  When sessionKeyType=5",sessionKeyFactor.length());
					}
				}
				break;
				default:
					Logger.appendError("Value of parameter sessionKeyType <%02X> Invalid.",sessionKeyType);
				throw new TAException("Value of parameter sessionKeyType <%02X> Invalid.",sessionKeyType);
			}
		}

		if(!Driver.KeyType.hasValue(exportKeyType)){
			Logger.appendError("Value of parameter exportKeyType <%03X> Invalid.",exportKeyType);
			throw new TAException("Value of parameter exportKeyType <%03X> Invalid.",exportKeyType);
		}

		String exportKeyStr = null;
		if(exportKey instanceof Integer){
			if((Integer)exportKey  >  2048 || (int)exportKey < 1){
				Logger.appendError("Value of parameter exportKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter exportKey Invalid, between '1' and '2048'");
			}else{
				exportKeyStr = String.format("K%04d",(Integer)exportKey);
			}
		}else if(exportKey instanceof String){
			exportKeyStr = (String) exportKey;
		}else{
			Logger.appendError("Type of parameter exportKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter exportKey Invalid, 'int' or 'String'.");
		}

		if(exporKeyDisperFactor.length() % 32 != 0){
			Logger.appendError("Length of parameter exporKeyDisperFactor <%s> Invalid.",exporKeyDisperFactor.length());
			throw new TAException("Length of parameter exporKeyDisperFactor <%s> Invalid.",exporKeyDisperFactor.length());
		}

		if(keyHead.length() % 2 != 0){
			Logger.appendError("Length of parameter keyHead <%s> Invalid.",keyHead.length());
			throw new TAException("Length of parameter keyHead <%s> Invalid.",keyHead.length());
		}

		if((new String(String.valueOf(extendFlag))).length() > 1){
			Logger.appendError("Value of parameter extendFlag <%c> Invalid.",extendFlag);
			throw new TAException("Value of parameter extendFlag <%c> Invalid.",extendFlag);
		}else if(extendFlag == 'P' && encAlgModel == 1){
			if(IV == null || (IV.length() != 16 && IV.length() != 32)){
				Logger.appendError("Length of parameter IV <%d> Invlvalid.",IV == null ? 0 : IV.length());
				throw new TAException("Length of parameter IV <%d> Invlvalid.",IV == null ? 0 : IV.length());
			}
		}

		String newExtendFlag = "";
		String newPADFlag = "";
		String newIV = "";
		String newProKeyDisperFactor = "";
		// The flag, PAD flag and IV are appended only when extendFlag is 'P'. Otherwise all three
		// are empty and the request ends after keyHead.
		if(extendFlag == 'P'){
			newExtendFlag = String.valueOf(extendFlag);
			newPADFlag = String.valueOf(PADFlag);
			newIV = IV;
		}else{
			newExtendFlag = "";
			newPADFlag = "";
			newIV = "";
		}
	
		if(proKeyDisperFactor == null || proKeyDisperFactor.equals("")) {
			newProKeyDisperFactor = "";
		}else{
			newProKeyDisperFactor = proKeyDisperFactor;
		}

		String finalExtendFlag = "";
		if(newExtendFlag == null || newExtendFlag.equals("")) {
			finalExtendFlag = "";
		}else {
			finalExtendFlag = String.valueOf(newExtendFlag.charAt(0));
		}

		String finalPADFlag = "";
		if(newPADFlag == null || newPADFlag.equals("")) {}
		else {
			// PADFlag is sent as 2 hex digits. For example, 11 becomes "0B".
			finalPADFlag = String.format("%02X", Integer.parseInt(newPADFlag));
		}

		Bytes bytes = null;
		bytes = Driver.Commands.CommandSH.packageBuffer("%02X%03X%s%02d%s%02d%s%03X%s%02d%s%02X%s%s%s%s",
			encAlgModel,
			proKeyType,
			proKeyStr,
			newProKeyDisperFactor.length()/32,
			newProKeyDisperFactor,
			sessionKeyType,
			sessionKeyFactor,
			exportKeyType,
			exportKeyStr,
			exporKeyDisperFactor.length()/32,
			exporKeyDisperFactor,
			keyHead.length()/2,
			keyHead,
			finalExtendFlag,
			finalPADFlag,
			newIV);

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandSH.checkResponse(rsp);

		if(rc != 0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		String[] ret = new String[2];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);

		// The byte count is doubled to give a character count. For example, "0008" gives 16
		// characters.
		int len = bytes.ReadInteger(4, 16) * 2;

		ret[0] = bytes.ReadString(len);
		if(ret[0] == null || ret[0].length() != len){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}

		ret[1] = bytes.ReadString();
		// The last field must be exactly 16 characters.
		if(ret[1] == null || ret[1].length() != 16){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}

		return ret;
	}

}
