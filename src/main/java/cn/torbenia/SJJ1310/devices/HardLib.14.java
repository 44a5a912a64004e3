package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

/**
 * Each method packs a device command, exchanges it through comm.buffSwap, and throws a TAException
 * built from the device error code whenever checkResponse returns non-zero. No reply bytes are
 * parsed before that check.
 */
public class HardLib extends BaseHardLib {

	public String[] genWorkKeyEnc_A0(int genType, int keyType, char lmkKeyFlag, Object zmk, char zmkKeyFlag,
			char storFlag, int keyIndex, String keyLable) throws TAException {
		byte[] msg;
		byte[] rsp;
		Bytes bytes;
		int rc;

		if (!Driver.KeyType.hasValue(keyType)) {
			Logger.appendError("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}

		switch (lmkKeyFlag) {
		case 'R':
		case 'L':
		case 'X':
		case 'Y':
		case 'P':
		case 'T':
		case 'U':
		case 'Z':
			break;
		default:
			Logger.appendError("Value of parameter lmkKeyFlag <%c> Invalid", lmkKeyFlag);
			throw new TAException("Value of parameter lmkKeyFlag <%c> Invalid", lmkKeyFlag);
		}
		String zmkStr = null;
		if (zmk instanceof Integer) {
			if (((Integer) zmk).intValue() > 2048 || ((Integer) zmk).intValue() < 1) {
				Logger.appendError("Value of parameter zmkIndex <%d> Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkIndex <%d> Invalid, between '1' and '2048'");
			}
			// An integer ZMK index from 1 to 2048 is sent as "K" plus four digits, so 7 becomes
			// "K0007". A String is passed through unchanged.
			zmkStr = String.format("K%04d", new Object[] { (Integer) zmk });
		} else if (zmk instanceof String) {
			zmkStr = (String) zmk;
		} else {
			Logger.appendError("Value of parameter zmk Invalid, it must be 'int' or 'string'");
			throw new TAException("Value of parameter zmk Invalid, it must be 'int' or 'string'");
		}

		switch (zmkKeyFlag) {
		case 'R':
		case 'L':
		case 'X':
		case 'Y':
		case 'P':
		case 'Z':
			break;
		default:
			Logger.appendError("Value of parameter zmkKeyFlag <%c> Invalid", zmkKeyFlag);
			throw new TAException("Value of parameter zmkKeyFlag <%c> Invalid", zmkKeyFlag);
		}
		// The index and label are only checked when storing, and keyLable must be non-null in that
		// case. For any other storFlag the request leaves out storFlag, index and label
		// altogether.
		if (storFlag == 'K') {
			if (Integer.valueOf(keyIndex).intValue() > 2048 || Integer.valueOf(keyIndex).intValue() < 1) {
				Logger.appendError("Value of parameter keyIndex <%d> Invalid.", Integer.valueOf(keyIndex));
				throw new TAException("Value of parameter keyIndex <%d> Invalid.", Integer.valueOf(keyIndex));
			}
			if (keyLable.length() > 16) {
				Logger.appendError("Length of parameter keyLable <%s> Invalid.", Integer.valueOf(keyLable.length()));
				throw new TAException("Length of parameter keyLable <%s> Invalid.", Integer.valueOf(keyLable.length()));
			}
		}
		if (storFlag == 'K') {
			// keyType goes out as three hex digits and the label length as two decimal digits,
			// which the 16-character limit above keeps in range.
			bytes = Driver.Commands.CommandA0.packageBuffer("%1d%03X%c%s%c%c%04d%02d%s", new Object[] { Integer.valueOf(1),
					Integer.valueOf(keyType), Character.valueOf(lmkKeyFlag), zmkStr, Character.valueOf(zmkKeyFlag),
					Character.valueOf(storFlag), Integer.valueOf(keyIndex), Integer.valueOf(keyLable.length()),
					keyLable });
		} else {
			bytes = Driver.Commands.CommandA0.packageBuffer("%1d%03X%c%s%c", new Object[] { Integer.valueOf(1),
					Integer.valueOf(keyType), Character.valueOf(lmkKeyFlag), zmkStr, Character.valueOf(zmkKeyFlag) });
		}
		msg = bytes.getBytes();
		rsp = this.comm.buffSwap(msg);

		rc = Driver.Commands.CommandA0.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		String[] ret = new String[3];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);

		// After the 4-byte offset the reply holds two equal-length fields followed by a
		// 16-character tail, so each field is (remaining - 16) / 2. With 82 remaining, len is 33.
		// An odd remainder leaves one extra character in the tail, which then fails the length-16
		// check below.
		int len = (bytes.remainLength() - 16) / 2;
		ret[0] = bytes.ReadString(len);
		if (ret[0] == null) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}

		ret[1] = bytes.ReadString(len);
		// Only field lengths of 16, 33 or 49 are accepted, so any other split of the reply is
		// rejected.
		if ((ret[1] == null) || ((ret[1].length() != 16) && (ret[1].length() != 33) && (ret[1].length() != 49))) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret[2] = bytes.ReadString();
		if ((ret[2] == null) || (ret[2].length() != 16)) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}

		return ret;
	}

	public ArrayList<byte[]> EI_genRSAKeyPair(int keyUsage, int keyLen, int encodeType, int exponent, int storeIndex,
			String keyLabel) throws TAException {
		byte[] msg;
		byte[] rsp;
		Bytes bytes;
		int rc;

		// keyLen must be a multiple of 8 and at most 4096.
		if ((keyLen > 4096) || (keyLen % 8 != 0)) {
			Logger.appendError("Value of parameter keyLen <%d> Invalid.", Integer.valueOf(keyLen));
			throw new TAException("Value of parameter keyLen <%d> Invalid.", Integer.valueOf(keyLen));
		}
		// The exponent's byte encoding is preceded by its length as four decimal digits, and the
		// bytes themselves are appended next.
		bytes = Driver.Commands.CommandEI.packageBuffer("%1d%04d%02d%04d", new Object[] { Integer.valueOf(keyUsage),
				Integer.valueOf(keyLen), Integer.valueOf(encodeType), Integer.valueOf(Forms.int2bytes(exponent).length) });

		bytes.appendBuffer(new byte[][] { Forms.int2bytes(exponent) });
		// A storeIndex of 0 means the key is not stored and no "K" field is sent. A null label
		// becomes empty, and a label longer than 16 characters is cut to 16 rather than rejected,
		// which keeps the two-digit length field valid.
		if (storeIndex != 0) {
			if (keyLabel == null) {
				keyLabel = new String();
			} else if (keyLabel.length() > 16) {
				keyLabel = keyLabel.substring(0, 16);
			}
			bytes.writeString("K%04d%02d%s", new Object[] { Integer.valueOf(storeIndex),
					Integer.valueOf(keyLabel.length()), keyLabel });
		}
		msg = bytes.getBytes();
		rsp = this.comm.buffSwap(msg);
		rc = Driver.Commands.CommandEI.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		ArrayList<byte[]> ret = new ArrayList<>();
		bytes = new Bytes(rsp);

		// Parsing starts 4 bytes into the reply. The first item's length comes from its DER
		// header, and the second carries a four-character length prefix.
		bytes.setOffset(4);
		int length = bytes.calcDerBuffLength();
		ret.add(bytes.ReadByteArray(length));
		length = bytes.ReadInteger(4);
		ret.add(bytes.ReadByteArray(length));

		return ret;
	}

	public byte[] ER_getRsaPublicKey(int keyIndex) throws TAException {
		byte[] msg;
		byte[] rsp;
		Bytes bytes;
		int rc;

		// Indexes 0 to 64 inclusive are accepted and sent as "K" plus four digits.
		if ((keyIndex > 64) || (keyIndex < 0)) {
			Logger.appendError("Value of parameter keyIndex<%d> Invalid.", Integer.valueOf(keyIndex));
			throw new TAException("Value of parameter keyIndex<%d> Invalid.", Integer.valueOf(keyIndex));
		}
		bytes = Driver.Commands.CommandER.packageBuffer("K%04d", new Object[] { Integer.valueOf(keyIndex) });

		msg = bytes.getBytes();
		rsp = this.comm.buffSwap(msg);
		rc = Driver.Commands.CommandER.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		bytes = new Bytes(rsp);

		bytes.setOffset(4);
		int length = bytes.calcDerBuffLength();

		return bytes.ReadByteArray(length);
	}

	public ArrayList<byte[]> TR_encExportRSAKey(int encAlgModel, int proKeyType, Object proKey,
			String proKeyDisperFactor, char keyIndexFlag, Object keyIndex, byte[] priKeyData, char extendFlag,
			int padFlag, int outputFormat, String IV) throws TAException {
		byte[] msg;
		byte[] rsp;
		Bytes bytes;
		int rc;
		// Only protection key types 0 and 265 are accepted, and %03X writes 265 as "109".
		switch (proKeyType) {
		case 0:
		case 265:
			break;
		default:
			Logger.appendError("Value of parameter proKeyType <%d> Invalid.", proKeyType);
			throw new TAException("Value of parameter proKeyType <%d> Invalid.", proKeyType);
		}

		String proKeyStr = null;
		if (proKey instanceof Integer) {
			if (((Integer) proKey).intValue() > 2048 || ((Integer) proKey).intValue() < 1) {
				Logger.appendError("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			proKeyStr = String.format("K%04d", new Object[] { (Integer) proKey });
		} else if (proKey instanceof String) {
			proKeyStr = (String) proKey;
		} else {
			Logger.appendError("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		// The dispersal factor must be a whole number of 32-character blocks. The block count goes
		// out as two digits, so 64 characters gives "02" and an empty string gives "00".
		if (proKeyDisperFactor.length() % 32 != 0) {
			Logger.appendError("Length of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor.length());
			throw new TAException("Length of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor.length());
		}
		if ((keyIndexFlag != 'K') && (keyIndexFlag != ' ')) {
			Logger.appendError("Value of parameter keyIndexFlag <%c> Invalid.", Character.valueOf(keyIndexFlag));
			throw new TAException("Value of parameter keyIndexFlag <%c> Invalid.", Character.valueOf(keyIndexFlag));
		}
		if ((extendFlag != 'P') && (extendFlag != ' ')) {
			Logger.appendError("Value of parameter extendFlag <%c> Invalid.", Character.valueOf(extendFlag));
			throw new TAException("Value of parameter extendFlag <%c> Invalid.", Character.valueOf(extendFlag));
		}
		if (outputFormat > 2) {
			Logger.appendError("Value of parameter outputFormat <%d> Invalid.", Integer.valueOf(outputFormat));
			throw new TAException("Value of parameter outputFormat <%d> Invalid.", Integer.valueOf(outputFormat));
		}
		// Short-circuit evaluation means IV is only dereferenced for extendFlag 'P' with
		// encAlgModel 1, so IV may be null otherwise. In that case it must be 16 or 32 characters,
		// and that is the only case in which it is written.
		if ((extendFlag == 'P') && (encAlgModel == 1) && (IV.length() != 16) && (IV.length() != 32)) {
			Logger.appendError("Length of parameter IV <%s> Invalid.", Integer.valueOf(IV.length()));
			throw new TAException("Length of parameter IV <%s> Invalid.", Integer.valueOf(IV.length()));
		}

		bytes = null;
		if ((keyIndex instanceof Integer)) {
			if (extendFlag == 'P') {
				bytes = Driver.Commands.CommandTR.packageBuffer("%02d%03X%s%02d%s", new Object[] { Integer.valueOf(encAlgModel),
						Integer.valueOf(proKeyType), proKeyStr,
						Integer.valueOf(proKeyDisperFactor.length() / 32), proKeyDisperFactor });
				bytes.writeString(String.format("K%04d", new Object[] { (Integer) keyIndex }));
				bytes.writeString("%c", new Object[] { Character.valueOf(extendFlag) });
				// padFlag is written as two hex digits, and outputFormat follows as a decimal
				// number.
				bytes.writeString("%02X", new Object[] { Integer.valueOf(padFlag) });
				bytes.writeString("%d", new Object[] { Integer.valueOf(outputFormat) });
				if (encAlgModel == 1) {
					bytes.writeString(IV);
				}
			} else {
				bytes = Driver.Commands.CommandTR.packageBuffer("%02d%03X%s%02d%s", new Object[] { Integer.valueOf(encAlgModel),
						Integer.valueOf(proKeyType), proKeyStr,
						Integer.valueOf(proKeyDisperFactor.length() / 32), proKeyDisperFactor });
				bytes.writeString(String.format("K%04d", new Object[] { (Integer) keyIndex }));
			}

		} else if ((keyIndex instanceof byte[])) {
			if (extendFlag == 'P') {
				bytes = Driver.Commands.CommandTR.packageBuffer("%02d%03X%s%02d%s", new Object[] { Integer.valueOf(encAlgModel),
						Integer.valueOf(proKeyType), proKeyStr,
						Integer.valueOf(proKeyDisperFactor.length() / 32), proKeyDisperFactor });
				// A byte[] key is sent inline as "K9999", then a four-digit byte count, then the
				// raw bytes. A 300-byte blob gives "K99990300".
				bytes.writeString("K9999%04d", new Object[] { Integer.valueOf(((byte[]) keyIndex).length) });
				bytes.writeBytes((byte[]) keyIndex);
				bytes.writeString("%c", new Object[] { Character.valueOf(extendFlag) });
				bytes.writeString("%02X", new Object[] { Integer.valueOf(padFlag) });
				bytes.writeString("%d", new Object[] { Integer.valueOf(outputFormat) });
				if (encAlgModel == 1)
					bytes.writeString(IV);
			} else {
				bytes = Driver.Commands.CommandTR.packageBuffer("%02d%03X%s%02d%s", new Object[] { Integer.valueOf(encAlgModel),
						Integer.valueOf(proKeyType), proKeyStr,
						Integer.valueOf(proKeyDisperFactor.length() / 32), proKeyDisperFactor });
				bytes.writeString("K9999%04d", new Object[] { Integer.valueOf(((byte[]) keyIndex).length) });
				bytes.writeBytes((byte[]) keyIndex);
			}

		} else {
			Logger.appendError("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}
		msg = bytes.getBytes();
		rsp = this.comm.buffSwap(msg);

		rc = Driver.Commands.CommandTR.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);

		ArrayList<byte[]> ret = new ArrayList<>();
		// The reply layout depends on extendFlag and outputFormat. Without 'P' it matches
		// outputFormat 0: one DER block followed by six length-prefixed fields, seven entries in
		// all. Format 1 has two length-prefixed fields and no DER block, and format 2 has a DER
		// block and one length-prefixed field. With 'P' and a negative outputFormat, which passes
		// the check above, the list comes back empty.
		if (extendFlag == 'P') {
			if (outputFormat == 0) {
				int length = bytes.calcDerBuffLength();
				ret.add(bytes.ReadByteArray(length));

				int privateKeyIndexLen = bytes.ReadInteger(4);
				ret.add(bytes.ReadByteArray(privateKeyIndexLen));

				int private_p_Len = bytes.ReadInteger(4);
				ret.add(bytes.ReadByteArray(private_p_Len));

				int private_q_Len = bytes.ReadInteger(4);
				ret.add(bytes.ReadByteArray(private_q_Len));

				int private_dp_Len = bytes.ReadInteger(4);
				ret.add(bytes.ReadByteArray(private_dp_Len));

				int private_dq_Len = bytes.ReadInteger(4);
				ret.add(bytes.ReadByteArray(private_dq_Len));

				int private_qInv_Len = bytes.ReadInteger(4);
				ret.add(bytes.ReadByteArray(private_qInv_Len));
			}
			if (outputFormat == 1) {
				int publicKeyCipherLen = bytes.ReadInteger(4);
				ret.add(bytes.ReadByteArray(publicKeyCipherLen));

				int publicKeyIndexLen = bytes.ReadInteger(4);
				ret.add(bytes.ReadByteArray(publicKeyIndexLen));
			}
			if (outputFormat == 2) {
				int length = bytes.calcDerBuffLength();
				ret.add(bytes.ReadByteArray(length));
				int privateCipherLen = bytes.ReadInteger(4);
				ret.add(bytes.ReadByteArray(privateCipherLen));
			}

		} else {
			int length = bytes.calcDerBuffLength();
			ret.add(bytes.ReadByteArray(length));
			int privateKeyIndexLen = bytes.ReadInteger(4);
			ret.add(bytes.ReadByteArray(privateKeyIndexLen));

			int private_p_Len = bytes.ReadInteger(4);
			ret.add(bytes.ReadByteArray(private_p_Len));

			int private_q_Len = bytes.ReadInteger(4);
			ret.add(bytes.ReadByteArray(private_q_Len));

			int private_dp_Len = bytes.ReadInteger(4);
			ret.add(bytes.ReadByteArray(private_dp_Len));

			int private_dq_Len = bytes.ReadInteger(4);
			ret.add(bytes.ReadByteArray(private_dq_Len));

			int private_qInv_Len = bytes.ReadInteger(4);
			ret.add(bytes.ReadByteArray(private_qInv_Len));
		}
		return ret;
	}

	public ArrayList<byte[]> E7_generateSm2KeyPair(int curveFlag, int storeIndex, String storeLabel)
			throws TAException {
		byte[] msg;
		byte[] rsp;
		Bytes bytes;
		int rc;
		bytes = Driver.Commands.CommandE7.packageBuffer("%02d", new Object[] { Integer.valueOf(curveFlag) });

		// Storage fields follow the same rules as in EI_genRSAKeyPair: index 0 sends none, a null
		// label becomes empty and a longer one is cut to 16 characters.
		if (storeIndex != 0) {
			if (storeLabel == null) {
				storeLabel = new String();
			} else if (storeLabel.length() > 16) {
				storeLabel = storeLabel.substring(0, 16);
			}
			bytes.writeString("K%04d%02d%s", new Object[] { Integer.valueOf(storeIndex),
					Integer.valueOf(storeLabel.length()), storeLabel });
		}
		msg = bytes.getBytes();
		rsp = this.comm.buffSwap(msg);
		rc = Driver.Commands.CommandE7.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		ArrayList<byte[]> ret = new ArrayList<>();
		bytes = new Bytes(rsp);

		bytes.setOffset(4);
		// The reply holds a DER block whose length comes from its header, then a length-prefixed
		// block.
		int length = bytes.calcDerBuffLength();
		ret.add(bytes.ReadByteArray(length));
		length = bytes.ReadInteger(4);
		ret.add(bytes.ReadByteArray(length));

		return ret;
	}

	public ArrayList<byte[]> TT_encExportSM2Key(int encAlgModel, int proKeyType, Object proKey,
			String proKeyDisperFactor, int SM2KeyIndex, byte[] publicKey, byte[] privateKey) throws TAException {
		byte[] msg;
		byte[] rsp;
		Bytes bytes;
		int rc;
		switch (proKeyType) {
		case 0:
		case 265:
			break;
		default:
			Logger.appendError("Value of parameter proKeyType <%d> Invalid.", proKeyType);
			throw new TAException("Value of parameter proKeyType <%d> Invalid.", proKeyType);
		}
		String proKeyStr = null;
		if (proKey instanceof Integer) {
			if (((Integer) proKey).intValue() > 2048 || ((Integer) proKey).intValue() < 1) {
				Logger.appendError("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			proKeyStr = String.format("K%04d", new Object[] { (Integer) proKey });
		} else if (proKey instanceof String) {
			proKeyStr = (String) proKey;
		} else {
			Logger.appendError("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		if (proKeyDisperFactor.length() % 32 != 0) {
			Logger.appendError("Length of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor.length());
			throw new TAException("Length of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor.length());
		}
		// Indexes 1 to 64 name a stored key. 9999 means the key pair is passed in publicKey and
		// privateKey, which must then be non-empty.
		if ((SM2KeyIndex < 1) || ((SM2KeyIndex > 64) && (SM2KeyIndex != 9999))) {
			Logger.appendError("Value of parameter SM2KeyIndex <%d> Invalid.", Integer.valueOf(SM2KeyIndex));
			throw new TAException("Value of parameter SM2KeyIndex <%d> Invalid.", Integer.valueOf(SM2KeyIndex));
		}
		if (SM2KeyIndex == 9999) {
			if ((publicKey == null) || (publicKey.length == 0)) {
				Logger.appendError("Value of parameter publicKey Invalid.");
				throw new TAException("Value of parameter publicKey Invalid.");
			}
			if ((privateKey == null) || (privateKey.length == 0)) {
				Logger.appendError("Value of parameter privateKey Invalid.");
				throw new TAException("Value of parameter privateKey Invalid.");
			}
		}
		String newPublicKey = "";
		String newPrivateKey = "";
		if (SM2KeyIndex == 9999) {
			newPublicKey = Forms.byteToHexString(publicKey);
			newPrivateKey = Forms.byteToHexString(privateKey);
		} else {
			newPublicKey = "";
			newPrivateKey = "";
		}
		bytes = null;
		if (SM2KeyIndex == 9999) {
			// encAlgModel is written here as two hex digits, so 10 becomes "0A", whereas the TR
			// command writes it in decimal.
			bytes = Driver.Commands.CommandTT.packageBuffer("%02X%03X%s%02d%s%02d%04d", new Object[] { Integer.valueOf(encAlgModel),
					Integer.valueOf(proKeyType), proKeyStr, Integer.valueOf(proKeyDisperFactor.length() / 32),
					proKeyDisperFactor, Integer.valueOf(7), Integer.valueOf(SM2KeyIndex) });
			// The public key is appended with no length prefix, while the private key that follows
			// carries a four-digit byte count.
			bytes.writeBytes(Forms.hexStringToByte(newPublicKey));
			bytes.writeString("%04d", new Object[] { Integer.valueOf(Forms.hexStringToByte(newPrivateKey).length) });
			bytes.writeBytes(Forms.hexStringToByte(newPrivateKey));
		} else {
			bytes = Driver.Commands.CommandTT.packageBuffer("%02X%03X%s%02d%s%02d%04d", new Object[] { Integer.valueOf(encAlgModel),
					Integer.valueOf(proKeyType), proKeyStr, Integer.valueOf(proKeyDisperFactor.length() / 32),
					proKeyDisperFactor, Integer.valueOf(7), Integer.valueOf(SM2KeyIndex) });
		}
		msg = bytes.getBytes();
		rsp = this.comm.buffSwap(msg);

		rc = Driver.Commands.CommandTT.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		ArrayList<byte[]> ret = new ArrayList<>();

		int length = bytes.calcDerBuffLength();
		ret.add(bytes.ReadByteArray(length));
		length = bytes.ReadInteger(4);
		ret.add(bytes.ReadByteArray(length));

		return ret;
	}
}
