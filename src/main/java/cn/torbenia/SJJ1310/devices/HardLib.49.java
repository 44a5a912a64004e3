package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

/**
 * Each command method follows the same order: check parameters, pack the request with the
 * command's packageBuffer, exchange it with comm.buffSwap, reject any nonzero code from
 * checkResponse, then read result fields starting 4 bytes into the response.
 */
public class HardLib extends BaseHardLib {



	/**
	 * Export an ECC key pair encrypted under a protection key (command TT).
	 * 
	 * @param encAlgModel
	 *            Encryption algorithm model
	 * @param proKeyType
	 *            Protection key type, 0 or 0x109
	 * @param proKey
	 *            Protection key, index (1-2048) or key string
	 * @param proKeyDisperFactor
	 *            Dispersion factor of the protection key, a multiple of 32 characters
	 * @param CurveFlag
	 *            Curve flag
	 * @param SM2KeyIndex
	 *            Index of the SM2 key (1-64), or 9999 to pass the key pair
	 * @param publicKey
	 *            Public key, used when SM2KeyIndex is 9999
	 * @param privateKey
	 *            Private key cipher, used when SM2KeyIndex is 9999
	 * @return list with the DER-encoded first field and the length-prefixed second field of the response
	 * @throws TAException 
	 * 
	 */
	public ArrayList<byte[]> TT_encExportECCKey(int encAlgModel, int proKeyType,
			Object proKey, String proKeyDisperFactor,int CurveFlag, int SM2KeyIndex, byte[] publicKey, byte[] privateKey)
			throws TAException {
		// 1.params check
		if (proKeyType != 0x000 && proKeyType != 0x109) {
			Logger.appendError("Value of parameter proKeyType <%d> Invalid.", proKeyType);
			throw new TAException("Value of parameter proKeyType <%d> Invalid.", proKeyType);
		}
		String proKeyStr = null;
		if (proKey instanceof Integer) {
			if (((Integer) proKey) > 2048 || ((Integer) proKey) < 1) {
				Logger.appendError("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter proKey Invalid, between '1' and '2048'");
			}
			// The 1-2048 range keeps the index within four digits, so index 7 becomes "K0007". A
			// String proKey is sent exactly as given.
			proKeyStr = String.format("K%04d", (Integer) proKey);
		} else if (proKey instanceof String) {
			proKeyStr = (String) proKey;
		} else {
			Logger.appendError("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		// The factor goes out in 32-character blocks, and its block count is sent in two digits:
		// 64 characters become "02". An empty factor passes and is sent as "00".
		if (proKeyDisperFactor.length() % 32 != 0) {
			Logger.appendError("Length of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor.length());
			throw new TAException("Length of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor.length());
		}
		// Only 1-64 and the value 9999 are accepted. 9999 means the key pair is carried in the
		// message, and only then are publicKey and privateKey checked and sent.
		if ((SM2KeyIndex < 1)|| (SM2KeyIndex > 64 && SM2KeyIndex != 9999)) {
			Logger.appendError("Value of parameter SM2KeyIndex <%d> Invalid.",SM2KeyIndex);
			throw new TAException("Value of parameter SM2KeyIndex <%d> Invalid.",SM2KeyIndex);
		}
		if(SM2KeyIndex == 9999)
		{
			if(publicKey == null || publicKey.length == 0)
			{
				Logger.appendError("Value of parameter publicKey Invalid.");
				throw new TAException("Value of parameter publicKey  Invalid.");
			}
			if(privateKey == null || privateKey.length == 0)
			{
				Logger.appendError("Value of parameter privateKey Invalid.");
				throw new TAException("Value of parameter privateKey Invalid.");
			}
		}
		String newPublicKey = "";
		String newPrivateKey = "";
		if(SM2KeyIndex == 9999)
		{
			newPublicKey = Forms.byteToHexString(publicKey);
			newPrivateKey = Forms.byteToHexString(privateKey);
		}
		else
		{
			newPublicKey = "";
			newPrivateKey = "";
		}
		// 2.build bytes to send
		Bytes bytes = null;
		if (SM2KeyIndex == 9999) {
			// Header layout example: model 1, type 0x109, index 7, 64-character factor, curve 7,
			// key 9999 gives "01" "109" "K0007" "02" factor "07" "9999".
			bytes = Driver.Commands.CommandTT.packageBuffer("%02X%03X%s%02d%s%02d%04d", encAlgModel,
					proKeyType, proKeyStr,
					proKeyDisperFactor.length() / 32, proKeyDisperFactor,
					CurveFlag, SM2KeyIndex);
			bytes.writeBytes(Forms.hexStringToByte(newPublicKey));
			// The public key goes in without a length prefix. The private key is preceded by its
			// byte count in four decimal digits, so a 32-byte key is sent as "0032" followed by
			// the key.
			bytes.writeString("%04d",Forms.hexStringToByte(newPrivateKey).length);
			bytes.writeBytes(Forms.hexStringToByte(newPrivateKey));
		} else {
			bytes = Driver.Commands.CommandTT.packageBuffer("%02X%03X%s%02d%s%02d%04d", encAlgModel,
					proKeyType, proKeyStr, proKeyDisperFactor.length() / 32,
					proKeyDisperFactor, CurveFlag, SM2KeyIndex);
		}
		// 3.send command
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		// 4.check response
		int rc = Driver.Commands.CommandTT.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.", new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		// 5.get result
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		ArrayList<byte[]> ret = new ArrayList<byte[]>();
		// The first field has no length prefix, so its size comes from its own DER header. The
		// second field is preceded by its byte count in four decimal digits.
		int length = bytes.calcDerBuffLength();
		ret.add(bytes.ReadByteArray(length));
		length = bytes.ReadInteger(4);
		ret.add(bytes.ReadByteArray(length));
		return ret;
	}
	


	/**
	 * Import an ECC key pair protected by a protection key (command TU).
	 * 
	 * @param encAlgModel
	 *            Encryption algorithm model (0-0x99)
	 * @param proKeyType
	 *            Protection key type (0-0x999)
	 * @param proKey
	 *            Protection key, index (1-2048) or key string
	 * @param proKeyDisperFactor
	 *            Dispersion factor of the protection key, a multiple of 32 characters
	 * @param CurveFlag
	 *            Curve flag
	 * @param storeIndex
	 *            Storage index; 1-64 also sends the label
	 * @param storeLabel
	 *            Storage label
	 * @param publicKey
	 *            Public key
	 * @param privateKey
	 *            Private key cipher
	 * @return byte array contains result data
	 * @throws TAException
	 */
	public byte[] TU_imortECCKeyPair(int encAlgModel, int proKeyType,
			Object proKey, String proKeyDisperFactor, int CurveFlag,
			int storeIndex, String storeLabel, byte[] publicKey, byte[] privateKey)
			throws TAException {
		// 1.params check
		if (encAlgModel < 0 || encAlgModel > 0x99) {
			// Both limits are hex: 0x99 is 153, and the value is written as two hex digits by
			// %02X.
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"encAlgModel<%#X> Invliad", new Object[]{encAlgModel});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"encAlgModel<%#X> Invliad", encAlgModel);
		}
		// 0x999 is 2457, written as three hex digits by %03X.
		if (proKeyType < 0 || proKeyType > 0x999) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"proKeyType<%#X> Invliad", new Object[]{proKeyType});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"proKeyType<%#X> Invliad", proKeyType);
		}
		String proKeyStr = null;
		if (proKey instanceof Integer) {
			if (((Integer) proKey) > 2048 || ((Integer) proKey) < 1) {
				Logger.appendError("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException(
						"Value of parameter proKey Invalid, between '1' and '2048'");
			}
			proKeyStr = String.format("K%04d", (Integer) proKey);
		} else if (proKey instanceof String) {
			proKeyStr = (String) proKey;
		} else {
			Logger.appendError("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException(
					"Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		if (proKeyDisperFactor.length() % 32 != 0) {
			Logger.appendError("Length of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor.length());
			throw new TAException("Length of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor.length());
		}

		// 2.build bytes to send
		Bytes bytes = null;
		// Only indexes 1-64 carry a label, sent as a two-digit length followed by the text. Here
		// the block count uses %02x, so 10 blocks are written as "0a".
		if (storeIndex < 1 || storeIndex > 64) {
			bytes = Driver.Commands.CommandTU.packageBuffer("%02X%03X%s%02x%s%02d%04d", encAlgModel,
					proKeyType, proKeyStr, proKeyDisperFactor.length() / 32,
					proKeyDisperFactor, CurveFlag, storeIndex);
		} else {
			// A null label is sent as length "00" with no text.
			if (storeLabel == null)storeLabel = "";
			bytes = Driver.Commands.CommandTU.packageBuffer("%02X%03X%s%02x%s%02d%04d%02d%s", encAlgModel,
					proKeyType, proKeyStr, proKeyDisperFactor.length() / 32,
					proKeyDisperFactor, CurveFlag, storeIndex,storeLabel.length(),storeLabel);
		}
		// Both keys must be non-null, because they are written unconditionally and
		// privateKey.length is read.
		bytes.writeBytes(publicKey);
		bytes.writeString("%04d",privateKey.length);
		bytes.writeBytes(privateKey);
		// 3.send command
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		// 4.check response
		int rc = Driver.Commands.CommandTU.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.", new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		// 5.get result
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The result is preceded by its byte count in four decimal digits.
		int length = bytes.ReadInteger(4);
		return bytes.ReadByteArray(length);
	}

	
	/**
	 * Generate a session key (command T4).
	 * 
	 * @param curveFlag
	 *            Curve flag
	 * @param keyAlg
	 *            Key algorithm
	 * @param key
	 *            Key index, or key bytes sent as index 9999
	 * @param objectPublicKey
	 *            Public key of the other side, must not be empty
	 * @param keyFlag
	 *            Key flag, 'A' to 'Z'
	 * @return result string of the response
	 * @throws TAException 
	 */
	public String T4_sessionKey(int curveFlag, int keyAlg, Object key,
			byte[] objectPublicKey, char keyFlag) throws TAException {
		// 2.build bytes to send
		Bytes bytes = Driver.Commands.CommandT4.packageBuffer("%02d%02d", curveFlag, keyAlg);
		// An Integer key is sent as an index, so 12 becomes "K0012". A byte[] key is sent as index
		// 9999, then its length in four digits, then the bytes.
		if (key instanceof Integer) {
			bytes.writeString("K%04d", (Integer) key);
		} else if (key instanceof byte[]) {
			bytes.writeString("K%04d", 9999);
			bytes.writeString("%04d",((byte[]) key).length);
			bytes.writeBytes(((byte[]) key));
		} else {
			Logger.appendError("Type of parameter key Invalid, 'int' or 'byte[]'.");
			throw new TAException(
					"Type of parameter key Invalid, 'int' or 'byte[]'.");
		}
		// The check runs after the key has been packed but before anything is sent, so a failure
		// leaves the device untouched. A null array throws before the check message is logged.
		if (objectPublicKey.length == 0) {
			Logger.appendError("Length of parameter objectPublicKey <%d> Invalid.", objectPublicKey.length);
			throw new TAException("Length of parameter objectPublicKey <%d> Invalid.", objectPublicKey.length);
		}
		bytes.writeBytes(objectPublicKey);
		if (keyFlag > 'Z' || keyFlag < 'A') {
			Logger.appendError("Value of parameter keyFlag <%c> Invalid",keyFlag);
			throw new TAException("Value of parameter keyFlag <%c> Invalid",keyFlag);
		}
		// The constant 0x0a goes out as "00a", followed by the flag, for example "00aB" for 'B'.
		bytes.writeString("%03x%c",0x0a,keyFlag);
		// 3.send command
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		// 4.check response
		String result = null;
		int rc = Driver.Commands.CommandT4.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.", new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		// 5.get result
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		result = bytes.ReadString();
		return result;
	}

	/**
	 * Calculate a session key (command E9).
	 * 
	 * @param model
	 *            Model
	 * @param otherID
	 *            ID of the other side, at most 128 bytes
	 * @param otherPublicKey
	 *            Public key of the other side
	 * @param temporaryPublicKey
	 *            Temporary public key of the other side
	 * @param publicKey
	 *            Key index, or own public key bytes sent as index 9999
	 * @param privateKey
	 *            Own private key, used when publicKey is given as bytes
	 * @param ownID
	 *            Own ID, at most 128 bytes
	 * @param ownPublicKey
	 *            Own public key
	 * @param ownTemporaryPrivateKey
	 *            Own temporary private key
	 * @param length
	 *            Length of the key to calculate, at most 64
	 * @return byte array read from the response
	 * @throws TAException 
	 */
	public byte[] E9_sessionKey(int model, byte[] otherID, byte[] otherPublicKey,
			byte[] temporaryPublicKey, Object publicKey, Object privateKey,
			byte[] ownID, byte[] ownPublicKey, byte[] ownTemporaryPrivateKey, int length)
			throws TAException {
		// Both IDs are limited to 128 bytes, and their lengths are sent as four decimal digits.
		if (otherID.length > 128) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Value of Parameter otherID<%d> Invliad.",
					new Object[]{otherID.length});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Value of Parameter otherID<%d> Invliad.",
					otherID.length);
		}
		if (ownID.length > 128) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Value of Parameter ownID<%d> Invliad.",
					new Object[]{ownID.length});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Value of Parameter ownID<%d> Invliad.",
					ownID.length);
		}
		if (length > 64) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Value of Parameter length<%d> Invliad.", new Object[]{length});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Value of Parameter length<%d> Invliad.", length);
		}
		// The model is written as a single decimal digit.
		Bytes bytes = Driver.Commands.CommandE9.packageBuffer("%01d%04d", model,
				otherID.length);
		bytes.writeBytes(otherID);
		bytes.writeBytes(otherPublicKey);
		bytes.writeBytes(temporaryPublicKey);
		// With an Integer only the index is sent. With a byte[] the own public key follows index
		// 9999 without a prefix, and the private key follows with a four-digit length.
		if (publicKey instanceof Integer) {
			bytes.writeString("K%04d",  (Integer) publicKey);
		} else if (publicKey instanceof byte[]) {
			bytes.writeString("K%04d", 9999);
			bytes.writeBytes((byte[]) publicKey);
			// When publicKey is a byte[], privateKey must also be a byte[], or this cast throws
			// ClassCastException.
			bytes.writeString("%04d",((byte[]) privateKey).length);
			bytes.writeBytes((byte[]) privateKey);
		} else {
			Logger.appendError("Type of parameter key Invalid, 'int' or 'byte[]'.");
			throw new TAException(
					"Type of parameter key Invalid, 'int' or 'byte[]'.");
		}
		bytes.writeString("%04d", ownID.length);
		bytes.writeBytes(ownID);
		bytes.writeBytes(ownPublicKey);
		bytes.writeString("%04d", ownTemporaryPrivateKey.length);
		bytes.writeBytes(ownTemporaryPrivateKey);
		// The requested key length, at most 64, is sent as four decimal digits.
		bytes.writeString("%04d", length);
		// 3.send command
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		// 4.check response
		byte[] result = null;
		int rc = Driver.Commands.CommandE9.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.", new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		// 5.get result
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		result = bytes.ReadByteArray();
		return result;
	}
	
	

	
		/**
		 * The seed is limited to 128 bytes. keyCipherLeng is written as two decimal digits ahead
		 * of keyCipher.
		 */
		public ArrayList<String> B1_generateRootKey(int keyCipherLeng,String keyCipher,byte[] seed) throws TAException {
			if (seed.length > 128) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter seed<%d> Invliad.",
						new Object[]{seed.length});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter seed<%d> Invliad.",
						seed.length);
			}
			ArrayList<String> result = new ArrayList<String>();
			Bytes bytes =Driver.Commands.CommandB1.packageBuffer("%02d%s%04d",keyCipherLeng, keyCipher, seed.length);
			bytes.writeBytes(seed);
			byte[] msg = bytes.getBytes();
			byte[] rsp = comm.buffSwap(msg);
			int rc = Driver.Commands.CommandB1.checkResponse(rsp);
			if (rc != 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			// The first three fields each carry a four-digit length. The chain code is read
			// without a length.
			int len1 = bytes.ReadInteger(4);
			String result1 = bytes.ReadString(len1);
			int len2 = bytes.ReadInteger(4);
			String result2 = bytes.ReadString(len2);
			int len3 = bytes.ReadInteger(4);
			String result3 = bytes.ReadString(len3);
			String ChainCode = bytes.ReadString();
			result.add(result1);
			result.add(result2);
			result.add(result3);
			result.add(ChainCode);
			return result;
		}
		
		
		public ArrayList<String> B2_deriveSubkey(int parentKeyType,String parentKeyCipher,String seed) throws TAException
		{
			// The seed is limited to 4096 characters and the parent cipher to 128, and both
			// lengths are sent as four digits.
			if (seed.length() > 4096) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter seed<%d> Invliad.",
						new Object[]{seed.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter seed<%d> Invliad.",
						seed.length());
			}
			if (parentKeyCipher.length() > 128) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter parentKeyCipher<%d> Invliad.",
						new Object[]{parentKeyCipher.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter parentKeyCipher<%d> Invliad.",
						parentKeyCipher.length());
			}
			ArrayList<String> result = new ArrayList<String>();
			// parentKeyType is written as a single decimal digit.
			Bytes bytes = Driver.Commands.CommandB2.packageBuffer("%01d%04d%s%04d%s",parentKeyType,parentKeyCipher.length(),parentKeyCipher,seed.length(),seed);
			byte[] msg = bytes.getBytes();
			byte[] rsp = comm.buffSwap(msg);
			int rc = Driver.Commands.CommandB2.checkResponse(rsp);
			if (rc != 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			String result1 = null;
			// the first field is only present for parent key type 1
			if (parentKeyType == 1) {
				int len1 = bytes.ReadInteger(4);
				result1 = bytes.ReadString(len1);
			}
			int len2 = bytes.ReadInteger(4);
			String result2 = bytes.ReadString(len2);
			int len3 = bytes.ReadInteger(4);
			String result3 = bytes.ReadString(len3);
			String ChainCode = bytes.ReadString();
			// The returned list has four entries for parent type 1 and three otherwise, so its
			// positions shift with the type.
			if (result1 != null) {
				result.add(result1);			
			}
			result.add(result2);
			result.add(result3);
			result.add(ChainCode);
			return result;
		}
		
		public byte[] B3(String privateKey, byte[] data, int code)throws TAException
		{
			// Data is limited to 1984 bytes. The code follows the data as one decimal digit.
			if (data.length > 1984 ) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter data<%d> Invliad.",
						new Object[]{data.length});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter data<%d> Invliad.",
						data.length);
			}
			Bytes bytes = Driver.Commands.CommandB3.packageBuffer("%04d%s%04d",privateKey.length(),privateKey,data.length);
			bytes.writeBytes(data);
			bytes.writeString("%01d",code);
			byte[] msg = bytes.getBytes();
			byte[] rsp = comm.buffSwap(msg);
			int rc = Driver.Commands.CommandB3.checkResponse(rsp);
			if (rc != 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			// The result is preceded by its byte count in four decimal digits.
			int len1 = bytes.ReadInteger(4);			
			return bytes.ReadByteArray(len1);
		}
				
		public boolean B4(String publicKey, byte[] data, int code, byte[] signResult)throws TAException
		{
			if (data.length > 1984 ) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter data<%d> Invliad.",
						new Object[]{data.length});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter data<%d> Invliad.",
						data.length);
			}
			// The signature is limited to 128 bytes and is sent after a four-digit length.
			if (signResult.length > 128 ) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter signResult<%d> Invliad.",
						new Object[]{signResult.length});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of Parameter signResult<%d> Invliad.",
						signResult.length);
			}
			Bytes bytes = Driver.Commands.CommandB4.packageBuffer("%04d%s%04d",publicKey.length(),publicKey,data.length);
			 bytes.writeBytes(data);
			 bytes.writeString("%01d%04d",code,signResult.length);
			 bytes.writeBytes(signResult);
			 byte[] msg = bytes.getBytes();
			 byte[] rsp = comm.buffSwap(msg);
			 int rc = Driver.Commands.CommandB4.checkResponse(rsp);
			if (rc != 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}			
			// A failed check from the device throws, so the only return value is true.
			return true;
		}
		
		
		// returns the response bytes for model 1, true for model 2, otherwise null
		public Object KS(int model,int ID,String MKDN,byte[] PAN,byte[] UN,byte[] ATC,byte[] IDN)throws TAException
		{
			// model and ID are each written as one hex digit. PAN, UN, ATC and IDN follow back to
			// back with no length prefixes.
			Bytes bytes = Driver.Commands.CommandKS.packageBuffer("%01X%01X%s",model,ID,MKDN);
			bytes.writeBytes(PAN);
			bytes.writeBytes(UN);
			bytes.writeBytes(ATC);
			bytes.writeBytes(IDN);
			 byte[] msg = bytes.getBytes();
			 byte[] rsp = comm.buffSwap(msg);
			 Object ret = null;
			 int rc = Driver.Commands.CommandKS.checkResponse(rsp);
			if (rc != 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
			// After a successful exchange, any model other than 1 or 2 returns null.
			if (model == 1) {
				bytes = new Bytes(rsp);
				bytes.setOffset(4);
				ret = bytes.ReadByteArray();
			}else if (model == 2) {
				ret = true;
			}
			 return ret;
		}
		
}
