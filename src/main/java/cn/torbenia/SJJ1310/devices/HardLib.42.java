package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Session;

import java.util.ArrayList;

/**
 * Each method validates its arguments, packs a Driver command, exchanges it through comm, and
 * throws TAException after logging when the response code is non-zero.
 */
public class HardLib extends BaseHardLib {

	/**
	 * 监视打印数据<br>
	 * 
	 * @param DocumentsType
	 *            监视打印数据类型
	 * @param id
	 *            12位身份证号码
	 * @param pin
	 *            打印数据
	 * @param args
	 *            打印字段,至少1个字段
	 * @return String[0]=明文打印结果 String[1]=密文打印结果 String[2]=银行卡密码转加密结果
	 * @throws TAException
	 *             方法执行异常
	 */
	public String[] PE_printPINDate(String DocumentsType, String id,
			String pin, String... args) throws TAException {
		// Only "A", "B" or "C" pass. Comparing from the literal side means a null DocumentsType is
		// rejected here rather than failing later.
		if (!"A".equals(DocumentsType) && !"B".equals(DocumentsType)
				&& !"C".equals(DocumentsType)) {
			Logger.appendError("Value of parameter DocumentsType <%d> Invalid.",
					DocumentsType);
			throw new TAException(
					"Value of parameter DocumentsType <%d> Invalid.",
					DocumentsType);
		}
		// id must be exactly 12 characters. It is packed with no length prefix, so its width is
		// fixed by this check.
		if (id.length() != 12) {
			Logger.appendError("Length of parameter id <%d> Invalid.",
					id.length());
			throw new TAException("Length of parameter id <%d> Invalid.",
					id.length());
		}
		// DocumentsType, id and pin are concatenated with no separators or length fields.
		Bytes bytes = Driver.Commands.CommandPE.packageBuffer("%s%s%s",
				DocumentsType, id, pin);
		int len = args.length;
		// At least one field is required because args[len - 1] is always read. Fields are joined
		// with ';' and the last has no trailing separator, e.g. {"a","b","c"} gives "a;b;c".
		if (len > 1) {
			for (int i = 0; i < args.length - 1; i++) {
				bytes.writeString("%s;", args[i]);
			}
		}
		bytes.writeString("%s", args[len - 1]);
		byte[] msg = bytes.getBytes();
		Session s = comm.openSession();
		s.bufferWrite(msg);
		byte[] rsp = s.bufferRead();
		String[] ret = new String[4];
		int rc = Driver.Commands.CommandPE.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		// The first two bytes are skipped, then a 2-character result code is read. A missing or
		// short code is treated as a malformed response.
		bytes.setOffset(2);
		ret[0] = bytes.ReadString(2);// 明文打印结果

		// 返回码异常检 查
		if (ret[0] == null || ret[0].length() != 2) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret[1] = bytes.ReadString();// 密文打印结果
		if (ret[1] == null) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}

		// The session stays open for a second response only when the first result code is "00".
		// Otherwise rsp still holds the first response, and that same buffer is checked below
		// under the PY command.
		if (ret[0].equals("00")) { // 密文打印结果00正常，取银行密码加密结果
			rsp = s.bufferRead();
		}
		// Close only after the optional second read, because the second response comes on the same
		// session as the first.
		comm.closeSession(s);

		// Checked with CommandPY, not CommandPE, because on the "00" path rsp is the second
		// response of the exchange.
		rc = Driver.Commands.CommandPY.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(2);
		ret[2] = bytes.ReadString(2);// 银行卡密码转加密结果,或客回结果
		// 返回码异常检 查
		if (ret[0] == null || ret[0].length() != 2) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}

	/**
	 * 指定长度的PIN产生函数
	 * 
	 * @param pinLength
	 *            PIN长度：生成PIN的实际长度，4~16
	 * @param zpkKey
	 *            ZPK:数据加密密钥
	 * @param pinblockAlg
	 *            PIN块算法标识
	 * @param id
	 *            客户识别标识
	 * @return pin密文
	 * @throws TAException
	 *             方法执行异常
	 */
	public String P0_generateLengthPIN(int pinLength, Object zpkKey,
			int pinblockAlg, String id) throws TAException {
		if (pinLength > 16 || pinLength < 4) {
			Logger.appendError("Value of parameter pinLength <%d> Invalid,4~16.",
					pinLength);
			throw new TAException(
					"Value of parameter pinLength <%d> Invalid,4~16.",
					pinLength);
		}
		String keyStr = null;
		// An Integer key is sent as a key index in the form K plus four digits, e.g. 5 becomes
		// "K0005" and 2048 becomes "K2048". A String key is sent unchanged. Any other type,
		// including null, is rejected.
		if (zpkKey instanceof Integer) {
			if ((Integer) zpkKey > 2048 || (Integer) zpkKey < 1) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter rsaKey Invalid, between '1' and '64'");
			} else {
				keyStr = String.format("K%04d", (Integer) zpkKey);
			}
		} else if (zpkKey instanceof String) {
			keyStr = (String) zpkKey;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		// With algorithm 2, id may be empty but no longer than 16. With 0 or 1 it must be 1–24
		// characters, which keeps its length within the 2-digit length field.
		if (pinblockAlg == 0 || pinblockAlg == 1 || pinblockAlg == 2) {
			if (pinblockAlg == 2) {
				if (id.length() > 16) {
					Logger.appendError("Length of parameter id <%d> Invalid.",
							id.length());
					throw new TAException(
							"Length of parameter id <%d> Invalid.", id.length());
				}
			} else {
				if (id.length() < 1 || id.length() > 24) {
					Logger.appendError("Length of parameter id <%d> Invalid.",
							id.length());
					throw new TAException(
							"Length of parameter id <%d> Invalid.", id.length());
				}
			}
		} else {
			Logger.appendError("Value of parameter pinblockAlg <%d> Invalid.",
					pinblockAlg);
			throw new TAException(
					"Value of parameter pinblockAlg <%d> Invalid.", pinblockAlg);
		}
		// Example: pinLength 6, key index 5, algorithm 1, id "1234" packs as "06K000501041234".
		Bytes bytes = Driver.Commands.CommandP0.packageBuffer("%02d%s%02d%02d%s",
				pinLength, keyStr, pinblockAlg, id.length(), id);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandP0.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The 2-digit length is doubled to get the number of characters read, e.g. a length field
		// of 08 reads 16 characters.
		int len = bytes.ReadInteger(2);
		String ret = bytes.ReadString(len*2);
		return ret;
	}

	
	/**
	 * LMK转ZPK的PIN转码函数
	 * 
	 * @param zpkKey
	 *            ZPK:数据加密密钥
	 * @param pinBlockAlg
	 *            PIN块算法标识
	 * @param rscId
	 *            客户识别标识
	 * @param pinCipher
	 *            要转换的密文
	 * @return 转加密后的PIN密文
	 * @throws TAException
	 *             方法执行异常
	 */
	public String JI_transferLmkToZpk(Object zpkKey, int pinBlockAlg,
			String rscId, String pinCipher) throws TAException {
		String keyStr = null;
		// An Integer key becomes "K" plus four digits, e.g. 7 becomes "K0007". A String is sent as
		// is. Other types, including null, are rejected.
		if (zpkKey instanceof Integer) {
			if ((Integer) zpkKey > 2048 || (Integer) zpkKey < 1) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter rsaKey Invalid, between '1' and '64'");
			} else {
				keyStr = String.format("K%04d", (Integer) zpkKey);
			}
		} else if (zpkKey instanceof String) {
			keyStr = (String) zpkKey;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		// Only 0, 2 and 3 are accepted here. With 2 and 3 rscId may be empty but no longer than
		// 16, and with 0 it must be 1–24 characters.
		if (pinBlockAlg == 0 || pinBlockAlg == 2 || pinBlockAlg == 3) {
			if (pinBlockAlg == 2 || pinBlockAlg == 3) {
				if (rscId.length() > 16) {
					Logger.appendError("Length of parameter rscId <%d> Invalid.",
							rscId.length());
					throw new TAException(
							"Length of parameter rscId <%d> Invalid.", rscId.length());
				}
			} else {
				if (rscId.length() < 1 || rscId.length() > 24) {
					Logger.appendError("Length of parameter rscId <%d> Invalid.",
							rscId.length());
					throw new TAException(
							"Length of parameter rscId <%d> Invalid.", rscId.length());
				}
			}
		} else {
			Logger.appendError("Value of parameter pinBlockAlg <%d> Invalid.",
					pinBlockAlg);
			throw new TAException(
					"Value of parameter pinBlockAlg <%d> Invalid.", pinBlockAlg);
		}
		// pinCipher is checked before packing so a null never reaches the command buffer.
		if (pinCipher == null){
			Logger.appendError("Value of parameter pinCipher <%d> Invalid.",
					pinCipher);
			throw new TAException(
					"Value of parameter pinCipher <%d> Invalid.", pinCipher);
		}
		
		Bytes bytes = Driver.Commands.CommandJI.packageBuffer("%s%02d%02d%s%s",
				keyStr, pinBlockAlg, rscId.length(), rscId, pinCipher);
				byte[] msg = bytes.getBytes();
				byte[] rsp = comm.buffSwap(msg);
				int rc = Driver.Commands.CommandJI.checkResponse(rsp);
				if (rc != 0) {
					Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
					throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
				}
				bytes = new Bytes(rsp);
				// The first four bytes are skipped, and the rest of the response is returned as
				// the converted cipher.
				bytes.setOffset(4);
				String ret = bytes.ReadString();
				return ret;
	}
	
	/**
	 * ZPK转LMK的PIN转码函数
	 * 
	 * @param zpkKey
	 *            ZPK:数据加密密钥
	 * @param pinCipher
	 *            银行卡密码密文
	 * @param pinBlockAlg
	 *            PIN块算法标识
	 * @param rscId
	 *            客户识别标识
	 * @return 转加密后的PIN密文
	 * @throws TAException
	 *             方法执行异常
	 */
	public String JJ_transferZpkToLmk(Object zpkKey, String pinCipher,
			int pinBlockAlg, String rscId) throws TAException {
		String keyStr = null;
		// An Integer key becomes "K" plus four digits, e.g. 7 becomes "K0007". A String is sent as
		// is. Other types, including null, are rejected.
		if (zpkKey instanceof Integer) {
			if ((Integer) zpkKey > 2048 || (Integer) zpkKey < 1) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter rsaKey Invalid, between '1' and '64'");
			} else {
				keyStr = String.format("K%04d", (Integer) zpkKey);
			}
		} else if (zpkKey instanceof String) {
			keyStr = (String) zpkKey;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		// This null check must stay ahead of the packing below, which calls pinCipher.length().
		if (pinCipher == null){
			Logger.appendError("Value of parameter pinCipher <%d> Invalid.",
					pinCipher);
			throw new TAException(
					"Value of parameter pinCipher <%d> Invalid.", pinCipher);
		}
		// Only 0, 2 and 3 are accepted here. With 2 and 3 rscId may be empty but no longer than
		// 16, and with 0 it must be 1–24 characters.
		if (pinBlockAlg == 0 || pinBlockAlg == 2 || pinBlockAlg == 3) {
			if (pinBlockAlg == 2 || pinBlockAlg == 3) {
				if (rscId.length() > 16) {
					Logger.appendError("Length of parameter rscId <%d> Invalid.",
							rscId.length());
					throw new TAException(
							"Length of parameter rscId <%d> Invalid.", rscId.length());
				}
			} else {
				if (rscId.length() < 1 || rscId.length() > 24) {
					Logger.appendError("Length of parameter rscId <%d> Invalid.",
							rscId.length());
					throw new TAException(
							"Length of parameter rscId <%d> Invalid.", rscId.length());
				}
			}
		} else {
			Logger.appendError("Value of parameter pinBlockAlg <%d> Invalid.",
					pinBlockAlg);
			throw new TAException(
					"Value of parameter pinBlockAlg <%d> Invalid.", pinBlockAlg);
		}
		// The length field is half the cipher string length, e.g. a 16-character cipher is sent as
		// "0008". An odd length rounds down.
		Bytes bytes = Driver.Commands.CommandJJ.packageBuffer("%s%04d%s%02d%02d%s",
				keyStr, pinCipher.length()/2, pinCipher, pinBlockAlg, rscId.length(), rscId);
				byte[] msg = bytes.getBytes();
				byte[] rsp = comm.buffSwap(msg);
				int rc = Driver.Commands.CommandJJ.checkResponse(rsp);
				if (rc != 0) {
					Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
					throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
				}
				bytes = new Bytes(rsp);
				bytes.setOffset(4);
				String ret = bytes.ReadString();
				return ret;
	}

	/**
	 * 监视打印数据<br>zpk转加密
	 * 
	 * @param DocumentsType
	 *            监视打印数据类型
	 * @param id
	 *            客户识别标识，长度1~24
	 * @param pin
	 *            打印数据密文
	 * @param args
	 *            打印字段,至少1个字段
	 * @return String[0]=明文打印结果<br>
	 *         String[1]=密文打印结果<br>
	 *         String[2]=银行卡密码转加密结果<br>
	 * @throws TAException
	 *             方法执行异常
	 */
	public String[] JK_printPINDate(String DocumentsType, String id,
			String pin, String... args) throws TAException {
		if (!"A".equals(DocumentsType) && !"B".equals(DocumentsType)
				&& !"C".equals(DocumentsType)) {
			Logger.appendError("Value of parameter DocumentsType <%d> Invalid.",
					DocumentsType);
			throw new TAException(
					"Value of parameter DocumentsType <%d> Invalid.",
					DocumentsType);
		}
		// id is 1–24 characters so its length fits the 2-digit field packed next.
		if (id.length() < 1 || id.length() > 24) {
			Logger.appendError(
					"Length of parameter id <%d> Invalid,Between 1 and 24.",
					id.length());
			throw new TAException(
					"Length of parameter id <%d> Invalid,Between 1 and 24.",
					id.length());
		}
		// Unlike JJ, the pin length here is the full character count, e.g. a 16-character pin is
		// sent as "0016".
		Bytes bytes = Driver.Commands.CommandJK.packageBuffer("%s%02d%s%04d%s",
				DocumentsType, id.length(), id, pin.length(), pin);
		int len = args.length;
		if (len > 1) {
			for (int i = 0; i < args.length - 1; i++) {
				bytes.writeString("%s;", args[i]);
			}
		}
		bytes.writeString("%s", args[len - 1]);
		byte[] msg = bytes.getBytes();
		Session s = comm.openSession();
		s.bufferWrite(msg);
		byte[] rsp = s.bufferRead();
		String[] ret = new String[4];
		int rc = Driver.Commands.CommandJK.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(2);
		ret[0] = bytes.ReadString(2);// 明文打印结果
		// 返回码异常检 查
		if (ret[0] == null || ret[0].length() != 2) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret[1] = bytes.ReadString();// 密文打印结果
		if (ret[1] == null) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		// Same two-response exchange as PE_printPINDate: a second read happens only when the first
		// result code is "00", and the check below uses CommandJY.
		if (ret[0].equals("00")) { // 密文打印结果00正常，取银行密码加密结果
			rsp = s.bufferRead();
		}
		comm.closeSession(s);

		// On the "00" path rsp is the second response, so it is checked with CommandJY rather than
		// CommandJK.
		rc = Driver.Commands.CommandJY.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(2);
		ret[2] = bytes.ReadString(2);// 银行卡密码转加密结果,或客回结果
		// 返回码异常检 查
		if (ret[0] == null || ret[0].length() != 2) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}

	/**
	 * 指定长度的PIN产生函数
	 * 
	 * @param pinLength
	 *            PIN长度：生成PIN的实际长度，4~16
	 * @param zpkKey
	 *            ZPK:数据加密密钥
	 * @param pinblockAlg
	 *            PIN块算法标识
	 * @param id
	 *            客户识别标识
	 * @return PIN密文
	 * @throws TAException
	 *             方法执行异常
	 */
	public String P1_generateLengthPIN(int pinLength, Object zpkKey,
			int pinblockAlg, String id) throws TAException {
		if (pinLength > 16 || pinLength < 4) {
			Logger.appendError("Value of parameter pinLength <%d> Invalid,4~16.",
					pinLength);
			throw new TAException(
					"Value of parameter pinLength <%d> Invalid,4~16.",
					pinLength);
		}
		String keyStr = null;
		// An Integer key becomes "K" plus four digits, e.g. 7 becomes "K0007". A String is sent as
		// is. Other types, including null, are rejected.
		if (zpkKey instanceof Integer) {
			if ((Integer) zpkKey > 2048 || (Integer) zpkKey < 1) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter rsaKey Invalid, between '1' and '64'");
			} else {
				keyStr = String.format("K%04d", (Integer) zpkKey);
			}
		} else if (zpkKey instanceof String) {
			keyStr = (String) zpkKey;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		if (pinblockAlg == 0 || pinblockAlg == 1 || pinblockAlg == 2) {
			// 校验id 16位。ANSI9.8 2(可选)
		} else {
			Logger.appendError("Value of parameter pinblockAlg <%d> Invalid.",
					pinblockAlg);
			throw new TAException(
					"Value of parameter pinblockAlg <%d> Invalid.", pinblockAlg);
		}
		// With algorithm 2, id may be empty but no longer than 16. Otherwise it must be 1–24
		// characters.
		if (pinblockAlg == 2) {
			if (id.length() > 16) {
				Logger.appendError("Length of parameter id <%d> Invalid.",
						id.length());
				throw new TAException("Length of parameter id <%d> Invalid.",
						id.length());
			}
		} else {
			if (id.length() < 1 || id.length() > 24) {
				Logger.appendError("Length of parameter id <%d> Invalid.",
						id.length());
				throw new TAException("Length of parameter id <%d> Invalid.",
						id.length());
			}
		}
		Bytes bytes = Driver.Commands.CommandP1.packageBuffer("%02d%s%02d%02d%s",
				pinLength, keyStr, pinblockAlg, id.length(), id);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandP1.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The 2-digit length is doubled to get the number of characters read, e.g. 08 reads 16
		// characters.
		int len = bytes.ReadInteger(2);
		String ret = bytes.ReadString(len*2);
		return ret;
	}
	/**
	 * 产生非对称密钥对
	 * 
	 * @param KeyFlag
	 *            产生私钥密文输出方式
	 * @param keyIndex
	 *            密钥索引
	 * @return 非对称密钥对列表
	 * @throws TAException
	 *             方法执行异常
	 */
	public ArrayList<byte[]> GS_getAsymmKeyPubAndPrv(int KeyFlag, int keyIndex)
			throws TAException {

		Bytes bytes = Driver.Commands.CommandGS.packageBuffer();
		// %0Nd pads but never truncates, so the fixed widths hold only for KeyFlag 0–9 and
		// keyIndex 0–9999.
		bytes.writeString("%01d%04d", KeyFlag, keyIndex);

		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandGS.checkResponse(rsp);
		ArrayList<byte[]> ret = new ArrayList<byte[]>();
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		byte[] OID = null;
		byte[] publicKey = null;
		byte[] privateKey = null;
		// With KeyFlag 1 the response carries a 2-byte OID ahead of the private key, so the list
		// is OID, private, public. Any other flag gives private, public, and callers must index
		// accordingly.
		if (KeyFlag == 1) {
			OID = bytes.ReadByteArray(2);// OID
			// The private key is preceded by a 4-digit length. The public key is whatever remains
			// after it.
			int priLength = bytes.ReadInteger(4);
			privateKey = bytes.ReadByteArray(priLength);// 私钥(密文或者明文)
			publicKey = bytes.ReadByteArray();// 公钥
			ret.add(OID);
			ret.add(privateKey);
			ret.add(publicKey);
		} else {
			int priLength = bytes.ReadInteger(4);
			privateKey = bytes.ReadByteArray(priLength);// 私钥(密文或者明文)
			publicKey = bytes.ReadByteArray();// 公钥
			ret.add(privateKey);
			ret.add(publicKey);
		}
		return ret;
	}
	/**
	 * 监视打印数据<br>
	 * 
	 * @param DocumentsType
	 *            监视打印数据类型
	 * @param id
	 *            12位身份证号码
	 * @param alg
	 *            算法标识，为'T'时在打印数据前写入标识和数据长度
	 * @param pin
	 *            打印数据
	 * @param args
	 *            打印字段,至少1个字段
	 * @return String[0]=明文打印结果 String[1]=密文打印结果 String[2]=银行卡密码转加密结果
	 * @throws TAException
	 *             方法执行异常
	 */
	public String[] PE_printPINDate(String DocumentsType, String id,
			char alg, String pin, String... args) throws TAException {
		if (!"A".equals(DocumentsType) && !"B".equals(DocumentsType)
				&& !"C".equals(DocumentsType)) {
			Logger.appendError("Value of parameter DocumentsType <%d> Invalid.",
					DocumentsType);
			throw new TAException(
					"Value of parameter DocumentsType <%d> Invalid.",
					DocumentsType);
		}
		if (id.length() != 12) {
			Logger.appendError("Length of parameter id <%d> Invalid.",
					id.length());
			throw new TAException("Length of parameter id <%d> Invalid.",
					id.length());
		}
		Bytes bytes = Driver.Commands.CommandPE.packageBuffer("%s%s",
				DocumentsType, id);
		// Only 'T' adds a prefix, e.g. 'T' with a 16-character pin writes "T0016" before the pin.
		// Any other alg writes nothing extra and the alg character itself is not sent.
		if (alg == 'T') {
			bytes.writeString("%c%04d", alg, pin.length());
		}
		bytes.writeString("%s", pin);
		int len = args.length;
		if (len > 1) {
			for (int i = 0; i < args.length - 1; i++) {
				bytes.writeString("%s;", args[i]);
			}
		}
		bytes.writeString("%s", args[len - 1]);
		byte[] msg = bytes.getBytes();
		Session s = comm.openSession();
		s.bufferWrite(msg);
		byte[] rsp = s.bufferRead();
		String[] ret = new String[4];
		int rc = Driver.Commands.CommandPE.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(2);
		ret[0] = bytes.ReadString(2);// 明文打印结果

		// 返回码异常检 查
		if (ret[0] == null || ret[0].length() != 2) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret[1] = bytes.ReadString();// 密文打印结果
		if (ret[1] == null) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}

		if (ret[0].equals("00")) { // 密文打印结果00正常，取银行密码加密结果
			rsp = s.bufferRead();
		}
		comm.closeSession(s);

		rc = Driver.Commands.CommandPY.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(2);
		ret[2] = bytes.ReadString(2);// 银行卡密码转加密结果,或客回结果
		// 返回码异常检 查
		if (ret[0] == null || ret[0].length() != 2) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}

}
