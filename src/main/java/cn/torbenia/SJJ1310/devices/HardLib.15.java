package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

/**
 * 定义与硬件通讯的接口方法
 */
public class HardLib extends BaseHardLib{
	
	/*
	 * ================================================================================
	 * Manage Section
	 * ================================================================================
	 */

	/**
	 * 导入SM2密钥对
	 */
	public byte[] TU_imortSm2KeyPair(int encAlgModel, int proKeyType, Object proKey, String proKeyDisperFactor,
			int storeIndex, String storeLabel, byte[] publicKey, byte[] privateKey) throws TAException {
		// The range keeps the value within the two hex digits of the %02X field.
		if (encAlgModel < 0 || encAlgModel > 0x99) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "encAlgModel<%#X> Invliad", encAlgModel);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "encAlgModel<%#X> Invliad", encAlgModel);
		}
		// The range keeps the value within the three hex digits of the %03X field.
		if (proKeyType < 0 || proKeyType > 0x999) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "proKeyType<%#X> Invliad", proKeyType);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "proKeyType<%#X> Invliad", proKeyType);
		}
		String proKeyStr = null;
		// An Integer is taken as a stored key index from 1 to 2048 and sent as "K" plus 4 digits,
		// so 7 becomes "K0007". A String is sent unchanged.
		if (proKey instanceof Integer) {
			if ((Integer) proKey > 2048 || (Integer) proKey < 1) {
				Logger.appendError("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			proKeyStr = String.format("K%04d", ((Integer) proKey).intValue());
		} else {
			if (proKey instanceof String) {
				proKeyStr = (String) proKey;
			} else {
				Logger.appendError("Type of parameter proKey Invalid, 'int' or 'String'.");
				throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
			}
		}
		if (proKeyDisperFactor.length() % 32 != 0) {
			Logger.appendError("Length of parameter proKeyDisperFactor <%s> Invalid.",
					proKeyDisperFactor.length());
			throw new TAException("Length of parameter proKeyDisperFactor <%s> Invalid.",
					proKeyDisperFactor.length());
		}
		Bytes bytes = null;
		// Only an index from 1 to 64 also sends the label length and label. Any other index sends
		// the index field alone, with no label.
		if (storeIndex >= 1 && storeIndex <= 64) {

			if (storeLabel == null) {
				storeLabel = "";
			}
			// The factor count is proKeyDisperFactor.length() / 32 in lowercase hex, so 64
			// characters give "02". The literal 7 is written as the fixed field "07".
			bytes = Driver.Commands.CommandTU.packageBuffer("%02X%03X%s%02x%s%02d%04d%02d%s", encAlgModel,
					proKeyType, proKeyStr, proKeyDisperFactor.length() / 32, proKeyDisperFactor,
					7, storeIndex, storeLabel.length(), storeLabel);
		} else {
			bytes = Driver.Commands.CommandTU.packageBuffer("%02X%03X%s%02x%s%02d%04d", encAlgModel,
					proKeyType, proKeyStr, proKeyDisperFactor.length() / 32, proKeyDisperFactor,
					7, storeIndex);
		}
		bytes.writeBytes(publicKey);
		// The private key length is written as 4 decimal digits, while the public key above is
		// written raw with no length.
		bytes.writeString("%04d", privateKey.length);
		bytes.writeBytes(privateKey);
		byte[] msg = bytes.getBytes();

		byte[] rsp = this.comm.buffSwap(msg);
		{
			// A nonzero code from the device is mapped through Driver.ErrorCodes, logged and
			// thrown, and the response is not parsed.
			int rc = Driver.Commands.CommandTU.checkResponse(rsp);
			if (rc != 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// Skips the 4-byte header, reads a 4-character length, and returns exactly that many
		// bytes.
		int length = bytes.ReadInteger(4);
		return bytes.ReadByteArray(length);
	}

	
	
	/*
	 * ================================================================================
	 * Security Section
	 * ================================================================================
	 */

	/**
	 * 采用内置SM2密钥对，导入对称密钥（用于SM2非对称密码体制）
	 * @param eccPrivateKey 保护密钥的SM2密钥私钥
	 * @param curveFlag 参数标识
	 * @param tarKeyType 目标密钥类型
	 * @param tarKeyAlg 目标密钥算法类型
	 * @param tarKeyIndex 目标密钥存储索引
	 * @param tarKeyTag 密钥标签
	 * @param tarKeyCV 目标密钥检查值
	 * @param tarKeyCipher SM2密钥加密的目标对称密钥密文
	 * @throws TAException 
	 */
	
	public String[] TY_EccImportSymmKey(Object eccPrivateKey,int curveFlag, int tarKeyType, char tarKeyAlg, int tarKeyIndex, String tarKeyTag, String tarKeyCV, byte[] tarKeyCipher) throws TAException { 
		
		// The range keeps the value within the two decimal digits of the %02d field.
		if (curveFlag < 0 || curveFlag > 99) {
			Logger.appendError("Value of parameter curveFlag <%02d> Invalid.", curveFlag);
			throw new TAException("Value of parameter curveFlag <%02d> Invalid.", curveFlag);
		}
		
		// Only KEK, DEK and MDK are accepted as target key types.
		if ((tarKeyType != Driver.KeyType.KEK.getValue()) && (tarKeyType != Driver.KeyType.DEK.getValue()) && (tarKeyType != Driver.KeyType.MDK.getValue())) {
			Logger.appendError("Value of parameter tarKeyType <%03X> Invalid.", tarKeyType);
			throw new TAException("Value of parameter tarKeyType <%03X> Invalid.", tarKeyType);
		}
		// The algorithm code must be an uppercase ASCII letter from 'A' to 'Z'.
		if (tarKeyAlg > 0x5A || tarKeyAlg < 0x41) {
			Logger.appendError("Value of parameter tarKeyALg <%c> Invalid", tarKeyAlg);
			throw new TAException("Value of parameter tarKeyALg <%c> Invalid", tarKeyAlg);
		}
		if (tarKeyTag == null) {
			tarKeyTag = "";
		}
		if (tarKeyCV == null) {
			tarKeyCV = "";
		} else if (tarKeyCV.length() > 16) {
			Logger.appendError("Length of parameter tarKeyCV <%d> Invalid.", tarKeyCV.length());
			throw new TAException("Length of parameter tarKeyCV <%d> Invalid.", tarKeyCV.length());
		}
		if(tarKeyCipher == null){
			Logger.appendError("Value of parameter tarKeyCipher <null> Invalid.");
			throw new TAException("Value of parameter tarKeyCipher <null> Invalid.");
		}
		Bytes bytes = Driver.Commands.CommandTY.packageBuffer("%02d%03X%c", curveFlag, tarKeyType, tarKeyAlg);
		// Only an index from 1 to 2048 adds the "K" store field with its tag length and tag. Any
		// other index omits the field entirely.
		if(tarKeyIndex >= 1 && tarKeyIndex <= 2048) {
			bytes.writeString("K%04d%02d%s", tarKeyIndex, tarKeyTag.length(), tarKeyTag);
		}
		// Right-pads the check value with '0' to exactly 16 characters, so "ABCD" is sent as
		// "ABCD000000000000". The length check above keeps substring from cutting off supplied
		// characters.
		tarKeyCV = (tarKeyCV + "00000000000000000000000000000000").substring(0, 16);
		// Here the cipher length is written as 4 hex digits, so 256 bytes become "0100".
		bytes.writeString("%s%04X", tarKeyCV, tarKeyCipher.length);
		bytes.writeBytes(tarKeyCipher);
		
		// An Integer is sent as a 4-digit decimal index. A byte[] is sent as the marker "9999",
		// then its decimal length, then the raw bytes. Any other type, including null, appends
		// nothing here.
		if (eccPrivateKey instanceof Integer) {
			bytes.writeString("%04d", ((Integer) eccPrivateKey).intValue());	
		} else if (eccPrivateKey instanceof byte[]) {
			bytes.writeString("9999%04d", ((byte[])eccPrivateKey).length);
            bytes.writeBytes((byte[])eccPrivateKey);
		}
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		{ // check the response data.
			int rc = Driver.Commands.CommandTY.checkResponse(rsp);
			if (rc != 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
		}
		
		String[] ret = new String[2];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// After the 4-byte response header, everything except the last 16 characters goes into
		// ret[0], and the remaining 16 go into ret[1]. A null from either read means the response
		// was shorter than this layout.
		ret[0] = bytes.ReadString(bytes.remainLength() - 16);
		if (ret[0] == null) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret[1] = bytes.ReadString();
		if (ret[1] == null) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}

		return ret;
	}
	
	/**
	 * 产生随机数 
	 * @param length 随机数长度, between [1, 2048]
	 * @return 16进制表示的字符串
	 * @throws TAException
	 */
	public String[] genRandom_CR(int length) throws TAException {
		// The range keeps the value within the four decimal digits of the %04d field.
		if (length > 2048 || length < 1) {
			Logger.appendError("Value of parameter length <%04d> Invalid.", length);
			throw new TAException("Value of parameter length <%04d> Invalid.", length);
		}
		Bytes bytes = Driver.Commands.CommandCR.packageBuffer("%04d", length);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		{ // check the response data.
			int rc = Driver.Commands.CommandCR.checkResponse(rsp);
			if(rc != 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
		}
		
		String[] ret = new String[1];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// Every byte after the 4-byte header is returned as one hex string in a single-element
		// array.
		ret[0] = Forms.byteToHexString(bytes.ReadByteArray());
		if (ret[0] == null) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}
	
	/**
	 * 使用对称密钥加密数据
	 */
	public byte[] S3_symmEncryptData(int encFlag, int keyType, Object key, String deriveFactor, int sessionKeyFlag,
			String sessionKeyFactor, int paddingFlag, String iv, byte[] data) throws TAException {
		// Mode 0 needs no IV. Modes 1 to 3 require one, and it is appended after the data.
		switch (encFlag) {
		case 0x00:
			break;
		case 0x01:
		case 0x02:
		case 0x03:
			if(iv == null) {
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
		
		String keyStr = null;
		// An Integer key index from 1 to 2048 becomes "K" plus 4 digits, and a String is sent as
		// given.
		if(key instanceof Integer) {
			if(((Integer) key) > 2048 || ((Integer) key) < 1) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter encKey Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter encKey Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", ((Integer) key).intValue());
		} else if(key instanceof String) {
			keyStr = (String) key;
		}else {
			Logger.appendError("Type of parameter encKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter encKey Invalid, 'int' or 'String'.");
		}
		
		// deriveTimes counts 32-character factors and may be at most 8, so up to 256 characters. A
		// null factor is sent as a zero count with an empty string.
		int deriveTimes = 0;
		if(deriveFactor != null) {
			deriveTimes = deriveFactor.length() / 32;
			if( deriveFactor.length() % 32 != 0 || deriveTimes > 8) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of deriveFactor <%d> Invalid.", deriveFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of deriveFactor <%d> Invalid.", deriveFactor.length()));
			}	
		}else {
			deriveFactor = "";
		}
		
		// Flags 0, 3 and 4 discard any supplied factor. Flag 1 needs exactly 16 characters, and
		// flags 2 and 5 need exactly 32.
		switch (sessionKeyFlag) {
		case 0x00:
			sessionKeyFactor = "";
			break;
		case 0x01:
			if(sessionKeyFactor == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
			}
			if(sessionKeyFactor.length() != 16) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
			}
			break;
		case 0x02:
			if(sessionKeyFactor == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
			}
			if(sessionKeyFactor.length() != 32) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
			}
			break;
		case 0x03:
			sessionKeyFactor = "";
			break;
		case 0x04:
			sessionKeyFactor = "";
			break;
		case 0x05:
			if(sessionKeyFactor == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
			}
			if(sessionKeyFactor.length() != 32) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag));
			}
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag));
		}
		
		if(paddingFlag < 0x00 && paddingFlag > 0x05
				&& paddingFlag < 0x0A && paddingFlag > 0x0B) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter paddingFlag <%d> Invalid.", paddingFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter paddingFlag <%d> Invalid.", paddingFlag));
		}
		
		Bytes bytes = Driver.Commands.CommandS3.packageBuffer("%02X%03X%s%02X%s%02X%s%02X%04X", encFlag, keyType, keyStr, deriveTimes, deriveFactor, sessionKeyFlag, sessionKeyFactor, paddingFlag, data.length);
		bytes.writeBytes(data);
		if(encFlag != 0x00) {
			bytes.writeString(iv);
		}
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		{ // check the response data.
			int rc = Driver.Commands.CommandS3.checkResponse(rsp);
			if (rc != 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
		}
		
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The 4 characters after the header give the result length, which must equal the count of
		// remaining bytes. Otherwise the response is rejected.
		int length = bytes.ReadInteger(4, 16);
		if(length < 0) {
			Logger.appendError(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		byte[] ret = bytes.ReadByteArray();
		if(length != ret.length) {
			Logger.appendError(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		return ret;
	}
}
