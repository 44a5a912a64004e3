package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

/**
 * Each method checks its arguments, packs one device command, exchanges it through comm, checks
 * the reply code, and then reads fields from a fixed offset into the reply.
 */
public class HardLib extends BaseHardLib {
	/**
	 * Returns five strings in reply order: 3 chars, 1 char, 16 chars, a length-prefixed field and
	 * the rest. A nonzero reply code returns null here, while bad input and a short reply still
	 * throw.
	 */
	public ArrayList<String> KG_getKeyInfo(int keyIndex) throws TAException {
		if ((keyIndex < 1) || (keyIndex > 2048)) {
			Logger.appendError("Value of parameter keyIndex <%04d> Invalid.", keyIndex);
			throw new TAException("Value of parameter keyIndex <%04d> Invalid.", keyIndex);
		}

		Bytes bytes = null;
		byte[] msg = null;
		byte[] rsp = null;
		int len = 0;
		int rc = 0;

		// The index is zero-padded to four digits, e.g. 7 becomes "0007".
		bytes = Driver.Commands.CommandKG.packageBuffer("%04d", keyIndex);
		msg = bytes.getBytes();

		rsp = comm.buffSwap(msg);
		rc = Driver.Commands.CommandKG.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			return null;
		}

		ArrayList<String> ret = new ArrayList<String>();

		bytes = new Bytes(rsp);
		// Fields start after the first 4 bytes of the reply.
		bytes.setOffset(4);

		// Every fixed-width read is preceded by a length check, so a short reply throws instead of
		// giving a truncated field.
		if (bytes.remainLength() < 3) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret.add(bytes.ReadString(3));

		if (bytes.remainLength() < 1) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret.add(bytes.ReadString(1));

		if (bytes.remainLength() < 16) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret.add(bytes.ReadString(16));

		// 长度前缀字段
		len = bytes.ReadInteger(2);
		// The 2-byte prefix must be non-negative and fit in what is left.
		if ((len < 0) || (bytes.remainLength() < len)) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret.add(bytes.ReadString(len));

		// 最后一个字段读取剩余全部数据
		len = bytes.ReadInteger(2);
		if ((len < 0) || (bytes.remainLength() < len)) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		// This reads everything that remains, so the field is longer than len when the reply
		// carries more bytes.
		ret.add(bytes.ReadString());

		return ret;
	}

	public String[] KF_deleteKey(int keyType, int keyIndex) throws TAException {
		Bytes bytes = null;
		byte[] msg = null;
		byte[] rsp = null;
		int rc = 0;

		// For example, type 1 and index 12 are packed as "01K0012".
		bytes = Driver.Commands.CommandKF.packageBuffer("%02dK%04d", keyType, keyIndex);
		msg = bytes.getBytes();

		rsp = comm.buffSwap(msg);
		rc = Driver.Commands.CommandKF.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		String[] ret = new String[1];

		bytes = new Bytes(rsp);
		// This reply is read from offset 2, not 4, and what follows must be exactly 2 characters.
		bytes.setOffset(2);

		ret[0] = bytes.ReadString();
		if (ret[0].length() != 2) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}

	public String[] KA_importSymKey(int keyType, String keyCipher, String keyCV, int keyIndex, String keyLabel) throws TAException {
		if (!Driver.KeyType.hasValue(keyType)) {
			Logger.appendError("Value of parameter keyType <%d> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid.", keyType);
		}

		// keyCipher must be 16, 33, 49 or 65 characters long. keyCV must be 16 and keyLabel at
		// most 16.
		if ((keyCipher.length() != 16) && (keyCipher.length() != 33) && (keyCipher.length() != 49) && (keyCipher.length() != 65)) {
			Logger.appendError("Length of parameter keyCipher <%s> Invalid.", keyCipher.length());
			throw new TAException("Length of parameter keyCipher <%s> Invalid.", keyCipher.length());
		}

		if (keyCV.length() != 16) {
			Logger.appendError("Length of parameter keyCV <%s> Invalid.", keyCV.length());
			throw new TAException("Length of parameter keyCV <%s> Invalid.", keyCV.length());
		}

		if ((keyIndex < 1) || (keyIndex > 2048)) {
			Logger.appendError("Value of parameter keyIndex <%d> Invalid.", keyIndex);
			throw new TAException("Value of parameter keyIndex <%d> Invalid.", keyIndex);
		}

		if (keyLabel.length() > 16) {
			Logger.appendError("Length of parameter keyLabel <%s> Invalid.", keyLabel.length());
			throw new TAException("Length of parameter keyLabel <%s> Invalid.", keyLabel.length());
		}

		Bytes bytes = null;
		byte[] msg = null;
		byte[] rsp = null;
		int rc = 0;

		// keyType is written as three hex digits, e.g. 26 becomes "01A". The index has no padding
		// ("K12"). The label gets a 2-digit length prefix, e.g. "05" for 5 characters.
		bytes = Driver.Commands.CommandKA.packageBuffer("%03X%s%s%s%02d%s", keyType, keyCipher, keyCV, "K" + keyIndex, keyLabel.length(), keyLabel);
		msg = bytes.getBytes();

		rsp = comm.buffSwap(msg);
		rc = Driver.Commands.CommandKA.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		String[] ret = new String[2];

		bytes = new Bytes(rsp);
		bytes.setOffset(4);

		ret[0] = bytes.ReadString();
		if (ret[0].length() != 16) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}

		return ret;
	}
	
	/**
	 * srcKey is either an index from 1 to 2048, sent as "K%04d", or a String sent unchanged.
	 * disperFactor must be a multiple of 16 characters long, which includes empty. keyComponentNum
	 * (2 to 8) fits the single digit written by %1d.
	 */
	public String[][] KE_disperKeyOutputComponentCipher(int srcKeyType, Object srcKey, int subKeyType, char subKeyFlag, int disperAlgModel, int disperSeries, String disperFactor, int keyComponentNum)
			throws TAException {
		if (!Driver.KeyType.hasValue(srcKeyType)) {
			Logger.appendError("Value of parameter srcKeyType <%d> Invalid.", srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%d> Invalid.", srcKeyType);
		}

		// 1: Key， 2：密钥索引
		String srcKeyStr = null;
		if (srcKey instanceof Integer) {
			if (((Integer)srcKey).intValue() > 2048 || ((Integer)srcKey).intValue() < 1) {
				Logger.appendError("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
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

		if (disperAlgModel > 3) {
			Logger.appendError("Value of parameter disperAlgModel <%d> Invalid.", disperAlgModel);
			throw new TAException("Value of parameter disperAlgModel <%d> Invalid.", disperAlgModel);
		}

		if ((disperSeries < 1) || (disperSeries > 8)) {
			Logger.appendError("Value of parameter disperSeries <%d> Invalid.", disperSeries);
			throw new TAException("Value of parameter disperSeries <%d> Invalid.", disperSeries);
		}

		if ((disperFactor.length() % 16) != 0) {
			Logger.appendError("Length of parameter disperFactor <%s> Invalid.", disperFactor.length());
			throw new TAException("Length of parameter disperFactor <%s> Invalid.", disperFactor.length());
		}

		if ((keyComponentNum < 2) || (keyComponentNum > 8)) {
			Logger.appendError("Value of parameter keyComponentNum <%d> Invalid.", keyComponentNum);
			throw new TAException("Value of parameter keyComponentNum <%d> Invalid.", keyComponentNum);
		}

		Bytes bytes = null;
		byte[] msg = null;
		byte[] rsp = null;
		int rc = 0;

		// disperAlgModel takes one digit and disperSeries takes two, e.g. 3 becomes "03".
		bytes = Driver.Commands.CommandKE.packageBuffer("%03X%s%03X%c%1d%02d%s%1d", srcKeyType, srcKeyStr, subKeyType, subKeyFlag, disperAlgModel, disperSeries, disperFactor, keyComponentNum);
		msg = bytes.getBytes();

		rsp = comm.buffSwap(msg);
		rc = Driver.Commands.CommandKE.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		// Row 0 holds only the 16-character value in column 0. Rows 1 to keyComponentNum each hold
		// one component and its 8-character value.
		String[][] ret = new String[keyComponentNum+1][2];

		bytes = new Bytes(rsp);
		bytes.setOffset(4);

		ret[0][0] = bytes.ReadString(16);
		if (ret[0][0].length() != 16) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}

		for (int i = 1; i <= keyComponentNum; i++) {
			// Component width depends on subKeyFlag: 65 characters for 'N', 33 for any other flag.
			switch (subKeyFlag) {
			case 'N':
				ret[i][0] = bytes.ReadString(65);
				if (ret[i][0].length() != 65) {
					Logger.appendError("Response Buffer abnormal.");
					throw new TAException("Response Buffer abnormal.");
				}

				ret[i][1] = bytes.ReadString(8);
				if (ret[i][1].length() != 8) {
					Logger.appendError("Response Buffer abnormal.");
					throw new TAException("Response Buffer abnormal.");
				}
				break;
			default:
				ret[i][0] = bytes.ReadString(33);
				if (ret[i][0].length() != 33) {
					Logger.appendError("Response Buffer abnormal.");
					throw new TAException("Response Buffer abnormal.");
				}

				ret[i][1] = bytes.ReadString(8);
				if (ret[i][1].length() != 8) {
					Logger.appendError("Response Buffer abnormal.");
					throw new TAException("Response Buffer abnormal.");
				}
				break;
			}
		}

		return ret;
	}

	/**
	 * 3C  单包杂凑计算指令
	 * @param hashAlgFlag   杂凑算法标识
	 * @param data 待HASH运算数据，最长4096字节
	 * @param ID 用户ID，仅在 hashAlgFlag 为 20 时使用
	 * @param pubKey 公钥，仅在 hashAlgFlag 为 20 时使用
	 * @return 对数据hash运算后的结果
	 * @throws TAException
	 */
	public byte[] singlePackageHash_3C(int hashAlgFlag, byte[] data, byte[] ID, byte[] pubKey) throws TAException {
		// Only flags 1, 2, 3, 5, 6, 7, 8 and 20 are accepted. Every other value throws before
		// anything is sent.
		switch (hashAlgFlag) {
		case 1:
		case 2:
		case 3:
		case 5:
		case 6:
		case 7:
		case 8:
		case 20:
			break;
		default:
			Logger.appendError("Value of parameter hashAlgFlag <%d> Invalid.", hashAlgFlag);
			throw new TAException("Value of parameter hashAlgFlag <%d> Invalid.", hashAlgFlag);
		}

		if (data.length > 4096) {
			Logger.appendError("Length of parameter data <%d> Invalid.", data.length);
			throw new TAException("Length of parameter data <%d> Invalid.", data.length);
		}

		switch (hashAlgFlag) {
		case 20:
			// For flag 20, if both ID and pubKey are null or empty, they become empty arrays so
			// the request still carries two "0000" length fields. If either one is given, ID must
			// be 32 bytes or shorter and pubKey must be non-null.
			if ((ID != null && ID.length != 0) || (pubKey != null && pubKey.length != 0)) {
				if (ID.length > 32) {
					Logger.appendError("Length of parameter ID <%d> Invalid.", ID.length);
					throw new TAException("Length of parameter ID <%d> Invalid.", ID.length);
				}
				if (pubKey == null) {
					Logger.appendError("Value of parameter pubKey =<null> Invalid.");
					throw new TAException("Value of parameter pubKey =<null> Invalid.");
				}
			} else {
				ID = new byte[] {};
				pubKey = new byte[] {};
			}
			break;
		}

		Bytes bytes = null;
		byte[] msg = null;
		byte[] rsp = null;
		int length = 0;
		int rc = 0;

		// The request holds a 2-digit flag, a 4-digit data length (3 bytes gives "0003"), the raw
		// data and ";". For flag 20, each of ID and pubKey follows with its own 4-digit length.
		bytes = Driver.Commands.Command3C.packageBuffer("%02d", hashAlgFlag);
		bytes.writeString("%04d", data.length);
		bytes.writeBytes(data);
		bytes.writeString(";");

		if (hashAlgFlag == 20) {
			bytes.writeString("%04d", ID.length);
			bytes.writeBytes(ID);
			bytes.writeString("%04d", pubKey.length);
			bytes.writeBytes(pubKey);
		}

		msg = bytes.getBytes();
		
		rsp = comm.buffSwap(msg);
		rc = Driver.Commands.Command3C.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		
		// The 2-digit decimal length must equal the bytes that remain, so a reply with extra
		// trailing bytes is rejected as well as a short one.
		length = bytes.ReadInteger(2, 10);
		if (length < 0) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		byte[] ret = bytes.ReadByteArray();
		if (ret.length != length) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}

		return ret;
	}
	
	public ArrayList<String> F3_generateOtpSeed(int keyType, Object key, String deriveFactor1, int macFlag1, String deriveFactor2, int macFlag2, String macIv, int seedLength, int padFlag) throws TAException {
		if (!Driver.KeyType.hasValue(keyType)) {
			Logger.appendError("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}

		// 1: Key， 2：密钥索引
		String keyStr = null;
		char keyAlg = 0;
		// For an index, the algorithm letter is the first character of the second entry from
		// KG_readKeyInfo. For a String key, it is the key's own first character.
		if (key instanceof Integer) {
			if (((Integer)key).intValue() > 2048 || ((Integer)key).intValue() < 1) {
				Logger.appendError("Value of parameter key Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter key Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", (Integer)key);
			keyAlg = KG_readKeyInfo((Integer)key).get(1).charAt(0);
		} else if (key instanceof String) {
			keyStr = (String)key;
			keyAlg = keyStr.charAt(0);
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}

		int deriveTimes1 = 0;
		int deriveTimes2 = 0;

		if (deriveFactor1 != null) {
			// A factor must be a multiple of 32 characters and at most 8 blocks. The block count
			// is sent as two hex digits, e.g. 64 characters gives "02". null sends a zero count
			// and no factor.
			deriveTimes1 = deriveFactor1.length()/32;
			if ((deriveFactor1.length() % 32 != 0) || (deriveTimes1 > 8)) {
				Logger.appendError("Length of deriveFactor1 <%d> Invalid.", deriveFactor1.length());
				throw new TAException("Length of deriveFactor1 <%d> Invalid.", deriveFactor1.length());
			}
		} else {
			deriveFactor1 = "";
		}

		if (deriveFactor2 != null) {
			deriveTimes2 = deriveFactor2.length()/32;
			if ((deriveFactor2.length() % 32 != 0) || (deriveTimes2 > 8)) {
				Logger.appendError("Length of deriveFactor2 <%d> Invalid.", deriveFactor2.length());
				throw new TAException("Length of deriveFactor2 <%d> Invalid.", deriveFactor2.length());
			}
		} else {
			deriveFactor2 = "";
		}

		if ((macFlag1 != 0) && (macFlag1 != 1)) {
			Logger.appendError("Value of parameter macFlag1  <%d> Invalid.", macFlag1);
			throw new TAException("Value of parameter macFlag1  <%d> Invalid.", macFlag1);
		}

		if ((macFlag2 != 0) && (macFlag2 != 1)) {
			Logger.appendError("Value of parameter macFlag2  <%d> Invalid.", macFlag2);
			throw new TAException("Value of parameter macFlag2  <%d> Invalid.", macFlag2);
		}

		// ivFlag 1 means no IV (null or empty) and 0 means a 32-character IV was given. The IV is
		// written only when ivFlag is 0 and at least one MAC flag is set.
		int ivFlag = 0;
		if (macIv == null) {
			macIv = "";
		}
		if (macIv.length() == 0) {
			ivFlag = 1;
		} else if (macIv.length() != 32) {
			Logger.appendError("Length of parameter macIv <%d> Invalid.", macIv.length());
			throw new TAException("Length of parameter macIv <%d> Invalid.", macIv.length());
		} else {
			ivFlag = 0;
		}

		if (seedLength < 12) {
			Logger.appendError("Value of parameter seedLength <%d> Invalid.", seedLength);
			throw new TAException("Value of parameter seedLength <%d> Invalid.", seedLength);
		}

		if ((padFlag < 0) && (padFlag > 5) && (padFlag < 10) && (padFlag > 11)) {
			Logger.appendError("Value of parameter padFlag <%d> Invalid.", padFlag);
			throw new TAException("Value of parameter padFlag <%d> Invalid.", padFlag);
		}

		Bytes bytes = null;
		byte[] msg = null;
		byte[] rsp = null;
		int rc = 0;

		bytes = Driver.Commands.CommandF3.packageBuffer("%03X%s%02X%s%02X%02X%s%02X%01d", keyType, keyStr, deriveTimes1, deriveFactor1, macFlag1, deriveTimes2, deriveFactor2, macFlag2, ivFlag);

		if ((macFlag1 != 0) || (macFlag2 != 0)) {
			if (ivFlag == 0) {
				bytes.writeString(macIv);
			}
		}

		// seedLength is written as three decimal digits and padFlag as two hex digits, e.g. 16 and
		// 10 give "0160A".
		bytes.writeString("%03d%02X", seedLength, padFlag);

		msg = bytes.getBytes();

		rsp = comm.buffSwap(msg);
		rc = Driver.Commands.CommandF3.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		ArrayList<String> ret = new ArrayList<String>();
		bytes = new Bytes(rsp);
		bytes.setOffset(4);

		int blockLen = 0;
		int length = 0;
		
		// Key letters L, M, N, P, R and T use 32-character blocks. Every other letter uses 16.
		switch (keyAlg) {
		case 'L':
		case 'M':
		case 'N':
		case 'P':
		case 'R':
		case 'T':
			blockLen = 32;
			break;
		default:
			blockLen = 16;
			break;
		}

		// The result always has five entries in reply order: block, seed, block, seed, block. The
		// first block is read when either MAC flag is set, the second only with macFlag1, and the
		// third only with macFlag2. A block that is absent or too short becomes an empty string
		// and its width is skipped.
		if ((macFlag1 == 0) && (macFlag2 == 0) || bytes.remainLength() < blockLen) {
			ret.add(new String());
			bytes.skipBytes(blockLen);
		} else {
			ret.add(bytes.ReadString(blockLen));
		}

		length = bytes.ReadInteger(3, 10);
		// The 3-digit length counts bytes, and the text is twice as long, e.g. "016" means 32
		// characters.
		if ((length < 0) || (length*2 > bytes.remainLength())) {
			Logger.appendError("Parse response failed.");
			throw new TAException("Parse response failed.");
		}
		ret.add(bytes.ReadString(length*2));

		if ((macFlag1 == 0) || bytes.remainLength() < blockLen) {
			ret.add(new String());
			bytes.skipBytes(blockLen);
		} else {
			ret.add(bytes.ReadString(blockLen));
		}

		length = bytes.ReadInteger(3, 10);
		if ((length < 0) || (length*2 > bytes.remainLength())) {
			Logger.appendError("Parse response failed.");
			throw new TAException("Parse response failed.");
		}
		ret.add(bytes.ReadString(length*2));

		if ((macFlag2 == 0) || bytes.remainLength() < blockLen) {
			ret.add(new String());
			bytes.skipBytes(blockLen);
		} else {
			ret.add(bytes.ReadString(blockLen));
		}

		return ret;
	}
}
