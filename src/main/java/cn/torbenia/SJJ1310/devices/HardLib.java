package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

/**
 * SJJ1310 HSM Lib
 */
public class HardLib extends BaseHardLib {

	/**
	 * Shared by every getInstance overload. The first successful call creates it, and later calls
	 * return it unchanged whatever configuration or password they pass.
	 */
	public static HardLib instance = null;

	/**
	 * @param conf
	 *            HSM configuration
	 * @throws TAException
	 */
	private HardLib(String conf) throws TAException {
		super(conf);
	}

	private HardLib(Configuration conf) throws TAException {
		super(conf);
	}

	private HardLib(Configuration conf, String password) throws TAException {
		super(conf, password);
	}

	private HardLib(String conf, String password) throws TAException {
		super(conf, password);
	}

	/**
	 * Objects built here are separate from the shared instance, and getInstance never returns
	 * them.
	 */
	public HardLib() {
	}

	@Override
	protected void setDriverModel() {
		this.driverModel = "SJJ1310";
	}

	/**
	 * get a hardLib instance
	 * 
	 * @throws TAException
	 */
	public synchronized static HardLib getInstance(String Configure)
			throws TAException {
		// Configure is used only when no instance exists yet. Otherwise it is ignored.
		if (instance == null) {
			instance = new HardLib(Configure);
		}
		Logger.appendDebug("Instance: " + instance.toString());
		// Only this overload records the library properties string.
		Logger.appendProperties("TassHsmLib-SJJ1310-1.1.0");
		return instance;
	}

	/**
	 * get a hardLib instance
	 * 
	 * @throws TAException
	 */

	public synchronized static HardLib getInstance(Configuration Configure)
			throws TAException {
		if (instance == null) {
			instance = new HardLib(Configure);
		}
		Logger.appendDebug("Instance: " + instance.toString());
		return instance;
	}

	/**
	 * get a hardLib instance
	 * 
	 * @throws TAException
	 */

	public synchronized static HardLib getInstance(Configuration Configure,
			String Password) throws TAException {
		if (instance == null) {
			instance = new HardLib(Configure, Password);
		}
		Logger.appendDebug("Instance: " + instance.toString());
		return instance;
	}

	/**
	 * get a hardLib instance
	 * 
	 * @throws TAException
	 */

	public synchronized static HardLib getInstance(String Configure,
			String Password) throws TAException {
		if (instance == null) {
			instance = new HardLib(Configure, Password);
		}
		Logger.appendDebug("Instance: " + instance.toString());
		return instance;
	}
	
	public synchronized static HardLib getInstance_properties(String propertiesUrl)
			throws TAException {
		if (instance == null) {
			// The properties file is turned into the String configuration form before the String
			// constructor is used.
			instance = new HardLib(PropertiesUtils.TransforPropertiesToIni(propertiesUrl));
		}
		Logger.appendDebug("Instance: " + instance.toString());
		return instance;
	}

	/**
	 * <p>
	 * <B> getDeviceInfo() </B>
	 * </p>
	 * <p>
	 * <b>Intro:</b> Get HSM Device info.
	 * </p>
	 * <p>
	 * <b>Errors:</b> [Return ErrorCode]
	 * 
	 * <p>
	 */
	public String getDeviceInfo() throws TAException {

		byte[] msg = Driver.Commands.CommandNC.packageBuffer().getBytes();

		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandNC.checkResponse(rsp);

		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),
					"Get Device info Failed.", new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc),
					"Get Device info Failed.");
		}

		// The first 4 bytes are the response header checked by checkResponse. The remaining bytes
		// are decoded as text with the platform default charset.
		return new String(rsp, 4, rsp.length - 4);
	}

	/**
	 * <p>
	 * <B> getDeviceSerial() </B>
	 * </p>
	 * <p>
	 * <b>Intro:</b> Get HSM Device Serial number.
	 * </p>
	 * <p>
	 * <b>Errors:</b> [Return ErrorCode]
	 * 
	 * <p>
	 */
	public String[] getDeviceSerial() {
		return comm.getDeviceSerial();
	}

	/**
	 * <p>
	 * <B> generateRandom() </B>
	 * </p>
	 * <p>
	 * <b>Intro:</b> HSM generate random bytes.
	 * </p>
	 * <p>
	 * <b>Errors:</b> [Return ErrorCode]
	 * <p>
	 * 
	 * @param length
	 *            length of random bytes
	 * @return byte[] random bytes by length
	 * @throws TAException
	 */
	public byte[] generateRandom(int length) throws TAException {
		if (length < 0) {
			Logger.appendError("Value of parameter length Invalid, larger than '0'.");
			throw new TAException(
					"Value of parameter length Invalid, larger than '0'.");
		}

		// Length is sent as at least four decimal digits, e.g. 32 becomes "0032". A length of 0
		// passes the check above and yields an empty array.
		byte[] msg = Driver.Commands.CommandCR.packageBuffer("%04d", length)
				.getBytes();

		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandCR.checkResponse(rsp);

		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),
					"Generate random Failed.", new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc),
					"Generate random Failed.");
		}

		byte[] ret = new byte[length];

		// The response must hold the 4-byte header plus length bytes. Any extra bytes are ignored.
		if (rsp.length < length + 4) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		} else {
			System.arraycopy(rsp, 4, ret, 0, length);
		}

		return ret;
	}

	/**
	 * <p>
	 * <B> deriveSymmKey() </B>
	 * </p>
	 * <p>
	 * <b>Intro:</b> HSM derives the symmetric key with the sourcekey and the
	 * derivefactor.
	 * </p>
	 * <p>
	 * <b>Errors:</b> [Return ErrorCode]
	 * <p>
	 * 
	 * @param srcKeyType
	 * @param srcKey
	 * @param tarKeyType
	 * @param tarKeyAlg
	 * @param deriveFlag
	 * @param iv
	 * @param deriveFactor
	 * @param tarIndex
	 * @param tarKeyTag
	 * 
	 * @return [KeyCrypt,tag]
	 * @throws TAException
	 */
	public String[] deriveSymmKey(int srcKeyType, Object srcKey,
			int tarKeyType, char tarKeyAlg, int deriveFlag, String iv,
			String deriveFactor, int tarIndex, String tarKeyTag)
			throws TAException {

		if (!Driver.KeyType.hasValue(srcKeyType)) {
			Logger.appendError(
					"Value of parameter srcKeyType <%#X> Invalid.",
					srcKeyType);
			throw new TAException(
					"Value of parameter srcKeyType <%#X> Invalid.",
					srcKeyType);
		}

		if (!Driver.KeyType.hasValue(tarKeyType)) {
			Logger.appendError(
					"Value of parameter tarKeyType <%#X> Invalid.",
					tarKeyType);
			throw new TAException(
					"Value of parameter tarKeyType <%#X> Invalid.",
					tarKeyType);
		}

		String srcKeyStr = null;

		// An Integer key is a device index sent as "K" plus four digits, e.g. 7 becomes "K0007". A
		// String is sent as given.
		if (srcKey instanceof Integer) {
			if ((Integer) srcKey > 2048 || (Integer) srcKey < 1) {
				Logger.appendError("Value of parameter rsaKey Invalid, between '1' and '64'");

				throw new TAException(
						"Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			srcKeyStr = String.format("K%04d", srcKey);
		} else if (srcKey instanceof String) {
			srcKeyStr = (String) srcKey;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");

			throw new TAException(
					"Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}

		if (deriveFactor == null) {
			Logger.appendError("Value of parameter deriveFactor <null> Invalid.");

			throw new TAException(
					"Value of parameter deriveFactor <null> Invalid.");
		}

		int deriveTimes = 0;

		// The fixed fields are written first: the key types as three hex digits (0x10 becomes
		// "010") and deriveFlag as one hex digit. The iv and factor count are appended later in
		// this order, so the write sequence matters.
		Bytes bytes = Driver.Commands.CommandKJ.packageBuffer("%03X%s%03X%c%01X",
				srcKeyType, srcKeyStr, tarKeyType, tarKeyAlg, deriveFlag);

		// deriveTimes is the number of factor blocks. A block is 16 chars for flags 0 and 4, 32
		// for flags 1, 3 and 5, and 64 for flag 2. The count must be 1 to 8, or 2 to 8 for flags 4
		// and 5. Example: flag 1 with a 64-char factor gives 2 blocks.
		switch (deriveFlag) {
		case 0:
			deriveTimes = deriveFactor.length() / 16;
			if (deriveFactor.length() % 16 != 0 || deriveTimes > 8
					|| deriveTimes == 0) {
				Logger.appendError(
						"Legnth of parameter deriveFactor <%d> Invalid.",
						deriveFactor.length());

				throw new TAException(
						"Legnth of parameter deriveFactor <%d> Invalid.",
						deriveFactor.length());
			}
			break;
		case 1:
		case 3:
			deriveTimes = deriveFactor.length() / 32;
			if (deriveFactor.length() % 32 != 0 || deriveTimes > 8
					|| deriveTimes == 0) {
				Logger.appendError(
						"Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",
						deriveFactor.length(),deriveFlag);

				throw new TAException(
						"Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",
						deriveFactor.length(),deriveFlag);
			}
			break;
		// Flag 2 is accepted only with tarKeyAlg 'N', and flag 4 only with 'X' or 'U'.
		case 2:
			if (tarKeyAlg == 'N') {
				deriveTimes = deriveFactor.length() / 64;
				if (deriveFactor.length() % 64 != 0 || deriveTimes > 8
						|| deriveTimes == 0) {
					Logger.appendError(
							"Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",
							deriveFactor.length(),deriveFlag);

					throw new TAException(
							"Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",
							deriveFactor.length(),deriveFlag);
				}
			} else {
				Logger.appendError(
						"Value of parameter deriveFlag <%d> when tarKeyAlg=%c.",
						deriveFlag, tarKeyAlg);

				throw new TAException(
						"Value of parameter deriveFlag <%d> when tarKeyAlg=%c.",
						deriveFlag, tarKeyAlg);
			}
			break;
		case 4:
			deriveTimes = deriveFactor.length() / 16;
			if (tarKeyAlg == 'X' || tarKeyAlg == 'U') {
				if (deriveFactor.length() % 16 != 0 || deriveTimes > 8
						|| deriveTimes < 2) {
					Logger.appendError(
							"Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",
							deriveFactor.length(),deriveFlag);

					throw new TAException(
							"Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",
							deriveFactor.length(),deriveFlag);
				}
			} else {
				Logger.appendError(
						"Value of parameter deriveFlag <%d> when tarKeyAlg=%c.",
						deriveFlag, tarKeyAlg);

				throw new TAException(
						"Value of parameter deriveFlag <%d> when tarKeyAlg=%c.",
						deriveFlag, tarKeyAlg);
			}
			break;
		case 5:
			// Only flag 5 sends an iv. It must be exactly 32 chars and is written before the block
			// count and factor.
			if (iv != null && iv.length() == 32) {
				deriveTimes = deriveFactor.length() / 32;
				if (deriveFactor.length() % 32 != 0 || deriveTimes > 8
						|| deriveTimes < 2) {
					Logger.appendError(
							"Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",
							deriveFactor.length(),deriveFlag);

					throw new TAException(
							"Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",
							deriveFactor.length(),deriveFlag);
				}

				bytes.writeString(iv);

			} else {
				Logger.appendError(
						"Value of Parameter iv <%s> Invalid when deriveFlag=%d",
						iv, deriveFlag);

				throw new TAException(
						"Value of Parameter iv <%s> Invalid when deriveFlag=%d",
						iv, deriveFlag);
			}
			break;
		default:
			Logger.appendError("Value of parameter deriveFlag <%d> Invalid.",
					deriveFlag);

			throw new TAException(
					"Value of parameter deriveFlag <%d> Invalid.", deriveFlag);
		}

		// The block count is two hex digits, e.g. 3 blocks becomes "03", followed by the whole
		// factor.
		bytes.writeString("%02X%s", deriveTimes, deriveFactor);

		// For an index outside 1 to 2048 no storage section is appended. Otherwise the section is
		// "K" plus four digits, a two-digit tag length and the tag, e.g. index 5 with tag "AB"
		// becomes "K000502AB". A null tag is sent with length "00".
		if (tarIndex >= 1 && tarIndex <= 2048) {
			int tagLen = 0;

			if (tarKeyTag != null) {
				tagLen = tarKeyTag.length();
			}

			if (tagLen > 16) {
				Logger.appendError(
						"Length of parameter tarKeyTag <%d> Invalid",
						tarKeyTag);

				throw new TAException(
						"Length of parameter tarKeyTag <%d> Invalid",
						tarKeyTag);
			}

			bytes.writeString("K%04d%02d%s", tarIndex, tagLen,
					tarKeyTag == null ? "" : tarKeyTag);
		}

		byte[] msg = bytes.getBytes();

		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandKJ.checkResponse(rsp);

		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.",
					new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		bytes = new Bytes(rsp);

		bytes.setOffset(4);

		// The key ciphertext width depends on the target algorithm: 64 for 'N' and 32 for the
		// other listed letters. A letter not listed leaves this at 0.
		int keyLen = 0;

		switch (tarKeyAlg) {
		case 'P':
			keyLen = 32;
			break;
		case 'U':
			keyLen = 32;
			break;
		case 'R':
			keyLen = 32;
			break;
		case 'L':
			keyLen = 32;
			break;
		case 'N':
			keyLen = 64;
			break;
		case 'X':
			keyLen = 32;
			break;
		}

		String[] ret = new String[2];

		ret[0] = bytes.ReadString(keyLen + 1);
		if (ret[0] == null) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		// Everything after the key field is returned as the second element, the tag.
		ret[1] = bytes.ReadString();
		if (ret[1] == null) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}

		return ret;
	}

	/**
	 * <p>
	 * <B> symmEncryptData() </B>
	 * </p>
	 * <p>
	 * <b>Intro:</b> HSM encrypts data with a symmetric key.
	 * </p>
	 * <p>
	 * <b>Errors:</b> [Return ErrorCode]
	 * <p>
	 * 
	 * @param encFlag
	 * @param keyType
	 * @param key
	 * @param deriveFactor
	 * @param sessionKeyFlag
	 * @param sessionKeyFactor
	 * @param paddingFlag
	 * @param iv
	 * @param data
	 * @return byte[] encrypted data by symmetric key
	 * @throws TAException
	 */
	public byte[] symmEncryptData(
			int encFlag,//加密模式
			int keyType,//密钥类型
			Object key,//密钥密文/硬件中的密钥索引
			String deriveFactor,//派生因子
			int sessionKeyFlag,//会话密钥标识
			String sessionKeyFactor,//会话密钥派生因子
			int paddingFlag, //填充标识
			String iv, //初始向量
			byte[] data //需要加密的数据
	) throws TAException {
		// Mode 0 always sends an empty iv, and any passed value is discarded. Modes 1 to 3 require
		// a non-null iv, but its length is not checked here.
		switch (encFlag) {
		case 0:
			iv = "";
			break;
		case 1:
		case 2:
		case 3:
			if (iv == null) {
				Logger.appendError(
						"Value of parameter iv <null> Invalid when encFlag=%d",
						encFlag);

				throw new TAException(
						"Value of parameter iv <null> Invalid when encFlag=%d",
						encFlag);
			}
			break;
		default:
			Logger.appendError("Value of parameter encFlag <%d> Invalid.",
					encFlag);

			throw new TAException(
					"Value of parameter encFlag <%d> Invalid.", encFlag);
		}

		if (!Driver.KeyType.hasValue(keyType)) {
			Logger.appendError("Value of parameter keyType <%#X> Invalid.",
					keyType);
			throw new TAException(
					"Value of parameter keyType <%#X> Invalid.", keyType);
		}

		String keyStr = null;

		// An Integer key is sent as "K" plus four digits, e.g. 12 becomes "K0012".
		if (key instanceof Integer) {
			if ((Integer) key < 1) {
				Logger.appendError("Value of parameter rsaKey Invalid, between '1' and '2048'");

				throw new TAException(
						"Value of parameter rsaKey Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", (Integer) key);
		} else if (key instanceof String) {
			keyStr = (String) key;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");

			throw new TAException(
					"Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}

		int deriveTimes = 0;

		// The factor is optional. Null or empty gives 0 blocks and sends nothing. Otherwise it
		// must be a multiple of 32 chars, up to 8 blocks, e.g. 96 chars gives 3 blocks.
		if (deriveFactor != null) {
			deriveTimes = deriveFactor.length() / 32;
			if (deriveFactor.length() % 32 != 0 || deriveTimes > 8) {
				Logger.appendError("Length of deriveFactor <%d> Invalid.",
						deriveFactor.length());

				throw new TAException(
						"Length of deriveFactor <%d> Invalid.", deriveFactor.length());

			}
		} else {
			deriveFactor = "";
		}

		// Session flags 0, 3 and 4 send no factor and discard any passed value. Flag 1 requires
		// exactly 16 chars, and flags 2 and 5 require exactly 32.
		switch (sessionKeyFlag) {
		case 0:
			sessionKeyFactor = "";
			break;
		case 1:
			if (sessionKeyFactor == null) {
				Logger.appendError(
						"Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sessionKeyFlag);

				throw new TAException(
						"Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sessionKeyFlag);
			}

			if (sessionKeyFactor.length() != 16) {
				Logger.appendError(
						"Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag);

				throw new TAException(
						"Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(),sessionKeyFlag);
			}
			break;
		case 2:
			if (sessionKeyFactor == null) {
				Logger.appendError(
						"Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sessionKeyFlag);

				throw new TAException(
						"Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sessionKeyFlag);
			}

			if (sessionKeyFactor.length() != 32) {
				Logger.appendError(
						"Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(), sessionKeyFlag);

				throw new TAException(
						"Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(), sessionKeyFlag);
			}
			break;
		case 3:
			sessionKeyFactor = "";
			break;
		case 4:
			sessionKeyFactor = "";
			break;
		case 5:
			if (sessionKeyFactor == null) {
				Logger.appendError(
						"Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sessionKeyFlag);

				throw new TAException(
						"Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",
						sessionKeyFlag);
			}

			if (sessionKeyFactor.length() != 32) {
				Logger.appendError(
						"Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(), sessionKeyFlag);

				throw new TAException(
						"Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",
						sessionKeyFactor.length(), sessionKeyFlag);
			}
			break;
		default:
			Logger.appendError(
					"Value of parameter sessionKeyFlag <%d> Invalid.",
					sessionKeyFlag);

			throw new TAException(
					"Value of parameter sessionKeyFlag <%d> Invalid.",
					sessionKeyFlag);
		}

		if ((paddingFlag < 0 && paddingFlag > 5)
				&& (paddingFlag < 10 && paddingFlag > 11)) {
			Logger.appendError("Value of parameter paddingFlag <%d> Invalid.",
					paddingFlag);

			throw new TAException(
					"Value of parameter paddingFlag <%d> Invalid.",
					paddingFlag);
		}

		// The fields go in a fixed order, with counts and flags as two hex digits and the data
		// length as four hex digits, e.g. 20 bytes becomes "0014". A null data array throws
		// NullPointerException here.
		Bytes bytes = Driver.Commands.CommandS3.packageBuffer(
				"%02X%03X%s%02X%s%02X%s%02X%04X",
				encFlag,
				keyType,
				keyStr,
				deriveTimes,
				deriveFactor,
				sessionKeyFlag,
				sessionKeyFactor,
				paddingFlag,
				data.length);

		// The raw data follows the fixed fields, and the iv comes last.
		bytes.writeBytes(data);
		bytes.writeString(iv);

		byte[] msg = bytes.getBytes();

		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandS3.checkResponse(rsp);

		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.",
					new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		bytes = new Bytes(rsp);

		bytes.setOffset(4);

		// The result length is four hex chars right after the 4-byte header, and everything after
		// it is taken as the ciphertext.
		int length = bytes.ReadInteger(4, 16);

		if (length < 0) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}

		byte[] ret = bytes.ReadByteArray();

		// The ciphertext must match the declared length exactly, or the response is rejected.
		if (length != ret.length) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		} else {
			return ret;
		}
	}

}
