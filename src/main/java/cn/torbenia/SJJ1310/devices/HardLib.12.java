package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

/**
 * Wraps the F4 and F7 device commands. Each method checks its parameters, builds the request
 * through the Driver command buffer, exchanges it with comm.buffSwap and parses the response into
 * two strings.
 */
public class HardLib extends BaseHardLib {
	/**
	 * Factor combination bits used by [F7] ENCRYPTED OTP SEED DECRYPT And OTP GENERATE<BR>
	 */
	private enum FCT{
		// 0x01,T Time factor, 0x02,C Event factor, 0x04,Q Challenge factor
		// 表示二进制		FCT0:0 bit0 表示时间因子
		// 							   bit1 表示事件因子
		// 							   bit2 表示挑战因子
		// 0000 0000    0x00
		// 0000 0001 0x01,T
		// 0000 0010 0x02,C
		// 0000 0011 0x03,TC(0x03)
		// 0000 0100 0x04,Q
		// 0000 0101 0x05,QT(0x05)
		// 0000 0110 0x06,QC(0x06)
		// 0000 0111 0x07,QCT(0x07)
		T(0x01),C(0x02),Q(0x04);
		int value;
		FCT(int value) {
			this.value=value;
		}
		
		// a combination needs at least the time or the event factor
		static boolean suportable(int value) {
			// Only the T and C bits are tested, so Q alone (0x04) and 0 are rejected, while any
			// value with T or C set passes.
			if(((T.value & value)>0)||((C.value & value)>0)) {
				return true;
			}
			return false;
		}
		
		// maps the factor bits to the type code the device expects
		static int toHsmType(int value) {
			int ret=0;
			// Maps the bit set to the device type code, e.g. T|C (0x03) gives 3 and T|Q (0x05)
			// gives 4. Unlisted values give 0. F7 calls suportable first, so Q alone never reaches
			// this.
			if(value==T.value) {
				ret=1;
			}else if(value==C.value){
				ret=2;
			}else if(value==(T.value | C.value)){
				ret=3;
			}else if(value==(T.value | Q.value)){
				ret=4;
			}else if(value==(C.value | Q.value)){
				ret=5;
			}else if(value==(T.value | C.value | Q.value)){
				ret=6;
			}
			return ret;
		}
	}

	protected enum TransformAlg{
		TA_SM3(0x00), TA_SHA1(0x01), TA_SHA256(0x02),
		TA_HMAC_SM3(0x03), TA_HMAC_SHA1(0x04), TA_HMAC_SHA256(0x05), TA_SM4_CBC_MAC(0x06),
		TA_NOTRANSFORM(0x09);
		
		int value;
		
		TransformAlg(int value){
			this.value=value;
		}
		
		/**
		 * Gaps in the numbering, such as 0x07 and 0x08, are not members and are rejected.
		 */
		static boolean has(int value) {
			for(TransformAlg alg:values()) {
				if(value==alg.value) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * <STRONG> [F4] ENCRYPTED OTP SEED DECRYPT </STRONG><BR>
	 * --This command is used to decrypt otp seed.<BR>
	 * 
	 * @param keyType
	 *            {@link Driver.KeyType}.
	 * @param key
	 *            암호화 키(Key).
	 *            타입이 "int"일 경우, Key Index로 취급됨 (1~2048)<br>
	 *            타입이 "string"일 경우, 키 문자열로 취급됨.
	 * @param deriveFactor
	 *            Derived factor, a multiple of 32 HEX chars (at most 8 times), null if none.
	 * @param macFlagCipher
	 *            CBC MAC Flag, 0 or 1.
	 * @param macIvCipher
	 *            Cipher CBC MAC IV Value (32 HEX Chars), needed if macFlagCipher is 1.
	 * @param seedCipher
	 *            OTP seed cipher (>=16 chars)
	 * @param macCipher
	 *            Cipher CBC MAC Value, padded with '0' to 32 HEX Chars.
	 * @param macFlagPlain
	 *            CBC MAC Flag, 0 or 1.
	 * @param macIvPlain
	 *            Clear OTP seed CBC MAC IV Value (32 HEX Chars), needed if macFlagPlain is 1.
	 * @param padFlag
	 *            Padding flag
	 * 
	 * @return
	 *            the two fields parsed from the response
	 * @throws TAException parameter invalid, device error or response parse failure.
	 */
	public ArrayList<String> F4_decryptOtpSeed(int keyType, Object key, String deriveFactor, int macFlagCipher,
			String macIvCipher, String seedCipher, String macCipher, int macFlagPlain, String macIvPlain,
			int padFlag) throws TAException {
		if (Driver.KeyType.hasValue(keyType) == false) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter %s <%#X> Invalid.", "keyType", keyType), new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter %s <%#X> Invalid.", "keyType", keyType));
		}
		
		String keyStr = null;
		// An Integer is a key index and a String is sent as given. Any other type, including null,
		// falls to the error branch because null is not an instance of either.
		if (key instanceof Integer) {
			// key index must lie in 1..2048
			if( ((int)key > 2048) || ((int)key < 1)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of parameter key Invalid, between '+SJJ1310.MININDEX_SYMMKEY+' and '2048'"),
						new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of parameter key Invalid, between '+SJJ1310.MININDEX_SYMMKEY+' and '2048'"));
			}
			// The index becomes a four-digit name, e.g. 7 gives "K0007".
			keyStr = (String.format("K%04d", (int) key));
		} else if (key instanceof String) {
			keyStr = (String) key;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		
		int deriveTimes = 0;
		if (deriveFactor != null) {
			// Each derivation step takes 32 hex chars, e.g. 64 chars gives 2. 48 chars is rejected
			// because 48 % 32 = 16. The most allowed is 256 chars (8 steps). An empty string gives
			// 0 steps, the same as null.
			deriveTimes = deriveFactor.length() / 32;
			if ((deriveFactor.length() % 32) != 0 || (deriveTimes > 8)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of %s <%d> Invalid.", "deriveFactor1", deriveFactor.length()),
						new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of %s <%d> Invalid.", "deriveFactor1", deriveFactor.length()));
			}
		} else {
			// An empty factor makes the %s slot write nothing while deriveTimes is written as
			// "00".
			deriveFactor = "";
		}
		
		// Only 0 or 1 is accepted, so the %02X field is always "00" or "01".
		if (macFlagCipher != 0 && macFlagCipher != 1) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter %s  <%d> Invalid.", "macFlagCipher", macFlagCipher),
					new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter %s  <%d> Invalid.", "macFlagCipher", macFlagCipher));
		}
		
		if (macFlagPlain != 0 && macFlagPlain != 1) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter %s  <%d> Invalid.", "macFlagPlain", macFlagPlain),
					new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter %s  <%d> Invalid.", "macFlagPlain", macFlagPlain));
		}
		
		// The cipher IV is required only when its MAC flag is 1.
		if (macFlagCipher != 0) {
			if (macIvCipher == null || macIvCipher.length() != 32) {
				int ivLength = (macIvCipher == null) ? 0 : macIvCipher.length();
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter %s  <%d> Invalid.", "macIvCipher", ivLength),
						new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter %s  <%d> Invalid.", "macIvCipher", ivLength));
			}
		}
		
		if (macFlagPlain != 0) {
			if (macIvPlain == null || macIvPlain.length() != 32) {
				int ivLength = (macIvPlain == null) ? 0 : macIvPlain.length();
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter %s  <%d> Invalid.", "macIvPlain", ivLength),
						new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of parameter %s  <%d> Invalid.", "macIvPlain", ivLength));
			}
		}
		
		// The seed must have at least 16 chars.
		if (seedCipher.length() < 16) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					String.format("Length of parameter %s <%d> Invalid.", "seedLength", seedCipher.length()),
					new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					String.format("Length of parameter %s <%d> Invalid.", "seedLength", seedCipher.length()));
		}
		
		if (padFlag < 0 && padFlag > 5 && padFlag < 10 && padFlag > 11) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter %s <%d> Invalid.", "padFlag", padFlag), new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter %s <%d> Invalid.", "padFlag", padFlag));
		}
		
		// keyType is written as three uppercase hex digits and deriveTimes as two, e.g. 8 steps
		// gives "08".
		Bytes bytes = Driver.Commands.CommandF4.packageBuffer("%03X%s%02X%s%02X", keyType, keyStr, deriveTimes, deriveFactor, macFlagCipher);
		// The IV is written only when the flag is set. The MAC field itself is always written:
		// with flag 0 it becomes 32 '0' chars after padding.
		if(macFlagCipher != 0) {
			bytes.writeString(macIvCipher);
			if(macCipher == null) {
				macCipher = new String();
			}
		}else {
			macCipher = new String();
		}
		
		// mac补0到32个hex
		macCipher = (macCipher + "00000000000000000000000000000000").substring(0, 32);
		
		// The seed length is its byte count, half the hex length, in at least three decimal
		// digits, e.g. 32 hex chars gives "016".
		bytes.writeString("%03d%s%s",
				seedCipher.length() / 2, seedCipher, macCipher);
		bytes.writeString("%02X%02X", padFlag, macFlagPlain);
		// The plain IV follows the flags only when macFlagPlain is 1.
		if(macFlagPlain != 0) {
			bytes.writeString(macIvPlain);
		}
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandF4.checkResponse(rsp);
		// A nonzero code from checkResponse is turned into the driver's error for that code.
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		ArrayList<String> ret = new ArrayList<>();
		bytes = new Bytes(rsp);
		// Response fields start after the first four bytes.
		bytes.setOffset(4);
		
		// The three-char length counts bytes. The value that follows is hex, so twice as many
		// chars must remain, e.g. 16 needs at least 32.
		int length = bytes.ReadInteger(3);
		if(length < 0 || (length * 2) > bytes.remainLength()) {
			Logger.appendError(ErrorCodes.FRMERR_FAILED, "Parse response failed.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
		}
		
		ret.add(bytes.ReadString(length * 2));
		// The second field is optional. An empty string keeps the list at exactly two entries.
		if(bytes.remainLength() > 0) {
			ret.add(bytes.ReadString());
		}else {
			ret.add(new String());
		}
		
		return ret;
	}

	/**
	 * <STRONG> [F7] ENCRYPTED OTP SEED DECRYPT And OTP GENERATE </STRONG><BR>
	 * --This command is used to decrypt otp seed, and generate otp by clear otp seed.<BR>
	 * 
	 * @param keyType
	 *            {@link Driver.KeyType}.
	 * @param key
	 *            암호화 키(Key).
	 *            타입이 "int"일 경우, Key Index로 취급됨 (1~2048)<br>
	 *            타입이 "string"일 경우, 키 문자열로 취급됨.
	 * @param deriveFactor
	 *            Derive Factor, a multiple of 32 HEX chars (at most 8 times), if no need derive, set null
	 * @param transformAlg
	 *            Hash/HMAC 변환 유형은 다음과 같다.
	 *            <ul>
	 *            <li>0x00,TA_SM3</li>
	 *            <li>0x01,TA_SHA1</li>
	 *            <li>0x02,TA_SHA256</li>
	 *            <li>0x03,TA_HMAC_SM3</li>
	 *            <li>0x04,TA_HMAC_SHA1</li>
	 *            <li>0x05,TA_HMAC_SHA256</li>
	 *            <li>0x06,TA_SM4_CBC_MAC</li>
	 *            <li>0x09,TA_NOTRANSFORM Not transformional</li>
	 *            </ul>
	 *            {@link TransformAlg}.
	 * @param transformFactor
	 *            Transform Factor, 1~1024 Bytes, not used with TA_NOTRANSFORM
	 * @param transformIV
	 *            IV, 32 HEX chars, only used with TA_SM4_CBC_MAC
	 * @param otpType
	 *            OTP type
	 * @param factorCombinationType
	 * 			  결합 된 요소 선택이다, bits of {@link HardLib#FCT}:<ul>
	 *            <li>0x01:Time factor T</li>
	 *            <li>0x02:Event factor C</li>
	 *            <li>0x04:Challenge factor Q</li></ul>
	 *            T or C must be set.
	 * @param timeFactorType
	 *            Time factor type, 1 means time slice mode with timeCycle
	 * @param timeFactor
	 *            Time factor, 16 chars
	 * @param timeCycle
	 *            Time interval, 1-60, only used when timeFactorType is 1
	 * @param eventFactor
	 *            Event Factor, 8 chars, null if no
	 * @param challengeFactor
	 *            Challenge factor, 4-255 chars. set null if not
	 * @param macFlagCipher 
	 * 			  CBC MAC Flag, 0 or 1
	 * @param macIvCipher Cipher CBC MAC IV Value, 32 chars, needed if macFlagCipher is 1
	 * @param macCipher Cipher CBC MAC Value, at least 4 chars, padded with '0' to 32 chars
	 * @param seedCipher seed cipher, hex chars of even length
	 * @param padFlag
	 *            Padding flag
	 * @param otpLength
	 *            Generate OTP length (4-10)
	 * 
	 * @return
	 *            [0] otpValue
	 *            [1] remaining response data
	 * @throws TAException parameter invalid, device error or response parse failure.
	 */
	public ArrayList<String> F7_generateOtp(int keyType, Object key, String deriveFactor, int transformAlg,
			byte[] transformFactor, String transformIV, int otpType, int factorCombinationType, int timeFactorType,
			String timeFactor, int timeCycle, String eventFactor, String challengeFactor, int macFlagCipher,
			String macIvCipher, String macCipher, String seedCipher, int padFlag, int otpLength) throws TAException {
		
		if (Driver.KeyType.hasValue(keyType) == false) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter %s <%#X> Invalid.", "keyType", keyType), new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter %s <%#X> Invalid.", "keyType", keyType));
		}
		
		String keyStr = null;
		if (key instanceof Integer) {
			// key index must lie in 1..2048
			if( ((int)key > 2048) || ((int)key < 1)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of parameter key Invalid, between '+SJJ1310.MININDEX_SYMMKEY+' and '2048'"),
						new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of parameter key Invalid, between '+SJJ1310.MININDEX_SYMMKEY+' and '2048'"));
			}
			keyStr = (String.format("K%04d", (int) key));
		} else if (key instanceof String) {
			keyStr = (String) key;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		
		int deriveTimes = 0;
		if (deriveFactor != null) {
			deriveTimes = deriveFactor.length() / 32;
			// Same rule as in F4: 32 hex chars per derivation step, at most 8 steps.
			if ((deriveFactor.length() % 32) != 0 || (deriveTimes > 8)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of %s <%d> Invalid.", "deriveFactor", deriveFactor.length()),
						new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of %s <%d> Invalid.", "deriveFactor", deriveFactor.length()));
			}
		} else {
			deriveFactor = "";
		}
		
		if (TransformAlg.has(transformAlg) == false) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of transformAlg <%d> Invalid.", transformAlg), new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of transformAlg <%d> Invalid.", transformAlg));
		}
		
		// Only NOTRANSFORM needs no transform factor. Every other algorithm needs 1 to 1024 bytes.
		if(transformAlg != TransformAlg.TA_NOTRANSFORM.value) {
			if (transformFactor == null 
					|| transformFactor.length < 1 || transformFactor.length > 1024) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Parameter transformFactor <" + transformFactor + "> Invalid.",
						new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Parameter transformFactor <" + transformFactor + "> Invalid.");
			}
			
			// The IV is needed only for SM4 CBC MAC and must be 32 chars.
			if (transformAlg == TransformAlg.TA_SM4_CBC_MAC.value && (transformIV == null || transformIV.length() != 32)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Parameter transformIV <" + transformIV + "> Invalid.", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Parameter transformIV <" + transformIV + "> Invalid.");
			}
		}
		
		// suportable is checked before the per-factor checks, so at least one of T or C is present
		// from here on.
		if (FCT.suportable(factorCombinationType) == false) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of factorCombinationType <%#02X> Invalid.", factorCombinationType), new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of factorCombinationType <%#02X> Invalid.", factorCombinationType));
		}
		
		// The time factor must be 16 chars. timeCycle is range-checked only in time slice mode
		// (type 1).
		if((factorCombinationType & FCT.T.value) > 0) {
			if(timeFactor == null || timeFactor.length() != 16) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of timeFactor <" + timeFactor + "> Invalid.", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of timeFactor <" + timeFactor + "> Invalid.");
			}
			
			if(timeFactorType == 0x01) {
				if(timeCycle < 1 || timeCycle > 60) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of timeCycle <" + timeCycle + "> Invalid.", new Object[0]);
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of timeCycle <" + timeCycle + "> Invalid.");
				}
			}
		}
		
		if((factorCombinationType & FCT.C.value) > 0 
				&& (eventFactor == null || eventFactor.length() != 8)) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of eventFactor <" + eventFactor + "> Invalid.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of eventFactor <" + eventFactor + "> Invalid.");
		}
		
		// The challenge length must fit 4 to 255 chars. It is later written as a four-digit count.
		if((factorCombinationType & FCT.Q.value) == FCT.Q.value
				&& (challengeFactor == null || challengeFactor.length() < 4 || challengeFactor.length() > 255)) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of challengeFactor <" + challengeFactor + "> Invalid.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of challengeFactor <" + challengeFactor + "> Invalid.");
		}
		
		// With flag 0 the IV and MAC are cleared, so their %s slots write nothing. With flag 1 the
		// MAC is padded or cut to 32 chars, e.g. "1A2B" gains 28 '0' chars.
		switch(macFlagCipher) {
		case 0:
			macIvCipher = new String();
			macCipher = new String();
			break;
		case 1:
			if(macIvCipher == null || macIvCipher.length() != 32) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of parameter %s  <%s> Invalid.", "macIvCipher", macIvCipher),
						new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of parameter %s  <%s> Invalid.", "macIvCipher", macIvCipher));
			}
			
			if(macCipher == null || macCipher.length() < 4) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of parameter %s  <%s> Invalid.", "macCipher", macCipher),
						new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of parameter %s  <%s> Invalid.", "macCipher", macCipher));
			}
			
			// mac补0到32个hex
			macCipher = (macCipher + "00000000000000000000000000000000").substring(0, 32);
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter %s  <%d> Invalid.", "macFlagCipher", macFlagCipher),
					new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter %s  <%d> Invalid.", "macFlagCipher", macFlagCipher));
		}
		
		// The seed is written with a byte count of length/2, so an odd hex length is rejected.
		if(seedCipher == null || seedCipher.length() % 2 != 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					"Value of seedCipher <" + seedCipher + "> Invalid.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of seedCipher <" + seedCipher + "> Invalid.");
		}
		
		if (padFlag < 0 && padFlag > 5 && padFlag < 10 && padFlag > 11) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter %s <%d> Invalid.", "padFlag", padFlag), new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter %s <%d> Invalid.", "padFlag", padFlag));
		}
		
		// otpLength is written as two decimal digits, e.g. 6 gives "06".
		if(otpLength > 10 || otpLength < 4) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter %s <%d> Invalid.", "otpLength", otpLength), new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter %s <%d> Invalid.", "otpLength", otpLength));
		}
		
		// transformAlg is a single hex digit. All member values are 9 or less, so each fits.
		Bytes bytes = Driver.Commands.CommandF7.packageBuffer("%03X%s%02X%s%01X",
				keyType, keyStr, deriveTimes, deriveFactor, transformAlg);
		if(transformAlg != TransformAlg.TA_NOTRANSFORM.value) {
			// The factor's byte count goes in four decimal digits, e.g. 20 bytes gives "0020". The
			// raw bytes follow, not hex text.
			bytes.writeString("%04d", transformFactor.length);
			// 写入变换因子TF
			bytes.appendBuffer(transformFactor);
			
			if(transformAlg == TransformAlg.TA_SM4_CBC_MAC.value) {
				bytes.writeString(transformIV);
			}
		}
		// The type code comes from toHsmType, not the raw bits, e.g. T|C is written as '3'.
		bytes.writeString("%01X%01X",
				otpType, FCT.toHsmType(factorCombinationType));
		
		// Factors are written in T, C, Q order, whatever bits are set. Reordering these blocks
		// shifts every later field.
		if ((factorCombinationType & FCT.T.value) == FCT.T.value) {
			// time factor
			bytes.writeString("%01d%s", timeFactorType, timeFactor);
			if (timeFactorType == 1) {
				// time slice mode.
				bytes.writeString("%02d", timeCycle);
			}
		}
		if ((factorCombinationType & FCT.C.value) == FCT.C.value) {
			// event factor
			bytes.writeString(eventFactor);
		}
		// The challenge is prefixed with its length in four digits, e.g. 8 chars gives "0008".
		if ((factorCombinationType & FCT.Q.value) == FCT.Q.value) {
			// challenge factor
			bytes.writeString("%04d%s", challengeFactor.length(), challengeFactor);
		}
		
		// The tail holds, in order: MAC flag, IV and MAC (both empty when the flag is 0), seed
		// byte count, seed, pad flag, then OTP length.
		bytes.writeString("%02X%s%s%03d%s%02X%02d",
				macFlagCipher, macIvCipher, macCipher, seedCipher.length()/2, seedCipher, padFlag, otpLength);
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandF7.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		ArrayList<String> ret = new ArrayList<>();
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		
		// Here the length is two chars and counts chars directly, not bytes as in F4, e.g. "06"
		// reads a 6-char OTP.
		int length = bytes.ReadInteger(2);
		if(length < 0) {
			Logger.appendError(ErrorCodes.FRMERR_FAILED, "Parse response failed.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
		}
		
		// A length beyond the remaining response is treated as a parse failure rather than a short
		// read.
		if(length > bytes.remainLength()) {
			Logger.appendError(ErrorCodes.FRMERR_FAILED, "Parse response failed.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
		}
		
		ret.add(bytes.ReadString(length));
		// Any bytes after the OTP go into the second entry. An empty string is used when none
		// remain.
		if(bytes.remainLength() > 0) {
			ret.add(bytes.ReadString());
		}else {
			ret.add(new String());
		}
		
		return ret;
	}
}
