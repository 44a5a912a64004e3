package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Session;

/**
 * Each method validates its arguments, packs a command frame, exchanges it with the device, logs
 * and throws TAException on a nonzero response code, and then parses fixed fields from the reply.
 */
public class HardLib extends BaseHardLib {
    
    /**
     * 消息鉴别码计算。
     * @param algType 算法标识
     * @param valueType MAC的值类型。{@code
     * 		00:指示标准单倍长密钥
     *		01:指示变种的双倍长密钥
     *		02:指示标准的双倍长密钥 
     *		10:指示标准变长MAC}
     * @param srcKeyType 计算MAC的源密钥类型。当计算MAC的源密钥采用密钥索引方式时此值有效。
     * 		当计算MAC的源密钥采用Key明文或Key密文方式时此值忽略。类型参见常量表。
     * @param srcKey MAC计算的源密钥。可有三种表达方式。
     * 		如果密钥采用索引方式，用十进制短整型数值表示其密钥索引。如果密钥采用Key密文方式，则用十六进制
     * 		字符串表示其Key密文。如果密钥采用分量方式，用半角符号“!”连接两个分量的十六进制字符串表示。
     * @param disperFactor 分散因子。字节类型属于HEX格式，长度为0或16字节的偶数倍。
     * @param sessionType 产生会话密钥方式标志。{@code
     * 		0:不产生新的会话密钥
     *		1:通过随机数产生会话密钥
     *		2:通过会话因子产生会话密钥(ANSI9.19方式)
     *		3:通过会话因子产生会话密钥(FIPS PUB 81方式)
     *		4:通过会话因子产生会话密钥(与TASS6080一致)
     *		5:通过会话因子产生会话密钥(ISO9807方式)}
     * @param sessionFactor 会话因子。不用时置空。
     * @param padFlag 补位标志。{@code
     * 		0:不补位
     *		1:补8000...00...00到8位位数的倍数
     *		2:使用00补位到8位位数的倍数
     * 		5:补16日期+00...00到8位位数的倍数
     * 		10:反重放标志 补20个固定字符+最大1023字节随机数
     * 		11:反重放标志 补8000...00...00+15字节时间标签+3字节流水号-以HEX形式}
     * @param inData 待做MAC运算的源数据。
     * @param IV 初始化向量。此特征仅对“01”和“03”的算法标识起作用。
     * 		此项字节类型属于HEX格式且长度为16或32字节。
     * @return 本组接口返回值中包括如下几项。
     * 		取清置位标志：根据加密机内SD[32-47]的标志位，对MAC值做奇偶校验清位和取位。
     * 		MAC值：加密机生成的MAC值。MAC长度“00”和“01”类型，为16字节或8字节，“10”类型为2字节-64字节。
     * 		取MAC值：指明加密机生成的MAC值，为会话密钥加密后的MAC值还是加密机直接生成的MAC值。
     * 			仅当产生会话密钥方式为ANSI9.19、FIPS或ISO9807方式时才有此项内容。
     * 		MAC值（IPEK加密）：指明由加密机产生的IPEK加密MAC值。仅当产生会话密钥方式为TASS方式时有此项内容。
     * @throws TAException
     */
    public String[] GenMAC_S0(int algType, int valueType, int srcKeyType, Object srcKey, String disperFactor, int sessionType,
    		String sessionFactor, int padFlag, byte[] inData, String IV) throws TAException{
    	
    	// srcKeyType is validated even when srcKey is a ciphertext and the device ignores the
    	// type.
    	if(!Driver.KeyType.hasValue(srcKeyType)){
    		Logger.appendError("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
    		throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
    	}
    	
        String srcKeyStr = null;
        if (srcKey instanceof Integer) {
            if(((Integer) srcKey) > 2048 || ((Integer) srcKey) < 1) {
            	Logger.appendError("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
            	throw new TAException("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
            }
            // An index becomes "K" plus four decimal digits, for example 7 gives "K0007". The
            // 1-2048 range keeps it at exactly four digits.
            srcKeyStr = String.format("K%04d", (Integer) srcKey);
        } else if (srcKey instanceof String) {
            srcKeyStr = (String)srcKey;
        } else {            
            Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
        }
    	
    	// An empty disperFactor is allowed. Otherwise its length must be a multiple of 16, and a
    	// null value throws NullPointerException here.
    	if(disperFactor.length() != 0 && disperFactor.length()%16 != 0){
    		Logger.appendError("Value of parameter disperFactor <null> Invalid.", disperFactor);
    		throw new TAException("Value of parameter disperFactor <null> Invalid.", disperFactor);
    	}
    	
    	if(sessionType < 0 || sessionType > 5) {
    		Logger.appendError("Value of parameter sessionType <%d> Invalid.", sessionType);
    		throw new TAException("Value of parameter sessionType <%d> Invalid.", sessionType);
    	}
    	
    	// sessionFactor must be 16 or 32 characters only for session types 1, 2 and 5. A null
    	// sessionFactor with those types throws NullPointerException.
    	if(sessionType == 1 || sessionType == 2 || sessionType == 5){
    		if(sessionFactor.length() != 16 && sessionFactor.length() != 32) {
    			Logger.appendError("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
                throw new TAException("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
    		}
    	}
    	
    	// Rejects 6-9 and anything above 11, so 0-5, 10 and 11 pass.
    	if((padFlag > 5 && padFlag < 10) || padFlag > 11){
    		Logger.appendError("Value of parameter padFlag <%d> Invalid.", padFlag);
    		throw new TAException("Value of parameter padFlag <%d> Invalid.", padFlag);
    	}
    	
    	if(inData == null || inData.length == 0){
    		Logger.appendError("Value of parameter inData <null> Invalid.", inData);
    		throw new TAException("Value of parameter inData <null> Invalid.", inData);
    	}
    	
    	// An IV of 16 or 32 characters is required only for algType 1 and 3. For every other
    	// algType it is replaced by an empty string, so a null IV is accepted there.
    	if(algType == 1 || algType == 3){
    		if(IV.length() != 16 && IV.length() != 32) {
    			Logger.appendError("Value of parameter IV <%s> Invalid.", IV);
                throw new TAException("Value of parameter IV <%s> Invalid.", IV);
    		}
    	}else{
    		IV = new String();
    	}
    	
    	Bytes bytes = null;
    	
    	// The two frame layouts differ only in that session types 1, 2 and 5 insert sessionFactor
    	// between sessionType and padFlag. Other types never send it.
    	if(sessionType != 1 && sessionType != 2 && sessionType != 5){
    		// inData length is sent as four hex digits before the raw bytes. For example, 300
    		// bytes gives "012C", then the data, then the IV text.
    		bytes = Driver.Commands.CommandS0.packageBuffer("%02d%02d%03X%s%02d%s%02d%02d%04X", 
    				algType, valueType, srcKeyType, srcKeyStr, (disperFactor.length()/32), disperFactor, sessionType, padFlag, inData.length);
    		bytes.writeBytes(inData);
    		bytes.writeString(IV);
    	}else{
    		
    		bytes = Driver.Commands.CommandS0.packageBuffer("%02d%02d%03X%s%02d%s%02d%s%02d%04X", 
    				algType, valueType, srcKeyType, srcKeyStr, (disperFactor.length()/32), disperFactor, sessionType, sessionFactor, padFlag, inData.length);
    		bytes.writeBytes(inData);
    		bytes.writeString(IV);
    	}
    	
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        final int rc = Driver.Commands.CommandS0.checkResponse(rsp);
        if(rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        
        String[] ret = new String[2];
        bytes = new Bytes(rsp);
        // This skips the four leading response bytes. printKey_A2 reads bytes 2-3 of its replies
        // as the two-character response code.
        bytes.setOffset(4);
        // Encodes the MAC length in bytes: a last digit of 0 means 16 bytes, any other last digit
        // is used directly. For example, valueType 00 or 10 gives 16 bytes and reads 32
        // characters, while 01 gives 1 byte and reads 2 characters.
        int macLen = valueType%10 == 0 ? 16 : valueType%10;
        ret[0] = bytes.ReadString(macLen * 2);
        if (ret[0] == null) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        // ret[1] holds whatever follows the MAC, or stays null when nothing does.
        if(bytes.remainLength() > 0){
        	ret[1] = bytes.ReadString();
        }
        
        return ret;
    }
    
    
    /**
     * 密钥导出。
     * @param keyType 密钥类型
     * @param zmkKey ZMK密钥，索引(int)或密文(String)
     * @param encKeyByLmk LMK加密的待导出密钥，索引(int)或密文(String)
     * @param keyFlag 密钥分量合成标志。{@code
     *			‘0‘:非派生单倍长密钥
     *			‘1‘:派生单倍长密钥
     *			‘2‘:双倍长密钥
     *			‘3‘:三倍长密钥}
     * @return 本组接口返回值中包括如下几项。
     * <p>
     * {@code
     *  keyByKey[0]:加密机返回的Key密文的十六进制字符串
     *	keyByKey[1]:Key密文的校验值}
     * @throws TAException
     */
    public String[] exportWorkKey_A8(int keyType, Object zmkKey, Object encKeyByLmk, char keyFlag) throws TAException {
        
    	if(!Driver.KeyType.hasValue(keyType)){
    		Logger.appendError("Value of parameter keyType <%#X> Invalid.", keyType);
    		throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
    	}
    	
        String zmkKeyStr = null;
        if (zmkKey instanceof Integer) {
            if(((Integer) zmkKey) > 2048 || ((Integer) zmkKey) < 1) {
            	Logger.appendError("Value of parameter zmkKeyIndex Invalid, between '1' and '2048'");
            	throw new TAException("Value of parameter zmkKeyIndex Invalid, between '1' and '2048'");
            }
            zmkKeyStr = String.format("K%04d", (Integer) zmkKey);
        } else if (zmkKey instanceof String) {
            // Ciphertext strings are forwarded as given, with no length or format check.
            zmkKeyStr = (String)zmkKey;
        } else {            
            Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
        }
    	
        String encKeyByLmkStr = null;
        if (encKeyByLmk instanceof Integer) {
            if(((Integer) encKeyByLmk) > 2048 || ((Integer) encKeyByLmk) < 1) {
            	Logger.appendError("Value of parameter encKeyByLmkIndex Invalid, between '1' and '2048'");
            	throw new TAException("Value of parameter encKeyByLmkIndex Invalid, between '1' and '2048'");
            }
            encKeyByLmkStr = String.format("K%04d", (Integer) encKeyByLmk);
        } else if (encKeyByLmk instanceof String) {
            encKeyByLmkStr = (String)encKeyByLmk;
        } else {            
            Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
        }
    	
        // keyType is sent as three hex digits, for example 0x00A gives "00A". Key strings are
        // passed through unchanged.
        Bytes bytes = Driver.Commands.CommandA8.packageBuffer("%03X%s%s%c", 
        		keyType, zmkKeyStr, encKeyByLmkStr, keyFlag);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        final int rc = Driver.Commands.CommandA8.checkResponse(rsp);
        if(rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        
        String[] ret = new String[2];
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // The key ciphertext is everything after the 4-byte header except the last 16 characters,
        // which are read next as the check value.
        ret[0] = bytes.ReadString(bytes.remainLength() - 16);
        if (ret[0] == null) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        ret[1] = bytes.ReadString();
        if (ret[0] == null || ret[1].length() != 16) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }

        return ret;
    }
    
    /**
     * 密钥导入。
     * @param keyType 密钥类型
     * @param zmkKey ZMK密钥，索引(int)或密文(String)
     * @param encKeyByZmk ZMK加密的待导入密钥，索引(int)或密文(String)
     * @param keyFlag 密钥分量合成标志。{@code
     *			‘0‘:非派生单倍长密钥
     *			‘1‘:派生单倍长密钥
     *			‘2‘:双倍长密钥
     *			‘3‘:三倍长密钥}
     * @param keyStorFlag 密钥存储标志，为'K'时按keyIndex和keyLabel存储
     * @param keyIndex 密钥索引，1到2048，仅keyStorFlag为'K'时使用
     * @param keyLabel 密钥标签，最长16位，仅keyStorFlag为'K'时使用
     * @return 本组接口返回值中包括如下几项。{@code
     * 		keyByLmk:	加密机产生Key密文的十六进制字符串
     *		keyCv：		Key密文的校验值}
     * @throws TAException
     */
    public String[] importWorkKey_A6(int keyType, Object zmkKey, Object encKeyByZmk, char keyFlag, 
    		char keyStorFlag, int keyIndex, String keyLabel) throws TAException{
    	
    	if(!Driver.KeyType.hasValue(keyType)){
    		Logger.appendError("Value of parameter keyType <%#X> Invalid.", keyType);
    		throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
    	}
    	
    	String zmkKeyStr = null;
        if (zmkKey instanceof Integer) {
            if(((Integer) zmkKey) > 2048 || ((Integer) zmkKey) < 1) {
            	Logger.appendError("Value of parameter zmkKeyIndex Invalid, between '1' and '2048'");
            	throw new TAException("Value of parameter zmkKeyIndex Invalid, between '1' and '2048'");
            }
            zmkKeyStr = String.format("K%04d", (Integer) zmkKey);
        } else if (zmkKey instanceof String) {
            zmkKeyStr = (String)zmkKey;
        } else {            
            Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
        }
    	
        String encKeyByZmkStr = null;
        if (encKeyByZmk instanceof Integer) {
            if(((Integer) encKeyByZmk) > 2048 || ((Integer) encKeyByZmk) < 1) {
            	Logger.appendError("Value of parameter encKeyByZmkIndex Invalid, between '1' and '2048'");
            	throw new TAException("Value of parameter encKeyByZmkIndex Invalid, between '1' and '2048'");
            }
            encKeyByZmkStr = String.format("K%04d", (Integer) encKeyByZmk);
        } else if (encKeyByZmk instanceof String) {
            encKeyByZmkStr = (String)encKeyByZmk;
        } else {            
            Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
        }
        
        // keyIndex and keyLabel are checked and sent only when storing under 'K'. A null keyLabel
        // in that case throws NullPointerException.
        if(keyStorFlag == 'K') {
        	
        	if(keyIndex > 2048 || keyIndex < 1){
        		Logger.appendError("Value of parameter keyIndex <%d> Invalid.", keyIndex);
        		throw new TAException("Value of parameter keyIndex <%d> Invalid.", keyIndex);
        	}
        	if(keyLabel.length() > 16){
        		Logger.appendError("Value of parameter keyLabel <%s> Invalid.", keyLabel);
        		throw new TAException("Value of parameter keyLabel <%s> Invalid.", keyLabel);
        	}
        }
        
        Bytes bytes = null;
        
        if(keyStorFlag == 'K'){
        	
        	// The label length is sent as two decimal digits before the label. For example,
        	// "MYKEY" gives "05MYKEY" after the four-digit index.
        	bytes = Driver.Commands.CommandA6.packageBuffer("%03X%s%s%c%c%04d%02d%s", 
        			keyType, zmkKeyStr, encKeyByZmkStr, keyFlag, keyStorFlag, keyIndex, keyLabel.length(), keyLabel);
        }else{
        	bytes = Driver.Commands.CommandA6.packageBuffer("%03X%s%s%c", 
        			keyType, zmkKeyStr, encKeyByZmkStr, keyFlag);
        }

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        final int rc = Driver.Commands.CommandA6.checkResponse(rsp);
        if(rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        
        String[] ret = new String[2];
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        ret[0] = bytes.ReadString(bytes.remainLength() - 16);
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
  
    /**
     * 装载打印格式。
     * @param data 打印格式名称数据{@code 
     * 		如 Format00>Format01....
     * 		格式名称长度最长12位>格式名称长度最长12位}
     * @return loadPrintFormatReturnValue:打印格式名称个数
     * @throws TAException
     */
    public String[] loadPrintFormat_PA(String data) throws TAException{  
    	
    	// An empty data string is rejected, and a null one throws NullPointerException.
    	if(data.length() == 0 ){
    		Logger.appendError("Value of parameter data <%s> Invalid.", data);
    		throw new TAException("Value of parameter data <%s> Invalid.", data);
    	}
    	
    	Bytes bytes = Driver.Commands.CommandPA.packageBuffer("%s", data);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        final int rc = Driver.Commands.CommandPA.checkResponse(rsp);
        if(rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        
        bytes = new Bytes(rsp);
        // The reply after the two leading bytes must be exactly two characters: the count of
        // loaded format names.
        bytes.setOffset(2);
        String[] ret = new String[1];
        ret[0] = bytes.ReadString();  
        if(ret[0] == null || ret[0].length() != 2) {
        	Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
        }
        
        return ret;
    }
    
    /**
     * 打印密钥。
     * @param keyType 密钥类型
     * @param cipherByLmk LMK加密的密钥密文
     * @param printFields 
     * 		keyType不等于000和5027:
     * 			PrintFields[0]:密钥保管人姓名
     * 			PrintFields[1]:发行日期
     * 			PrintFields[2]:成份个数
     * 		keyType等于000或5027:
     * 			PrintFields[0]:密钥保管人姓名
     * 			PrintFields[1]:发行日期
     * 			PrintFields[2]:成份个数
     * 			PrintFields[3]:密钥指数
     * 			PrintFields[4]:Key的编号
     * @return printKeyReturnValue:Key密文的校验值
     * @throws TAException
     */
    public String NF_printKeyLetter(int keyType, String cipherByLmk, String... printFields) throws TAException {
    	    	
    	if(!Driver.KeyType.hasValue(keyType)){
    		Logger.appendError("Value of parameter keyType <%#X> Invalid.", keyType);
    		throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
    	}
    	
    	if(cipherByLmk == null){
    		Logger.appendError("Value of parameter cipherByLmk <null> Invalid.");
    		throw new TAException("Value of parameter cipherByLmk <null> Invalid.");
    	}
    	    	
    	Bytes bytes = Driver.Commands.CommandNF.packageBuffer("%03X%s", keyType, cipherByLmk);
    	
    	// Fields are joined with ';' and no trailing separator, for example {"A","B","C"} gives
    	// "A;B;C". With no fields, nothing follows the ciphertext.
    	for (int i = 0; i < printFields.length; i++) {
    		if(i+1 == printFields.length){
    			bytes.writeString("%s", printFields[i]);
    		}else{
    			bytes.writeString("%s", printFields[i]);
    			bytes.writeString("%c", ';');
    		}
		}
    	
        byte[] msg = bytes.getBytes();
        // This uses an explicit session rather than buffSwap, because the device sends two replies
        // on one connection and both must be read before closing.
        Session s = comm.openSession();
        s.bufferWrite(msg);
        byte[] rsp = s.bufferRead();
        
        String ret = null;
        
        int rc = 0;
        
        rc = Driver.Commands.CommandNF.checkResponse(rsp);
        if(rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        ret = bytes.ReadString();
        if(ret == null || ret.length() != 8){
        	Logger.appendError("Response Buffer abnormal.");
        	throw new TAException("Response Buffer abnormal.");
        }
        
        // the device sends a second response once printing is finished
        rsp = s.bufferRead();
        comm.closeSession(s);
        // The completion reply is checked against CommandNFr, not CommandNF.
        rc = Driver.Commands.CommandNFr.checkResponse(rsp);
        if(rc != 0){
        	Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        
        return ret;
    }

    /**
     * 生成并打印密钥。
     * @param keyType 密钥类型
     * @param keyFlag 密钥分量合成标志
     * @param printFields 打印域，以';'连接后发送
     * @return 本组接口返回值中包括如下几项。{@code
     * 		ret[0]:A2响应码
     * 		ret[1]:Key密文
     * 		ret[2]:Key密文的校验值
     * 		ret[3]:打印完成响应码}
     * @throws Exception
     */
    public String[] printKey_A2(int keyType, char keyFlag, String... printFields) throws Exception {
    	
    	if(!Driver.KeyType.hasValue(keyType)){
    		Logger.appendError("Value of parameter keyType <%#X> Invalid.", keyType);
    		throw new TAException("Value of parameter keyType <%#X> Invalid.", keyType);
    	}
    	
    	StringBuilder strb = new StringBuilder();
    	for (String arg : printFields) {
    		strb.append(arg + ";");
    	}
    	// This drops the trailing ';' so that {"A","B"} is sent as "A;B". With no printFields the
    	// builder is empty, and deleteCharAt(-1) throws StringIndexOutOfBoundsException.
    	strb.deleteCharAt(strb.length()-1);
    	
    	Bytes bytes = Driver.Commands.CommandA2.packageBuffer("%03X%c%s", keyType, keyFlag, strb);

        int rc;

        byte[] msg = bytes.getBytes();
        Session s = comm.openSession();
        s.bufferWrite(msg);
        byte[] rsp = s.bufferRead();
        
        String[] ret = new String[4];
        
        rc = Driver.Commands.CommandA2.checkResponse(rsp);
        if(rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(2);
        ret[0] = bytes.ReadString(2);
        if (ret[0] == null || ret[0].length() != 2) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }        
        // The ciphertext must be 16, 33 or 49 characters long. The final 8 characters are left for
        // the check value.
        ret[1] = bytes.ReadString(bytes.remainLength() - 8);
        if (ret[1] == null || (ret[1].length() != 16 && ret[1].length() != 33 && ret[1].length() != 49)) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        ret[2] = bytes.ReadString();
        if(ret[2] == null || ret[2].length() != 8){
        	Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
        }
        
        // The print-completion reply is read only when the A2 code is "00". Otherwise rsp still
        // holds the A2 reply, and that reply is what the AY check below examines.
        if(ret[0].equals("00")){
        	rsp = s.bufferRead();
        }
        comm.closeSession(s);
        
        rc = Driver.Commands.CommandAY.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        
        bytes = new Bytes(rsp);
        bytes.setOffset(2);
        // ret[3] is the two-character code from the print-completion reply.
        ret[3] = bytes.ReadString(2);
        if (ret[0] == null || ret[0].length() != 2) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }

        return ret;
    }
    
}
