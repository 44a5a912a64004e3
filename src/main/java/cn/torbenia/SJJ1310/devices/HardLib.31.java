package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import java.util.List;

/**
 * Client for the device's G2–G7 commands. Each method checks its arguments, builds the request
 * with the command's packageBuffer, exchanges it through comm.buffSwap, turns a nonzero response
 * code into a TAException and then parses the response body.
 */
public class HardLib extends BaseHardLib {
	
	/**
	 * Returns UDK.size()+1 strings: the length-prefixed first field, then one 16-character field
	 * per UDK entry, in the order the entries were sent.
	 */
	public String[] G2_encExportKey(int encAlgModel,Object proKey,String keyData,String cardCounter,int keyHeadLength,int disperSeries,String disperFactor,List<List<Object>> UDK) throws TAException{
		
		if(encAlgModel>1){
			Logger.appendError("Value of parameter encAlgModel <%d> Invalid.",encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.",encAlgModel);
		}
		
		String proKeyStr = null;
		// An Integer key is a 1..2048 index sent as "K" plus four digits (7 becomes "K0007"). A
		// String is sent as given, with no check.
		if(proKey instanceof Integer){
			if(((Integer)proKey) > 2048 || ((Integer)proKey) < 1){
				Logger.appendError("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			proKeyStr = String.format("K%04d", (Integer)proKey);
		}else if(proKey instanceof String){
			proKeyStr = (String)proKey;
		}else{
			Logger.appendError("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		
		if(keyData.length() != 12){
			Logger.appendError("Length of parameter keyData <%d> Invalid.",keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.",keyData.length());
		}
		
		if(cardCounter.length() != 4){
			Logger.appendError("Length of parameter cardCounter <%d> Invalid.",cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.",cardCounter.length());
		}
		
		if(keyHeadLength > 32){
			Logger.appendError("Value of parameter keyHeadLength <%d> Invalid.",keyHeadLength);
			throw new TAException("Value of parameter keyHeadLength <%d> Invalid.",keyHeadLength);
		}
		
		if( disperSeries > 8 || disperSeries < 1){
			Logger.appendError("Value of parameter disperSeries <%d> Invalid.",disperSeries);
			throw new TAException("Value of parameter disperSeries <%d> Invalid.",disperSeries);
		}
		
		// Zero is also a multiple of 32, so an empty disperFactor passes this check.
		if(disperFactor.length()%32 != 0){
			Logger.appendError("Length of parameter disperFactor <%d> Invalid.",disperFactor.length());
			throw new TAException("Length of parameter disperFactor <%d> Invalid.",disperFactor.length());
		}
		
		// The entry count is written as two digits after the header (3 entries become "03"). The
		// loop below must write exactly that many entries.
		if(UDK.size() > 8 || UDK.size() < 1){
			Logger.appendError("Length of parameter UDK <%d> Invalid.",UDK.size());
			throw new TAException("Length of parameter UDK <%d> Invalid.",UDK.size());
		}
		Bytes bytes = Driver.Commands.CommandG2.packageBuffer("%02d%s%s%s%02d%02d%s%02d",encAlgModel,proKeyStr,keyData,cardCounter,keyHeadLength,disperSeries,disperFactor,UDK.size());
		List<Object> list = null;
		int exportkeyType;
		// each UDK entry: key type (hex), key (index or string), key header
		for (int i = 0; i < UDK.size();i++) {
			list = UDK.get(i);
			// The key type is read as hex and written back as three upper-case hex digits ("0A"
			// becomes 10, sent as "00A"). Non-hex text throws NumberFormatException before any
			// Driver.KeyType check.
			exportkeyType = Integer.parseInt((String)list.get(0),16);
			if(!Driver.KeyType.hasValue(exportkeyType)){
				Logger.appendError("Value of parameter exportkeyType <%d> Invalid.",exportkeyType);
				throw new TAException("Value of parameter exportkeyType <%d> Invalid.",exportkeyType);
			}
			bytes.writeString("%03X",exportkeyType);
			Object exportKeyType = list.get(1);
			if(exportKeyType instanceof Integer){
				if(((Integer)exportKeyType) > 2048 || ((Integer)exportKeyType) < 1){
					Logger.appendError("Value of parameter exportKeyType Invalid, between '1' and '2048'");
					throw new TAException("Value of parameter exportKeyType Invalid, between '1' and '2048'");
				}
				bytes.writeString("K%04d", (Integer)exportKeyType);
			}else if(exportKeyType instanceof String){
				bytes.writeString((String)exportKeyType);
			}else{
				Logger.appendError("Type of parameter exportKey Invalid, 'int' or 'String'.");
				throw new TAException("Type of parameter exportKey Invalid, 'int' or 'String'.");
			}
			String exportkeyHeadLength = (String) list.get(2);
			// Each header must match keyHeadLength in bytes. With keyHeadLength 16, the header
			// must be 32 hex characters.
			if(exportkeyHeadLength.length()/2 != keyHeadLength){
				Logger.appendError("Length of parameter exportkeyHeadLength <%d> Invalid.",exportkeyHeadLength);
				throw new TAException("Length of parameter exportkeyHeadLength <%d> Invalid.",exportkeyHeadLength);
			}
			bytes.writeString("%s", exportkeyHeadLength);
			
		}
		// A single ";" is written once, after all entries, to end the entry list.
		bytes.writeString("%s", ";");
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		String[] result = new String[UDK.size()+1];
		// The response code is checked before any parsing, so the body is read only on success.
		int rc = Driver.Commands.CommandG2.checkResponse(rsp);
		if(rc!=0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		// Reads a four-hex-digit byte count after the first four characters, then twice that many
		// characters. For example, "0010" means 16 bytes, read as 32 characters.
		bytes.setOffset(4);
		int len = Integer.parseInt(bytes.ReadString(4), 16);
		result[0] = bytes.ReadString(len*2);
		// A null read is treated as a short response and raised as an error. The same applies to
		// each 16-character field below.
		if(result[0] == null){
			Logger.appendError("Length of result Faild.<%d>",result[0]);
			throw new TAException("Length of result Faild.<%d>",result[0]);
		}
		for(int i = 1;i<result.length;i++){
			result[i] = bytes.ReadString(16);
			if(result[i] == null){
				Logger.appendError("Length of result Faild.<%d>",result[i]);
				throw new TAException("Length of result Faild.<%d>",result[i]);
			}
		}
		return result;
	}
	
	public String G3_encConfidentialData(int encAlgModel, Object srcKey, String keyData, String cardCounter,
			String confData, int paddingFlag) throws TAException {

		String srcKeystr = null;
		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				Logger.appendError("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			srcKeystr = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeystr = (String) srcKey;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		if (keyData.length() != 12) {
			Logger.appendError("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}

		if (cardCounter.length() != 4) {
			Logger.appendError("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
		}

		// This limit counts hex characters, so at most 492 bytes of data go out. The length field
		// is that byte count in four decimal digits (20 characters are sent as "0010").
		if (confData.length() > 984) {
			Logger.appendError("Value of parameter confDataLength Invalid, between '0' and '984' byte");
			throw new TAException("Value of parameter confDataLength Invalid, between '0' and '984' byte");
		}

		if (paddingFlag > 5) {
			Logger.appendError("Length of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Length of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}

		// The length field here is decimal ("%04d"). G5 and G6 send the same field as hex.
		Bytes bytes = Driver.Commands.CommandG3.packageBuffer("%02d%s%s%s%04d%s%02d", encAlgModel, srcKeystr, keyData, cardCounter,
				confData.length() / 2, confData, paddingFlag);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandG3.checkResponse(rsp);
		String result = null;
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// Unlike G2, the length prefix here is read with ReadInteger.
		int len = bytes.ReadInteger(4);
		result = bytes.ReadString(len * 2);
		if (result == null) {
			Logger.appendError("Length of result Faild.<%d>", result);
			throw new TAException("Length of result Faild.<%d>", result);
		}
		return result;
	}

	public String G4_encData(int encAlgModel, Object srcKey, String keyData, String cardCounter,
			String confData, int paddingFlag) throws TAException {

		String srcKeystr = null;
		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				Logger.appendError("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			srcKeystr = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeystr = (String) srcKey;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		if (keyData.length() != 12) {
			Logger.appendError("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}

		if (cardCounter.length() != 4) {
			Logger.appendError("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
		}

		// The limit counts hex characters, as in G3. The length field is four decimal digits.
		if (confData.length() > 984) {
			Logger.appendError("Value of parameter confDataLength Invalid, between '0' and '984' byte");
			throw new TAException("Value of parameter confDataLength Invalid, between '0' and '984' byte");
		}

		if (paddingFlag > 5) {
			Logger.appendError("Length of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Length of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}

		Bytes bytes = Driver.Commands.CommandG4.packageBuffer("%02d%s%s%s%04d%s%02d", encAlgModel, srcKeystr, keyData, cardCounter,
				confData.length() / 2, confData, paddingFlag);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandG4.checkResponse(rsp);
		String result = null;
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int len = bytes.ReadInteger(4);
		result = bytes.ReadString(len * 2);
		if (result == null) {
			Logger.appendError("Length of result Faild.<%d>", result);
			throw new TAException("Length of result Faild.<%d>", result);
		}
		return result;
	}

	public String G5_encDataMAC(int macAlgModel, Object srcKey, String keyData, String cardCounter, String confData,
			int paddingFlag, int ICVFlag, String ICV) throws TAException {
		String srcKeystr = null;
		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				Logger.appendError("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			srcKeystr = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeystr = (String) srcKey;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		if (keyData.length() != 12) {
			Logger.appendError("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}

		if (cardCounter.length() != 4) {
			Logger.appendError("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
		}

		// Here the limit is applied to bytes (hex characters / 2), so up to 984 bytes can be sent.
		int len = 0;
		len = confData.length() / 2;
		if (len > 984) {
			Logger.appendError("Value of parameter confDataLength Invalid, between '0' and '984' byte");
			throw new TAException("Value of parameter confDataLength Invalid, between '0' and '984' byte");
		}

		if (paddingFlag > 5) {
			Logger.appendError("Value of parameter paddingFlag <%d> Invalid", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid", paddingFlag);
		}

		if (ICVFlag > 1) {
			Logger.appendError("Value of parameter ICVFlag Invalid", ICVFlag);
			throw new TAException("Value of parameter ICVFlag Invalid", ICVFlag);
		}

		len = ICV.length() / 2;
		// The ICV must be 8 bytes, which is 16 hex characters.
		if (len != 8) {
			Logger.appendError("Length of parameter ICV <%d> Invalid.", ICV);
			throw new TAException("Length of parameter ICV <%d> Invalid.", ICV);
		}

		// The data length is sent as four upper-case hex digits (20 characters, which is 10 bytes,
		// go out as "000A"). ICVFlag is sent as one digit.
		Bytes bytes = Driver.Commands.CommandG5.packageBuffer("%02d%s%s%s%04X%s%02d%d%s", macAlgModel, srcKeystr, keyData, cardCounter,
				confData.length() / 2, confData, paddingFlag, ICVFlag, ICV);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandG5.checkResponse(rsp);
		String result = null;
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The whole remaining response after the first four characters is returned. No length
		// prefix is read.
		result = bytes.ReadString();
		if (result == null) {
			Logger.appendError("Length of result Faild.<%d>", result);
			throw new TAException("Length of result Faild.<%d>", result);
		}
		return result;
	}

	public String[] G6_testDataMAC(int macAlgModel, Object srcKey, String keyData, String cardCounter, String confData,
			int paddingFlag, int ICVFlag, String ICV, String testMAC) throws TAException {
		String srcKeystr = null;
		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				Logger.appendError("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			srcKeystr = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeystr = (String) srcKey;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		if (keyData.length() != 12) {
			Logger.appendError("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}

		if (cardCounter.length() != 4) {
			Logger.appendError("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
		}

		int len = 0;
		len = confData.length() / 2;
		// As in G5, the limit and the hex length field are in bytes.
		if (len > 984) {
			Logger.appendError("Value of parameter confDataLength Invalid, between '0' and '984' byte");
			throw new TAException("Value of parameter confDataLength Invalid, between '0' and '984' byte");
		}

		if (paddingFlag > 5) {
			Logger.appendError("Value of parameter paddingFlag <%d> Invalid", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid", paddingFlag);
		}

		if (ICVFlag > 1) {
			Logger.appendError("Value of parameter ICVFlag  <%d> Invalid", ICVFlag);
			throw new TAException("Value of parameter  <%d> ICVFlag Invalid", ICVFlag);
		}

		len = ICV.length() / 2;
		if (len != 8) {
			Logger.appendError("Length of parameter ICV <%d> Invalid.", ICV);
			throw new TAException("Length of parameter ICV <%d> Invalid.", ICV);
		}

		// Without this check, a null testMAC would be formatted into the request as the text
		// "null".
		if (testMAC == null) {
			Logger.appendError("Value of parameter testMAC  <%d> Invalid", testMAC);
			throw new TAException("Value of parameter testMAC  <%d> Invalid", testMAC);
		}

		Bytes bytes = Driver.Commands.CommandG6.packageBuffer("%02d%s%s%s%04X%s%02d%d%s%s", macAlgModel, srcKeystr, keyData,
				cardCounter, confData.length() / 2, confData, paddingFlag, ICVFlag, ICV, testMAC);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandG6.checkResponse(rsp);

		// rc 1 is a valid outcome here (MAC mismatch), reported in the result
		String[] result = new String[2];
		if (rc == 0 || rc == 1) {
			bytes = new Bytes(rsp);
			// Starts two characters earlier than the other commands. result[0] gets the two
			// characters they skip, and result[1] gets the rest of the response, for both rc 0 and
			// rc 1.
			bytes.setOffset(2);
			result[0] = bytes.ReadString(2);
			result[1] = bytes.ReadString();
		} else {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		return result;
	}

	public String G7_externalAuthentication(Object srcKey, String keyData, String hostChallenge,
			String cardChallenge, String cardCipher) throws TAException {
		String srcKeystr = null;
		if (srcKey instanceof Integer) {
			if (((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
				Logger.appendError("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			srcKeystr = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeystr = (String) srcKey;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		if (keyData.length() != 12) {
			Logger.appendError("Length of parameter keyData <%d> Invalid.", keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
		}

		// The host challenge, card challenge and card cryptogram are each 8 bytes, which is 16 hex
		// characters. They are sent after the key and keyData with no length fields.
		if (hostChallenge.length() / 2 != 8) {
			Logger.appendError("Length of parameter hostChallenge <%d> Invalid.", hostChallenge.length());
			throw new TAException("Length of parameter hostChallenge <%d> Invalid.", hostChallenge.length());
		}

		if (cardChallenge.length() / 2 != 8) {
			Logger.appendError("Length of parameter cardChallenge <%d> Invalid.", cardChallenge.length());
			throw new TAException("Length of parameter cardChallenge <%d> Invalid.", cardChallenge.length());
		}

		if (cardCipher.length() / 2 != 8) {
			Logger.appendError("Length of parameter cardCipher <%d> Invalid.", cardCipher.length());
			throw new TAException("Length of parameter cardCipher <%d> Invalid.", cardCipher.length());
		}

		Bytes bytes = Driver.Commands.CommandG7.packageBuffer("%s%s%s%s%s", srcKeystr, keyData, hostChallenge, cardChallenge,
				cardCipher);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandG7.checkResponse(rsp);
		String result = null;
		if (rc == 0) {
			bytes = new Bytes(rsp);
			// On success, everything after the first four characters is returned as one string.
			bytes.setOffset(4);
			result = bytes.ReadString();
		} else {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		return result;
	}
	
}
