package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

/*
 * Command wrappers that validate key arguments, package a request buffer,
 * send it through the link, check the reply code and unpack the returned fields.
 */
public class HardLib extends BaseHardLib {

	
    //	JC	将TPK保护的PIN块转换为LMK/ZMK保护的PIN块。
	/**
	 * 
	 * @param srcTPKKey 源TPK密钥	1字节标识和32位字符，1-2048
	 * @param srcPinBlockCipher	源PIN块	32H/H
	 * @param pinBlockAlg  目标PIN块格式	01-ANSI X9.8
	 * @param userId 帐号信息	12N
	 * @return 返回参数：目标PIN块	LEN=02-32+2
	 * @throws TAException
	 */
	public String transferPinTpkToLmk_JC(Object srcTPKKey, String srcPinBlockCipher, int pinBlockAlg, String userId)
			throws TAException {
		String keyStr = null;
		if (srcTPKKey instanceof Integer) {
			if (((int) srcTPKKey) < 1 || ((int) srcTPKKey) > 2048) {
				Logger.appendError("Value of parameter srcTPKKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcTPKKey Invalid, between '1' and '2048'");
			}
			// An Integer key index from 1 to 2048 becomes "K" plus 4 zero-padded digits: 7 becomes
			// "K0007" and 2048 becomes "K2048". A String is sent exactly as given. Any other type,
			// including null, is rejected before anything is sent.
			keyStr = String.format("K%04d", (int) srcTPKKey);
		} else if (srcTPKKey instanceof String) {
			keyStr = (String) srcTPKKey;
		} else {
			Logger.appendError("Type of parameter srcTPKKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcTPKKey Invalid, 'int' or 'String'.");
		}
		// The fields are joined with no separators between them, so a string argument of the wrong
		// length shifts every later field. %02d pads pinBlockAlg to two digits, turning 1 into
		// "01". Values above 99 or below 0 take more characters.
		Bytes bytes = Driver.Commands.CommandJC.packageBuffer(
			"%s%s%02d%s",
			keyStr,srcPinBlockCipher,
			pinBlockAlg,userId
		);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandJC.checkResponse(rsp);
		String result = null;
		// A nonzero code from checkResponse is logged and then thrown as TAException with the
		// mapped error. In that case the reply body is never parsed.
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		// Returned fields start after the first 4 bytes of the reply.
		bytes.setOffset(4);
		result = bytes.ReadString();
		return result;
	}

    //	CA	将一个TPK保护的 PIN 转换为 ZPK 保护的 PIN
	/**
	 * 
	 * @param srcTPKKey 源TPK密钥	1字节标识和32位字符，1-2048
	 * @param tarZPKKey 目标ZPK密钥	1字节标识和32位字符，1-2048
	 * @param maxPinLength 最大PIN长度	00-12
	 * @param srcPinBlockCipher 源PIN块	32H/H
	 * @param srcPinBlockAlg 源PIN块格式	01-ANSI X9.8，02-ANSI X9.19
	 * @param tarPinBlockAlg 目标PIN块格式	01-ANSI X9.8，02-ANSI X9.19
	 * @param userId 帐号信息	12N
	 * @return 返回参数：[0] 响应中的2位字段
	 * 		[1] 目标PIN块（去掉末尾2位）
	 * 		[2] 目标PIN块末尾2位
	 * @throws TAException
	 */
	public String[] transferPinTpkToZpk_CA(Object srcTPKKey, Object tarZPKKey, int maxPinLength,
			String srcPinBlockCipher, int srcPinBlockAlg, int tarPinBlockAlg, String userId)
			throws TAException {
		String srckeyStr = null;
		if (srcTPKKey instanceof Integer) {
			if (((int) srcTPKKey) < 1 || ((int) srcTPKKey) > 2048) {
				Logger.appendError("Value of parameter srcTPKKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcTPKKey Invalid, between '1' and '2048'");
			}
			srckeyStr = String.format("K%04d", (int) srcTPKKey);
		} else if (srcTPKKey instanceof String) {
			srckeyStr = (String) srcTPKKey;
		} else {
			Logger.appendError("Type of parameter srcTPKKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcTPKKey Invalid, 'int' or 'String'.");
		}
		String tarkeyStr = null;
		if (tarZPKKey instanceof Integer) {
			if (((int) tarZPKKey) < 1 || ((int) tarZPKKey) > 2048) {
				Logger.appendError("Value of parameter tarZPKKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter tarZPKKey Invalid, between '1' and '2048'");
			}
			tarkeyStr = String.format("K%04d", (int) tarZPKKey);
		} else if (tarZPKKey == null || tarZPKKey instanceof String) {
			// Unlike srcTPKKey, a null target key passes the type check here and is handed to
			// packageBuffer as null.
			tarkeyStr = (String) tarZPKKey;
		} else {
			Logger.appendError("Type of parameter tarZPKKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter tarZPKKey Invalid, 'int' or 'String'.");
		}
		// Both key strings are placed back to back, so each must already have the width the
		// request expects. An integer index always yields the 5-character "Knnnn" form.
		Bytes bytes = Driver.Commands.CommandCA.packageBuffer(
			"%s%s%02d%s%02d%02d%s",
			srckeyStr,tarkeyStr,
			maxPinLength,srcPinBlockCipher,
			srcPinBlockAlg,tarPinBlockAlg,
			userId
		);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandCA.checkResponse(rsp);
		String[] result = new String[3];
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		result[0] = bytes.ReadString(2);
		String tarPinBlock1 = bytes.ReadString();
		// The last two characters of the reply string go to result[2] and the rest goes to
		// result[1]. For example, "0123456789ABCDEF12" gives "0123456789ABCDEF" and "12". A reply
		// string shorter than two characters makes substring throw
		// StringIndexOutOfBoundsException.
		result[1] = tarPinBlock1.substring(0,tarPinBlock1.length()-2);
		result[2] = tarPinBlock1.substring(tarPinBlock1.length()-2,tarPinBlock1.length());
		return result;
	}

    //	DE	产生IBM3624偏移量
	/**
	 * 
	 * @param pvkKey PVK密钥	1字节标识和32位字符，1-2048
	 * @param pinCipher 帐号PIN	16N
	 * @param pinCheckLength 用于校验的PIN位数	02-16
	 * @param userId 帐号信息	12N
	 * @param transferTable 加密和校验数据之间的映射表	16H①/无数据②
	 * @param pinCheckData 加密和校验数据	16N
	 * @return PIN偏移量	16D或X/16N①③
	 * @throws TAException
	 */
	public String produceIbmPinOffset_DE(Object pvkKey, String pinCipher,
			int pinCheckLength, String userId, String transferTable, String pinCheckData)
			throws TAException {
		String keyStr = null;
		if (pvkKey instanceof Integer) {
			if (((int) pvkKey) < 1 || ((int) pvkKey) > 2048) {
				Logger.appendError("Value of parameter pvkKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter pvkKey Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", (int) pvkKey);
		} else if (pvkKey instanceof String) {
			keyStr = (String) pvkKey;
		} else {
			Logger.appendError("Type of parameter pvkKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter pvkKey Invalid, 'int' or 'String'.");
		}
		Bytes bytes = Driver.Commands.CommandDE.packageBuffer(
			"%s%s%02d%s%s%s",
			keyStr,pinCipher,
			pinCheckLength,userId,
			transferTable,pinCheckData
		);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandDE.checkResponse(rsp);
		String result = null;
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		result = bytes.ReadString();
		return result;
	}

    //	EE	验证基于IBM3624方法的偏移量
	/**
	 * 
	 * @param pvkKey PVK密钥	1字节标识和32位字符，1-2048
	 * @param pinOffset PIN偏移量	16D或X/16N①③
	 * @param pinCheckLength 用于校验的PIN位数	02-16
	 * @param userId 帐号信息	12N
	 * @param transferTable 加密和校验数据之间的映射表	16H①/无数据②
	 * @param pinCheckData 加密和校验数据	16N
	 * @return 返回参数：帐号PIN	16N
	 * @throws TAException
	 */
	public String ibmGetPin_EE(Object pvkKey, String pinOffset,
			int pinCheckLength, String userId, String transferTable, String pinCheckData)
			throws TAException {
		String keyStr = null;
		if (pvkKey instanceof Integer) {
			if (((int) pvkKey) < 1 || ((int) pvkKey) > 2048) {
				Logger.appendError("Value of parameter pvkKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter pvkKey Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", (int) pvkKey);
		} else if (pvkKey instanceof String) {
			keyStr = (String) pvkKey;
		} else {
			Logger.appendError("Type of parameter pvkKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter pvkKey Invalid, 'int' or 'String'.");
		}
		Bytes bytes = Driver.Commands.CommandEE.packageBuffer(
			"%s%s%02d%s%s%s",
			keyStr,pinOffset,
			pinCheckLength,userId,
			transferTable,pinCheckData
		);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandEE.checkResponse(rsp);
		String result = null;
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		result = bytes.ReadString();
		return result;
	}

    //	DA	利用TPK+PVK验证基于IBM 3624方法的偏移量
	/**
	 * 
	 * @param tpkKey TPK密钥	1字节标识和32位字符，1-2048
	 * @param pvkKey PVK密钥	1字节标识和32位字符，1-2048
	 * @param maxPinLength 最大允许的PIN长度	00及04-12
	 * @param pinCipher 帐号PIN	16N
	 * @param pinBlockAlg PIN块格式	01-ANSI X9.8，02-ANSI X9.19
	 * @param pinCheckLength 用于校验的PIN位数	02-16
	 * @param userId 帐号信息	12N
	 * @param transferTable 加密和校验数据之间的映射表	16H①/无数据②
	 * @param pinCheckData 加密和校验数据	16N
	 * @param pinOffset PIN偏移量	16D或X/16N①③
	 * @return PIN密码核对结果	1字节
	 * @throws TAException
	 */
	public String checkIbmTerminalPin_DA(Object tpkKey, Object pvkKey,
			int maxPinLength, String pinCipher, int pinBlockAlg, int pinCheckLength,
			String userId, String transferTable, String pinCheckData, String pinOffset)
			throws TAException {
		String tpkKeyStr = null;
		if (tpkKey instanceof Integer) {
			if (((int) tpkKey) < 1 || ((int) tpkKey) > 2048) {
				Logger.appendError("Value of parameter tpkKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter tpkKey Invalid, between '1' and '2048'");
			}
			tpkKeyStr = String.format("K%04d", (int) tpkKey);
		} else if (tpkKey == null || tpkKey instanceof String) {
			// A null TPK key passes the type check here. The PVK key below does not allow null.
			tpkKeyStr = (String) tpkKey;
		} else {
			Logger.appendError("Type of parameter tpkKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter tpkKey Invalid, 'int' or 'String'.");
		}
		String keyStr = null;
		if (pvkKey instanceof Integer) {
			if (((int) pvkKey) < 1 || ((int) pvkKey) > 2048) {
				Logger.appendError("Value of parameter pvkKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter pvkKey Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", (int) pvkKey);
		} else if (pvkKey instanceof String) {
			keyStr = (String) pvkKey;
		} else {
			Logger.appendError("Type of parameter pvkKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter pvkKey Invalid, 'int' or 'String'.");
		}
		Bytes bytes = Driver.Commands.CommandDA.packageBuffer(
			"%s%s%02d%s%02d%02d%s%s%s%s",
			tpkKeyStr,keyStr,
			maxPinLength,pinCipher,
			pinBlockAlg,pinCheckLength,
			userId,transferTable,
			pinCheckData,pinOffset
		);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandDA.checkResponse(rsp);
		String result = null;
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		// This reply is read from offset 2, not 4 as in JC, CA, DE, EE, DG and RY. EA, EC and EK
		// also use offset 2. Keep each command's own offset when copying parsing code.
		bytes.setOffset(2);
		result = bytes.ReadString();
		return result;
	}

    //	EA	利用ZPK和PVK验证基于IBM 3624方法的偏移量
	/**
	 * 
	 * @param zpkKey ZPK密钥	1字节标识和32位字符，1-2048
	 * @param pvkKey PVK密钥	1字节标识和32位字符，1-2048
	 * @param maxPinLength 最大允许的PIN长度	00及04-12
	 * @param pinCipher 帐号PIN	16N
	 * @param pinBlockAlg PIN块格式	01-ANSI X9.8，02-ANSI X9.19
	 * @param pinCheckLength 用于校验的PIN位数	02-16
	 * @param userId 帐号信息	12N
	 * @param transferTable 加密和校验数据之间的映射表	16H①/无数据②
	 * @param pinCheckData 加密和校验数据	16N
	 * @param pinOffset PIN偏移量	16D或X/16N①③
	 * @return PIN密码核对结果	1字节
	 * @throws TAException
	 */
	public String checkIbmExchangePin_EA(Object zpkKey, Object pvkKey, int maxPinLength,
			String pinCipher, int pinBlockAlg, int pinCheckLength, String userId,
			String transferTable, String pinCheckData, String pinOffset)
			throws TAException {
		String zpkKeyStr = null;
		if (zpkKey instanceof Integer) {
			if (((int) zpkKey) < 1 || ((int) zpkKey) > 2048) {
				Logger.appendError("Value of parameter zpkKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zpkKey Invalid, between '1' and '2048'");
			}
			zpkKeyStr = String.format("K%04d", (int) zpkKey);
		} else if (zpkKey == null || zpkKey instanceof String) {
			// A null ZPK key passes the type check here. The PVK key below does not allow null.
			zpkKeyStr = (String) zpkKey;
		} else {
			Logger.appendError("Type of parameter zpkKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zpkKey Invalid, 'int' or 'String'.");
		}
		String keyStr = null;
		if (pvkKey instanceof Integer) {
			if (((int) pvkKey) < 1 || ((int) pvkKey) > 2048) {
				Logger.appendError("Value of parameter pvkKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter pvkKey Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", (int) pvkKey);
		} else if (pvkKey instanceof String) {
			keyStr = (String) pvkKey;
		} else {
			Logger.appendError("Type of parameter pvkKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter pvkKey Invalid, 'int' or 'String'.");
		}
		Bytes bytes = Driver.Commands.CommandEA.packageBuffer(
			"%s%s%02d%s%02d%02d%s%s%s%s",
			zpkKeyStr, keyStr,
			maxPinLength, pinCipher,
			pinBlockAlg, pinCheckLength,
			userId, transferTable,
			pinCheckData, pinOffset
		);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandEA.checkResponse(rsp);
		String result = null;
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(2);
		result = bytes.ReadString();
		return result;
	}

	
    //	DG	产生VISA PVV
	/**
	 * 
	 * @param pvkKey PVK密钥	1字节标识和32位字符，1-2048
	 * @param pinCipher 帐号PIN	16N
	 * @param userId 帐号信息	12N
	 * @param pvki PVK索引	X
	 * @return PVV	4N
	 * @throws TAException
	 */
	public String produceproduceVisaPvv_DG(Object pvkKey, String pinCipher, String userId,
			int pvki) throws TAException {
		String keyStr = null;
		if (pvkKey instanceof Integer) {
			if (((int) pvkKey) < 1 || ((int) pvkKey) > 2048) {
				Logger.appendError("Value of parameter pvkKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter pvkKey Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", (int) pvkKey);
		} else if (pvkKey instanceof String) {
			keyStr = (String) pvkKey;
		} else {
			Logger.appendError("Type of parameter pvkKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter pvkKey Invalid, 'int' or 'String'.");
		}
		// pvki is written in lowercase hexadecimal, so 10 becomes "a". Values of 16 or more take
		// two characters and shift every later field.
		Bytes bytes = Driver.Commands.CommandDG.packageBuffer(
			"%s%s%s%x",
			keyStr, pinCipher, userId, pvki
		);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandDG.checkResponse(rsp);
		String result = null;
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		result = bytes.ReadString();
		return result;
	}

    //	EC	利用ZPK和PVK验证基于VISA PVV方法的PIN数据
	/**
	 * 
	 * @param zpkKey ZPK密钥	1字节标识和32位字符，1-2048
	 * @param pvkKey PVK密钥	1字节标识和32位字符，1-2048
	 * @param pinBlockCipher ZPK加密的PIN块	32H/H
	 * @param pinBlockAlg PIN块格式	01-ANSI X9.8，02-ANSI X9.19
	 * @param userId 帐号信息	12N
	 * @param pvki PVK索引	X
	 * @param pvv PVV	4N
	 * @return PIN密码核对结果	1字节
	 * @throws TAException
	 */
	public String pvvCheckZpkPinBlock_EC(Object zpkKey, Object pvkKey, String pinBlockCipher,
			int pinBlockAlg, String userId, int pvki, int pvv) throws TAException {
		String zpkKeyStr = null;
		if (zpkKey instanceof Integer) {
			if (((int) zpkKey) < 1 || ((int) zpkKey) > 2048) {
				Logger.appendError("Value of parameter zpkKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zpkKey Invalid, between '1' and '2048'");
			}
			zpkKeyStr = String.format("K%04d", (int) zpkKey);
		} else if (zpkKey == null || zpkKey instanceof String) {
			// A null ZPK key passes the type check here, as in EA.
			zpkKeyStr = (String) zpkKey;
		} else {
			Logger.appendError("Type of parameter zpkKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zpkKey Invalid, 'int' or 'String'.");
		}
		String keyStr = null;
		if (pvkKey instanceof Integer) {
			if (((int) pvkKey) < 1 || ((int) pvkKey) > 2048) {
				Logger.appendError("Value of parameter pvkKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter pvkKey Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", (int) pvkKey);
		} else if (pvkKey instanceof String) {
			keyStr = (String) pvkKey;
		} else {
			Logger.appendError("Type of parameter pvkKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter pvkKey Invalid, 'int' or 'String'.");
		}
		// pvki is written in hex, as in DG. pvv is zero-padded to 4 digits, so 123 becomes "0123".
		// Values above 9999 widen the field.
		Bytes bytes = Driver.Commands.CommandEC.packageBuffer(
			"%s%s%s%02d%s%x%04d",
			zpkKeyStr, keyStr,
			pinBlockCipher,pinBlockAlg,
			userId,pvki,pvv
		);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandEC.checkResponse(rsp);
		String result = null;
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(2);
		result = bytes.ReadString();
		return result;
	}
	
	
	
    //	RY	产生/验证卡片校验数据
	/**
	 * 
	 * @param model 产生/验证模式	1字节，3-产生，4-验证
	 * @param flag 算法标识	1字节
	 * @param cvkKey CVK密钥	1字节标识和32位字符，1-2048
	 * @param userId 帐号信息	12N
	 * @param expires 有效期	4N
	 * @param fiveCsc 被检验的5位CSC，仅在模式4时发送
	 * @param fourCsc 被检验的4位CSC，仅在模式4时发送
	 * @param threeCsc 被检验的3位CSC，仅在模式4时发送
	 * @return 返回结果：[0] 响应中的模式；
	 * 		模式3时 [1]-[3] 为产生的5位、4位、3位CSC；
	 * 		模式4时 [1]-[3] 为三个1位的核对结果
	 * @throws TAException 
	 */
	public int[] produceOrCheckCsc_RY(int model, int flag, Object cvkKey, String userId,
			String expires, String fiveCsc, String fourCsc, String threeCsc)
			throws TAException {
		String keyStr = null;
		if (cvkKey instanceof Integer) {
			if (((int) cvkKey) < 1 || ((int) cvkKey) > 2048) {
				Logger.appendError("Value of parameter cvkKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter cvkKey Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", (int) cvkKey);
		} else if (cvkKey instanceof String) {
			keyStr = (String) cvkKey;
		} else {
			Logger.appendError("Type of parameter cvkKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter cvkKey Invalid, 'int' or 'String'.");
		}
		// model and flag use plain %d with no padding, so each takes exactly one character only
		// while it stays within 0-9.
		Bytes bytes = Driver.Commands.CommandRY.packageBuffer(
			"%d%d%s%s%s",
			model, flag,
			keyStr, userId,
			expires
		);
		// The three CSC strings are appended only in mode 4. In any other mode they are never
		// read.
		if(model == 4)
			bytes.writeString("%s%s%s", fiveCsc, fourCsc, threeCsc);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandRY.checkResponse(rsp);
		// Slot 0 holds the mode from the reply and slots 1-3 hold the mode-specific values. The
		// slots are filled only once the mode check passes.
		int[] result = new int[4];
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// Each ReadInteger call advances through the reply in order. Mode, then the three values,
		// must be read in this sequence.
		result[0] = bytes.ReadInteger(1);
		// The first reply digit must repeat the requested mode. A mismatch, or any mode other than
		// 3 or 4, raises TAException only after the command has already gone to the device.
		if(result[0] == model) {
			if(model == 3) {
				// Mode 3 returns CSCs of 5, 4 and 3 digits, in that order. They are held as ints,
				// so leading zeros are lost: "00123" comes back as 123.
				result[1] = bytes.ReadInteger(5);
				result[2] = bytes.ReadInteger(4);
				result[3] = bytes.ReadInteger(3);
			} else if(model == 4) {
				result[1] = bytes.ReadInteger(1);
				result[2] = bytes.ReadInteger(1);
				result[3] = bytes.ReadInteger(1);
			} else {
				Logger.appendError("Response Buffer abnormal.");
				throw new TAException("Response Buffer abnormal.");
			}
		} else {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return result;
	}
	
	
	
	
	/**
	 * Sends a 2-digit hash flag, then the data length as 5 decimal digits, then the data itself.
	 * For example, 300 bytes of data are prefixed with "00300". Returns the byte array read after
	 * the first 4 bytes of the reply. inData must be non-null. Data longer than 99999 bytes no
	 * longer fits the 5-digit field.
	 */
	public byte[] inDataHash_GM(int hashFlag, byte[] inData, byte[] userId, byte[] sm2PublicKey)
		throws TAException {
		Bytes bytes = Driver.Commands.CommandGM.packageBuffer(
			"%02d%05d",
			hashFlag, inData.length
		);
		bytes.writeBytes(inData);
		// 当 hashFlag 为 20 时附加用户ID和SM2公钥
		if(hashFlag == 20) {
			// Each appended block carries its length as 4 decimal digits. userId and sm2PublicKey
			// must therefore be non-null when hashFlag is 20, because reading .length of null
			// throws NullPointerException. Each must also be no longer than 9999 bytes to keep the
			// width.
			bytes.writeString(
				"%04d",
				userId.length
			);
			bytes.writeBytes(userId);
			bytes.writeString(
				"%04d", 
				sm2PublicKey.length
			);
			bytes.writeBytes(sm2PublicKey);
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandGM.checkResponse(rsp);
		byte[] result = null;
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		result = bytes.ReadByteArray();
		return result;
	}
	
	
    //	EK	载入RSA私钥密文（旧版本）
	/**
	 * 
	 * @param keyIndex 密钥在宿主数据中的索引	2N
	 * @param privateData RSA私钥密文（旧版本）	LEN(4H)+LEN
	 * @return 响应中的字符串数据
	 * @throws TAException
	 */
	public String lodingRsaKeyOld_EK(int keyIndex, byte[] privateData)
			throws TAException {
		// keyIndex is padded to 2 digits. The key data length is written as 4 decimal digits, so
		// 256 bytes gives "0256". privateData must be non-null, and data over 9999 bytes widens
		// the length field.
		Bytes bytes = Driver.Commands.CommandEK.packageBuffer(
			"%02d%04d",
			keyIndex, privateData.length
		);
		bytes.writeBytes(privateData);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandEK.checkResponse(rsp);
		String result = null;
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		// As in DA, EA and EC, the reply is read from offset 2.
		bytes.setOffset(2);
		result = bytes.ReadString();
		return result;
	}
	
	
}
