package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

/**
 * Each command packs a request with the Driver command builder, exchanges it through
 * comm.buffSwap, and throws TAException on a nonzero response code before the reply is parsed.
 */
public class HardLib extends BaseHardLib {


	/**
	 * <b>函 数 名：</b>E0_generalData <br>
	 * <b>功能说明：</b>E0指令，对数据进行运算 <br>
	 * <b>输入参数：</b><br>
	 * 1.Flag:标识，取值0~3<br>
	 * 2.operaFlag:数据处理方式<br>
	 * 3.algType:算法标志，取值1~4，为2~4时需传入IV<br>
	 * 4.Key:密钥<br>
	 * type为:<br>
	 * <ul>
	 * <li>int&nbsp;&nbsp;&nbsp;&nbsp;:密钥索引(1~2048)</li>
	 * <li>String:密钥值</li>
	 * </ul>
	 * 5.writeIn:传入格式，0或1；为1时data长度须为偶数<br>
	 * 6.writeOunt:传出格式，0或1<br>
	 * 7.PadFlag:填充方式标志，取值1~3<br>
	 * 8.IV:初始向量，长度16或32<br>
	 * 9.data:输入数据
	 * 
	 * @return ArrayList<byte[]> <br>
	 *         0,返回数据--Data <br>
	 *         1,The new IV（algType=2且Flag为1或2时）<br>
	 * @throws TAException
	 */
	public ArrayList<byte[]> E0_generalData(int Flag,
											int operaFlag, 
											int algType,
											Object Key, 
											int writeIn, 
											int writeOunt, 
											int PadFlag,
											String IV, 
											byte[] data) throws TAException {
		int Pad = 0;
		int Pad_character = 0;
		int Pad_count_flag = 0;
		ArrayList<byte[]> over = new ArrayList<byte[]>();

		switch (Flag) {
			case 0:
			case 1:
			case 2:
			case 3: {
				switch (algType) {
				case 1:
					break;
				case 2:
				case 3:
				case 4:
					// Only algType 2 to 4 carry an IV, so it is length-checked only there. For
					// algType 1 the IV is never read and may be null.
					if (IV.length() != 16 && IV.length() != 32) {
						Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of IV.length <%d> Falid.", new Object[]{IV.length()});
						throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of IV.length <%d> Falid.", IV.length());
					}
					break;
				default:
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value Of Parameter countFlag <%1d> Falid.", new Object[]{algType});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value Of Parameter countFlag <%1d> Falid.", algType);
				}

				switch (PadFlag) {
				case 1:
					Pad = 1;
					Pad_character = 8;
					Pad_count_flag = 0;
					break;
				case 2:
					Pad = 0;
					Pad_character = 0;
					Pad_count_flag = 0;
					break;
				case 3:
					Pad = 1;
					Pad_count_flag = 1;
					break;
				default:
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter PadFlag <%d> Faild.", new Object[]{PadFlag});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter <%d> PadFlag Faild.", PadFlag);
				}

				String keyStr = null;
				if (Key instanceof Integer) {
					if ((Integer) Key > 2048 || (Integer) Key < 1) {
						Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter Key <%d> Invalid, between '1' and '2048'", new Object[0]);
						throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter Key <%d> Invalid, between '1' and '2048'");
					}
					// An index key is sent as "K" plus four digits, for example 7 gives "K0007". A
					// String key is sent unchanged.
					keyStr = String.format("K%04d", (Integer) Key);
				} else if (Key instanceof String)
					keyStr = (String) Key;
				else {
					Logger.appendError("Type of parameter Key Invalid, 'int' or 'String'.");
					throw new TAException("Type of parameter Key Invalid, 'int' or 'String'.");
				}

				if (writeIn != 0 && writeIn != 1) {
					Logger.appendError("Type of parameter writeIn <%d> Invalid, '0' or '1'.", writeIn);
					throw new TAException("Type of parameter writeIn <%d> Invalid, '0' or '1'.",writeIn);
				}
				if (writeOunt != 0 && writeOunt != 1) {
					Logger.appendError("Type of parameter writeOunt <%d> Invalid, '0' or '1'.",writeOunt);
					throw new TAException("Type of parameter writeOunt <%d> Invalid, '0' or '1'.",writeOunt);
				}
				int keyType = 0;
				// The field order is fixed: Flag, operaFlag, algType, keyType (always 0), key,
				// writeIn, writeOunt. The padding field, IV and length are appended after it in
				// that order.
				Bytes bytes = Driver.Commands.CommandE0.packageBuffer("%1d%1d%1d%1d%s%1d%1d",Flag, operaFlag, algType, keyType, keyStr,writeIn, writeOunt);

				switch (Flag) {
				case 0:
				case 3:
					// The padding field exists only for Flag 0 or 3. PadFlag 1 gives "180000" (Pad
					// 1, character 8 as one hex digit, count flag 0), PadFlag 2 gives "000000" and
					// PadFlag 3 gives "100001".
					bytes.writeString("%01d%1X000%01d", Pad, Pad_character,
							Pad_count_flag);
					break;
				}
				switch (algType) {
				case 2:
				case 3:
				case 4:
					bytes.writeString(IV);
					break;
				}

				switch (writeIn) {
				case 0:
					// With writeIn 0 the length is the raw byte count in three hex digits, for
					// example 100 bytes gives "064".
					bytes.writeString("%03X", data.length);
					break;
				case 1:
					// With writeIn 1, data is hex text, so the length field counts decoded bytes.
					// 32 characters send "010", and an odd length is rejected before anything is
					// sent.
					if ((data.length) % 2 != 0) {
						Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of Parameter data.length <%d> Faild when writeIn=1", new Object[]{(data.length / 2)});
						throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of Parameter data.length <%d> Faild when writeIn=1", (data.length / 2));
					}
					bytes.writeString("%03X", data.length / 2);
					break;
				}
				bytes.writeBytes(data);
				byte[] msg = bytes.getBytes();
				byte[] rsp = comm.buffSwap(msg);
				int rc = Driver.Commands.CommandE0.checkResponse(rsp);
				if (rc != 0) {
					Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.", new Object[0]);
					throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
				}

				bytes = new Bytes(rsp);
				// The E0 response length field starts at offset 5, one later than the other
				// commands here, and holds three hex digits.
				bytes.setOffset(5);
				int length = bytes.ReadInteger(3, 16);
				// A negative length means the three-digit field could not be read as hex.
				if (length < 0) {
					Logger.appendError(ErrorCodes.FRMERR_FAILED,"Response Buffer abnormal.", new Object[0]);
					throw new TAException(ErrorCodes.FRMERR_FAILED,"Response Buffer abnormal.");
				}
				byte[] result = null;
				switch (writeOunt) {
				case 0:
					result = bytes.ReadByteArray(length);
					break;
				case 1:
					// With writeOunt 1 the reply is hex text, so twice the reported length is
					// read.
					result = bytes.ReadByteArray(length * 2);
					break;
				default:
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Type of Paramater writeOunt <%d> Faild.", new Object[]{writeOunt});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Type of Paramater writeOunt <%d> Faild.",writeOunt);
				}
				over.add(result);
				// A second element, the chaining IV, is returned only for algType 2 with Flag 1 or
				// 2. It is the rest of the response and must be 16 or 32 bytes long.
				if (algType == 2) {
					switch (Flag) {
					case 1:
					case 2:
						byte[] next_IV = bytes.ReadByteArray();
						if (next_IV.length != 16 && next_IV.length != 32) {
							Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of next_IV.length <%d> Faild when countFlag=2", new Object[]{next_IV.length});
							throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of next_IV.length <%d> Faild when countFlag=2",next_IV.length);
						}
						over.add(next_IV);
					}
				}
				break;
			}
			default:
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value Of Parameter Flag <%1d> Falid.", new Object[]{Flag});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value Of Parameter Flag <%1d> Falid.", Flag);
		}

		return over;
	}
	
	
	public static int MQ_group = 0x0FFF;

	/**
	 * <b>函 数 名：</b>MQ_calculateMAC <br>
	 * <b>功能说明：</b>对数据生成消息验证码(MAC)<br>
	 * <b>输入参数：</b><br>
	 * 1.Flag:标识<br>
	 * 2.Key:密钥</br>
	 * type为:<br>
	 * <ul>
	 * <li>int&nbsp;&nbsp;&nbsp;&nbsp;:密钥索引(1~2048)</li>
	 * <li>String:密钥值</li>
	 * </ul>
	 * 3.IV:Flag=2或3时使用，长度16或32<br>
	 * 4.data:输入数据
	 * 
	 * @return 返回数据的十六进制文本
	 * @throws TAException
	 */
	public String MQ_calculateMAC(int Flag, Object Key, String IV, byte[] data)
			throws TAException {
		
		// The IV is checked only for Flag 2 and 3, the only flags that send it. Other Flag values
		// pass through without checks.
		switch (Flag) {
		case 2:
			if (IV.length() != 16 && IV.length() != 32) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Value of Parameter IV.length <%d> when Flag=2/3 Faild.", new Object[]{IV.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Value of Parameter IV.length <%d> when Flag=2/3 Faild.", IV.length());
			}
			break;
		case 3:
			if (IV.length() != 16 && IV.length() != 32) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Value of Parameter IV.length <%d> when Flag=2/3 Faild.", new Object[]{IV.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Value of Parameter IV.length <%d> when Flag=2/3 Faild.", IV.length());
			}
			break;
		}

		String keyStr = null;
		if (Key instanceof Integer) {
			if ((Integer) Key > 2048 || (Integer) Key < 1) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter Key <%d> Invalid, between '1' and '2048'", new Object[]{Key});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter Key <%d> Invalid, between '1' and '2048'", Key);
			}
			keyStr = String.format("K%04d", (Integer) Key);
		} else if (Key instanceof String)
			keyStr = (String) Key;
		else {
			Logger.appendError("Type of parameter Key Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter Key Invalid, 'int' or 'String'.");
		}

		Bytes bytes = Driver.Commands.CommandMQ.packageBuffer("%1d%s", Flag, keyStr);
		switch (Flag) {
		case 2:
		case 3:
			bytes.writeString(IV);
			break;
		}
		bytes.writeString("%03X", data.length);
		bytes.writeBytes(data);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandMQ.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.", new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		String result = null;
		bytes = new Bytes(rsp);
		bytes.setOffset(4);

		switch (Flag) {
		case 0:
		case 3:
			result = Forms.byteToHexString(bytes.ReadByteArray());
			break;
		case 1:
		case 2:
			result = Forms.byteToHexString(bytes.ReadByteArray());
			// For Flag 1 and 2 the reply must be 16 or 32 bytes, which is 32 or 64 hex characters.
			if (result.length() / 2 != 32 && result.length() / 2 != 16) {
				Logger.appendError(ErrorCodes.FRMERR_FAILED,"Response recive_IV.length() abnormal.", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_FAILED,"Response recive_IV.length() abnormal.");
			}
			break;
		}

		return result;
	}

	
	
	/**
	 * <b>函 数 名：</b>TQ_produceSM2MAC<br>
	 * <b>功能说明：</b>生成SM2 MAC<br>
	 * <b>输入参数：</b><br>
	 * 1.curveFlag:曲线标识<br>
	 * 2.sm2PublicKey:sm2公钥<br>
	 * 3.AuthenticationData:参与生成sm2MAC的消息，最长128字节 <br>
	 * 
	 * @return 返回SM2 MAC（4字节）<br>
	 * @throws TAException
	 */
	public byte[] TQ_produceSM2MAC(int curveFlag, byte[] sm2PublicKey,String AuthenticationData) throws TAException {
		// A null message is treated as empty. The 128 limit is checked on the bytes of the
		// platform default charset, not on the character count.
		if (AuthenticationData == null) {
			AuthenticationData = new String();
		}
		if (AuthenticationData.getBytes().length > 128) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of Parameter AuthenticationData.length <%d> Faild. ", new Object[]{AuthenticationData.getBytes().length});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of Parameter AuthenticationData.length <%d> Faild. ",AuthenticationData.getBytes().length);
		}
				
		Bytes bytes = Driver.Commands.CommandTQ.packageBuffer("%02d", curveFlag);
		bytes.writeBytes(sm2PublicKey);

		if (AuthenticationData != null) {
			bytes.writeBytes(AuthenticationData.getBytes());
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandTQ.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.", new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}

		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The MAC is the first 4 bytes after the 4-byte response header.
		byte[] result = bytes.ReadByteArray(4);
		return result;
	}
	
	
	/**
	 * <b>函 数 名：</b>TX_sm2ExportSymmKey<br>
	 * <b>功能说明：</b>用SM2密钥导出对称密钥<br>
	 * <b>输入参数：</b><br>
	 * 1.curveFlag:曲线标识<br>
	 * 2.KeyType1:密钥类型<br>
	 * 3.symmKey:对称密钥
	 * <ul>
	 * <li>int:密钥索引(1~2048)</li>
	 * <li>String:密钥值</li>
	 * </ul>
	 * 4.deriveFactor：分散因子，长度为32的整数倍，最多8个，可为null<br>
	 * 5.sm2Key:sm2密钥，int为索引(1~64)，byte[]为密钥值<br>
	 * 6.AuthenticationData:参与生成sm2MAC的消息，最长128字节<br>
	 * 
	 * @param sm2MAC
	 *            sm2MAC数据
	 * @return String[] <br>
	 *         0,sm2密文 <br>
	 *         1,密钥校验值<br>
	 * @throws TAException
	 */
	public String[] TX_sm2ExportSymmKey(int curveFlag, int KeyType1,
			Object symmKey, String deriveFactor, Object sm2Key,
			String AuthenticationData, byte[] sm2MAC) throws TAException {

		// The key type must be a known Driver.KeyType value and is sent as three hex digits.
		if (!Driver.KeyType.hasValue(KeyType1)) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter keyType <%#X> Invalid.", new Object[]{KeyType1});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter keyType <%#X> Invalid.", KeyType1);
		}
		if (AuthenticationData == null) {
			AuthenticationData = new String();
		}
		if (AuthenticationData.getBytes().length > 128) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of Parameter AuthenticationData.length <%d> Faild. ", new Object[]{AuthenticationData.getBytes().length});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of Parameter AuthenticationData.length <%d> Faild. ",AuthenticationData.getBytes().length);
		}

		String keyStr = null;
		if (symmKey instanceof Integer) {
			if ((Integer) symmKey > 2048 || (Integer) symmKey < 1) {
				Logger.appendError("Value of parameter symmKey <%d> Invalid, between '1' and '2048'", symmKey);
				throw new TAException("Value of parameter symmKey <%d> Invalid, between '1' and '2048'", symmKey);
			}
			keyStr = String.format("K%04d", (Integer) symmKey);
		} else if (symmKey instanceof String)
			keyStr = (String) symmKey;
		else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		/* 分散因子：每个32字符 */
		int deriveTimes = 0;
		if (deriveFactor != null) {
			// Each derivation factor is 32 characters. The count, from 0 to 8, is written as two
			// hex digits, so 64 characters send "02". A null factor sends count "00" and no factor
			// text.
			deriveTimes = deriveFactor.length() / 32;
			if ((deriveFactor.length() % 32 != 0) || deriveTimes > 8) {
				Logger.appendError("Length of deriveFactor.length() <%d> Invalid.",deriveFactor.length());
				throw new TAException("Length of deriveFactor.length() <%d> Invalid.",deriveFactor.length());
			}
		} else {
			deriveFactor = "";
		}
		Bytes bytes = null;

		bytes = Driver.Commands.CommandTX.packageBuffer("%02d%03X%s%02X",curveFlag, KeyType1, keyStr, deriveTimes);
		bytes.writeString(deriveFactor);
		
		/* SM2密钥：索引(1~64)，或"9999"加密钥值 */
		if (sm2Key instanceof Integer) {
			if ((Integer) sm2Key < 1 || (Integer) sm2Key > 64) {
				Logger.appendError("Value of parameter sm2Key <%d> Invalid.",(Integer) sm2Key);
				throw new TAException("Value of parameter sm2Key <%d> Invalid.",(Integer) sm2Key);
			}
			bytes.writeString(String.format("%04d", (Integer) sm2Key));
		} else if (sm2Key instanceof byte[]) {
			bytes.writeString("9999");
			bytes.writeBytes((byte[]) sm2Key);

			bytes.writeBytes(AuthenticationData.getBytes());
			bytes.writeString(";");
			bytes.writeBytes(sm2MAC);
		} else {
			Logger.appendError("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
			throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandTX.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.", new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);

		// The ciphertext length is four hex digits in bytes. The hex text must be exactly twice
		// that length, and the remainder must be a 16-character check value.
		int length = bytes.ReadInteger(4, 16);
		String[] result = new String[2];
		result[0] = Forms.byteToHexString(bytes.ReadByteArray(length));
		if (result[0].length() != (length * 2)) {
			Logger.appendError("Length of Pesponse result[0] Faild.", result[0].length());
			throw new TAException("Length of Pesponse result[0] Faild.",result[0].length());
		}
		result[1] = bytes.ReadString();
		if (result[1].length() != 16) {
			Logger.appendError("Length of Pesponse result[1] Faild.",result[1].length());
			throw new TAException("Length of Pesponse result[1] Faild.",result[1].length());
		}
		return result;
	}
	
	/**
	 * <b>函 数 名：</b>TY_sm2ImportSymmKey <br>
	 * <b>功能说明：</b>用SM2密钥导入对称密钥<br>
	 * <b>输入参数：</b><br>
	 * 1.curveFlag:曲线标识<br>
	 * 2.KeyType1:目标密钥类型<br>
	 * 3.keyFlag:密钥标记<br>
	 * 4.keyIndex:目标密钥索引号，仅在1和2048之间（不含）时写入索引及标签<br>
	 * 5.keyLable:密钥标签，可为null<br>
	 * 6.check:密钥校验值，补0后取前16个字符<br>
	 * 7.data:导入对称密钥密文<br>
	 * 8.Key: sm2密钥，int为索引(1~64)，byte[]为密钥值<br>
	 * 
	 * @return String[] <br>
	 *         0,密钥 <br>
	 *         1,密钥校验值<br>
	 * @throws TAException
	 */
	public String[] TY_sm2ImportSymmKey(int curveFlag, int KeyType1,
			char keyFlag, int keyIndex, String keyLable, String check, byte[] data, Object Key)
			throws TAException {
		if (!Driver.KeyType.hasValue(KeyType1)) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter keyType <%#X> Invalid.", new Object[]{KeyType1});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter keyType <%#X> Invalid.", KeyType1);
		}
		if (keyLable == null) {
			keyLable = "";
		}
		Bytes bytes = null;
		bytes = Driver.Commands.CommandTY.packageBuffer("%02d%03X%c", curveFlag, KeyType1,keyFlag);
		// The index and label are written only when keyIndex lies strictly between 1 and 2048, so
		// 1 and 2048 themselves send no index field. The label length goes out as two decimal
		// digits, for example "AB" gives "K0005" + "02" + "AB" for index 5.
		if (keyIndex > 1 && keyIndex < 2048) {
			bytes.writeString("K%04d%02d%s", keyIndex, (keyLable.length()),keyLable);
		}
		// The check value is right-padded with '0' and cut to exactly 16 characters, so "ABC"
		// becomes "ABC0000000000000" and a longer value loses its tail. A null check becomes
		// "null" followed by zeros, because Java string concatenation turns null into "null".
		check = (check + "00000000000000000000000000000000").substring(0, 16);
		// The ciphertext length is sent as four hex digits of its byte count.
		bytes.writeString("%s%04X", check, data.length);
		bytes.writeBytes(data);

		if (Key instanceof Integer) {
			if ((Integer) Key < 1 || (Integer) Key > 64) {
				Logger.appendError("Value of parameter Key <%d> Invalid.",(Integer) Key);
				throw new TAException("Value of parameter Key <%d> Invalid.",(Integer) Key);
			}
			bytes.writeString(String.format("%04d", (Integer) Key));
		} else if (Key instanceof byte[]) {
			// A key value is sent as "9999", then its byte length in four decimal digits, then the
			// key bytes.
			bytes.writeString("9999");
			bytes.writeString("%04d", ((byte[]) Key).length);
			bytes.writeBytes((byte[]) Key);
		} else {
			Logger.appendError("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
			throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandTY.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.", new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		String[] ret = new String[2];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The key is everything after the 4-byte header except the last 16 characters, which are
		// read next as the check value.
		ret[0] = bytes.ReadString(bytes.remainLength()-16);
		if (ret[0] == null) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret[1] = bytes.ReadString();
		if (ret[1] == null || ret[1].length() != 16) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;

	}	
}
