package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

/**
 * Each command method validates its arguments, packs one device command, exchanges it, and parses
 * the fixed-position reply.
 */
public class HardLib extends BaseHardLib {

	/**
	 * 因子组合类型
	 */
	private enum FCT{
		/**
		 * Bit flags for the OTP factors, combined by OR in factorCombinationType.
		 */
		T(0x01),C(0x02),Q(0x04);
		FCT(int value){this.value = value;}
		int value;
		static boolean suportable(int value){
			// A mask is accepted only if it has the T or C bit set. This rejects 0 and Q-only (4).
			if(   ((T.value & value)<=0) 
			   && ((C.value & value)<=0)) return false; 
			return true;
		}
		static int toHsmType(int value){
			int ret = 0;
			// Maps the bitmask to the device's combination code: T=1, C=2, T|C=3, T|Q=4, C|Q=5,
			// T|C|Q=6. Any other mask, including Q alone, maps to 0.
			if(value == T.value) 					ret = 1;
			else if(value == C.value)               ret = 2;
			else if(value == (T.value | C.value))   ret = 3;
			else if(value == (T.value | Q.value))   ret = 4;
			else if(value == (C.value | Q.value))	ret = 5;
			else if(value == (T.value | C.value | Q.value))   
				                                    ret = 6;
			return ret;
		}
	}
	
	/**
	 * Transform Algorithm Defination.
	 */
	protected enum TransformAlg{
		/**
		 * The values are the algorithm codes sent to the device as one hex digit. Codes 7 and 8
		 * are not defined, so has() rejects them.
		 */
		TA_SM3(0),TA_SHA1(1),TA_SHA256(2),TA_HMAC_SM3(3),TA_HMAC_SHA1(4),
		TA_HMAC_SHA256(5),TA_SM4_CBC_MAC(6),TA_NOTRANSFORM(9);
		
		TransformAlg(int v) { this.value = v; }
		int value;
		
		static boolean has(int v){
			for(TransformAlg ta: TransformAlg.values()){
				if(v == ta.value) return true;
			}
			return false;
		}
	}
					
	/**
	 * 验证口令(OTP)的合法性。
	 *
	 * @param keyType 密钥类型
	 * @param key 密钥索引(1~2048)或密钥字符串
	 * @param deriveFactor 分散因子，长度为32的倍数，最多8次分散；为null时不分散
	 * @param transformAlg 变换算法：0-SM3，1-SHA1，2-SHA256，3-HMAC-SM3，4-HMAC-SHA1，
	 *                     5-HMAC-SHA256，6-SM4-CBC-MAC，9-无变换
	 * @param transformFactor 变换因子(1~1024字节)，transformAlg为9时不传输
	 * @param transformIV 变换初始化向量(32字符)，transformAlg为6时传输
	 * @param otpType 口令类型
	 * @param factorCombinationType 因子组合类型，1-T，2-C，4-Q，值为单独类型或类型的组合，须包含T或C
	 * @param timeWindow 时间窗口值(0~127)，包含时间因子时使用
	 * @param timeFactorType 时间因子类型，为1时传输周期
	 * @param timeFactor 基准时间因子(16字符)
	 * @param timeCycle 周期(1~60)，时间因子类型为1时使用
	 * @param timeOffset 时间偏移值，负值以1000+|n|传输，正值以2000+n传输
	 * @param eventWindow 事件窗口值(0~10)，包含事件因子时使用
	 * @param eventFactor 初始事件因子(8字符)
	 * @param challengeFactor 挑战因子(4~255字符)，包含Q时使用
	 * @param macFlagCipher 0-不校验MAC，1-校验MAC
	 * @param macIvCipher MAC初始化向量(32字符)，macFlagCipher为1时传输
	 * @param macCipher MAC值(至少4字符，右补0至32字符)，macFlagCipher为1时传输
	 * @param seedCipher 种子密文(偶数长度)
	 * @param padFlag 补位方式
	 * @param otp 口令OTP值(4~10字符)
	 * @return [时间因子同步值, 事件因子同步值]，0表示无需同步
	 * @throws TAException
	 */
	public ArrayList<Integer> F8_verifyOtp(int keyType,
			Object key,
			String deriveFactor,
			int transformAlg,
			byte[] transformFactor,
			String transformIV,
			int otpType,
			int factorCombinationType,
			int timeWindow,
			int timeFactorType,
			String timeFactor,
			int timeCycle,
			int timeOffset,
			int eventWindow,
			String eventFactor,
			String challengeFactor,
			int macFlagCipher,
			String macIvCipher,
			String macCipher,
			String seedCipher,
			int padFlag,
			String otp) throws TAException {
		//参数检查
		//key Type
		if(!Driver.KeyType.hasValue(keyType)){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter keyType <%#X> Invalid.",keyType));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter keyType <%#X> Invalid.",keyType));
		}
		
		//key
		String keyStr = null;
		if(key instanceof Integer){
			if(((int)key)>2048 || ((int)key)<1){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter key Invalid, between '+SJJ1310.MININDEX_SYMMKEY+' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter key Invalid, between '+SJJ1310.MININDEX_SYMMKEY+' and '2048'");
			}
			// An integer index is sent as "K" plus four digits, so 7 becomes "K0007".
			keyStr = String.format("K%04d",(int)key);
		} else if (key instanceof String) {
			keyStr = (String)key;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		
		// derive factor 
		int deriveTimes = 0;	// 分散次数
		if(deriveFactor != null){
			// Each derivation uses 32 characters, so a 64-character factor means 2 derivations.
			// The limit is 8 derivations, or 256 characters. An empty string gives 0 derivations.
			deriveTimes = deriveFactor.length() / 32;
			if(deriveFactor.length()%32 != 0 || deriveTimes>8){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Length of deriveFactor <%d> Invalid.",deriveFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Length of deriveFactor <%d> Invalid.",deriveFactor.length()));
			}
		} else {
			// Replacing null with "" keeps the "%s" field empty, and the derivation count is then
			// sent as "00".
			deriveFactor = "";
		}
		
		// 变换算法、变换因子
		if(!TransformAlg.has(transformAlg)){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					String.format("Value of transformAlg <%d> Invalid.",transformAlg));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					String.format("Value of transformAlg <%d> Invalid.",transformAlg));
		}
		// With no transform, the factor and IV are neither checked nor sent. The packaging step
		// below depends on the same condition.
		if(transformAlg != TransformAlg.TA_NOTRANSFORM.value ){
			if( transformFactor==null || transformFactor.length < 1 ||
					transformFactor.length > 1024){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Parameter transformFactor <"+transformFactor+"> Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Parameter transformFactor <"+transformFactor+"> Invalid.");
			}
			// The IV is only required for SM4-CBC-MAC, and only then is it written after the
			// factor.
			if(transformAlg==TransformAlg.TA_SM4_CBC_MAC.value && (transformIV == null||transformIV.length()!=32) ){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Parameter transformIV <"+transformIV+"> Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Parameter transformIV <"+transformIV+"> Invalid.");
			}
		}
		
		// 因子组合类型
		if(!FCT.suportable(factorCombinationType)){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of factorCombinationType <%#02X> Invalid.",factorCombinationType));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of factorCombinationType <%#02X> Invalid.",factorCombinationType));
		}
		// Time window, time factor and cycle are checked only when the T bit is present. Otherwise
		// they are neither validated nor sent.
		if( (factorCombinationType & FCT.T.value) > 0){
			if(timeWindow<0||timeWindow>127){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of timeWindow <%d> Invalid.",timeWindow));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of timeWindow <%d> Invalid.",timeWindow));
			}
			if(timeFactor==null||timeFactor.length()!=16){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of timeFactor <"+timeFactor+"> Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of timeFactor <"+timeFactor+"> Invalid.");
			}
			// The cycle is validated only for time factor type 1, matching the condition under
			// which it is written.
			if(timeFactorType==1&&(timeCycle<1||timeCycle>60)){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of timeCycle <"+timeCycle+"> Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of timeCycle <"+timeCycle+"> Invalid.");
			}
		}
		// Event window and factor are checked only when the C bit is present.
		if((factorCombinationType & FCT.C.value) >0 ){
			if(eventWindow<0||eventWindow>10){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of timeWindow <%d> Invalid.",eventWindow));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of timeWindow <%d> Invalid.",eventWindow));
			}
			if(eventFactor==null||eventFactor.length()!=8){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of eventFactor <"+eventFactor+"> Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of eventFactor <"+eventFactor+"> Invalid.");
			}
		}
		// The challenge factor length (4..255) goes out as four decimal digits before the text.
		if((factorCombinationType & FCT.Q.value) == FCT.Q.value){
			if(challengeFactor==null||(challengeFactor.length()<4||challengeFactor.length()>255)){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of challengeFactor <"+challengeFactor+"> Invalid.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of challengeFactor <"+challengeFactor+"> Invalid.");
			}
		}
		
		// MAC校验参数
		switch(macFlagCipher){
		case 0:
			// With MAC checking off, the IV and MAC become empty strings, so those fields add
			// nothing to the message. Only the flag "00" is written.
			macIvCipher = new String();
			macCipher = new String();
			break;
		case 1:	// MAC值右补0至32字符再传输
			if(macIvCipher==null||macIvCipher.length()!=32){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of parameter macIvCipher  <%s> Invalid.",macIvCipher));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of parameter macIvCipher  <%s> Invalid.",macIvCipher));
			}
			if(macCipher==null||macCipher.length()<4){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of parameter macCipher  <%s> Invalid.",macCipher));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of parameter macCipher  <%s> Invalid.",macCipher));
			}
			// Right-pads the MAC with '0' to exactly 32 characters, so "ABCD" becomes "ABCD"
			// followed by 28 zeros. A MAC longer than 32 characters is cut to its first 32.
			macCipher = (macCipher+"00000000000000000000000000000000").substring(0,32);		
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter macFlagCipher  <%d> Invalid.",macFlagCipher));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter macFlagCipher  <%d> Invalid.",macFlagCipher));
		}

		if(seedCipher==null|| seedCipher.length()%2 !=0){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of seedCipher <"+seedCipher+"> Invalid.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of seedCipher <"+seedCipher+"> Invalid.");
		}
	
		if(padFlag<0 && padFlag>5 && padFlag<10 && padFlag>11){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter padFlag <%d> Invalid.",padFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter padFlag <%d> Invalid.",padFlag));
		}
		if(otp.length()>10||otp.length()<4){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					String.format("Length of parameter otp <%d> Invalid.",otp.length()));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					String.format("Length of parameter otp <%d> Invalid.",otp.length()));
		}
		
		//组装报文
		Bytes bytes = Driver.Commands.CommandF8.packageBuffer("%03X%s%02X%s%01X",keyType,keyStr,
				deriveTimes,deriveFactor, transformAlg);
		//判断算法
		if(transformAlg != TransformAlg.TA_NOTRANSFORM.value){
			// The factor length goes out as four decimal digits, which 1..1024 always fits.
			bytes.writeString("%04d", transformFactor.length);
			bytes.appendBuffer(transformFactor);
			if(transformAlg == TransformAlg.TA_SM4_CBC_MAC.value){
				bytes.writeString(transformIV);
			}
		}
		//口令类型、因子组合类型
		bytes.writeString("%01X%01X", otpType, FCT.toHsmType(factorCombinationType));
		// Field order after the combination code is fixed: time block, then event block, then
		// challenge block, each present only if its bit is set.
		if( (factorCombinationType & FCT.T.value) == FCT.T.value){
			bytes.writeString("%03d%01d%s",timeWindow, timeFactorType, timeFactor);
			if(timeFactorType == 1){ bytes.writeString("%02d",  timeCycle); }
			// 偏移值编码：负值为1000+|n|，正值为2000+n
			if(timeOffset < 0){
				// Offset encoding for the wire: a negative offset becomes 1000+|n| and a positive
				// one 2000+n, so -5 is sent as "1005" and 7 as "2007". Zero is left as is and is
				// sent as "0000".
				timeOffset = (-1)*timeOffset + 1000;
			}else if(timeOffset > 0){
				timeOffset = timeOffset + 2000;
			}
			bytes.writeString("%04d",timeOffset);
		}
		if( (factorCombinationType & FCT.C.value) == FCT.C.value){
			bytes.writeString("%03d%s", eventWindow, eventFactor);
		}
		if( (factorCombinationType & FCT.Q.value)==FCT.Q.value){
			bytes.writeString("%04d%s",challengeFactor.length(), challengeFactor);
		}
		// The seed length is sent in bytes, half its character count, so a 32-character seed is
		// sent as "016". The OTP length goes as two digits, which 4..10 fits.
		bytes.writeString("%02X%s%s%03d%s%02X%02d%s",
				macFlagCipher,macIvCipher,macCipher,
				(seedCipher.length()/2),seedCipher,
				padFlag,otp.length(),otp);
		
		//发送报文
		byte[] msg = bytes.getBytes();
		// Sends the packed command to the device and waits for its reply. A nonzero code from
		// checkResponse is raised with the device's error mapping.
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandF8.checkResponse(rsp);
		if(rc != 0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		//解析响应
		ArrayList<Integer> ret = new ArrayList<Integer>();
		bytes = new Bytes(rsp);
		// Response fields begin after the first 4 bytes.
		bytes.setOffset(4); //4 检错
		int value = 0;
		// The first response field is the time-factor sync value. A flag digit of 0 means no sync.
		// 1 is followed by a three-digit positive value, and 2 by a three-digit value that is
		// returned negated, so "2015" yields -15. Any other flag fails the call.
		switch(bytes.ReadInteger(1)){
		case 0:
			ret.add(0);
			break;
		case 1:
			value = bytes.ReadInteger(3);
			if(value < 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
			ret.add(value);
			break;
		case 2:
			value = bytes.ReadInteger(3);
			if(value < 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
			ret.add(value * -1);
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
		}
		// The second response field is the event-factor sync value, with the same flag and
		// three-digit layout as the time field.
		switch(bytes.ReadInteger(1)){
		case 0:
			ret.add(0);
			break;
		case 1:
			value = bytes.ReadInteger(3);
			if(value < 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
			ret.add(value);
			break;
		case 2:
			value = bytes.ReadInteger(3);
			if(value < 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
			ret.add(value * -1);
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Parse response failed.");
		}
		return ret;
	}
	
	/**
	 * 导出三把工作密钥。<br>
	 * 返回三组加密后的工作密钥及其密钥校验值。
	 *
	 * @param encAlgModel 加密算法模式
	 * @param proKey 保护密钥，密钥索引(1~2048)或密钥字符串
	 * @param exportKey 导出密钥，密钥索引(1~2048)或密钥字符串
	 * @param keyData 密钥数据(12字符)
	 * @param cardCounter 卡计数器(4字符)
	 * @return String[3][2]，3个密钥，每个为[密钥值(32字符), 校验值(16字符)]
	 * @throws TAException
	 */
	public String[][] G1_exportThreeKey(int encAlgModel, Object proKey, 
			Object exportKey, String keyData, String cardCounter) throws TAException {
		String proKeyStr = null;
		if(proKey instanceof Integer){
			if(((int)proKey)>2048 || ((int)proKey)<1){
				Logger.appendError("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			proKeyStr = String.format("K%04d",((int)proKey));
		} else if(proKey instanceof String) {
			proKeyStr = (String) proKey;
		} else {
			Logger.appendError("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		
		String exportKeyStr = null;
		if(exportKey instanceof Integer){
			if(((int)exportKey)>2048 || ((int)exportKey)<1){
				Logger.appendError("Value of parameter exportKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter exportKey Invalid, between '1' and '2048'");
			}
			exportKeyStr = String.format("K%04d",((int)exportKey));
		} else if (exportKey instanceof String) {			
			exportKeyStr = (String) exportKey;
		} else {
			Logger.appendError("Type of parameter exportKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter exportKey Invalid, 'int' or 'String'.");
		}
		
		
		if(keyData.length()!=12){
			Logger.appendError("Length of parameter keyData <%d> Invalid.",keyData.length());
			throw new TAException("Length of parameter keyData <%d> Invalid.",keyData.length());
		}
		if(cardCounter.length()!=4){
			Logger.appendError("Kength of parameter cardCounter <%d> Invalid.",cardCounter.length());
			throw new TAException("Length of parameter cardCounter <%d> Invalid.",cardCounter.length());
		}
		
		// The algorithm mode is written as two decimal digits ahead of the two key fields, key
		// data and counter.
		Bytes bytes = Driver.Commands.CommandG1.packageBuffer("%02d%s%s%s%s",
				encAlgModel, proKeyStr, exportKeyStr, keyData, cardCounter);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandG1.checkResponse(rsp);
		if(rc != 0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		//三组：密钥值(32)、校验值(16)
		String[][] ret = new String[3][2];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The reply holds three consecutive pairs: a 32-character key followed by a 16-character
		// check value, 144 characters in all after the offset. A short read on any field fails the
		// whole call.
		for(int i=0;i<=2;i++){
			ret[i][0] = bytes.ReadString(32);
			if(ret[i][0].length() != 32){
				Logger.appendError("Response Buffer abnormal.");
				throw new TAException("Response Buffer abnormal.");
			}
			ret[i][1] = bytes.ReadString(16);
			if(ret[i][1].length() != 16){
				Logger.appendError("Response Buffer abnormal.");
				throw new TAException("Response Buffer abnormal.");
			}
		}
		return ret;
	}
	
	/**
	 * 生成随机密钥。<br>
	 *
	 * @param keyType 密钥类型
	 * @param keyFlag 密钥长度标志/子类型 
	 * @param keyStoreFlag 密钥存放标志，K：存放到表管理器，其他：不保存
	 * @param keyIndex 存放位置(1~2048)，keyStoreFlag为K时使用
	 * @param keyTag 用户自定义密钥标识(最长16字符)，keyStoreFlag为K时使用
	 * @return [密钥值，密钥校验值]
	 * @throws TAException
	 */
	public String[] KR_genRandomKey(int keyType, char keyFlag, 
			 char keyStoreFlag, int keyIndex, String keyTag) throws TAException {
		// keyType
		if( !Driver.KeyType.hasValue(keyType) ){
			Logger.appendError("Value of parameter keyType <%d> Invalid.",keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid.",keyType);
		}
		
		// destiny
		if( keyStoreFlag == 'K' ){
			//keyIndex
			if(keyIndex<1 || keyIndex > 2048){
				Logger.appendError("Value of parameter keyIndex Invalid.<%d>",keyIndex);
				throw new TAException("Value of parameter keyIndex Invalid.<%d>",keyIndex);
			}
			
			//keyTagLen
			if(keyTag.length()>16){
				Logger.appendError("Length of parameter keyTag Invalid.<%d>",keyTag.length());
				throw new TAException("Length of parameter keyTag Invalid.<>%d",keyTag.length());
			}
		}
		
		
		//pakage command buffer
		Bytes bytes = null;
		// When keyStoreFlag is not 'K', only type and flag are sent, and index and tag are neither
		// validated nor packed.
		if(keyStoreFlag != 'K'){
				bytes = Driver.Commands.CommandKR.packageBuffer(
						"%03X%c", keyType,keyFlag);
		}else{
				// Storing sends the index as four digits and the tag length as two, so a
				// 16-character tag limit fits.
				bytes = Driver.Commands.CommandKR.packageBuffer(
						"%03X%c%c%04d%02d%s",
						keyType,keyFlag,keyStoreFlag,keyIndex,keyTag.length(),keyTag);
		}
		
		//process:communicate with device.
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandKR.checkResponse(rsp);
		if(rc != 0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		//解析响应
		String[] ret = new String[2];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The key value is everything except the trailing 16-character check value, so its length
		// follows whatever key length the device returns.
		ret[0] = bytes.ReadString(bytes.remainLength()-16);	//密钥值
		if(ret[0] == null){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret[1] = bytes.ReadString();						//密钥校验值
		if(ret[1] == null || ret[1].length()!=16){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}
}
