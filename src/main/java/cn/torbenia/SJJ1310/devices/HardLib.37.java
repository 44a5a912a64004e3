package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps device commands HC, HA, MI, MA, MC, UQ, MS, T2 and T3. Each method builds a request with
 * the matching Driver.Commands packager, swaps it over comm and checks the return code. It then
 * reads the fields after a fixed offset. A nonzero code is logged and thrown as TAException before
 * anything is parsed.
 */
public class HardLib extends BaseHardLib {

    /**
     * 
     * <b>
     * 
     * 功能描述：产生随机的ZMK并使用LMK加密
     * 
     * <br>
     * 
     * <br>
     * 
     * </b>
     * 
     * 参数说明：<br>
     * 
     * <br>
     * 
     * @param keySynTept
     * 
     *            	同步参数
     * 
     * <br>
     * 
     * <br>
     * 
     * 返回值：<br>
     * 
     * <br>
     * @throws TAException 
     * @return 参考plainTMK信息索引
     * 				示例tmkKeyIdx[0]:密钥索引号	tmkKeyIdx[1]:密钥密文（LMK加密）	tmkKeyIdx[2]:密钥校验值
     * 
     */  

    
    public String[] HC_makeOneTMK(Object tmkCipher,char KeyAlgZMK,char keyAlgLMK, int keySynTept) throws TAException{
    	String KeyStr = null;

        // An Integer key index must be 1 to 2048 and is sent as "K" plus four digits, so 7 becomes
        // "K0007". A String is sent unchanged, with no check on its length or content. Any other
        // type, including null, is rejected.
        if (tmkCipher instanceof Integer) {
            if (((Integer) tmkCipher).intValue() > 2048 || ((Integer) tmkCipher).intValue() < 1) {
                Logger.appendError("Value of parameter tmkCipher Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter tmkCipher Invalid, between '1' and '2048'");
            }
            KeyStr = String.format("K%04d", (Integer) tmkCipher);
        } else if (tmkCipher instanceof String) {
        	KeyStr = (String) tmkCipher;
        } else {
            Logger.appendError("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
        }

        // keySynTept selects how the response is split below, so only 0 and 1 are accepted.
        if (keySynTept != 1 && keySynTept != 0) {
            Logger.appendError("Value of parameter keySynTept <%d> Invalid.", keySynTept);
            throw new TAException("Value of parameter keySynTept <%d> Invalid.", keySynTept);
        }

    	// The ";" separates the key field from the two algorithm characters and the sync digit.
    	Bytes bytes = Driver.Commands.CommandHC.packageBuffer("%s%s%c%c%d",KeyStr,";",KeyAlgZMK,keyAlgLMK,keySynTept);
    	byte[] msg = bytes.getBytes();
 
    	System.out.println("cmd = "+new String(msg));
        byte[] rsp = comm.buffSwap(msg);
        
        int rc =Driver.Commands.CommandHC.checkResponse(rsp);
      
        //tmkKeyIdx[0]:密钥索引号	tmkKeyIdx[1]:密钥密文（LMK加密）	tmkKeyIdx[2]:密钥校验值
        String[] result = new String[3];  

        // The return code is checked before any field is read, so a failed response never reaches
        // the substring split.
        if(rc!=0){
        	Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        
        String tempStr= bytes.ReadString();
		// The reply is split by a fixed tail length: 16 characters for keySynTept 0 and 6 for
		// keySynTept 1. The rest is cut into two halves. For a 48-character reply with keySynTept
		// 0, len is 32, giving [0..16), [16..32) and the last 16. An odd len puts the extra
		// character in the second field. The reply must be at least as long as the tail, or
		// substring throws StringIndexOutOfBoundsException.
		if (keySynTept == 0) {
			int len = tempStr.length() - 16;
			result[0] = tempStr.substring(0, len / 2);
			result[1] = tempStr.substring(len / 2, len);
			result[2] = tempStr.substring(len);
		}else if (keySynTept == 1) {
			int len = tempStr.length() - 6;
			result[0] = tempStr.substring(0, len / 2);
			result[1] = tempStr.substring(len / 2, len);
			result[2] = tempStr.substring(len);
		}
		
        if (result.length == 0) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        return result;
    }
    
    /**
     * Uses the same request and response layout as HC_makeOneTMK, sent as command HA. Keep the two
     * in step when changing either.
     */
    public String[] HA_makeOneTAK(Object tmkCipher,char KeyAlgZMK,char keyAlgLMK, int keySynTept) throws TAException{
    	String KeyStr = null;

        if (tmkCipher instanceof Integer) {
            if (((Integer) tmkCipher).intValue() > 2048 || ((Integer) tmkCipher).intValue() < 1) {
                Logger.appendError("Value of parameter tmkCipher Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter tmkCipher Invalid, between '1' and '2048'");
            }
            KeyStr = String.format("K%04d", (Integer) tmkCipher);
        } else if (tmkCipher instanceof String) {
        	KeyStr = (String) tmkCipher;
        } else {
            Logger.appendError("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter zmkCipher Invalid, 'int' or 'String'.");
        }

        if (keySynTept != 1 && keySynTept != 0) {
            Logger.appendError("Value of parameter keySynTept <%d> Invalid.", keySynTept);
            throw new TAException("Value of parameter keySynTept <%d> Invalid.", keySynTept);
        }

    	Bytes bytes = Driver.Commands.CommandHA.packageBuffer("%s%s%c%c%d",KeyStr,";",KeyAlgZMK,keyAlgLMK,keySynTept);
    	byte[] msg = bytes.getBytes();
 
    	System.out.println("cmd = "+new String(msg));
        byte[] rsp = comm.buffSwap(msg);
        
        int rc =Driver.Commands.CommandHA.checkResponse(rsp);
      
        //tmkKeyIdx[0]:密钥索引号	tmkKeyIdx[1]:密钥密文（LMK加密）	tmkKeyIdx[2]:密钥校验值
        String[] result = new String[3];  

        if(rc!=0){
        	Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        
        String tempStr= bytes.ReadString();
		if (keySynTept == 0) {
			int len = tempStr.length() - 16;
			result[0] = tempStr.substring(0, len / 2);
			result[1] = tempStr.substring(len / 2, len);
			result[2] = tempStr.substring(len);
		}else if (keySynTept == 1) {
			int len = tempStr.length() - 6;
			result[0] = tempStr.substring(0, len / 2);
			result[1] = tempStr.substring(len / 2, len);
			result[2] = tempStr.substring(len);
		}
		
        if (result.length == 0) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        return result;
    }
    
    /**
     * Both key fields accept an index from 1 to 2048 or a String. They are sent back to back
     * before the ";" separator, so a String key must already have the length the device expects.
     */
    public String[] MI_takSynZMKToLMK(Object zmkCipher,Object takCipherZMK,char KeyAlgZMK,char keyAlgLMK, int keySynTept) throws TAException{

    	String zmkCipherStr = null;
        if (zmkCipher instanceof Integer) {
            if (((Integer) zmkCipher).intValue() > 2048 || ((Integer) zmkCipher).intValue() < 1) {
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
    	   
    	String takCipherZMKStr = null;
        if (takCipherZMK instanceof Integer) {
            if (((Integer) takCipherZMK).intValue() > 2048 || ((Integer) takCipherZMK).intValue() < 1) {
                Logger.appendError("Value of parameter takCipherZMK Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter takCipherZMK Invalid, between '1' and '2048'");
            }
            takCipherZMKStr = String.format("K%04d", (Integer) takCipherZMK);
        } else if (takCipherZMK instanceof String) {
        	takCipherZMKStr = (String) takCipherZMK;
        } else {
            Logger.appendError("Type of parameter takCipherZMK Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter takCipherZMK Invalid, 'int' or 'String'.");
        }
      
        if (keySynTept != 1 && keySynTept != 0) {
            Logger.appendError("Value of parameter keySynTept <%d> Invalid.", keySynTept);
            throw new TAException("Value of parameter keySynTept <%d> Invalid.", keySynTept);
        }


        Bytes bytes = Driver.Commands.CommandMI.packageBuffer("%s%s%s%s%c%c%d",zmkCipherStr,takCipherZMKStr,";",KeyAlgZMK,keyAlgLMK,keySynTept);
    	byte[] msg = bytes.getBytes();
 
    	System.out.println("cmd = "+new String(msg));
        byte[] rsp = comm.buffSwap(msg);
        
        int rc =Driver.Commands.CommandMI.checkResponse(rsp);
      
        String[] result = new String[2];  

        if(rc!=0){
        	Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        
        String tempStr= bytes.ReadString();
		// Only two fields come back: everything before the tail, and the tail itself (16
		// characters for keySynTept 0, 6 for keySynTept 1). A 40-character reply with keySynTept 0
		// gives fields of 24 and 16.
		if (keySynTept == 0) {
			int len = tempStr.length() - 16;
			result[0] = tempStr.substring(0, len);
			result[1] = tempStr.substring(len);
		}else if (keySynTept == 1) {
			int len = tempStr.length() - 6;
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
     * data is a hex string that is converted to bytes and appended raw after the ASCII key field.
     * The returned MAC is the whole string after offset 4, and an empty one is rejected.
     */
    public String MA_takCountDataMAC(Object takKey,String data) throws TAException {
        String takKeyStr = null;
        if (takKey instanceof Integer) {
            if (((Integer) takKey).intValue() > 2048 || ((Integer) takKey).intValue() < 1) {
                Logger.appendError("Value of parameter takKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter takKey Invalid, between '1' and '2048'");
            }
            takKeyStr = String.format("K%04d", (Integer) takKey);
        } else if (takKey instanceof String) {
            takKeyStr = (String) takKey;
        } else {
            Logger.appendError("Type of parameter takKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter takKey Invalid, 'int' or 'String'.");
        }
        // The limit counts bytes by integer halving. So 8192 hex characters (4096 bytes) pass, and
        // 8193 also passes because 8193 / 2 is 4096.
        if (data.length() / 2 > 4096) {
            Logger.appendError("Length of parameter data <%d> Invalid.", data.length());
            throw new TAException("Length of parameter data <%d> Invalid.", data.length());
        }
        
    	Bytes bytes = Driver.Commands.CommandMA.packageBuffer("%s",takKeyStr);
    	bytes.writeBytes(Forms.hexStringToByte(data));
    	
    	byte[] msg = bytes.getBytes();
 
    	System.out.println("cmd = "+new String(msg));
        byte[] rsp = comm.buffSwap(msg);
        
        int rc =Driver.Commands.CommandMA.checkResponse(rsp);
       
        String result = null;
        
        if(rc!=0){
        	Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        
        result= bytes.ReadString();
        
        if (result.length() == 0) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        return result;
    }
    
    /**
     * Returns "true" only when the status string equals "00". Any other status returns null, not
     * "false", so callers must test for null.
     */
    public String MC_checkDataMAC(Object takKey,String AMC,String data) throws TAException {
        String takKeyStr = null;
        if (takKey instanceof Integer) {
            if (((Integer) takKey).intValue() > 2048 || ((Integer) takKey).intValue() < 1) {
                Logger.appendError("Value of parameter takKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter takKey Invalid, between '1' and '2048'");
            }
            takKeyStr = String.format("K%04d", (Integer) takKey);
        } else if (takKey instanceof String) {
            takKeyStr = (String) takKey;
        } else {
            Logger.appendError("Type of parameter takKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter takKey Invalid, 'int' or 'String'.");
        }
        // AMC must be exactly 8 characters. It follows the key field with no separator.
        if (AMC.length() != 8) {
            Logger.appendError("Length of parameter AMC <%d> Invalid.", AMC.length());
            throw new TAException("Length of parameter AMC <%d> Invalid.", AMC.length());
        }
        if (data.length() / 2 > 4096) {
            Logger.appendError("Length of parameter data <%d> Invalid.", data.length());
            throw new TAException("Length of parameter data <%d> Invalid.", data.length());
        }
        
    	Bytes bytes = Driver.Commands.CommandMC.packageBuffer("%s%s",takKeyStr,AMC);
    	bytes.writeBytes(Forms.hexStringToByte(data));
    	
    	byte[] msg = bytes.getBytes();
 
    	System.out.println("cmd = "+new String(msg));
        byte[] rsp = comm.buffSwap(msg);
        
        int rc =Driver.Commands.CommandMC.checkResponse(rsp);
       
        String result = null;
        
        if(rc!=0){
        	Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        
        bytes = new Bytes(rsp);
        // Unlike the other commands, this one reads from offset 2, so the status string starts two
        // bytes earlier than the fields elsewhere.
        bytes.setOffset(2);
        
        
        String status = bytes.ReadString();
        if(status.equals("00")){
        	result="true";
        }
        
        return result;
    }
    
    /**
     * IV is checked and sent only for Flag 2 and 3, so it is not read for other flags. Flag is
     * written as "%1d", so values above 9 widen the field.
     */
    public String calculateMAC_UQ(int Flag,Object Key,String IV,byte[] data, int inputMacLength)throws TAException	{	
//    	Flag: 计算MAC标志
//    	0：左右异或16 HEX符串
//    	1：“Y2”外部传输MAC字段值为“EMACFIDL”；TCP/IP发送IV；客户机产生IV后返回
//    	2：“Y2”外部传输MAC字段值为“HEX(emacfidl)HEX(emacfidh)”；TCP/IP发送IV；客户机产生IV后返回
//    	3：“Y2”外部传输MAC字段值为“HEX(emacfidl)HEX(emacfidh)”；TCP/IP不发送IV；客户端需要传入IV数据
    	
    	switch (Flag) {
    	case 2:
    		if (IV.length()!= 16 && IV.length()!= 32) {
                Logger.appendError("Length of parameter IV <%d> Invalid.", IV.length());
                throw new TAException("Length of parameter IV <%d> Invalid.", IV.length());
            }
    		break;
    	case 3:
    		if (IV.length()!= 16 && IV.length()!= 32) {
                Logger.appendError("Length of parameter IV <%d> Invalid.", IV.length());
                throw new TAException("Length of parameter IV <%d> Invalid.", IV.length());
            }
    		break;
    	default:
    		break;
    	}	    	
    	String keyStr = null;
        if (Key instanceof Integer) {
            if (((Integer) Key).intValue() > 2048 || ((Integer) Key).intValue() < 1) {
                Logger.appendError("Value of parameter Key Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter Key Invalid, between '1' and '2048'");
            }
            keyStr = String.format("K%04d", (Integer) Key);
        } else if (Key instanceof String) {
        	keyStr = (String) Key;
        } else {
            Logger.appendError("Type of parameter Key Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter Key Invalid, 'int' or 'String'.");
        }
    	   	
    	Bytes bytes = Driver.Commands.CommandUQ.packageBuffer("%1d%s", Flag, keyStr);
    	switch (Flag) {
    	case 2:
    	case 3:
    		bytes.writeString(IV);
    		break;
    		default:
    			break;
    	}
    	
    	// These lengths are hex: 300 bytes of data give "12C", and an inputMacLength of 8 gives
    	// "08".
    	bytes.writeString("%03X",data.length);
    	bytes.writeBytes(data);
    	bytes.writeString("%02X",inputMacLength);
    	
    	byte[] msg = bytes.getBytes();
    	
    	System.out.println("msg = "+new String(msg));
        byte[] rsp = comm.buffSwap(msg);
        
        int rc =Driver.Commands.CommandUQ.checkResponse(rsp);
       
        if(rc!=0){
        	Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        
        String result = null;
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // For Flag 1 and 2 the result must be 16 or 32 characters. Flag 0 and 3 take whatever
        // follows offset 4 without a check, and any other Flag returns null.
        switch (Flag) {
        case 0:
        case 3:
        	result = bytes.ReadString();
        	break;
        case 1:
        case 2:
        	result = bytes.ReadString();
        	if (result.length() != 32 && result.length() != 16) {
        		Logger.appendError(ErrorCodes.FRMERR_FAILED,
                        "Response recive_IV.length() abnormal.");
                throw new TAException(ErrorCodes.FRMERR_FAILED,
                        "Response recive_IV.length() abnormal.");
			}
        	break;
        default:
        	break;
        }
        
		return result;	
    }


	/*
	 * Flag: 哈希+签名标志 
	 * 0:计算HASH
	 * 1:计算HASH并私钥签名
	 * 2:开始计算HASH
	 * 3:计算HASH并私钥签名
	 * keyType:私钥算法类型
	 * 1:RSA
	 * 2:DSA
	 * 3:ECC
	 * keyLength:RSA私钥参数，2（1024）或3（2048）
	 * dataType:哈希算法类型
	 * 1:SHA1
	 * 4:SHA256
	 * Key:私钥标识或密钥索引号
	 * 私钥标识，RSA：抬头字符 V000 索引号 私钥明文 Y1 明文保护密钥索引号或密钥明文
	 * DSA：抬头字符 X4 索引号 私钥明文 Y1 明文保护密钥索引号或密钥明文
	 * 密钥索引号：整数
	 * IV:中间哈希值，仅在Flag为2或3时发送
	 */
	
	public String calculateMAC_MS(int Flag,int keyType,int keyLength, int dataType,Object Key,String IV,byte[] data)throws TAException	{	
    	// Flag, keyType, keyLength and dataType are written with plain "%d" and no width, so each
    	// must be a single digit or later fields shift. IV is sent only for Flag 2 and 3.
    	String keyStr = null;
        if (Key instanceof Integer) {
            if (((Integer) Key).intValue() > 2048 || ((Integer) Key).intValue() < 1) {
                Logger.appendError("Value of parameter Key Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter Key Invalid, between '1' and '2048'");
            }
            keyStr = String.format("K%04d", (Integer) Key);
        } else if (Key instanceof String) {
        	keyStr = (String) Key;
        } else {
            Logger.appendError("Type of parameter Key Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter Key Invalid, 'int' or 'String'.");
        }
    
        Bytes bytes = Driver.Commands.CommandMS.packageBuffer("%d%d%d%d%s",Flag,keyType,keyLength,dataType,keyStr);
        switch (Flag) {
        case 2:
        case 3:
        	bytes.writeString(IV);
        	break;
        default:
        	break;
        }
        
        // Here the data length is four hex digits, so 300 bytes give "012C" and at most 65535
        // bytes fit.
        bytes.writeString("%04X",data.length);
        bytes.writeBytes(data);
        
        
        byte[] msg = bytes.getBytes();
    	
    	System.out.println("msg = "+new String(msg));
        byte[] rsp = comm.buffSwap(msg);
        
        int rc =Driver.Commands.CommandMS.checkResponse(rsp);
       
        if(rc!=0){
        	Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        String result = bytes.ReadString();
        

		return result;
    }
	
	/**
     * 
     * <b>
     * 
     * 功能描述：AES-GCM-256加密  
     * 
     * <br>
     * 
     * <br>
     * 
     * </b>
     * 
     * 参数说明： 
     * 
     * <br>
     * 
     * @param algType 
     *          加密算法标识 gcm1                   
     *          12/17/18/19：SM1算法加解密/SM1算法GCM加密/SM1算法GCM解密/SM1算法生成认证值
     *          20/21/22/23：32算法加解密/AES算法GCM加密/AES算法GCM解密  AES算法GMAC
     *          
     * <br>
     * 
     * @param keyType 
     *          密钥种类 gcm2
     *          	AES算法 32： DeviceKey+数据                             
     								33：PEK+数据                                    
     								34：明文密钥+算法标识+数据                      
     								35：密钥标识+算法标识+数据                      
     								36：ZEK+数据                                     
     								37：EDK+数据  
     * <br>
     * 
     * @param key 密钥密文/密钥索引
     * 
     * <br>
     * 
     * @param disperFactor 分散因子
     * 
     * <br>
     * 
     * @param sessionKeyType 工作密钥类型
     * 0:不需要
     * 1:TAK
     * 2:密钥密文
     * 3:TPK
     * 
     * <br>
     * 
     * @param sessionKeyFactor 用TZEK保护的工作密钥
     * 
     * <br>
     * 
     * @param data 待加密的数据
     * 
     * <br>
     * 
     * @param iv gcm3|gcm4 IV矢量 
     * iv≤255字节    gcm3序列号与随机数  gcm4两者独立？
     * <br>
     * 
     * @param aad gcm5  AAD附加认证数据aad≤255字节   AAD能否在加密后不参与传输？
     * <br>
     * 
     * @param tagInputLength gcm6 (4~16字节 8/12/16）
     * 
     * <br>
     * 
     * <br>
     * 
     * 返回值：密文数据与发送方生成的认证数据  gcm4
     * 
     * <br>
     * 
     */  
	public List<Object> T2_encAESGCM256(int algType, int keyType, Object key, String disperFactor,
			int sessionKeyType, String sessionKeyFactor, byte[] data,
			String iv, String aad, int tagInputLength) throws TAException {
		// An Integer key below 1 is rejected. The index is still formatted as "K%04d", so values
		// above 9999 produce more than four digits.
		String keyStr = null;

        if (key instanceof Integer) {
            if (((Integer) key).intValue() < 1) {
                Logger.appendError("Value of parameter key Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter key Invalid, between '1' and '2048'");
            }
            keyStr = String.format("K%04d", (Integer) key);
        } else if (key instanceof String) {
            keyStr = (String) key;
        } else {
            Logger.appendError("Type of parameter Key Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter Key Invalid, 'int' or 'String'.");
        }
       
        
        // keyType is written as three hex digits, so 32 becomes "020". The factor count is the
        // number of whole 32-character blocks, so a 64-character disperFactor gives "02". The
        // factor text is written only when that count is nonzero.
        Bytes bytes = Driver.Commands.CommandT2.packageBuffer("%02d%03X%s%02d", algType, keyType, keyStr, disperFactor.length()/32);
        if (disperFactor.length()/32 != 0) {
        	bytes.writeString(disperFactor);
        }
        
        bytes.writeString("%02d", sessionKeyType);
        // The protected session key is sent only for session key types 2 and 5. For other types
        // sessionKeyFactor is not written.
        if (sessionKeyType == 2 || sessionKeyType == 5) {
        	bytes.writeString(sessionKeyFactor);
        }
        
        // Unlike UQ and MS, this length is four decimal digits: 300 bytes give "0300".
        bytes.writeString("%04d", data.length);
        bytes.writeBytes(data);
        // iv and aad are hex strings whose lengths are sent in bytes, so a 24-character iv is
        // announced as "0012". They are followed by the tag length as two decimal digits.
        bytes.writeString("%04d%s%04d%s%02d", iv.length()/2,iv,aad.length()/2,aad,tagInputLength);
        
    	byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        
        int rc =Driver.Commands.CommandT2.checkResponse(rsp);
        
        List<Object> list = new ArrayList<Object>();
        if(rc!=0){
        	Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // The response carries a four-digit ciphertext length, then the ciphertext bytes, then the
        // remaining string as the authentication data. The list holds a byte[] followed by a
        // String, in that order.
        int len = bytes.ReadInteger(4);
        list.add(bytes.ReadByteArray(len));
        list.add(bytes.ReadString());
        
		return list;
	}
	
	/**
     * 
     * <b>
     * 
     * 功能描述：AES-GCM-256解密  
     * 
     * <br>
     * 
     * <br>
     * 
     * </b>
     * 
     * 参数说明： 
     * 
     * <br>
     * 
     * @param algType 
     *          加密算法标识 gcm1                   
     *          12/17/18/19：SM1算法加解密/SM1算法GCM加密/SM1算法GCM解密/SM1算法生成认证值
     *          20/21/22/23：32算法加解密/AES算法GCM加密/AES算法GCM解密  AES算法GMAC
     *          
     * <br>
     * 
     * @param keyType 
     *          密钥种类 gcm2
     *          	AES算法 32： DeviceKey+数据                             
     								33：PEK+数据                                    
     								34：明文密钥+算法标识+数据                      
     								35：密钥标识+算法标识+数据                      
     								36：ZEK+数据                                     
     								37：EDK+数据  
     * <br>
     * 
     * @param key 密钥密文/密钥索引
     * 
     * <br>
     * 
     * @param disperFactor 分散因子
     * 
     * <br>
     * 
     * @param sessionKeyType 工作密钥类型
     * 0:不需要
     * 1:TAK
     * 2:密钥密文
     * 3:TPK
     * 
     * <br>
     * 
     * @param sessionKeyFactor 用TZEK保护的工作密钥
     * 
     * <br>
     * 
     * @param data 待解密的数据
     * 
     * <br>
     * 
     * @param iv gcm3|gcm4 IV矢量 
     * iv≤255字节    gcm3序列号与随机数  gcm4两者独立？
     * <br>
     * 
     * @param aad gcm5  AAD附加认证数据aad≤255字节   AAD能否在加密后不参与传输？
     * <br>
     * 
     * @param tag 发送方生成的认证数据
     * 
     * <br>
     * 
     * <br>
     * 
     * 返回值：解密后的数据
     * 
     * <br>
     * 
     */  
	public byte[] T3_decAESGCM256(int algType, int keyType, Object key,
			String disperFactor, int sessionKeyType, String sessionKeyFactor,
			byte[] data, String iv, String aad, String tag)throws TAException{
		// Builds the same request as T2_encAESGCM256 up to the iv and aad fields. It then appends
		// the tag with its byte length instead of a requested tag length.
		String keyStr = null;

        if (key instanceof Integer) {
            if (((Integer) key).intValue() < 1) {
                Logger.appendError("Value of parameter key Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter key Invalid, between '1' and '2048'");
            }
            keyStr = String.format("K%04d", (Integer) key);
        } else if (key instanceof String) {
            keyStr = (String) key;
        } else {
            Logger.appendError("Type of parameter Key Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter Key Invalid, 'int' or 'String'.");
        }
        
        Bytes bytes = Driver.Commands.CommandT3.packageBuffer("%02d%03X%s%02d", algType, keyType, keyStr, disperFactor.length()/32);
        
        if (disperFactor.length()/32 != 0) {
        	bytes.writeString(disperFactor);
        }
        bytes.writeString("%02d", sessionKeyType);
        
        if (sessionKeyType == 2 || sessionKeyType == 5) {
        	bytes.writeString(sessionKeyFactor);
        }
        bytes.writeString("%04d", data.length);
        bytes.writeBytes(data);
        
        // The tag is hex like iv and aad, so a 32-character tag is announced as "16".
        bytes.writeString("%04d%s%04d%s%02d%s", iv.length()/2,iv,aad.length()/2,aad,
        		tag.length()/2,tag);
        

    	byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        
        int rc =Driver.Commands.CommandT3.checkResponse(rsp);
        

        byte[] result = null;
        if(rc!=0){
        	Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // The plaintext is read using the four-digit length that follows offset 4.
        int len = bytes.ReadInteger(4);
        result = bytes.ReadByteArray(len);
        
		return result;
	}
	
	
	
}
