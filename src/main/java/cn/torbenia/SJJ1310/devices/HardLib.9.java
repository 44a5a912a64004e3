package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

public class HardLib extends BaseHardLib {

	/**
	 * Sends the hash context with its byte length as a four-digit decimal prefix and returns the
	 * final digest bytes. The reply's length field must exactly match the number of bytes that
	 * follow it.
	 */
	public byte[] H3_hashFinal(byte[] hashContext) throws TAException {
		Bytes bytes = null;
		bytes = Driver.Commands.CommandH3.packageBuffer();
		// A 20-byte context gives "0020". Contexts of 10000 bytes or more would produce a prefix
		// longer than four digits.
		bytes.appendBuffer(String.format("%04d", hashContext.length).getBytes(), hashContext);

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandH3.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		// The payload starts after the first four response bytes.
		bytes.setOffset(4);
		// Two decimal characters give the expected digest length, so at most 99 bytes can be
		// declared.
		int length = bytes.ReadInteger(2, 10);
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
	/**
	 * Derives a new key from a source key and returns two strings: the response payload minus its
	 * last 16 characters, which must be 33 or 65 long, and those trailing 16 characters.
	 */
	public String[] KJ_disGenNewKey(int srcKeyType, Object srcKey, int subKeyType, char subKeyFlag,
			int disAlgModel, String IV, int disperSeries, String disperFactor,
			char keyStoreFlag, int keyIndex, String keyLabel) throws TAException {
		
		if (!Driver.KeyType.hasValue(srcKeyType)) {
			Logger.appendError("Value of parameter srcKeyType <%d> Invalid.", srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%d> Invalid.", srcKeyType);
		}
		
		String srcKeyStr = null;
		if (srcKey instanceof Integer) {
			if ((Integer)srcKey > 2048 || (Integer)srcKey < 1) {
				Logger.appendError("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			// A numeric index from 1 to 2048 is sent as "K" plus four digits, so 7 becomes
			// "K0007". A String key is sent exactly as given.
			srcKeyStr = String.format("K%04d", (Integer)srcKey);
		} else if (srcKey instanceof String) {
			srcKeyStr = (String)srcKey;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		
		if (!Driver.KeyType.hasValue(subKeyType)) {
			Logger.appendError("Value of parameter subKeyType <%d> Invalid.", subKeyType);
			throw new TAException("Value of parameter subKeyType <%d> Invalid.", subKeyType);			
		}
		
		if (disAlgModel > 5) {
			Logger.appendError("Value of parameter disAlgModel <%d> Invalid.", disAlgModel);
			throw new TAException("Value of parameter disAlgModel <%d> Invalid.", disAlgModel);			
		}
		
		// Only model 5 carries an IV, and it must be 32 characters. For other models the IV is
		// emptied, so that field drops out of the message.
		if (disAlgModel == 5) {
			if (IV.length() != 32) {
				Logger.appendError("Value of parameter IV <%s> Invalid.", IV);
				throw new TAException("Value of parameter IV <%s> Invalid.", IV);				
			}
		} else {
			IV = "";
		}
		
		// Model 4 needs 2 to 8 dispersion levels. All other models need 1 to 8.
		if (disAlgModel == 4) {
			if (disperSeries < 2 || disperSeries > 8) {
				Logger.appendError("Value of parameter disperSeries <%d> Invalid.", disperSeries);
				throw new TAException("Value of parameter disperSeries <%d> Invalid.", disperSeries);				
			}
		} else {
			if (disperSeries < 1 || disperSeries > 8) {
				Logger.appendError("Value of parameter disperSeries <%d> Invalid.", disperSeries);
				throw new TAException("Value of parameter disperSeries <%d> Invalid.", disperSeries);				
			}
		}		
		
		// The factor must be a multiple of 16 characters. An empty factor passes this check.
		if ((disperFactor.length() % 16) != 0) {
			Logger.appendError("Value of parameter disperFactor <%s> Invalid.", disperFactor);
			throw new TAException("Value of parameter disperFactor <%s> Invalid.", disperFactor);				
		}		
		
		// Index and label are checked and sent only when the key is to be stored ('K').
		if (keyStoreFlag == 'K' ) {
			if (Integer.valueOf(keyIndex) > 2048 ||  Integer.valueOf(keyIndex) < 1) {
				Logger.appendError("Value of parameter keyIndex <%d> Invalid.", keyIndex);
				throw new TAException("Value of parameter keyIndex<%d> Invalid.", keyIndex);				
			}		
			if (keyLabel.length() > 16) {
				Logger.appendError("Value of parameter keyLabel <%s> Invalid.", keyLabel);
				throw new TAException("Value of parameter keyLabel <%s> Invalid.", keyLabel);				
			}				
		}


		Bytes bytes = null;
		if (keyStoreFlag == 'K') {
			// For example, type 0x109 is sent as "109", series 2 as "02", and label "ab" as
			// "02ab". The label length goes out as two decimal digits, which the 16-character
			// limit keeps within range.
			bytes = Driver.Commands.CommandKJ.packageBuffer("%03X%s%03X%c%1d%s%02X%s%c%04d%02d%s",
					srcKeyType, srcKeyStr, subKeyType, subKeyFlag, disAlgModel, IV,
					disperSeries, disperFactor, keyStoreFlag, keyIndex, keyLabel.length(), keyLabel);			
		} else {
			bytes = Driver.Commands.CommandKJ.packageBuffer("%03X%s%03X%c%1d%s%02X%s",
					srcKeyType, srcKeyStr, subKeyType, subKeyFlag, disAlgModel, IV,
					disperSeries, disperFactor);			
		}
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandKJ.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		String[] ret = new String[2];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The last 16 characters are held back for ret[1]. Everything before them is ret[0].
		ret[0] = bytes.ReadString(bytes.remainLength() - 16);
		if (ret[0] == null || (ret[0].length() != 33 && ret[0].length() != 65)) {
				Logger.appendError("Response Buffer abnormal.");
				throw new TAException("Response Buffer abnormal.");			
		}
		ret[1] = bytes.ReadString();
		if (ret[1] == null || ret[1].length() != 16) {
				Logger.appendError("Response Buffer abnormal.");
				throw new TAException("Response Buffer abnormal.");			
		}
		return ret;
	}
	
	/**
	 * Imports a key protected under a transport key. MAC type, MAC key and command-head fields are
	 * built only when inputType is 1. In every other case they stay empty and are left out of the
	 * message.
	 */
	public String[] KI_importKeyByTranserKey(int inputType, int encAlgModel, int macAlgModel, int macValueType,
			int proKeyType, Object proKey, String proKeyDisperFactor, int imporKeyType, char imporKeyFlag,
			char imporKeyStoreFlag, int imporKeyIndex, String imporKeyLabel, int macKeyType, Object macKey,
			String macKeyDisperFactor, String keyHead, String commandHead, String random, String IV, String cipher, String cipherMAC)
		throws TAException {

		if (encAlgModel > 255) {
			Logger.appendError("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
			throw new TAException("Value of parameter encAlgModel <%d> Invalid.", encAlgModel);
		}
		String macType = "";
		if (inputType == 1 ) {
			if (macAlgModel != 1 && macAlgModel != 3) {
				Logger.appendError("Value of parameter macAlgModel <%d> Invalid.", macAlgModel);
				throw new TAException("Value of parameter macAlgModel <%d> Invalid.", macAlgModel);
			}
			// For example, model 3 with value type 1 gives "0301". The model is written in hex and
			// the value type in decimal.
			macType = macType + String.format("%02X", macAlgModel);
			if (macValueType > 255) {
				Logger.appendError("Value of parameter macValueType <%d> Invalid.", macValueType);
				throw new TAException("Value of parameter macValueType <%d> Invalid.", macValueType);
			}
			macType = macType + String.format("%02d", macValueType);
		}
		
		if (proKeyType != 0x0000 && proKeyType != 0x0109) {
			Logger.appendError("Value of parameter proKeyType <%d> Invalid.", proKeyType);
			throw new TAException("Value of parameter proKeyType <%d> Invalid.", proKeyType);
		}
		String proKeyStr = null;
		if (proKey instanceof Integer) {
			// Only the lower bound is checked here. The index is formatted as "K" plus four
			// digits.
			if ((Integer)proKey < 1) {
				Logger.appendError("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			proKeyStr = String.format("K%04d", (Integer)proKey);
		} else if (proKey instanceof String) {
			proKeyStr = (String)proKey;
		} else {
			Logger.appendError("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}		
		String disperFactor = "";
		if ((proKeyDisperFactor.length() % 16) != 0) {
			Logger.appendError("Value of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor);
			throw new TAException("Value of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor);	
		}	
		disperFactor = String.format("%02X%s", (Integer.valueOf(proKeyDisperFactor.length()) % 16), proKeyDisperFactor);
		
		if (imporKeyType != 0x0011 && imporKeyType != 0x0109  && imporKeyType != 0x000a) {
			Logger.appendError("Value of parameter imporKeyType <%c> Invalid.", imporKeyType);
			throw new TAException("Value of parameter imporKeyType <%c> Invalid.", imporKeyType);
		}	
		if (String.valueOf(imporKeyStoreFlag).length() > 1) {
			Logger.appendError("Value of parameter imporKeyStoreFlag <%c> Invalid.", imporKeyStoreFlag);
			throw new TAException("Value of parameter imporKeyStoreFlag <%c> Invalid.", imporKeyStoreFlag);
		}	
		String imporKeyStr = "";
		if (imporKeyStoreFlag == 'K') {
			if (imporKeyIndex < 1) {
				Logger.appendError("Value of parameter exporKeyDisperSeries <%04d> Invalid.", imporKeyIndex);
				throw new TAException("Value of parameter exporKeyDisperSeries <%04d> Invalid.", imporKeyIndex);
			}
			imporKeyStr = String.format("K%04d", imporKeyIndex);
			if (imporKeyLabel.length() > 16) {
				Logger.appendError("Value of parameter imporKeyLabel <%s> Invalid.", imporKeyLabel);
				throw new TAException("Value of parameter imporKeyLabel <%s> Invalid.", imporKeyLabel);
			}	
			imporKeyStr = imporKeyStr + String.format("%02d%s",imporKeyLabel.length(),imporKeyLabel);
		}

		String macStr = "";
		if (inputType == 1) {
			if (macKeyType != 0x0999 && macKeyType != 0x0000 && macKeyType != 0x0109) {
				Logger.appendError("Value of parameter macKeyType <%d> Invalid.", macKeyType);
				throw new TAException("Value of parameter macKeyType <%d> Invalid.", macKeyType);
			}	
			// A MAC key type of 0x0999 sends only "999", with no key reference after it.
			macStr = String.format("%03X", macKeyType);
			if (macKeyType != 0x0999) {
				if (inputType == 1 && macKeyType != 0x0999) {
					if (macKey instanceof Integer) {
						if ((Integer)macKey > 2048 || (Integer)macKey < 1) {
							Logger.appendError("Value of parameter macKey Invalid, between '1' and '2048'");
							throw new TAException("Value of parameter macKey Invalid, between '1' and '2048'");
						}
						macStr = macStr + String.format("K%04d", (Integer)macKey);
					} else if (macKey instanceof String) {
						macStr = macStr + (String)macKey;
					} else {
						Logger.appendError("Type of parameter macKey Invalid, 'int' or 'String'.");
						throw new TAException("Type of parameter macKey Invalid, 'int' or 'String'.");
					}	
					if ((macKeyDisperFactor.length() % 16) != 0) {
						Logger.appendError("Value of parameter macKeyDisperFactor <%s> Invalid.", macKeyDisperFactor);
						throw new TAException("Value of parameter macKeyDisperFactor <%s> Invalid.", macKeyDisperFactor);
					}
				}
			}
		}	
		
		// With a limit of 64 characters, the key-head length always fits in the two hex digits
		// written below.
		if (keyHead.length() > 64) {
			Logger.appendError("Value of parameter keyHead <%s> Invalid.", keyHead);
			throw new TAException("Value of parameter keyHead <%s> Invalid.", keyHead);
		}	
		String commStr = "";
		if (inputType == 1) {
			if (commandHead.length() > 64) {
				Logger.appendError("Value of parameter commandHead <%s> Invalid.", commandHead);
				throw new TAException("Value of parameter commandHead <%s> Invalid.", commandHead);
			}	
			// Each of these is prefixed by its length in two hex digits, so a 64-character command
			// head gets "40".
			commStr = commStr + String.format("%02X%s",commandHead.length(), commandHead);		
			if (random.length() > 64) {
				Logger.appendError("Value of parameter commandHead <%s> Invalid.", commandHead);
				throw new TAException("Value of parameter commandHead <%s> Invalid.", commandHead);
			}	
			commStr = commStr + String.format("%02X%s",random.length(), random);		
			if (IV == null || (IV.length() != 16 && IV.length() != 32)) {
				Logger.appendError("Length of parameter IV <%d> Invlvalid.", IV == null ? 0 : IV.length());
				throw new TAException("Length of parameter IV <%d> Invlvalid.", IV == null ? 0 : IV.length());
			}
			commStr = commStr + String.format("%s", IV);
		}
		// Pad cipherMAC with '0' up to a multiple of 16 characters
		String paddingData = "0000000000000000";
		String newCipherMAC = "";
		// Pads with '0' to the next multiple of 16. A 20-character MAC gains 12 characters.
		// Lengths of 0 and 16 are left as they are.
		int len = 16 - (cipherMAC.length() % 16);
		if (len != 16) {
			newCipherMAC = newCipherMAC + paddingData.substring(0, len);			
		}
		cipherMAC = cipherMAC + newCipherMAC;
		if (inputType == 1) {
			// After padding, any MAC of 1 to 16 characters reaches exactly 16, so for inputType 1
			// only longer values fail here.
			if (cipherMAC == null || cipherMAC.length() != 16) {
				Logger.appendError("Value of parameter cipherMAC <%s> Invalid.", cipherMAC);
				throw new TAException("Value of parameter cipherMAC <%s> Invalid.", cipherMAC);				
			}
		}

		// The cipher length is sent in bytes as four hex digits. For example, 64 hex characters
		// give "0020".
		Bytes bytes = Driver.Commands.CommandKI.packageBuffer("%X%02X%s%03X%s%s%03X%c%s%s%02X%s%s%04X%s%s",
				inputType, encAlgModel, macType, proKeyType, proKeyStr,disperFactor, imporKeyType, imporKeyFlag, imporKeyStr, macStr,
				keyHead.length(), keyHead, commStr, cipher.length() / 2, cipher, cipherMAC);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandKI.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		String[] ret = new String[2];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
			// Same split as the derive command: the trailing 16 characters are read separately
			// into ret[1].
			ret[0] = bytes.ReadString(bytes.remainLength() - 16);
			if (ret[0] != null || ret[0].length() == 17 || ret[0].length() == 33 || ret[0].length() == 49) {
				ret[1] = bytes.ReadString();
				if (ret[1] != null && ret[1].length() == 16) {
					return ret;
				} else {
					Logger.appendError("Response Buffer abnormal.");
					throw new TAException("Response Buffer abnormal.");
				}
			} else {
				Logger.appendError("Response Buffer abnormal.");
				throw new TAException("Response Buffer abnormal.");
			}
	}
}
