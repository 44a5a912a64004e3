package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

/**
 * HardLib builds command buffers for the EL, EM, EW, EY and EO device commands, exchanges each
 * through comm.buffSwap and parses the reply. Every rejection is logged before the matching
 * TAException is thrown.
 */
public class HardLib extends BaseHardLib {

	/**
	 * The fields go out in a fixed order: curve, public key, ecdh digit, KDF and symm flags,
	 * mode-specific IV data, SharedinfoS1, HMAC section, padding, then data. The list holds pub
	 * and cipher, then DHmac only when HmacFlag is 1, then TAG only when symmFlag is 5 or 6, so
	 * callers must index by those flags.
	 */
	public ArrayList<byte[]> EL(
			int curveFlag,
			Object EccPublicKey,
			int ecdhFlag,
			int KDFHash,
			int symmFlag,
			String Adata, String IV,
			byte[] SharedinfoS1,
			int HmacFlag, int Hmac, byte[] SharedinfoS2,
			int Padding, byte[] indata) throws TAException {
		if (indata == null) {
			Logger.appendError("Value of Parameter indata must not null");
			throw new TAException("Value of Parameter indata must not null");
		}
		// Only KDFHash values 1, 5, 6, 7 and 8 are accepted.
		if (KDFHash != 1
				&& KDFHash != 5
				&& KDFHash != 6
				&& KDFHash != 7
				&& KDFHash != 8) {
			Logger.appendError("Value of Parameter KDFHash Faild.<%d>", KDFHash);
			throw new TAException("Value of Parameter KDFHash Faild.<%d>", KDFHash);
		}
		// Only an upper bound is checked, so any symmFlag not listed in the switch below writes no
		// IV data.
		if (symmFlag > 10) {
			Logger.appendError("Value of Parameter symmFlag Faild.<%d>", symmFlag);
			throw new TAException("Value of Parameter symmFlag Faild.<%d>", symmFlag);
		}
		// Modes 5 and 6 call IV.length() without substituting a default, so IV is required there.
		// The other IV modes fall back to a zero IV.
		if ((symmFlag == 5 || symmFlag == 6) && IV == null) {
			Logger.appendError("Value of Parameter IV Faild. Not null When symmFlag = GCM");
			throw new TAException("Value of Parameter IV Faild. Not null When symmFlag = GCM");
		}
		// Null shared info becomes empty, so its length field is written as "0000".
		if (SharedinfoS1 == null)
			SharedinfoS1 = new byte[0];
		if (SharedinfoS2 == null)
			SharedinfoS2 = new byte[0];
		Bytes bytes = Driver.Commands.CommandEL.packageBuffer("%2d", curveFlag);
		// An Integer key is an index from 1 to 64, written as "K" plus four digits, so 7 becomes
		// "K0007". A byte[] key follows "K9999" as raw bytes with no length field. Any other type,
		// including null, writes no key field.
		if (EccPublicKey instanceof Integer) {
			int i = (Integer) EccPublicKey;
			if (Integer.valueOf(i) > 64
					|| Integer.valueOf(i) < 1) {
				Logger.appendError("Value of parameter EccPublicKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter EccPublicKey Invalid, between '1' and '64'");
			}
			bytes.writeString(String.format("K%04d", i));
		} else if (EccPublicKey instanceof byte[]) {
			byte[] key = (byte[]) (byte[]) EccPublicKey;
			bytes.writeString("K9999");
			bytes.writeBytes(key);
		}
		// The ecdh digit is written only when ecdhFlag is 0. Any other value omits the field
		// entirely.
		if (ecdhFlag == 0)
			bytes.writeString("%1d", 0);
		// Two decimal digits each, so KDFHash 5 with symmFlag 6 gives "0506".
		bytes.writeString("%02d%02d", KDFHash, symmFlag);
		// IV is hex text, so lengths count characters. Modes 2 and 4 need 32 characters (16
		// bytes), and modes 8 and 10 need 16 characters (8 bytes).
		switch (symmFlag) {
		case 2:
		case 4:
			if (IV == null)
				IV = Forms.byteToHexString(new byte[16]);
			if (IV.length() != 32) {
				Logger.appendError("Length of Parameter IV Faild.<%d>",
						IV.length());
				throw new TAException("Length of Parameter IV Faild.<%d>",
						IV.length());
			}
			bytes.writeString("%s", IV);
			break;
		case 5:
		case 6:
			// The GCM IV may have at most 128 hex characters. The length fields carry byte counts,
			// half the hex length, so a 24-character IV is written as "0012".
			if (IV.length() > 128) {
				Logger.appendError(
						"Length of IV Faild<%d>,When symmFlag=GCM",
						IV.length());
				throw new TAException(
						"Length of IV Faild<%d>,When symmFlag=GCM",
						IV.length());
			}
			if (Adata == null)
				Adata = "";
			bytes.writeString("%04d%s%04d%s", Adata.length() / 2, Adata,
					IV.length() / 2, IV);
			break;
		case 8:
		case 10:
			if (IV == null)
				IV = Forms.byteToHexString(new byte[8]);
			if (IV.length() != 16) {
				Logger.appendError("Length of Parameter IV Faild.<%d>",
						IV.length());
				throw new TAException("Length of Parameter IV Faild.<%d>",
						IV.length());
			}
			bytes.writeString("%s", IV);
			break;
		default:
			break;
		}
		bytes.writeString("%04d", SharedinfoS1.length);
		bytes.writeBytes(SharedinfoS1);
		bytes.writeString("%01d", HmacFlag);
		// The HMAC section is written only when HmacFlag is 1. Any other value writes just the
		// flag digit.
		if (HmacFlag == 1) {
			if (SharedinfoS2.length > 128) {
				Logger.appendError("Length of SharedinfoS2 Gaild.<%d>", SharedinfoS2.length);
				throw new TAException("Length of SharedinfoS2 Gaild.<%d>", SharedinfoS2.length);
			}
			bytes.writeString("%02d%04d", Hmac, SharedinfoS2.length);
			bytes.writeBytes(SharedinfoS2);
		}
		// Padding is written as two hex digits, so 16 becomes "10".
		bytes.writeString("%02X%04d", Padding, indata.length);
		bytes.writeBytes(indata);
		byte[] msg = bytes.getBytes();
		ArrayList<byte[]> result = new ArrayList<byte[]>();
		byte[] rsp = comm.buffSwap(msg);
		int j = Driver.Commands.CommandEL.checkResponse(rsp);
		if (j != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(j), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(j), "Failed.");
		}

		bytes = new Bytes(rsp);
		bytes.setOffset(4);// 正确的命令字
		// The reply holds a 4-digit length and pub, a 4-digit length and cipher, then the optional
		// HMAC, then the GCM tag.
		int DERlength = bytes.ReadInteger(4);
		byte[] pub = bytes.ReadByteArray(DERlength);

		result.add(pub);
		int cipherLegth = bytes.ReadInteger(4);
		byte[] cipher = bytes.ReadByteArray(cipherLegth);
		result.add(cipher);
		if (HmacFlag == 1) {
			int m = bytes.ReadInteger(2);
			// m counts bytes and the hex text has two characters per byte, so m = 32 reads 64
			// characters.
			String D = bytes.ReadString(m * 2);
			byte[] DHmac = Forms.hexStringToByte(D);
			result.add(DHmac);
		}
		if (symmFlag == 5 || symmFlag == 6) {
			// The tag is read to the end of the buffer, so it must be the last field.
			String tag = bytes.ReadString();
			byte[] TAG = Forms.hexStringToByte(tag);
			result.add(TAG);
		}
		return result;
	}

	/**
	 * This mirrors EL for the reverse direction. It also takes the caller's own private key, a TAG
	 * for GCM modes and D when HmacFlag is 1, and it returns the plaintext.
	 */
	public byte[] EM(
			int curveFlag,
			Object EccPublicKey,
			Object oneselfEccPrivateKey,
			int KDFHash,
			int symmFlag,
			String Adata, String IV,
			byte[] TAG,
			byte[] SharedinfoS1,
			int HmacFlag, int Hmac, byte[] SharedinfoS2, String D, int Padding,
			byte[] cipher)
			throws TAException {
		if (cipher == null) {
			Logger.appendError("Value of Parameter cipher must not null");
			throw new TAException("Value of Parameter cipher must not null");
		}
		if (KDFHash != 1
				&& KDFHash != 5
				&& KDFHash != 6
				&& KDFHash != 7
				&& KDFHash != 8) {
			Logger.appendError("Value of Parameter KDFHash Faild.<%d>", KDFHash);
			throw new TAException("Value of Parameter KDFHash Faild.<%d>", KDFHash);
		}
		if (symmFlag > 10) {
			Logger.appendError("Value of Parameter Faild.<%d>", symmFlag);
			throw new TAException("Value of Parameter Faild.<%d>", symmFlag);
		}
		if (symmFlag == 5 || symmFlag == 6) {
			if (IV == null) {
				Logger.appendError("Value of Parameter IV Faild. Not null When symmFlag = GCM");
				throw new TAException("Value of Parameter IV Faild. Not null When symmFlag = GCM");
			}
			if (TAG == null) {
				Logger.appendError("Value of Parameter TAG Faild. Not null When symmFlag = GCM");
				throw new TAException("Value of Parameter TAG Faild. Not null When symmFlag = GCM");
			}
		}
		if (SharedinfoS1 == null)
			SharedinfoS1 = new byte[0];
		if (SharedinfoS2 == null)
			SharedinfoS2 = new byte[0];
		Bytes bytes = Driver.Commands.CommandEM.packageBuffer("%2d", curveFlag);
		if (EccPublicKey instanceof Integer) {
			int i = (Integer) EccPublicKey;
			if (Integer.valueOf(i) > 64
					|| Integer.valueOf(i) < 1) {
				Logger.appendError("Value of parameter EccPublicKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter EccPublicKey Invalid, between '1' and '64'");
			}
			bytes.writeString("K%04d", i);
		} else if (EccPublicKey instanceof byte[]) {
			byte[] key = (byte[]) (byte[]) EccPublicKey;
			bytes.writeString("K9999");
			bytes.writeBytes(key);
		}
		// A private key index is written as four digits without "K", so 3 becomes "0003". A key
		// value is written as "9999", a 4-digit length and then the bytes. Any other type writes
		// nothing.
		if (oneselfEccPrivateKey instanceof Integer) {
			int j = (Integer) oneselfEccPrivateKey;
			if (Integer.valueOf(j) > 64
					|| Integer.valueOf(j) < 1) {
				Logger.appendError("Value of parameter oneselfEccPrivateKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter oneselfEccPrivateKey Invalid, between '1' and '64'");
			}
			bytes.writeString("%04d", j);
		} else if (oneselfEccPrivateKey instanceof byte[]) {
			byte[] key = (byte[]) (byte[]) oneselfEccPrivateKey;
			bytes.writeString("9999%04d", key.length);
			bytes.writeBytes(key);
		}
		bytes.writeString("%02d%02d", KDFHash, symmFlag);
		switch (symmFlag) {
		case 2:
		case 4:
			if (IV == null)
				IV = Forms.byteToHexString(new byte[16]);
			if (IV.length() != 32) {
				Logger.appendError("Length of Parameter IV Faild.<%d>",
						IV.length());
				throw new TAException("Length of Parameter IV Faild.<%d>",
						IV.length());
			}
			bytes.writeString("%s", IV);
			break;
		case 5:
		case 6:
			// The check counts hex characters, while the message reports the decoded byte count.
			if (IV.length() > 128) {
				Logger.appendError(
						"Length of IV Faild<%d>,When symmFlag=GCM",
						Forms.hexStringToByte(IV).length);
				throw new TAException(
						"Length of IV Faild<%d>,When symmFlag=GCM",
						Forms.hexStringToByte(IV).length);
			}
			if (Adata == null)
				Adata = "";
			// Adata is hex, limited to 128 characters (64 bytes).
			if (Adata.length() > 128) {
				Logger.appendError("Length of Adata Faild<&d> When symmFlag==GCM", Adata.length());
				throw new TAException("Length of Adata Faild<&d> When symmFlag==GCM", Adata.length());
			}
			bytes.writeString("%04d%s%04d%s", Adata.length()/2, Adata, IV.length() / 2, IV);
			// TAG is hex-encoded and appended directly after the IV, with no length field.
			bytes.writeString(Forms.byteToHexString(TAG));
			break;
		case 8:
		case 10:
			if (IV == null)
				IV = Forms.byteToHexString(new byte[8]);
			if (IV.length() != 16) {
				Logger.appendError("Length of Parameter IV Faild.<%d>",
						IV.length());
				throw new TAException("Length of Parameter IV Faild.<%d>",
						IV.length());
			}
			bytes.writeString("%s", IV);
			break;
		default:
			break;
		}
		// SharedinfoS1 is limited to 128 bytes here.
		if (SharedinfoS1.length > 128) {
			Logger.appendError("DEC , Length of SharedinfoS1 Faild<%d>", SharedinfoS1.length);
			throw new TAException("DEC , Length of SharedinfoS1 Faild<%d>", SharedinfoS1.length);
		}
		bytes.writeString("%04d", SharedinfoS1.length);
		bytes.writeBytes(SharedinfoS1);
		bytes.writeString("%01d", HmacFlag);
		if (HmacFlag == 1) {
			if (SharedinfoS2.length > 128) {
				Logger.appendError("Length of SharedinfoS2 Gaild.<%d>", SharedinfoS2.length);
				throw new TAException("Length of SharedinfoS2 Gaild.<%d>", SharedinfoS2.length);
			}
			bytes.writeString("%02d%04d", Hmac, SharedinfoS2.length);
			bytes.writeBytes(SharedinfoS2);
			// D is hex text, preceded by its byte count in two digits, so 64 characters give "32".
			// D must be non-null when HmacFlag is 1.
			bytes.writeString("%02d%s", (D.length() / 2), D);
		}
		bytes.writeString("%02X%04d", Padding, cipher.length);
		bytes.writeBytes(cipher);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		byte[] result=null;
		int k = Driver.Commands.CommandEM.checkResponse(rsp);
		if (k != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(k), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(k), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);// 正确的命令字
		//明文
		int m = bytes.ReadInteger(4);
		// m comes from a 4-digit length field, and exactly that many bytes are taken as the
		// result.
		result = bytes.ReadByteArray(m);
		return result;
	}
	/**
	 * RSA 运算（EW 指令）
	 * 
	 * @param hashFlag
	 *            散列算法标识
	 * @param paddingMode
	 *            填充模式
	 * @param MGFHashFlag
	 *            MGF 散列算法标识，paddingMode 为 3 或 4 时使用
	 * @param pssSaltLength
	 *            盐长度，paddingMode 为 3 或 4 时使用
	 * @param data
	 *            原始数据
	 * @param keyIndexFlag
	 *            'K' 或 ' '
	 * @param rsaKey
	 *            密钥索引(Integer)或密钥值(byte[])
	 * @return 运算结果
	 * @throws TAException
	 *            参数错误或设备返回错误时抛出
	 */
	public byte[] EW(int hashFlag, int paddingMode, int MGFHashFlag,
			int pssSaltLength, byte[] data, char keyIndexFlag, Object rsaKey)
			throws TAException {
		if (data == null) {
			Logger.appendError("Value of parameter data Invalid, cannot be null.");
			throw new TAException("Value of parameter data Invalid, cannot be null.");
		}
		if (keyIndexFlag != 'K' && keyIndexFlag != ' ') {
			Logger.appendError("Value of parameter keyIndexFlag Invalid, 'K' or ' '.");
			throw new TAException(
					"Value of parameter keyIndexFlag Invalid, 'K' or ' '.");
		}
		// The header is hash, "01", then mode. Modes 3 and 4 add "01", the MGF hash and the salt
		// length in hex, so 2, 3, 2, 32 give "020103010220".
		Bytes bytes = null;
		// paddingMode 为 3 或 4 时才需要 MGFHashFlag 和 pssSaltLength
		if (paddingMode == 3
				|| paddingMode == 4)
			bytes = Driver.Commands.CommandEW.packageBuffer(String.format(
					"%02d01%02d01%02d%02X", hashFlag, paddingMode, MGFHashFlag,
					pssSaltLength));
		else
			bytes = Driver.Commands.CommandEW.packageBuffer(String.format(
					"%02d01%02d", hashFlag, paddingMode));
		bytes.writeString("%04d", data.length);
		bytes.writeBytes(data);
		// The ';' closes the data field before the key field.
		bytes.writeString(";");
		// With 'K', an index becomes "K" plus four digits and a key value becomes "K9999" plus a
		// 4-digit length. With ' ', an index becomes two digits (5 gives "05") and a key value
		// becomes "99" plus a 4-digit length. Any other type, including null, is rejected.
		if (rsaKey instanceof Integer) {
			if (keyIndexFlag == 'K') {
				bytes.writeString(String.format("K%04d", (Integer) rsaKey));
			} else if (keyIndexFlag != 'K') {
				bytes.writeString(String.format("%02d", (Integer) rsaKey));
			}
		} else if (rsaKey instanceof byte[]) {
			if (keyIndexFlag == 'K') {
				bytes.writeString("K9999%04d", (Integer) ((byte[]) rsaKey).length);
				bytes.writeBytes((byte[]) rsaKey);
			} else if (keyIndexFlag != 'K') {
				bytes.writeString("99%04d", (Integer) ((byte[]) rsaKey).length);
				bytes.writeBytes((byte[]) rsaKey);
			}
		} 
		else {
			Logger.appendError("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandEW.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),
					"EW.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "EW.");
		}
		
		bytes=new Bytes(rsp);
		bytes.setOffset(4);
		int length=bytes.ReadInteger(4);
		// Without a count this reads the rest of the reply. Comparing it with the declared length
		// rejects both trailing and short data.
		byte [] ret=bytes.ReadByteArray();
		
		if (ret.length != length) {
			Logger.appendError(
					"Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}

	/**
	 * RSA 签名验证（EY 指令）
	 * 
	 * @param hashFlag
	 *            散列算法标识
	 * @param paddingMode
	 *            填充模式
	 * @param MGFHashFlag
	 *            MGF 散列算法标识，paddingMode 为 2、3 或 4 时使用
	 * @param oaep
	 *            paddingMode 为 2 时使用
	 * @param pssSaltLength
	 *            盐长度，paddingMode 为 3 或 4 时使用
	 * @param data
	 *            原始数据
	 * @param signature
	 *            签名值
	 * @param keyIndexFlag
	 *            'K' 或 ' '
	 * @param rsaKey
	 *            密钥索引(Integer)或密钥值(byte[])
	 * @return 验证通过时返回 true
	 * @throws TAException
	 *            参数错误或设备返回错误时抛出
	 */
	public boolean EY(int hashFlag, int paddingMode, int MGFHashFlag,
			byte[] oaep, int pssSaltLength, byte[] data, byte[] signature,
			char keyIndexFlag, Object rsaKey) throws TAException {
		if (data == null) {
			Logger.appendError("Value of parameter data Invalid, cannot be null.");
			throw new TAException("Value of parameter data Invalid, cannot be null.");
		}
		if (keyIndexFlag != 'K' && keyIndexFlag != ' ') {
			Logger.appendError("Value of parameter keyIndexFlag Invalid, 'K' or ' '.");
			throw new TAException(
					"Value of parameter keyIndexFlag Invalid, 'K' or ' '.");
		}
		Bytes bytes = null;
		// paddingMode 为 3 或 4 时才需要 MGFHashFlag 和 pssSaltLength
		if (paddingMode == 3
				|| paddingMode == 4)
			bytes = Driver.Commands.CommandEY.packageBuffer(String.format(
					"%02d01%02d01%02d%02X", hashFlag, paddingMode, MGFHashFlag,
					pssSaltLength));
		else if (paddingMode == 2) {
			// Mode 2 writes the oaep length in two digits, then the oaep bytes and ';'. oaep must
			// be non-null here.
			bytes = Driver.Commands.CommandEY.packageBuffer(String.format(
					"%02d01%02d01%02d%02d", hashFlag, paddingMode,
					MGFHashFlag, oaep.length));
			bytes.writeBytes(oaep);
			bytes.writeString(";");
		} else
			bytes = Driver.Commands.CommandEY.packageBuffer(String.format(
					"%02d01%02d", hashFlag, paddingMode));
		// The signature goes before the data, and each is length-prefixed and ended with ';'.
		bytes.writeString("%04d", signature.length);
		bytes.writeBytes(signature);
		bytes.writeString(";");
		bytes.writeString("%04d", data.length);
		bytes.writeBytes(data);
		bytes.writeString(";");
		if (rsaKey instanceof Integer) {
			if (keyIndexFlag == 'K') {
				bytes.writeString(String.format("K%04d", (Integer) rsaKey));
			} else if (keyIndexFlag != 'K') {
				bytes.writeString(String.format("%02d", (Integer) rsaKey));
			}
		} else if (rsaKey instanceof byte[]) {
			// Key values are written here without a length field.
			if (keyIndexFlag == 'K') {
				bytes.writeString("K9999");
				bytes.writeBytes((byte[]) rsaKey);
			} else if (keyIndexFlag != 'K') {
				bytes.writeString("99");
				bytes.writeBytes((byte[]) rsaKey);
			}
		} else {
			Logger.appendError("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandEY.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(
					Driver.ErrorCodes.getInstance(rc), "EY.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "EY.");
		}
		// Any nonzero response code raises an exception, so this method never returns false.
		return true;
	}

	/**
	 * Sends the EO command for an RSA public key.
	 * 
	 * @param KeyRule
	 *            coding rule, used only when the public key is given as byte[]
	 * @param RSA_PublicKey
	 *            外部公钥值（Integer :keyIndex;byte[]:keyvalue）
	 * @param AuthenticationData
	 *            authentication data, may be null, at most 128 bytes
	 * @return the response data
	 * @throws TAException
	 *            on invalid parameters or an error response
	 */
	public byte[] EO(int KeyRule, Object RSA_PublicKey, byte[] AuthenticationData) throws TAException {
		if (AuthenticationData == null)
			AuthenticationData = new byte[0];
		if (AuthenticationData.length > 128) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ",
					AuthenticationData.length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ",
					AuthenticationData.length);
		}
		Bytes bytes = null;
		// For an index KeyRule is ignored and "K" plus four digits is written. For a key value
		// KeyRule is written in two digits before the key bytes. Authentication data is appended
		// raw, with no length field.
		if (RSA_PublicKey instanceof Integer) {
			bytes = Driver.Commands.CommandEO.packageBuffer("K%04d", ((Integer) RSA_PublicKey).intValue());
			bytes.writeBytes(AuthenticationData);
		} else if (RSA_PublicKey instanceof byte[]) {
			bytes = Driver.Commands.CommandEO.packageBuffer("%02d", KeyRule);
			bytes.writeBytes((byte[]) (byte[]) RSA_PublicKey);
			bytes.writeBytes(AuthenticationData);
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandEO.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),
					"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),
					"Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		byte[] result = bytes.ReadByteArray(4);
		return result;
	}


}
