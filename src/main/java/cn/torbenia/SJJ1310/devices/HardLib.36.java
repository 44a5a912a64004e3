package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

/**
 * Each public method checks its arguments, packs one device command, exchanges it through
 * comm.buffSwap and slices the reply text. A rejected argument or a non-zero reply code is logged
 * and then thrown as TAException with the same message, so a rejected argument is never sent.
 */
public class HardLib extends BaseHardLib {
	/**
	 * 合成密钥 A4
	 *
	 * @param keyCompositionNumbenr
	 *            密钥成份数量
	 * @param keyType
	 *            密钥类型
	 * @param keyAlg
	 *            密钥算法标志
	 * @param keyComposition
	 *            密钥成分
	 * @return [0]: 响应中与最后一个密钥成分等长的部分 [1]: 响应的其余部分
	 * @throws TAException
	 */
	public String[] A4_cipherCompositionSynKey(int keyCompositionNumbenr, int keyType, char keyAlg, String[] keyComposition)
			throws TAException {
		// After the loop this holds the length of the last component only. With an empty
		// keyComposition and a count of 0 it stays 0.
		int len = 0;
		String[] result;

		// The count is sent separately from the components, so the two must agree. A null
		// keyComposition fails here with NullPointerException.
		if (keyCompositionNumbenr != keyComposition.length) {
			Logger.appendError("Length of parameter keyComposition <%d> or parameter keyCompositionNumbenr <%d> Invalid.",
					keyComposition.length, keyCompositionNumbenr);
			throw new TAException("Length of parameter keyComposition <%d> or parameter keyCompositionNumbenr <%d> Invalid.",
					keyComposition.length, keyCompositionNumbenr);
		}
		if (false == Driver.KeyType.hasValue(keyType)) {
			Logger.appendError("Value of parameter keyType <%#X> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
		}

		// %03x writes keyType as three lowercase hex digits, e.g. 10 becomes "00a". The count uses
		// plain %d, so ten or more components take two digits.
		Bytes bytes = Driver.Commands.CommandA4.packageBuffer("%d%03x%c",
		keyCompositionNumbenr, keyType, keyAlg);
		
		// Components are appended back to back, with no separator or length prefix between them.
		for (String tempStr : keyComposition) {
			len = tempStr.length();
			bytes.writeString(tempStr);
		}

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		// The reply code is checked before any field is read, so a failed command never reaches
		// the slicing below.
		int rc = Driver.Commands.CommandA4.checkResponse(rsp);
		result = new String[2];
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The first field is read as exactly as long as the last component sent. Everything after
		// it goes to result[1].
		result[0] = bytes.ReadString(len);
		result[1] = bytes.ReadString();

		if (result.length == 0) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return result;
	}

	/**
	 * 生成ZPK IA
	 *
	 * @param zmkCipher
	 *            对称秘钥加密密钥索引或密钥
	 * @param KeyAlgZMK
	 *            对称秘钥算法标志
	 * @param keyAlgLMK
	 *            对称秘钥算法标志
	 * @param keySynTept
	 *            对称秘钥同步方式
	 * @return [0]、[1]: 响应中密钥部分的前后两半 [2]: 末尾的校验部分（同步方式0为16位，1为6位）
	 * @throws TAException
	 */
	public String[] IA_makeOneZPK(Object zmkCipher, char KeyAlgZMK, char keyAlgLMK, int keySynTept)throws TAException {
		String[] result;
		String KeyStr = null;

		// An Integer is a key index in 1..2048, sent as "K" plus four digits: 7 becomes "K0007"
		// and 2048 becomes "K2048". A String is sent unchanged. Null is rejected with the type
		// error, because instanceof is false for null.
		if (zmkCipher instanceof Integer) {
			if (((Integer) zmkCipher) > 2048 || ((Integer) zmkCipher) < 1) {
				Logger.appendError("Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			KeyStr = String.format("K%04d", (Integer) zmkCipher);
		} else if (zmkCipher instanceof String) {
			KeyStr = (String) zmkCipher;
		} else {
			Logger.appendError("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}
		// The reply slicing below depends on this value, so only the two modes it handles are
		// accepted.
		if (keySynTept != 1 && keySynTept != 0) {
			Logger.appendError("Value of parameter keySynTept <%d> Invalid.", keySynTept);
			throw new TAException("Value of parameter keySynTept <%d> Invalid.", keySynTept);
		}

		// The ";" goes between the key field and the two algorithm flags.
		Bytes bytes = Driver.Commands.CommandIA.packageBuffer("%s%s%c%c%d",
		KeyStr, ";", KeyAlgZMK, keyAlgLMK, keySynTept);

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandIA.checkResponse(rsp);
		result = new String[3];
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		// Fields are read from the fifth reply byte onward.
		bytes.setOffset(4);
		String tempStr = bytes.ReadString();
		// The reply ends with a check part of 16 characters in mode 0 and 6 characters in mode 1.
		// The rest is split into two halves. In mode 0 a 48-character reply gives len 32, halves
		// of 16 and 16, and the last 16 characters as result[2]. An odd len puts the extra
		// character in result[1], so len 33 gives 16 and 17.
		if(keySynTept == 0) {
			// A reply shorter than the check part makes len negative, and substring then throws
			// StringIndexOutOfBoundsException.
			int len = tempStr.length()-16;
			result[0] = tempStr.substring(0, len/2);
			result[1] = tempStr.substring(len/2, len);
			result[2] = tempStr.substring(len);
		}else if(keySynTept == 1) {
			int len = tempStr.length()-6;
			result[0] = tempStr.substring(0, len/2);
			result[1] = tempStr.substring(len/2, len);
			result[2] = tempStr.substring(len);
		}
		
		if (result.length == 0) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return result;
	}

	/**
	 * ZPK同步——ZMK到LMK FA
	 *
	 * @param zmkCipher
	 *            对称秘钥加密密钥索引
	 * @param zpkCipherZMK
	 *            ZMK加密的ZPK
	 * @param KeyAlgZMK
	 *            对称秘钥算法标志
	 * @param keyAlgLMK
	 *            对称秘钥算法标志
	 * @param keySynTept
	 *            对称秘钥同步方式
	 * @return [0]: 响应中的密钥部分 [1]: 末尾的校验部分（同步方式0为16位，1为6位）
	 * @throws TAException
	 */
	public String[] FA_zpkSynZMKToLMK(Object zmkCipher, Object zpkCipherZMK, char KeyAlgZMK, char keyAlgLMK, int keySynTept)throws TAException {
		String[] result;

		String zmkCipherStr = null;
		// Same index rule as in IA_makeOneZPK: 1..2048 becomes "K" plus four digits, and a String
		// passes unchanged.
		if (zmkCipher instanceof Integer) {
			if (((Integer) zmkCipher) > 2048 || ((Integer) zmkCipher) < 1) {
				Logger.appendError("Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			zmkCipherStr = String.format("K%04d", (Integer) zmkCipher);
		} else if (zmkCipher instanceof String) {
			zmkCipherStr = (String) zmkCipher;
		} else {
			Logger.appendError("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}

		String zpkCipherZMKStr = null;
		// The second key field follows the same rule. Both key fields are checked before the mode,
		// so any failure stops before anything is sent.
		if (zpkCipherZMK instanceof Integer) {
			if (((Integer) zpkCipherZMK) > 2048 || ((Integer) zpkCipherZMK) < 1) {
				Logger.appendError("Value of parameter zpkCipherZMK" + " Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zpkCipherZMK" + " Invalid, between '1' and '2048'");
			}
			zpkCipherZMKStr = String.format("K%04d", (Integer) zpkCipherZMK);
		} else if (zpkCipherZMK instanceof String) {
			zpkCipherZMKStr = (String) zpkCipherZMK;
		} else {
			Logger.appendError("Type of parameter zpkCipherZMK Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zpkCipherZMK Invalid, 'int' or 'String'.");
		}
		if (keySynTept != 1 && keySynTept != 0) {
			Logger.appendError("Value of parameter keySynTept <%d> Invalid.", keySynTept);
			throw new TAException("Value of parameter keySynTept <%d> Invalid.", keySynTept);
		}

		// The two key fields are written back to back, followed by ";".
		Bytes bytes = Driver.Commands.CommandFA.packageBuffer("%s%s%s%c%c%d",
		zmkCipherStr, zpkCipherZMKStr, ";", KeyAlgZMK, keyAlgLMK, keySynTept);

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandFA.checkResponse(rsp);
		result = new String[2];
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		String tempStr = bytes.ReadString();
		// Unlike the generating commands, the key part is not halved here. In mode 1 a
		// 38-character reply gives a 32-character result[0] and a 6-character result[1].
		if(keySynTept == 0) {
			int len = tempStr.length()-16;
			result[0] = tempStr.substring(0, len);
			result[1] = tempStr.substring(len);
		}else if(keySynTept == 1) {
			int len = tempStr.length()-6;
			result[0] = tempStr.substring(0, len);
			result[1] = tempStr.substring(len);
		}
		
		if (result.length == 0) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return result;
	}

	/**
	 * ZPK同步——LMK到ZMK GC
	 *
	 * @param zmkCipher
	 *            ZMK密钥索引
	 * @param zpkcipherLMK
	 *            LMK加密的ZPK
	 * @param KeyAlgZMK
	 *            对称秘钥算法标志
	 * @param keyAlgLMK
	 *            LMK对称秘钥算法标志
	 * @param keySynTept
	 *            对称秘钥同步方式
	 * @return [0]: 响应中的密钥部分 [1]: 末尾的校验部分（同步方式0为16位，1为6位）
	 * @throws TAException
	 */
	public String[] GC_zpkSynLMKToZMK(Object zmkCipher, Object zpkcipherLMK, char KeyAlgZMK, char keyAlgLMK, int keySynTept)
			throws TAException {
		String[] result;

		String zmkCipherStr = null;
		// Same index rule as the other commands: 1..2048 becomes "K" plus four digits, and a
		// String passes unchanged.
		if (zmkCipher instanceof Integer) {
			if (((Integer) zmkCipher) > 2048 || ((Integer) zmkCipher) < 1) {
				Logger.appendError("Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			zmkCipherStr = String.format("K%04d", (Integer) zmkCipher);
		} else if (zmkCipher instanceof String) {
			zmkCipherStr = (String) zmkCipher;
		} else {
			Logger.appendError("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}
		String zpkcipherLMKStr = null;
		if (zpkcipherLMK instanceof Integer) {
			if (((Integer) zpkcipherLMK) > 2048 || ((Integer) zpkcipherLMK) < 1) {
				Logger.appendError("Value of parameter zpkcipherLMK Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zpkcipherLMK Invalid, between '1' and '2048'");
			}
			zpkcipherLMKStr = String.format("K%04d", (Integer) zpkcipherLMK);
		} else if (zpkcipherLMK instanceof String) {
			zpkcipherLMKStr = (String) zpkcipherLMK;
		} else {
			Logger.appendError("Type of parameter zpkcipherLMK Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zpkcipherLMK Invalid, 'int' or 'String'.");
		}
		if (keySynTept != 1 && keySynTept != 0) {
			Logger.appendError("Value of parameter keySynTept <%d> Invalid.", keySynTept);
			throw new TAException("Value of parameter keySynTept <%d> Invalid.", keySynTept);
		}

		// The ZMK field comes first, then the ZPK field, then ";".
		Bytes bytes = Driver.Commands.CommandGC.packageBuffer("%s%s%s%c%c%d",
		zmkCipherStr, zpkcipherLMKStr, ";", KeyAlgZMK, keyAlgLMK, keySynTept);

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandGC.checkResponse(rsp);
		result = new String[2];
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		String tempStr = bytes.ReadString();
		// The key part stays whole, and only the 16-character (mode 0) or 6-character (mode 1)
		// tail is split off.
		if(keySynTept == 0) {
			int len = tempStr.length()-16;
			result[0] = tempStr.substring(0, len);
			result[1] = tempStr.substring(len);
		}else if(keySynTept == 1) {
			int len = tempStr.length()-6;
			result[0] = tempStr.substring(0, len);
			result[1] = tempStr.substring(len);
		}
		
		if (result.length == 0) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return result;
	}

	/**
	 * 生成ZEK FI
	 *
	 * @param keyTypeAlg
	 *            密钥算法类型
	 * @param zmkCipher
	 *            对称秘钥加密密钥索引或密钥
	 * @param KeyAlgZMK
	 *            对称秘钥算法标志
	 * @param keyAlgLMK
	 *            对称秘钥算法标志
	 * @param keySynTept
	 *            对称秘钥同步方式
	 * @return [0]、[1]: 响应中密钥部分的前后两半 [2]: 末尾的校验部分（同步方式0为16位，1为6位）
	 * @throws TAException
	 */
	public String[] FI_makeOneZEK(int keyTypeAlg, Object zmkCipher, char KeyAlgZMK, char keyAlgLMK, int keySynTept)
			throws TAException {
		String[] result;

		// Only values above 1 are rejected here. The value leads the command as a %d field.
		if (keyTypeAlg > 1) {
			Logger.appendError("Value of parameter keyTypeAlg <%d> Invalid.", keyTypeAlg);
			throw new TAException("Value of parameter keyTypeAlg <%d> Invalid.",keyTypeAlg);
		}

		String cipherZMKStr = null;
		if (zmkCipher instanceof Integer) {
			if (((Integer) zmkCipher) > 2048 || ((Integer) zmkCipher) < 1) {
				Logger.appendError("Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			cipherZMKStr = String.format("K%04d", (Integer) zmkCipher);
		} else if (zmkCipher instanceof String) {
			cipherZMKStr = (String) zmkCipher;
		} else {
			Logger.appendError("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}
		
		if (keySynTept != 1 && keySynTept != 0) {
			Logger.appendError("Value of parameter keySynTept <%d> Invalid.", keySynTept);
			throw new TAException("Value of parameter keySynTept <%d> Invalid.",keySynTept);
		}

		// keyTypeAlg is written first, ahead of the key field.
		Bytes bytes = Driver.Commands.CommandFI.packageBuffer("%d%s%s%c%c%d",
			keyTypeAlg, cipherZMKStr, ";", KeyAlgZMK, keyAlgLMK, keySynTept);

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandFI.checkResponse(rsp);
		result = new String[3];
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		String tempStr = bytes.ReadString();
		// Same split as in IA_makeOneZPK. For example, a 38-character reply in mode 1 gives len
		// 32, halves of 16 and 16, and a 6-character result[2].
		if(keySynTept == 0) {
			int len = tempStr.length()-16;
			result[0] = tempStr.substring(0, len/2);
			result[1] = tempStr.substring(len/2, len);
			result[2] = tempStr.substring(len);
		}else if(keySynTept == 1) {
			int len = tempStr.length()-6;
			result[0] = tempStr.substring(0, len/2);
			result[1] = tempStr.substring(len/2, len);
			result[2] = tempStr.substring(len);
		}
		
		if (result.length == 0) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return result;
	}

	/**
	 * ZEK同步——ZMK到LMK FK
	 *
	 * @param keyTypeAlg
	 *            密钥算法类型
	 * @param zmkCipher
	 *            对称秘钥加密密钥索引
	 * @param zekCipherZMK
	 *            用ZMK加密的ZEK密钥
	 * @param KeyAlgZMK
	 *            对称秘钥算法标志
	 * @param keyAlgLMK
	 *            对称秘钥算法标志
	 * @param keySynTept
	 *            对称秘钥同步方式
	 * @return [0]: 响应中的密钥部分 [1]: 末尾的校验部分（同步方式0为16位，1为6位）
	 * @throws TAException

	 */
	public String[] FK_zekSynZMKToLMK(int keyTypeAlg, Object zmkCipher, Object zekCipherZMK, char KeyAlgZMK, char keyAlgLMK,
			int keySynTept) throws TAException {
		String[] result;

		String zmkCipherStr = null;
		if (zmkCipher instanceof Integer) {
			if (((Integer) zmkCipher) > 2048 || ((Integer) zmkCipher) < 1) {
				Logger.appendError("Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			zmkCipherStr = String.format("K%04d", (Integer) zmkCipher);
		} else if (zmkCipher instanceof String) {
			zmkCipherStr = (String) zmkCipher;
		} else {
			Logger.appendError("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}

		String zekCipherZMKStr = null;
		if (zekCipherZMK instanceof Integer) {
			if (((Integer) zekCipherZMK) > 2048 || ((Integer) zekCipherZMK) < 1) {
				Logger.appendError("Value of parameter zekCipherZMK Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zekCipherZMK Invalid, between '1' and '2048'");
			}
			zekCipherZMKStr = String.format("K%04d", (Integer) zekCipherZMK);
		} else if (zekCipherZMK instanceof String) {
			zekCipherZMKStr = (String) zekCipherZMK;
		} else {
			Logger.appendError("Type of parameter zekCipherZMK Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zekCipherZMK Invalid, 'int' or 'String'.");
		}
		if (keySynTept != 1 && keySynTept != 0) {
			Logger.appendError("Value of parameter keySynTept <%d> Invalid.", keySynTept);
			throw new TAException("Value of parameter keySynTept <%d> Invalid.", keySynTept);
		}

		// The separator is passed here as the char ';' with %c. This writes the same single
		// character as ";" with %s in the other commands.
		Bytes bytes = Driver.Commands.CommandFK.packageBuffer("%d%s%s%c%c%c%d",
				keyTypeAlg, zmkCipherStr, zekCipherZMKStr,';', KeyAlgZMK, keyAlgLMK, keySynTept);

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandFK.checkResponse(rsp);
		result = new String[2];
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		String tempStr = bytes.ReadString();
		// The key part stays whole, and only the 16-character or 6-character tail is split off.
		if(keySynTept == 0) {
			int len = tempStr.length()-16;
			result[0] = tempStr.substring(0, len);
			result[1] = tempStr.substring(len);
		}else if(keySynTept == 1) {
			int len = tempStr.length()-6;
			result[0] = tempStr.substring(0, len);
			result[1] = tempStr.substring(len);
		}
		
		if (result.length == 0) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return result;
	}

	/**
	 * ZEK同步——LMK到ZMK FM
	 *
	 * @param keyTypeAlg
	 *            密钥类型
	 * @param zmkCipher
	 *            对称秘钥加密密钥索引
	 * @param zekcipherLMK
	 *            用LMK加密的ZEK密钥
	 * @param KeyAlgZMK
	 *            对称秘钥算法标志
	 * @param keyAlgLMK
	 *            LMK对称秘钥算法标志
	 * @param keySynTept
	 *            对称秘钥同步方式
	 * @return [0]: 响应中的密钥部分 [1]: 末尾的校验部分（同步方式0为16位，1为6位）
	 * @throws TAException
	 */
	public String[] FM_zekSynLMKToZMK(int keyTypeAlg, Object zmkCipher, Object zekcipherLMK, char KeyAlgZMK, char keyAlgLMK,
			int keySynTept) throws TAException {
		String[] result;

		String zmkCipherStr = null;
		if (zmkCipher instanceof Integer) {
			if (((Integer) zmkCipher) > 2048 || ((Integer) zmkCipher) < 1) {
				Logger.appendError("Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			zmkCipherStr = String.format("K%04d", (Integer) zmkCipher);
		} else if (zmkCipher instanceof String) {
			zmkCipherStr = (String) zmkCipher;
		} else {
			Logger.appendError("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}

		String zekcipherLMKStr = null;
		if (zekcipherLMK instanceof Integer) {
			if (((Integer) zekcipherLMK) > 2048 || ((Integer) zekcipherLMK) < 1) {
				Logger.appendError("Value of parameter zekcipherLMK Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter zekcipherLMK Invalid, between '1' and '2048'");
			}
			zekcipherLMKStr = String.format("K%04d", (Integer) zekcipherLMK);
		} else if (zekcipherLMK instanceof String) {
			zekcipherLMKStr = (String) zekcipherLMK;
		} else {
			Logger.appendError("Type of parameter zekcipherLMK Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter zekcipherLMK Invalid, 'int' or 'String'.");
		}
		if (keySynTept != 1 && keySynTept != 0) {
			Logger.appendError("Value of parameter keySynTept <%d> Invalid.", keySynTept);
			throw new TAException("Value of parameter keySynTept <%d> Invalid.", keySynTept);
		}
		

		// keyTypeAlg comes first, then the ZMK field, the ZEK field and ";".
		Bytes bytes = Driver.Commands.CommandFM.packageBuffer("%d%s%s%s%c%c%d",
				keyTypeAlg, zmkCipherStr, zekcipherLMKStr, ";", KeyAlgZMK, keyAlgLMK, keySynTept);

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandFM.checkResponse(rsp);
		result = new String[2];
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		String tempStr = bytes.ReadString();
		// The key part stays whole, and only the 16-character or 6-character tail is split off. A
		// reply shorter than that tail makes substring throw StringIndexOutOfBoundsException.
		if(keySynTept == 0) {
			int len = tempStr.length()-16;
			result[0] = tempStr.substring(0, len);
			result[1] = tempStr.substring(len);
		}else if(keySynTept == 1) {
			int len = tempStr.length()-6;
			result[0] = tempStr.substring(0, len);
			result[1] = tempStr.substring(len);
		}
		
		if (result.length == 0) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return result;
	}

	
}
