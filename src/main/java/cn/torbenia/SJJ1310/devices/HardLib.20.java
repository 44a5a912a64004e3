package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

// Builds, sends and parses host-security-module commands for card, PIN and signature operations.
public class HardLib extends BaseHardLib {

	/**
	 * Verifies an ARQC and builds an ARPC with device command K6. MDKSrcKey is either an Integer
	 * key index from 1 to 2048 or a String key value. The returned array holds the two-character
	 * status in [0], a 16-character field in [1] when the status is "00", and a 16-character field
	 * in [2] when it is "01". Slots that don't apply stay null.
	 */
	public String[] checkCipherAndGenARPC_K6(int type, Object MDKSrcKey, String serialNum, String ATC, String transactionData, String division, String ARQC, String ARC)
			throws Exception {
		String MDKSrcKeyStr = null;
		char keyFlag;
		if (MDKSrcKey instanceof Integer) {
			if (((int) MDKSrcKey) > 2048 || (int) MDKSrcKey < 1) {
				Logger.appendError("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
			}
			MDKSrcKeyStr = String.format("K%04d", (int) MDKSrcKey);
			// An index needs an extra device round trip before K6 so that the flag can be read
			// from the stored key's info. For a String key, the flag is its first character
			// instead.
			ArrayList<String> keyInfo = this.KG_readKeyInfo((int) MDKSrcKey);
			keyFlag = keyInfo.get(1).charAt(0);
		} else if (MDKSrcKey instanceof String) {
			MDKSrcKeyStr = (String) MDKSrcKey;
			keyFlag = MDKSrcKeyStr.charAt(0);
		} else {
			Logger.appendError("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
			throw new TAException("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
		}
		if (serialNum.length() != 16) {
			Logger.appendError("Value of parameter serialNum <%d> Invalid.", serialNum.length());
			throw new TAException("Value of parameter serialNum <%d> Invalid.", serialNum.length());
		}

		if (ATC.length() != 4) {
			Logger.appendError("Length of parameter type <%d> Invalid.", ATC.length());
			throw new TAException("Length of parameter type <%d> Invalid.", ATC.length());
		}
		if (transactionData.length() == 0) {
			Logger.appendError("Value of parameter transactionData <null> Invalid.", transactionData);
			throw new TAException("Value of parameter transactionData <null> Invalid.", transactionData);
		}
		if (ARQC.length() != 16) {
			Logger.appendError("Length of parameter ARQC <%d> Invalid.", ARQC.length());
			throw new TAException("Length of parameter ARQC <%d> Invalid.", ARQC.length());
		}
		if (ARC.length() != 4) {
			Logger.appendError("Length of parameter ARC <%d> Invalid.", ARC.length());
			throw new TAException("Length of parameter ARC <%d> Invalid.", ARC.length());
		}

		// The leading field is always 1. Half the hex length of transactionData goes in as two hex
		// digits, so 32 characters give "10" and an odd length rounds down.
		Bytes bytes = Driver.Commands.CommandK6.packageBuffer("%1d%s%s%s%02X%s%s%s%s", 1, MDKSrcKeyStr, serialNum, ATC, transactionData.length() / 2,
				transactionData, division, ARQC, ARC);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rc = Driver.Commands.CommandK6.checkResponse(rsp);
		// Unlike the other commands, K6 also treats return code 1 as usable. The status field read
		// below then decides what follows.
		if (rc != 0 && rc != 1) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		String[] ret = new String[3];
		bytes = new Bytes(rsp);
		// Here parsing begins at offset 2, not 4 as in the other methods, so the first two
		// characters read become the status in ret[0].
		bytes.setOffset(2);
		ret[0] = bytes.ReadString(2);
		if (ret[0] == null || ret[0].length() != 2) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		if (ret[0].equals("00")) {
			// On status "00", the key flag decides whether a 16-character field follows. Any flag
			// outside X, L, P, R, U and Z throws even though the device reported success.
			switch (keyFlag) {
			case 'X':
			case 'L':
			case 'P':
			case 'R':
			case 'U':
				ret[1] = bytes.ReadString(16);
				if (ret[1] == null || ret[1].length() != 16) {
					Logger.appendError("Response Buffer abnormal.");
					throw new TAException("Response Buffer abnormal.");
				}
				break;
			case 'Z':

				ret[1] = bytes.ReadString(16);
				if (ret[1] == null || ret[1].length() != 16) {
					Logger.appendError("Response Buffer abnormal.");
					throw new TAException("Response Buffer abnormal.");
				}
				break;

			default:
				Logger.appendError("Value of parameter keyFlag <%c> Invalid.", keyFlag);
				throw new TAException("Value of parameter keyFlag <%c> Invalid.", keyFlag);
			}

		}
		// On status "01", everything left in the response must be exactly 16 characters.
		if (ret[0].equals("01")) {
			ret[2] = bytes.ReadString();
			if (ret[2] == null || ret[2].length() != 16) {
				Logger.appendError("Response Buffer abnormal.");
				throw new TAException("Response Buffer abnormal.");
			}
		}
		return ret;
	}

	/**
	 * 计算卡片CVV
	 *
	 * @param CVK              CVK密钥索引或密钥
	 * @param mainAccount      主账号
	 * @param division         分散因子
	 * @param deadTime         失效时间
	 * @param serviceCode      服务代码
	 * @return 结果数组，第一个元素为CVV
	 * @throws Exception
	 */
	public String[] genCVV_CW(Object CVK, String mainAccount, String division, String deadTime, String serviceCode)
			throws Exception {
		// CVK follows the same rule as the other key arguments: an Integer index from 1 to 2048,
		// written as "K" plus four digits, or a String passed unchanged.
		String CVKStr = null;
		if (CVK instanceof Integer) {
			if (((int) CVK) > 2048 || (int) CVK < 1) {
				Logger.appendError("Value of parameter CVK Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter CVK Invalid, between '1' and '2048'");
			}
			// For example, index 7 becomes "K0007".
			CVKStr = String.format("K%04d", (int) CVK);
		} else if (CVK instanceof String) {
			CVKStr = (String) CVK;
		} else {
			Logger.appendError("Value of parameter CVK Invalid, it must be 'int' or 'string'");
			throw new TAException("Value of parameter CVK Invalid, it must be 'int' or 'string'");
		}

		if (deadTime.length() != 4) {
			Logger.appendError("Length of parameter deadTime <%d> Invalid.", deadTime.length());
			throw new TAException("Length of parameter deadTime <%d> Invalid.", deadTime.length());
		}
		if (serviceCode.length() != 3) {
			Logger.appendError("Length of parameter serviceCode <%d> Invalid.", serviceCode.length());
			throw new TAException("Length of parameter serviceCode <%d> Invalid.", serviceCode.length());
		}

		Bytes bytes = Driver.Commands.CommandCW.packageBuffer("%s%s%s%s%s", CVKStr, mainAccount, division, deadTime, serviceCode);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rc = Driver.Commands.CommandCW.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		// Only ret[0] is filled, and the CVV must be exactly three characters. ret[1] is always
		// null.
		String[] ret = new String[2];
		bytes = new Bytes(rsp);
		// Offset 4 skips the response header that checkResponse has already examined.
		bytes.setOffset(4);
		ret[0] = bytes.ReadString();
		if (ret[0] == null || ret[0].length() != 3) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}

	/**
	 * 加密明文PIN
	 *
	 * @param pinPla        明文pin，例如1234
	 * @param account       主账号
	 * @return 结果数组，第一个元素为PIN密文
	 * @throws TAException
	 */
	public String[] encPIN_BA(String pinPla, String account) throws TAException {
		// Only the account length is checked here. The PIN is sent as given.
		if (account.length() != 12) {
			Logger.appendError("Length of parameter account <%d> Invalid.", account.length());
			throw new TAException("Length of parameter account <%d> Invalid.", account.length());
		}

		// The PIN and account are joined by a literal 'F', so PIN "1234" gives "1234F" followed by
		// the 12-character account.
		Bytes bytes = Driver.Commands.CommandBA.packageBuffer("%sF%s", pinPla, account);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rc = Driver.Commands.CommandBA.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		String[] ret = new String[1];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		ret[0] = bytes.ReadString();
		if (ret[0] == null) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}

	/**
	 * pin密文解密
	 *
	 * @param pinCipher           pin密文
	 * @param account             主账号
	 * @return pin明文
	 * @throws TAException
	 */
	public String decPin_NG(String pinCipher, String account) throws TAException {
		// Both arguments are checked for null before their lengths, so a null input throws
		// TAException here instead of failing inside the command builder.
		if (account == null || account.length() != 12) {
			Logger.appendError("Value of parameter account<%s> Invalid.", account);
			throw new TAException("Value of parameter account<%s> Invalid.", account);
		}

		if (pinCipher == null) {
			Logger.appendError("Value of parameter pinCipher<%s> Invalid.", pinCipher);
			throw new TAException("Value of parameter pinCipher<%s> Invalid.", pinCipher);
		}

		// The account comes before the PIN cipher in this command, the reverse of the argument
		// order.
		Bytes bytes = Driver.Commands.CommandNG.packageBuffer("%s%s", account, pinCipher);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandNG.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		String ret = bytes.ReadString();
		if (ret == null) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}

	/**
	 * 将ZPK加密的PIN转换为LMK加密
	 * 
	 * @param srcZPKKey          源密钥密文 或密钥索引 （例如：1）
	 * @param srcPINBLOCKCipher  源pinblock密文
	 * @param PINBLOCKForm       密码块格式
	 *                           ISO9564_1：ISO9564_1、ISO9564_2：PINBLOCK明文为ANSIX98格式,卡号位参与异或运算，对ANSI98格式PinBlock进行转加密时可使用该方式。
	 *                           ISO9564_3：PINBLOCK明文为ANSIX98格式,卡号位不参与异或运算，ANSIX98格式PinBlock无法对ANSI9.8格式PinBlock进行转加密时可使用该方式。
	 * @param account            主帐号
	 * @return 结果数组，第一个元素为pin 分组密文
	 * @throws TAException
	 */
	public String[] ZpkToLmkTransferEncPIN_JE(Object srcZPKKey, String srcPINBLOCKCipher, int PINBLOCKForm, String account) throws TAException {

		// A String key is passed to the device unchanged, while an Integer is range-checked and
		// turned into "K" plus four digits.
		String srcZPKKeyStr = null;
		if (srcZPKKey instanceof Integer) {
			if (((int) srcZPKKey) > 2048 || (int) srcZPKKey < 1) {
				Logger.appendError("Value of parameter srcZPKKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcZPKKeyIndex Invalid, between '1' and '2048'");
			}
			srcZPKKeyStr = String.format("K%04d", (int) srcZPKKey);
		} else if (srcZPKKey instanceof String) {
			srcZPKKeyStr = (String) srcZPKKey;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		// The PIN block cipher must be 16 or 32 characters, and the account must be 12 or 18.
		if (srcPINBLOCKCipher.length() != 16 && srcPINBLOCKCipher.length() != 32) {
			Logger.appendError("Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher);
			throw new TAException("Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher);
		}
		if (account.length() != 12 && account.length() != 18) {
			Logger.appendError("Length of parameter account <%d> Invalid.", account.length());
			Logger.appendError("Length of parameter account <%d> Invalid.", account);
			throw new TAException("Length of parameter account <%d> Invalid.", account.length());
		}

		// The PIN block format is sent as two digits, so 1 becomes "01".
		Bytes bytes = Driver.Commands.CommandJE.packageBuffer("%s%s%02d%s", srcZPKKeyStr, srcPINBLOCKCipher, PINBLOCKForm, account);

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandJE.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		String[] ret = new String[1];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		ret[0] = bytes.ReadString();
		// An empty result is rejected as well as null.
		if (ret[0] == null || ret[0].equals("")) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}

	/**
	 * PIN密钥互转
	 *
	 * @param srcZPKKey          源密钥密文 或密钥索引 （例如：1）
	 * @param dstZPKKey          目标密钥密文 或密钥索引 （例如：1）
	 * @param PINLen             PIN长度
	 * @param srcPINBLOCKCipher  源pinblock密文
	 * @param srcPINBLOCKForm    源密码块格式
	 *                           ISO9564_1：ISO9564_1、ISO9564_2：PINBLOCK明文为ANSIX98格式,卡号位参与异或运算，对ANSI98格式PinBlock进行转加密时可使用该方式。
	 *                           ISO9564_3：PINBLOCK明文为ANSIX98格式,卡号位不参与异或运算，ANSIX98格式PinBlock无法对ANSI9.8格式PinBlock进行转加密时可使用该方式。
	 * @param dstPINBLOCKForm    目标密码块格式
	 *                           ISO9564_1：ISO9564_1、ISO9564_2：PINBLOCK明文为ANSIX98格式,卡号位参与异或运算，对ANSI98格式PinBlock进行转加密时可使用该方式。
	 *                           ISO9564_3：PINBLOCK明文为ANSIX98格式,卡号位不参与异或运算，ANSIX98格式PinBlock无法对ANSI9.8格式PinBlock进行转加密时可使用该方式。
	 * @param account            主帐号
	 * @return 结果数组，报文中每个字段含义如下 res2: 目标pin块
	 * @throws TAException
	 */
	public String[] Zpk1ToZpk2TransferEncPIN_CC(Object srcZPKKey, Object dstZPKKey, int PINLen, String srcPINBLOCKCipher, int srcPINBLOCKForm, int dstPINBLOCKForm,
			String account) throws TAException {
		String srcZPKKeyStr = null;
		if (srcZPKKey instanceof Integer) {
			if (((int) srcZPKKey) > 2048 || (int) srcZPKKey < 1) {
				Logger.appendError("Value of parameter srcZPKKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcZPKKeyIndex Invalid, between '1' and '2048'");
			}
			srcZPKKeyStr = String.format("K%04d", (int) srcZPKKey);
		} else if (srcZPKKey instanceof String) {
			srcZPKKeyStr = (String) srcZPKKey;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}

		// dstZPKKey accepts the same two forms as srcZPKKey.
		String dstZPKKeyStr = null;
		if (dstZPKKey instanceof Integer) {
			if (((int) dstZPKKey) > 2048 || (int) dstZPKKey < 1) {
				Logger.appendError("Value of parameter dstZPKKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter dstZPKKey Invalid, between '1' and '2048'");
			}
			dstZPKKeyStr = String.format("K%04d", (int) dstZPKKey);
		} else if (dstZPKKey instanceof String) {
			dstZPKKeyStr = (String) dstZPKKey;
		}

		// Only a PIN length of 12 is accepted, so the two-character length field is always "12".
		if (PINLen != 12) {
			Logger.appendError("Value of parameter PINLen Invalid.", PINLen);
			throw new TAException("Value of parameter PINLen Invalid.", PINLen);
		}

		if (srcPINBLOCKCipher.length() != 16 && srcPINBLOCKCipher.length() != 32) {
			Logger.appendError("Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
			throw new TAException("Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
		}
		if (account.length() != 12 && account.length() != 18) {
			Logger.appendError("Value of parameter account Invalid.", account);
			throw new TAException("Value of parameter account Invalid.", account);
		}

		Bytes bytes = Driver.Commands.CommandCC.packageBuffer("%s%s%2d%s%02d%02d%s", srcZPKKeyStr, dstZPKKeyStr, PINLen, srcPINBLOCKCipher, srcPINBLOCKForm, dstPINBLOCKForm,
				account);

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandCC.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		String[] ret = new String[3];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		ret[0] = bytes.ReadString(2);
		if (ret[0] == null || ret[0].length() != 2) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		// The response after the header is split into three fields: two leading characters, a
		// middle part, and a final two characters. The middle part must be 16 or 32 characters, so
		// 20 characters in total split as 2 + 16 + 2.
		ret[1] = bytes.ReadString(bytes.remainLength() - 2);
		if (ret[1] == null || (ret[1].length() != 16 && ret[1].length() != 32)) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret[2] = bytes.ReadString();
		if (ret[2] == null || ret[2].length() != 2) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}
/**
 * 使用RSA私钥签名
 *
 * @param rsaKey      签名密钥：密钥索引（1-64）或密钥数据
 * @param paddingMode 填充模式
 * @param hashFlag    Hash标识
 * @param data        签名数据
 * @return 签名值
 * @throws TAException
 */

	public byte[] rsaGenerateSignature(Object rsaKey, int paddingMode, int hashFlag, byte[] data) throws TAException {

		if (data == null) {
			Logger.appendError("Value of parameter data Invalid, cannot be null.");
			throw new TAException("Value of parameter data Invalid, cannot be null.");
		}


		// The header is hashFlag as two digits, a literal "01", paddingMode as two digits, then
		// the data length as four digits. hashFlag 2, padding 1 and 100 bytes of data give
		// "0201010100". The data and a ';' follow, and the key field is added after the ';'.
		Bytes bytes = Driver.Commands.CommandEW.packageBuffer(String.format("%02d01%02d%04d", hashFlag,paddingMode,data.length).getBytes(), data, (";").getBytes());


		byte[] msg = null;
		if (rsaKey instanceof Integer) {
			// Key indexes for signing run from 1 to 64, a smaller range than the 1 to 2048 used
			// for the other keys.
			if (((int) rsaKey) > 64 || (int) rsaKey < 1) {
				Logger.appendError("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			bytes.writeString(String.format("K%04d", (int) rsaKey));
			msg = bytes.getBytes();
		} else if (rsaKey instanceof byte[]) {
			// Key bytes are marked with "K9999" and a four-digit length, so a 600-byte key is
			// preceded by "K99990600".
			bytes.appendBuffer(String.format("K9999%04d", ((byte[]) rsaKey).length).getBytes(), (byte[]) rsaKey);
			msg = bytes.getBytes();
		} else {
			Logger.appendError("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}
		byte[] rsp = this.comm.buffSwap(msg);
		int rc = Driver.Commands.CommandEW.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "ras Signature Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "ras Signature Failed.");
		}
		byte[] ret = null;
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The signature is preceded by its length as four digits. Everything after that field must
		// match this length exactly, or the response is rejected.
		int length = bytes.ReadInteger(4);
		ret = bytes.ReadByteArray();
		if (ret.length != length) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}
}
