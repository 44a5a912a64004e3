package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

// Symmetric encryption and decryption methods of HardLib. They check their arguments,
// build the device command buffer, exchange it with the device and read back the result.
public class HardLib extends BaseHardLib {
	
	/**
	 * S3: EncryptData
	 * <p>Encrypt the input data with a symmetric key.
	 * @param encFlag		
	 * 		0, iv is not required and not sent;<br> 
	 * 		1, 2, 3, iv is required;<br>
	 * @param keyType		Key Type.
	 * @param encKey		Index(1~2048) or Label.
	 * @param deriveFactor	Derive Factor, a multiple of 32 characters, at most 8 blocks.
	 * @param sessionKeyFlag	
	 * 		0, 3, 4 : sessionKeyFactor is ignored;<br>
	 * 		1 : sessionKeyFactor must have 16 characters;<br>
	 * 		2, 5 : sessionKeyFactor must have 32 characters;<br>
	 * @param sessionKeyFactor	SessionKey or Derive factor or key label.
	 * @param paddingFlag	Padding mode passed to the device.
	 * @param iv	Initial value.
	 * @param data	Input data.
	 * @param dataOffset	Offset of input data.
	 * @param dataLength	Length of input data; missing bytes are filled with zeros.	
	 * @throws TAException
	 * @return Encrypted data.
	 */
	public byte[] S3_symmEncryptData(int encFlag, int keyType, Object encKey, 
			String deriveFactor, int sessionKeyFlag, String sessionKeyFactor, 
			int paddingFlag, String iv, 
			byte[] data, int dataOffset, int dataLength) throws TAException {
		// Only encFlag 1 to 3 need an IV. With encFlag 0 the iv argument is never read, so null is
		// accepted.
		String strKey = null;
		switch(encFlag) {
			case 0:
				break;
			case 1:
			case 2:
			case 3:
				if(iv==null) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter iv <null> Invalid when encFlag=%d", encFlag));
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter iv <null> Invalid when encFlag=%d", encFlag));
				}
				break;
			default:
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter encFlag <%d> Invalid.", encFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter encFlag <%d> Invalid.", encFlag));
		}
		if(!Driver.KeyType.hasValue(keyType)) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter keyType <%#X> Invalid.", keyType));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter keyType <%#X> Invalid.", keyType));
		}
		// An Integer key index is sent as a label of the form "K" plus four digits, so index 5
		// becomes "K0005". A String is sent unchanged as the key label.
		if(encKey instanceof Integer) {
			if((int)encKey>2048 || (int)encKey<1) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter encKey Invalid, between '1' and '64'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter encKey Invalid, between '1' and '64'");
			}
			strKey = String.format("K%04d", (int)encKey);
		} else if(encKey instanceof String) {
			strKey = (String)encKey;
		} else {
			Logger.appendError("Type of parameter encKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter encKey Invalid, 'int' or 'String'.");
		}
		int deriveCount = 0;
		if(deriveFactor != null) {
			// Each derivation block is 32 characters, so 96 characters give deriveCount 3. The
			// limit is 256 characters, which is 8 blocks, and 288 characters are rejected.
			deriveCount = deriveFactor.length()/16/2;
			if(deriveFactor.length()%32 != 0 || deriveCount > 8) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of deriveFactor <%d> Invalid.", deriveFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of deriveFactor <%d> Invalid.", deriveFactor.length()));
			}
		} else {
			// An empty string makes the %s field in the command vanish, and deriveCount stays 0.
			deriveFactor = "";
		}
		// For flags 0, 3 and 4 the caller's sessionKeyFactor is replaced by an empty string, so it
		// never reaches the device.
		switch(sessionKeyFlag) {
			case 0:
				sessionKeyFactor = "";
				break;
			case 1:
				if(sessionKeyFactor == null) {
					Logger.appendError(
							ErrorCodes.FRMERR_PARAMETER_NULL
							, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
					throw new TAException(
							ErrorCodes.FRMERR_PARAMETER_NULL
							, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
				}
				if(sessionKeyFactor.length()!=16) {
					Logger.appendError(
							ErrorCodes.FRMERR_PARAMETER_LENGTH, 
							String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", 
									sessionKeyFactor.length(), sessionKeyFlag));
					throw new TAException(
							ErrorCodes.FRMERR_PARAMETER_LENGTH, 
							String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", 
									sessionKeyFactor.length(), sessionKeyFlag));
				}
				break;
			case 2:
				if(sessionKeyFactor == null) {
					Logger.appendError(
							ErrorCodes.FRMERR_PARAMETER_NULL
							, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
					throw new TAException(
							ErrorCodes.FRMERR_PARAMETER_NULL
							, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
				}
				if(sessionKeyFactor.length()!=32) {
					Logger.appendError(
							ErrorCodes.FRMERR_PARAMETER_LENGTH, 
							String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", 
									sessionKeyFactor.length(), sessionKeyFlag));
					throw new TAException(
							ErrorCodes.FRMERR_PARAMETER_LENGTH, 
							String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", 
									sessionKeyFactor.length(), sessionKeyFlag));
				}
				break;
			case 3:
				sessionKeyFactor = "";
				break;
			case 4:
				sessionKeyFactor = "";
				break;
			case 5:
				if(sessionKeyFactor == null) {
					Logger.appendError(
							ErrorCodes.FRMERR_PARAMETER_NULL
							, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
					throw new TAException(
							ErrorCodes.FRMERR_PARAMETER_NULL
							, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
				}
				if(sessionKeyFactor.length()!=32) {
					Logger.appendError(
							ErrorCodes.FRMERR_PARAMETER_LENGTH, 
							String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", 
									sessionKeyFactor.length(), sessionKeyFlag));
					throw new TAException(
							ErrorCodes.FRMERR_PARAMETER_LENGTH, 
							String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", 
									sessionKeyFactor.length(), sessionKeyFlag));
				}
				break;				
			default:
				Logger.appendError(
						ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag));
				throw new TAException(
						ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag));
		}
		if(paddingFlag<0 && paddingFlag>5 && paddingFlag<10 && paddingFlag>11) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter paddingFlag <%d> Invalid.", paddingFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter paddingFlag <%d> Invalid.", paddingFlag));
		}
		
		// The header is built in this order: encFlag as 2 hex digits, keyType as 3, the key label,
		// deriveCount as 2, the derive factor, sessionKeyFlag as 2, the session factor,
		// paddingFlag as 2, and the data length as 4 hex digits. For example, a dataLength of 300
		// is written as "012C". The payload written next must match that declared length.
		Bytes bData = Driver.Commands.CommandS3.packageBuffer(
				"%02X%03X%s%02X%s%02X%s%02X%04X", 
				encFlag, keyType, strKey, 
				deriveCount, deriveFactor, 
				sessionKeyFlag, sessionKeyFactor, 
				paddingFlag, dataLength
		);
		bData.writeBytes(data, dataOffset, dataLength);
		// If the input holds fewer than dataLength bytes after dataOffset, zero bytes make up the
		// shortfall. For example, 10 bytes with offset 2 and dataLength 12 leave 8 real bytes, so
		// 4 zeros are added.
		if(data.length - dataOffset < dataLength) {
			bData.writeBytes(new byte[dataLength - (data.length - dataOffset)]);
		}
		// The IV comes after the data in the command, so it must be written last. It is written
		// only when encFlag is not 0, which keeps the header and body consistent.
		if(encFlag!=0) {
			bData.writeString(iv);
		}
		byte[] sendBuff = bData.getBytes();
		byte[] recv = comm.buffSwap(sendBuff);
		
		// A nonzero device status is turned into a TAException before any part of the response is
		// parsed.
		int retValue = Driver.Commands.CommandS3.checkResponse(recv);
		if(retValue != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(retValue), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(retValue), "Failed.");
		}
		bData = new Bytes(recv);
		// The result length field starts after the first four bytes of the response.
		bData.setOffset(4);
		int length = bData.ReadInteger(4, 16);
		if(length < 0) {
			Logger.appendError(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		// Everything after the length field is the result. It must match the declared length
		// exactly, or the response is refused.
		byte[] ret = bData.ReadByteArray();
		if(length != ret.length) {
			Logger.appendError(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		return ret;
	}

	/**
	 * S4: DecryptData.
	 * <p>Decrypt the input data with a symmetric key.
	 * @param encFlag	
	 * 		0, iv is not required and not sent;<br>
	 * 		1, 2, 3, iv is required;<br>
	 * @param keyType	Key Type.
	 * @param encKey	Index(1~2048) or Label.
	 * @param deriveFactor	Derive Factor, a multiple of 32 characters, at most 8 blocks.
	 * @param sessionKeyFlag	
	 * 		0, 3, 4 : sessionKeyFactor is ignored;<br>
	 * 		1 : sessionKeyFactor must have 16 characters;<br>
	 * 		2, 5 : sessionKeyFactor must have 32 characters;<br>
	 * @param sessionKeyFactor	SessionKey or Derive factor or key label.
	 * @param paddingFlag	Padding mode passed to the device.
	 * @param iv	Initial Value.
	 * @param data	Input data.
	 * @throws TAException
	 * @return Decrypted data.
	 */
	public byte[] S4_symmDecryptData(int encFlag, int keyType,
			Object encKey, String deriveFactor, int sessionKeyFlag,
			String sessionKeyFactor, int paddingFlag, 
			String iv,
			byte[] data) throws TAException {
		// This follows the same argument rules and command layout as S3_symmEncryptData, but it
		// sends the whole data array with no offset, and it accepts an empty declared length in
		// the response.
		String strKey = null;
		switch(encFlag) {
			case 0:
				// The IV is blanked for encFlag 0, although it is only written when encFlag is not
				// 0.
				iv = "";
				break;
			case 1:
			case 2:
			case 3:
				if(iv==null) {
					Logger.appendError("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
					throw new TAException("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
				}
				break;
			default:
				Logger.appendError("Value of parameter encFlag <%d> Invalid.", encFlag);
				throw new TAException("Value of parameter encFlag <%d> Invalid.", encFlag);
		}
		if(!Driver.KeyType.hasValue(keyType)) {
			Logger.appendError("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}
		// An Integer key index becomes a label of the form "K" plus four digits, such as "K2048".
		// A String is passed through as the label.
		if(encKey instanceof Integer) {
			if((int)encKey>2048 || (int)encKey<1) {
				Logger.appendError("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			strKey = String.format("K%04d", (int)encKey);
		} else if(encKey instanceof String) {
			strKey = (String)encKey;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		int deriveCount = 0;
		if(deriveFactor != null) {
			// Each block is 32 characters and at most 8 blocks are allowed, so the length must be
			// a multiple of 32 up to 256.
			deriveCount = deriveFactor.length()/16/2;
			if(deriveFactor.length()%32 != 0 || deriveCount > 8) {
				Logger.appendError("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
			}
		} else {
			deriveFactor = "";
		}
		// Flags 0, 3 and 4 send an empty session factor. Flag 1 needs 16 characters, and flags 2
		// and 5 need 32.
		switch(sessionKeyFlag) {
			case 0:
				sessionKeyFactor = "";
				break;
			case 1:
				if(sessionKeyFactor == null) {
					Logger.appendError(
							"Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
					throw new TAException(
							"Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				}
				if(sessionKeyFactor.length()!=16) {
					Logger.appendError(
							"Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", 
									sessionKeyFactor.length(), sessionKeyFlag);
					throw new TAException(
							"Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", 
									sessionKeyFactor.length(), sessionKeyFlag);
				}
				break;
			case 2:
				if(sessionKeyFactor == null) {
					Logger.appendError(
							"Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
					throw new TAException(
							"Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				}
				if(sessionKeyFactor.length()!=32) {
					Logger.appendError(
							"Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", 
									sessionKeyFactor.length(), sessionKeyFlag);
					throw new TAException(
							"Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", 
									sessionKeyFactor.length(), sessionKeyFlag);
				}
				break;
			case 3:
				sessionKeyFactor = "";
				break;
			case 4:
				sessionKeyFactor = "";
				break;
			case 5:
				if(sessionKeyFactor == null) {
					Logger.appendError(
							"Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
					throw new TAException(
							"Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
				}
				if(sessionKeyFactor.length()!=32) {
					Logger.appendError(
							"Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", 
									sessionKeyFactor.length(), sessionKeyFlag);
					throw new TAException(
							"Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", 
									sessionKeyFactor.length(), sessionKeyFlag);
				}
				break;						
			default:
				Logger.appendError(
						"Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
				throw new TAException(
						"Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
		}
		if(paddingFlag<0 && paddingFlag>5 && paddingFlag<10 && paddingFlag>11) {
			Logger.appendError("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
		}
		
		// The declared length is data.length as 4 hex digits, so 16 bytes of ciphertext give
		// "0010".
		Bytes bData = Driver.Commands.CommandS4.packageBuffer(
				"%02X%03X%s%02X%s%02X%s%02X%04X", 
				encFlag, keyType, strKey, 
				deriveCount, deriveFactor, 
				sessionKeyFlag, sessionKeyFactor, 
				paddingFlag, data.length
		);
		// The ciphertext goes before the optional IV, matching the field order the header
		// declares.
		bData.writeBytes(data);
		if(encFlag!=0) {
			bData.writeString(iv);
		}
		byte[] sendBuff = bData.getBytes();
		byte[] recv = comm.buffSwap(sendBuff);
		
		int retValue = Driver.Commands.CommandS4.checkResponse(recv);
		if(retValue != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(retValue), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(retValue), "Failed.");
		}
		bData = new Bytes(recv);
		bData.setOffset(4);
		// The length field follows the first four bytes of the response, in the same way as S3.
		int length = bData.ReadInteger(4, 16);
		if(length < 0) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		byte[] ret = bData.ReadByteArray();
		// A declared length of 0 accepts whatever bytes remain. Any other value must equal the
		// number of bytes actually returned.
		if(length != 0 && length != ret.length) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}
}
