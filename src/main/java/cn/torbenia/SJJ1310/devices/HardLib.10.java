package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

/**
 * Builds SI and KG command buffers, exchanges them through comm.buffSwap, and splits the replies
 * into strings. Every rejected input is logged before the TAException is thrown.
 */
public class HardLib extends BaseHardLib {

	/**
	 * Imports a key under a protection key and returns two strings: the reply body, and its last
	 * 16 characters as a separate value. A null or empty imporKeyCipher is rejected only after all
	 * the earlier checks have run.
	 */
	public String[] SI_encImportKeyByProKey(int encAlgModel, int proKeyType, Object proKey, String proKeyDisperFactor, int sessionKeyType, String sessionKeyFactor, int imporKeyType, char imporKeyFlag, String imporKeyCipher, char imporKeyStoreFlag, int imporKeyIndex, String imporKeyLabel, String keyHead, char extendFlag, int PADFlag, String IV, String KEYCV) throws TAException {
		//parameters check
		//proKeyType
		if ((proKeyType != 0x00) &&
			(proKeyType != 0x109) &&
			(proKeyType != 0x11))	{
			Logger.appendError("Value of parameter proKeyType <%03X> Invalid.", proKeyType);
			throw new TAException("Value of parameter proKeyType <%03X> Invalid.", proKeyType);
		}
		String proKeyStr = null;
		if(proKey instanceof Integer) {
			if((Integer)proKey > 2048 || (Integer)proKey < 1) {
				Logger.appendError("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			// An integer protection key becomes a slot reference, e.g. 7 -> "K0007". A String is
			// passed through unchanged.
			proKeyStr = String.format("K%04d", (Integer)proKey);
		}
		else if (proKey instanceof String) {
			proKeyStr = (String)proKey;
		} else {
			Logger.appendError("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		//proKeyDisperFactor 
		if(proKeyDisperFactor.length() % 32 != 0) {
			Logger.appendError("Value of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor);
			throw new TAException("Value of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor);
		}
		//sessionKeyType
		if (sessionKeyType > 5) {
			Logger.appendError("Value of parameter sessionKeyType <%02X> Invalid.", sessionKeyType);
			throw new TAException("Value of parameter sessionKeyType <%02X> Invalid.", sessionKeyType);
		}
		
		//sessionKeyFactor 
		switch (sessionKeyType) {
		case 0x00:
		case 0x03:
		case 0x04:
			break;
		case 0x01:
			if (sessionKeyFactor.length() % 16 != 0) {
				Logger.appendError("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
				throw new TAException("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
			}
			break;
		case 0x05:
		case 0x02:
			if (sessionKeyFactor.length() % 32 != 0) {
				Logger.appendError("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
				throw new TAException("Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
			}
			break;
		default:
			Logger.appendError("Value of parameter sessionKeyType <%02X> Invalid.", sessionKeyType);
			throw new TAException("Value of parameter sessionKeyType <%02X> Invalid.", sessionKeyType);
		}
		
		//imporKeyType 
		if (!Driver.KeyType.hasValue(imporKeyType)) {
			Logger.appendError("Value of parameter imporKeyType <%03X> Invalid.", imporKeyType);
			throw new TAException("Value of parameter imporKeyType <%03X> Invalid.", imporKeyType);
		}
				
		//imporKeyCipher 
		if (imporKeyCipher != null && imporKeyCipher.length() != 0) {

			//imporKeyFlag 
			if (String.valueOf(imporKeyFlag).length() > 1) {
				Logger.appendError("Value of parameter imporKeyFlag <%c> Invalid.", imporKeyFlag);
				throw new TAException("Value of parameter imporKeyFlag <%c> Invalid.", imporKeyFlag);
			}
			// The index and label are checked only when the key is to be stored. Other store flags
			// skip these checks and add no storage field.
			if (imporKeyStoreFlag == 'K') {
				if (imporKeyIndex < 1 || imporKeyIndex > 2048) {
					Logger.appendError("Value of parameter exporKeyDisperSeries <%04d> Invalid.", imporKeyIndex);
					throw new TAException("Value of parameter exporKeyDisperSeries <%04d> Invalid.", imporKeyIndex);
				}
				//imporKeyLabel 
				if (imporKeyLabel.length() > 16) {
					Logger.appendError("Value of parameter imporKeyLabel <%s> Invalid.", imporKeyLabel);
					throw new TAException("Value of parameter imporKeyLabel <%s> Invalid.", imporKeyLabel);
				}
			}
			
			//keyHead 
			if (keyHead.length() > 64) {
				Logger.appendError("Length of parameter keyHead <%c> Invalid.", keyHead.length());
				throw new TAException("Length of parameter keyHead <%c> Invalid.", keyHead.length());
			}
			//extendFlag 
			if (String.valueOf(extendFlag).length() > 1) {
				Logger.appendError("Value of parameter extendFlag <%c> Invalid.", extendFlag);
				throw new TAException("Value of parameter extendFlag <%c> Invalid.", extendFlag);
			}
			//IV KEYCV 
			if(extendFlag == 'P' && encAlgModel == 1){
				// IV and KEYCV are checked only for the 'P' extension with encAlgModel 1. Other
				// combinations still write IV and KEYCV unchecked.
				if(IV == null || (IV.length() != 16 && (IV.length() != 32))){
					Logger.appendError("Length of parameter IV <%d> Invlvalid.", IV == null ? 0 : IV.length());
					throw new TAException("Length of parameter IV <%d> Invlvalid.", IV == null ? 0 : IV.length());
				}
				// KEYCV is right-padded with '0' to the next multiple of 16 and must then be
				// exactly 16 long. For example, 6 characters get 10 zeros. A 20-character value
				// pads to 32 and is rejected, and an empty one stays empty and is rejected.
				String paddingData = "0000000000000000";
				String newKeyCV = "";
				int len = 16 - KEYCV.length() % 16;
				if(len != 16){
					newKeyCV += paddingData.substring(0, len);
				}
				KEYCV = KEYCV + newKeyCV;
				if(KEYCV == null || KEYCV.length() != 16){
					Logger.appendError("Value of parameter KEYCV <%s> Invalid.", KEYCV);
					throw new TAException("Value of parameter KEYCV <%s> Invalid.", KEYCV);
				}
			}
			
			Bytes bytes = null;
			String sessionKeyFactorStr = "";
			String imporKeyStoreFlagStr = "";
			String imporKeyIndexStr = "";
			String importKeyLabelStr = "";
			String importKeyLabelLen = "";
			// Only session key types 1, 2 and 5 put their factor on the wire. Types 0, 3 and 4
			// send nothing for it.
			switch (sessionKeyType) {
			case 1:
			case 2:
			case 5:
				sessionKeyFactorStr = sessionKeyFactor;
				break;
			default:
				sessionKeyFactorStr = "";
				break;
			}
			// Storage field: 'K', a 4-digit index, a 2-digit label length, then the label. For
			// example, index 12 with label "ABC" gives "K001203ABC".
			switch (imporKeyStoreFlag) {
			case 'K':
				imporKeyStoreFlagStr = String.valueOf(imporKeyStoreFlag);
				imporKeyIndexStr = String.valueOf(String.format("%04d", imporKeyIndex));
				importKeyLabelStr = imporKeyLabel;
				importKeyLabelLen = String.valueOf(String.format("%02d", imporKeyLabel.length()));
				break;
			default:
				imporKeyStoreFlagStr = "";
				imporKeyIndexStr = "";
				importKeyLabelStr = "";
				importKeyLabelLen = "";
				break;
			}
			
			if(extendFlag == 'P'){
				
				// Lengths are sent as byte counts of the hex strings. A 64-character cipher gives
				// "0020", and the largest allowed keyHead (64 characters) gives "20". The 'P'
				// extension appends the flag, PADFlag as two hex digits, IV and KEYCV.
				bytes = Driver.Commands.CommandSI.packageBuffer("%02d%03X%s%02d%s%02d%s%03X%c%04X%s%s%s%s%s%02X%s%c%02X%s%s",
						encAlgModel, proKeyType, proKeyStr, proKeyDisperFactor.length() / 32, proKeyDisperFactor,
						sessionKeyType, sessionKeyFactorStr, imporKeyType, imporKeyFlag, imporKeyCipher.length() / 2, imporKeyCipher,
						imporKeyStoreFlagStr, imporKeyIndexStr, importKeyLabelLen, importKeyLabelStr, keyHead.length() / 2, keyHead,
						extendFlag, PADFlag, IV, KEYCV);
			}else {
				bytes = Driver.Commands.CommandSI.packageBuffer("%02d%03X%s%02d%s%02d%s%03X%c%04X%s%s%s%s%s%02X%s",
						encAlgModel, proKeyType, proKeyStr, proKeyDisperFactor.length() / 32, proKeyDisperFactor,
						sessionKeyType, sessionKeyFactorStr, imporKeyType, imporKeyFlag, imporKeyCipher.length() / 2, imporKeyCipher,
						imporKeyStoreFlagStr, imporKeyIndexStr, importKeyLabelLen, importKeyLabelStr, keyHead.length() / 2, keyHead);
			}
			byte[] msg = bytes.getBytes();		
			byte[] rsp = comm.buffSwap(msg);
			int rc;	
			
			rc = Driver.Commands.CommandSI.checkResponse(rsp);
			if (rc != 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
			
			String[] ret = new String[2];
			bytes = new Bytes(rsp);
			// The first 4 bytes of the reply come before the data fields.
			bytes.setOffset(4);
			// The last 16 characters of the reply are the second result, and everything before
			// them is the first.
			ret[0] = bytes.ReadString(bytes.remainLength() - 16);
			if(ret[0] == null){
				Logger.appendError("Response Buffer abnormal.");
				throw new TAException("Response Buffer abnormal.");
			}
			ret[1] = bytes.ReadString();
			if(ret[1] == null || ret[1].length() != 16){
				Logger.appendError("Response Buffer abnormal.");
				throw new TAException("Response Buffer abnormal.");
			}
			return ret;
		}
		Logger.appendError("Value of parameter imporKeyCipher <%s> Invalid.", imporKeyCipher);
		throw new TAException("Value of parameter imporKeyCipher <%s> Invalid.",imporKeyCipher);
	}
	
	/**
	 * Same command as SI_encImportKeyByProKey, with different checks. Both key types must be known
	 * to Driver.KeyType. encAlgModel is written in hex, which matches decimal only for values
	 * below 10. The buffer is built in steps instead of one format string.
	 */
	public String[] SI_protectImportKeyByProKey(int encAlgModel, int proKeyType, Object proKey, String proKeyDisperFactor, 
			int sessionKeyType, String sessionKeyFactor, int importKeyType, char importKeyFlag, String importKey, 
			int importKeyIndex, String importKeyLable, String keyHead, char extendFlag, int PADFlag, String IV, String importKeyCheck) 
	throws TAException{
		/*	parameters checking
		 */
		//proKeyType 
		if (!Driver.KeyType.hasValue(proKeyType)) {
			Logger.appendError("Value of parameter proKeyType <%#X> Invalid.", proKeyType);
			throw new TAException("Value of parameter proKeyType <%#X> Invalid.", proKeyType);
		} 
		//importKeyType 
		if (!Driver.KeyType.hasValue(importKeyType)) {
			Logger.appendError("Value of parameter importKeyType <%#X> Invalid.", importKeyType);
			throw new TAException("Value of parameter importKeyType <%#X> Invalid.", importKeyType);
		} 
		String proKeyStr = null;
		if(proKey instanceof Integer) {
			if((Integer)proKey > 2048 || (Integer)proKey < 1) {
				Logger.appendError("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			proKeyStr = String.format("K%04d", (Integer)proKey);
		} 
		else if (proKey instanceof String) {
			proKeyStr = (String)proKey;
		} else {
			Logger.appendError("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		//proKeyDisperFactor 
		int deriveTimes = 0;
		// A null factor means no derivation and is sent as count 0. At most 8 factors (256
		// characters) are allowed.
		if(proKeyDisperFactor != null) {
			deriveTimes = proKeyDisperFactor.length() / 32;
	    	if(proKeyDisperFactor.length() % 32 != 0 || deriveTimes > 8) {
	    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of deriveFactor <%d> Invalid.", proKeyDisperFactor.length()));
	    		throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of deriveFactor <%d> Invalid.", proKeyDisperFactor.length()));
	    	}
		} else {
			proKeyDisperFactor = "";
		}
		//sessionKeyType
		//sessionKeyFactor 
		switch(sessionKeyType){
		case 0x00:
			sessionKeyFactor = "";
			break;
		case 0x01:
			if (sessionKeyFactor == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d", sessionKeyType));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d", sessionKeyType));
			}
	    	if(sessionKeyFactor.length() != 16) {
	    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d", sessionKeyFactor.length(), sessionKeyType));
	    		throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d", sessionKeyFactor.length(), sessionKeyType));
	    	}
			break;
		case 0x02:
			if (sessionKeyFactor == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d", sessionKeyType));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d", sessionKeyType));
			}
	    	if(sessionKeyFactor.length() != 32) {
	    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d", sessionKeyFactor.length(), sessionKeyType));
	    		throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d", sessionKeyFactor.length(), sessionKeyType));
	    	}
			break;
		case 0x03:
			sessionKeyFactor = "";
			break;
		case 0x04:
			sessionKeyFactor = "";
			break;
		case 0x05:
			if (sessionKeyFactor == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d", sessionKeyType));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d", sessionKeyType));
			}
	    	if(sessionKeyFactor.length() != 32) {
	    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d", sessionKeyFactor.length(), sessionKeyType));
	    		throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d", sessionKeyFactor.length(), sessionKeyType));
	    	}
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter sessionKeyType <%d> Invalid.", sessionKeyType));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter sessionKeyType <%d> Invalid.", sessionKeyType));
		}
		// Both hex strings must have an even length so their byte counts below are whole numbers.
		if(importKey.length() % 2 != 0){
			Logger.appendError("Length of parameter importKey <%s> Invalid.", importKey.length());
			throw new TAException("Length of parameter importKey <%s> Invalid.", importKey.length());
		}
		if(keyHead.length() % 2 != 0){
			Logger.appendError("Length of parameter keyHead <%s> Invalid.", keyHead.length());
			throw new TAException("Length of parameter keyHead <%s> Invalid.", keyHead.length());
		}
		// IV 
		if(extendFlag != 'P') {
			IV = "";
		}
		
		Bytes bytes = null;
		// The key length is sent as a byte count, e.g. a 32-character hex key gives "0010".
		bytes = Driver.Commands.CommandSI.packageBuffer("%02X%03X%s%02d%s%02X%s%03X%c%04X%s", encAlgModel, proKeyType, proKeyStr, deriveTimes, proKeyDisperFactor, 
				sessionKeyType, sessionKeyFactor, importKeyType, importKeyFlag, Forms.hexStringToByte(importKey).length, importKey);

		// store the imported key at the given index with its label
		if((1<importKeyIndex) && (importKeyIndex<2048)){
			bytes.writeString("%c%04d%02d%s", 'K', importKeyIndex, importKeyLable.length(), importKeyLable);
		} 
		
		bytes.writeString("%02X%s", Forms.hexStringToByte(keyHead).length, keyHead);
		if(extendFlag == 'P'){
			bytes.writeString("P");
			bytes.writeString("%02X", PADFlag);
			// The check value is padded with '0' to at least 16 characters, e.g. "A1B2C3" ->
			// "A1B2C30000000000". Longer values are sent as given.
			String tmpImportKeyCheck = importKeyCheck;
			while(tmpImportKeyCheck.length() < 16){
				tmpImportKeyCheck += "0";
			}
			// With 'P', encAlgModel must be 1 and IV a multiple of 16 long (an empty IV passes).
			// Throwing here drops the partly written buffer, so nothing is sent.
			if(encAlgModel != 0x01 || IV.length() % 16 != 0){
				Logger.appendError("Length of Parameter IV Faild.<%d> When encAlgModel ==1", IV.length());
				throw new TAException("Length of Parameter IV Faild.<%d> When encAlgModel ==1", IV.length());
			}
			bytes.writeString("%s", IV);
			bytes.writeString("%s", tmpImportKeyCheck);
		}
		
		byte[] msg = bytes.getBytes();		

		byte[] rsp = comm.buffSwap(msg);
		int rc;	
		rc = Driver.Commands.CommandSI.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		String[] ret = new String[2];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The split matches SI_encImportKeyByProKey: the final 16 characters go to ret[1].
		int len = bytes.remainLength() - 16;
		ret[0] = bytes.ReadString(len);
		if(ret[0] == null){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret[1] = bytes.ReadString();
		if(ret[1] == null || ret[1].length() != 16){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}

	/**
	 * Reads a stored key's details from the slot. Results are, in order: a 3-long field, a 1-long
	 * field, a 16-long field, a length-prefixed field, and the remaining data.
	 */
	public ArrayList<String> KG_readKeyInfo(int keyIndex) throws TAException {

		// parameters checking
		if (keyIndex < 1 || keyIndex > 2048) {
			Logger.appendError("Value of parameter keyIndex <%04d> Invalid.", keyIndex);
			throw new TAException("Value of parameter keyIndex <%04d> Invalid.", keyIndex);
		}

		// The index is sent as 4 decimal digits, e.g. 5 -> "0005".
		Bytes bytes = Driver.Commands.CommandKG.packageBuffer("%04d", keyIndex);
		byte[] msg = bytes.getBytes();		
		byte[] rsp = comm.buffSwap(msg);
		int rc;	
		
		rc = Driver.Commands.CommandKG.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		ArrayList<String> ret = new ArrayList<String>();
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		if(bytes.remainLength() < 3) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret.add(bytes.ReadString(3));
		
		if(bytes.remainLength() < 1) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret.add(bytes.ReadString(1));
		
		if(bytes.remainLength() < 16) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret.add(bytes.ReadString(16));
		
		// Each variable field has a 2-long length prefix. Negative or too-large values mean a
		// malformed reply.
		int len = bytes.ReadInteger(2);
		
		if(len < 0 || bytes.remainLength() < len) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret.add(bytes.ReadString(len));
		
		len = bytes.ReadInteger(2);
		
		if(len < 0 || bytes.remainLength() < len) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		// The last field takes everything that remains. Its prefix only checks that at least that
		// much is present.
		ret.add(bytes.ReadString());
		
		return ret;
	}
}
