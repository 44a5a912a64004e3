package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

/**
 * Wraps device commands: each method validates its arguments, builds a command buffer, swaps it
 * over comm, checks the return code and parses the fixed-layout reply.
 */
public class HardLib extends BaseHardLib {

	/**
	 * 用一个密钥保护另一个密钥(Protect key export)
	 * 
	 * @param encAlgModel [IN] 加密模式
	 * @param proKeyType [IN] 保护密钥类型(在密钥类型表查询)
	 * @param proKey [IN] 保护密钥，int:密钥索引，String：密钥值
	 * @param proKeyDisperFactor [IN] 保护密钥分散因子, 可以传null, 传null不进行密钥分散
	 * @param sessionKeyType [IN] 会话密钥类型
	 * @param sessionKeyFactor [IN] 会话密钥产生所需要的随机数
	 * @param exportKeyType [IN] 待输出密钥类型
	 * @param exportKey [IN] 待输出密钥，int:密钥索引，String：密钥值
	 * @param exporKeyDisperFactor [IN] 待输出密钥分散因子
	 * @param keyHead [IN] 密钥头
	 * @param extendFlag [IN] 扩展标识，'P'时附加PAD标识和IV
	 * @param PADFlag [IN] PAD 标识
	 * @param IV [IN] 初始向量
	 * @return String[] 密钥密文, 16位校验值
	 * @throws TAException
	 */
	public String[] SH_protectExportKeyByProKey(int encAlgModel, int proKeyType, Object proKey,
			String proKeyDisperFactor, int sessionKeyType, String sessionKeyFactor, int exportKeyType, Object exportKey,
			String exporKeyDisperFactor, String keyHead, char extendFlag, int PADFlag, String IV) throws TAException {

		// 检查密钥类型
		if (!Driver.KeyType.hasValue(proKeyType)) {
			Logger.appendError("Value of parameter keyType <%#X> Invalid.", proKeyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", proKeyType);
		}

		if (!Driver.KeyType.hasValue(exportKeyType)) {
			Logger.appendError("Value of parameter keyType <%#X> Invalid.", exportKeyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.", exportKeyType);
		}

		// 密钥
		String proKeyStr = null;

		if (proKey instanceof Integer) {
			if (((int) proKey) > 2048 || ((int) proKey) < 1) {
				Logger.appendError("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			// Index keys go out as 'K' plus four digits, so 7 becomes "K0007"; String keys are
			// sent unchanged without checks.
			proKeyStr = String.format("K%04d", (int) proKey);
		} else if (proKey instanceof String) {
			proKeyStr = (String) proKey;
		} else {
			Logger.appendError("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}

		// 密钥
		String exportKeyStr = null;

		if (exportKey instanceof Integer) {
			if (((int) exportKey) > 2048 || ((int) exportKey) < 1) {
				Logger.appendError("Value of parameter exportKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter exportKey Invalid, between '1' and '2048'");
			}
			exportKeyStr = String.format("K%04d", (int) exportKey);
		} else if (exportKey instanceof String) {
			exportKeyStr = (String) exportKey;
		} else {
			Logger.appendError("Type of parameter exportKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter exportKey Invalid, 'int' or 'String'.");
		}

		int deriveTimes = 0;
		if (proKeyDisperFactor != null) {
			// Each derivation step takes 32 characters, so 64 gives 2, sent as "02"; up to 8 steps
			// (256 characters) are allowed, and null sends count 0 with an empty factor.
			deriveTimes = proKeyDisperFactor.length() / 32;
			if ((proKeyDisperFactor.length() % 32) != 0 || deriveTimes > 8) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of deriveFactor <%d> Invalid.", proKeyDisperFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of deriveFactor <%d> Invalid.", proKeyDisperFactor.length()));
			}
		} else {
			proKeyDisperFactor = "";
		}

		// 检查会话密钥
		switch (sessionKeyType) {
		case 0:// 不需要随机数
			sessionKeyFactor = "";
			break;
		case 1:
			if (sessionKeyFactor == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d",
								sessionKeyType));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d",
								sessionKeyType));
			}

			if (sessionKeyFactor.length() != 16) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d",
								sessionKeyFactor.length(), sessionKeyType));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d",
								sessionKeyFactor.length(), sessionKeyType));
			}
			break;
		case 2:
			if (sessionKeyFactor == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d",
								sessionKeyType));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d",
								sessionKeyType));
			}

			if (sessionKeyFactor.length() != 32) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d",
								sessionKeyFactor.length(), sessionKeyType));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d",
								sessionKeyFactor.length(), sessionKeyType));
			}
			break;
		case 3:// 不需要随机数
			sessionKeyFactor = "";
			break;
		case 4:// 不需要随机数
			sessionKeyFactor = "";
			break;
		case 5:
			if (sessionKeyFactor == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d",
								sessionKeyType));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
						String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyType=%d",
								sessionKeyType));
			}

			if (sessionKeyFactor.length() != 32) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d",
								sessionKeyFactor.length(), sessionKeyType));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyType=%d",
								sessionKeyFactor.length(), sessionKeyType));
			}
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter sessionKeyType <%d> Invalid.", sessionKeyType));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter sessionKeyType <%d> Invalid.", sessionKeyType));
		}

		int exportDeriveTimes = 0;
		if (exporKeyDisperFactor != null) {
			// Uses the same rule as the protection key: whole 32-character blocks, at most 8, and
			// null means no derivation.
			exportDeriveTimes = exporKeyDisperFactor.length() / 32;

			if ((exporKeyDisperFactor.length() % 32) != 0 || exportDeriveTimes > 8) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of exporKeyDisperFactor <%d> Invalid.", exporKeyDisperFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of exporKeyDisperFactor <%d> Invalid.", exporKeyDisperFactor.length()));
			}
		} else {
			exporKeyDisperFactor = "";
		}

		// 检查keyHead
		if (keyHead.length() % 2 != 0) {
			Logger.appendError("Length of parameter keyHead <%s> Invalid.", keyHead.length());
			throw new TAException("Length of parameter keyHead <%s> Invalid.", keyHead.length());
		}

		// 检查extendFlag
		if (extendFlag != 'P') {
			// Without the 'P' extension, the IV is cleared so any value passed in is ignored.
			IV = "";
		}
		Bytes bytes = null;
		// The key-head length field is a byte count, so "0A0B" is sent as "02"; this is why an
		// odd-length keyHead is rejected above.
		bytes = Driver.Commands.CommandSH.packageBuffer("%02X%03X%s%02d%s%02X%s%03X%s%02X%s%02X%s", encAlgModel,
				proKeyType, proKeyStr, deriveTimes, proKeyDisperFactor, sessionKeyType, sessionKeyFactor,
				exportKeyType, exportKeyStr, exportDeriveTimes, exporKeyDisperFactor,
				Forms.hexStringToByte(keyHead).length, keyHead);
		if (extendFlag == 'P') {
			bytes.writeString("P");
			bytes.writeString("%02X", PADFlag);
			// IV
			if (encAlgModel != 1 || (IV.length() % 16) != 0) {
				Logger.appendError("Length of Parameter IV Faild.<%d> When encAlgModel ==1", IV.length());
				throw new TAException("Length of Parameter IV Faild.<%d> When encAlgModel ==1", IV.length());
			}
			bytes.writeString("%s", IV);
		}

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandSH.checkResponse(rsp);

		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		String[] ret = new String[2];
		bytes = new Bytes(rsp);
		// The key length starts after the first four response characters.
		bytes.setOffset(4);
		// The length counts bytes and the ciphertext is hex, so it spans twice as many characters;
		// a length of 0x10 means 32 characters.
		int len = bytes.ReadInteger(4, 16);
		ret[0] = bytes.ReadString(len * 2);
		if (null == ret[0] || ret[0].length() != len * 2) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}

		// Everything after the ciphertext must be exactly the 16-character check value; a longer
		// or shorter tail is treated as a malformed response.
		ret[1] = bytes.ReadString();
		if (null == ret[1] || ret[1].length() != 16) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}

	/**
	 * 对数据进行ARQC校验(K6命令)
	 * <p>
	 * 支持返回码：
	 * <li>0 :success</li>
	 * <li>1： ARQC Error.</li>
	 * <p>
	 * 填充规则：
	 * 1.交易数据说明
	 * 1.1.交易数据需要补填充。
	 * 1.2.数据需要从高字节向低字节开始计算。
	 * 1.3.填充规则为80 00 00 00 …
	 * 2.交易数据
	 * 2.1.交易数据内容由16进制字符串构成。
	 * 2.2.交易数据内容为ASCII码时，需要先把内容做ASCII运算然后再进行16进制转化
	 * @param type [IN] 未使用
	 * @param MDKSrcKey	 [IN] 密钥，int:密钥索引，String：密钥值
	 * @param PAN [IN] 十六进制字符串(不是BCD 码)(8 byte)
	 * @param ATC [IN] 十六进制字符串(2 byte)
	 * @param transactionData [IN] 交易数据
	 * @param division [IN] 发卡行应用数据
	 * @param ARQC [IN] ARQC
	 * @return boolean true校验成功；否则，false
	 */
	public boolean checkARQC_K6(int type, Object MDKSrcKey, String PAN, String ATC, String transactionData,
			String division, String ARQC) throws Exception {
		// Stays false for the ARQC-error return code.
		boolean result = false;

		String MDKSrcKeyStr = null;
		//检查密钥索引
		if(MDKSrcKey instanceof Integer) {
			if (((Integer) MDKSrcKey) > 2048 || ((Integer) MDKSrcKey) < 1) {
				Logger.appendError("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
			}
			MDKSrcKeyStr = String.format("K%04d", (Integer) MDKSrcKey);
		} else if(MDKSrcKey instanceof String) {
			MDKSrcKeyStr = (String)MDKSrcKey;
		} else {
			Logger.appendError("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
			throw new TAException("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
		}
		

		//检查PAN
		if (PAN.length() != 16) {
			Logger.appendError("Length of parameter PAN <%s> Invalid.", PAN.length());
			throw new TAException("Length of parameter PAN <%s> Invalid.", PAN.length());
		}
		//检查ATC
		if (ATC.length() != 4) {
			Logger.appendError("Length of parameter ATC <%d> Invalid.", ATC.length());
			throw new TAException("Length of parameter ATC <%d> Invalid.", ATC.length());
		}
		//检查交易数据
		if (transactionData.length() == 0) {
			// Only emptiness is checked here; a null argument fails with a NullPointerException
			// before anything is sent.
			Logger.appendError("Length of parameter transactionData <null> Invalid.", transactionData.length());
			throw new TAException("Length of parameter transactionData <null> Invalid.", transactionData.length());
		}
		//检查ARQC
		if (ARQC.length() != 16) {
			Logger.appendError("Length of parameter ARQC <%d> Invalid.", ARQC.length());
			throw new TAException("Length of parameter ARQC <%d> Invalid.", ARQC.length());
		}
		
		// 包命令
		Bytes bytes = Driver.Commands.CommandK6.packageBuffer("%1d%s%s%s%02X%s%s%s", 0, MDKSrcKeyStr, PAN, ATC, transactionData.length()/2, transactionData, division, ARQC);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);// 发送命令
		
		// 检查返回码
		//success
		int rc = Driver.Commands.CommandK6.checkResponse(rsp);
		if (rc == 0) {
			result = true;
		}
		//ARQC error		
		else if(rc == 0 || rc == 1){
			String[] ret = new String[2];
			bytes = new Bytes(rsp);
			bytes.setOffset(2);
			
			ret[0] = bytes.ReadString(2);
			if (null == ret[0]) {
				Logger.appendError("Response Buffer abnormal.");
				throw new TAException("Response Buffer abnormal.");
			}
		} else{
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		return result;
	}
	
	
	/**
	 * 生成应答报文(K6命令)
	 * @param type [IN] 未使用
	 * @param MDKSrcKey	 [IN] 密钥，int:密钥索引，String：密钥值
	 * @param serialNum [IN] 序列号(8 byte)
	 * @param ATC [IN] 十六进制字符串(2 byte)
	 * @param ARQC [IN] ARQC
	 * @param ARC [IN] 授权结果码
	 * @return String[] 返回标识, ARPC
	 */
	public String[] genARPC_K6( int type, Object MDKSrcKey, String serialNum, String ATC, String ARQC, String ARC) throws Exception {
		String MDKSrcKeyStr = null;
		char keyFlag;
		//检查密钥索引
		if(MDKSrcKey instanceof Integer) {
			if (((Integer) MDKSrcKey) > 2048 || ((Integer) MDKSrcKey) < 1) {
				Logger.appendError("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
			}
			MDKSrcKeyStr = String.format("K%04d", (Integer) MDKSrcKey);
			//keyFlag
			ArrayList<String> keyInfo = KG_readKeyInfo(((Integer) MDKSrcKey));
			// For an index key, the flag is the first character of element 1 of the stored key
			// info; for a key value, it is the first character of the string itself.
			keyFlag = keyInfo.get(1).charAt(0);
		}else if(MDKSrcKey instanceof String) {
			MDKSrcKeyStr = (String)MDKSrcKey;		
			//keyFlag
			keyFlag = MDKSrcKeyStr.charAt(0);
		}else {
			Logger.appendError("DataType of parameter MDKSrcKey Invalid, Should be int or String");
			throw new TAException("DataType of parameter MDKSrcKey Invalid, Should be int or String");
		}
		
		//检查序列号
		if(serialNum.length() != 16) {
			Logger.appendError("Length of parameter serialNum <%d> Invalid.", serialNum.length());
			throw new TAException("Length of parameter serialNum <%d> Invalid.", serialNum.length());
		}
		//检查 ATC
		if(ATC.length() != 4) {
			Logger.appendError("Length of parameter ATC <%d> Invalid.", ATC.length());
			throw new TAException("Length of parameter ATC <%d> Invalid.", ATC.length());
		}
		
		//检查 ARQC
		if(ARQC.length() != 16) {
			Logger.appendError("Length of parameter ARQC <%d> Invalid.", ARQC.length());
			throw new TAException("Length of parameter ARQC <%d> Invalid.", ARQC.length());
		}
		
		//检查 ARC
		if(ARC.length() != 4) {
			Logger.appendError("Length of parameter ARC <%d> Invalid.", ARC.length());
			throw new TAException("Length of parameter ARC <%d> Invalid.", ARC.length());
		}
		
		// 包命令
		Bytes bytes = Driver.Commands.CommandK6.packageBuffer("%1d%s%s%s%s%s", 2, MDKSrcKeyStr, serialNum, ATC, ARQC, ARC);
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		
		// 检查返回码
		int rc = Driver.Commands.CommandK6.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		// 返回包解析
		String[] ret = new String[2];
		bytes = new Bytes(rsp);
		// The two-character status follows the first two response characters.
		bytes.setOffset(2);
		ret[0] = bytes.ReadString(2);
		if (null == ret[0] || ret[0].length() != 2) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		
		// ARPC长度由密钥标识决定
		if(ret[0].equals("00")) {
			// The key flag fixes the ARPC length: L, P, R, U and X expect 32 hex characters, Z
			// expects 16, and any other flag throws even though the device reported success.
			switch(keyFlag) {
				case 'L':
				case 'P':
				case 'R':
				case 'U':
				case 'X':
					ret[1] = bytes.ReadString();
					if (null == ret[1] || ret[1].length() != 32) {
						Logger.appendError("Response Buffer abnormal.");
						throw new TAException("Response Buffer abnormal.");
					}
					break;
				case 'Z':
					ret[1] = bytes.ReadString();
					if (null == ret[1] || ret[1].length() != 16) {
						Logger.appendError("Response Buffer abnormal.");
						throw new TAException("Response Buffer abnormal.");
					}
					break;
				default:
					Logger.appendError("Value of parameter keyFlag <%c> Invalid.", keyFlag);
					throw new TAException("Value of parameter keyFlag <%c> Invalid.", keyFlag);
			}
		}
		return ret;
	}
}
