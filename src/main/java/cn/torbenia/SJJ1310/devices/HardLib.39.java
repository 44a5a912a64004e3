package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

public class HardLib extends BaseHardLib {
	/**
	 * 导入RSA私钥，并保存为LMK加密形式
	 * @param flag 密钥标签标识，明文：'P';密文：'L'
	 * @param privateFormat 密钥格式标识，PKCS#1：1；PKCS#8：2。仅当标识为'P'时上送
	 * @param privatePassword 密码，当flag为'P'且privateFormat为1时需上送
	 * @param privateData 密钥数据，长度不定
	 * @param keyIndex 密钥索引
	 * @param keyTag 密钥标签
	 * @return String 密钥标签
	 * @throws TAException
	 */
	public String lodingRsaKey_EJ(char flag,int privateFormat,String privatePassword,byte[] privateData,int keyIndex,String keyTag) throws TAException{
		// The private key length leads the request as four decimal digits, e.g. 1190 bytes gives
		// "1190". Format and password follow only for flag 'P'.
		Bytes bytes=Driver.Commands.CommandEJ.packageBuffer("%04d",privateData.length);
		if(flag=='P'){
			bytes.writeString("%c%02x",flag,privateFormat);
			// privatePassword must be non-null when the format is 1. Its length is written as two
			// decimal digits, e.g. 8 characters gives "08".
			if(privateFormat==1)
				bytes.writeString("%02d%s",privatePassword.length(),privatePassword);
		}
		bytes.writeBytes(privateData);
		bytes.writeString("%04d%02d%s",keyIndex,keyTag.length(),keyTag);
		byte[] msg=bytes.getBytes();
		byte[] rsp=comm.buffSwap(msg);
		int rc=Driver.Commands.CommandEJ.checkResponse(rsp);
		String result=null;
		if(rc!=0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes=new Bytes(rsp);
		// The first two response bytes are skipped, and everything after them is returned as the
		// key tag.
		bytes.setOffset(2);
		result=bytes.ReadString();
		return result;
	}

	/**
	 * RSA协议导出对称密钥
	 * @param encFlag 对称密钥导出加密标识，0:不加密，1：加密
	 * @param paddingModelFlag 填充模式标志，0：PKCS1_V1_5；2：OAEP
	 * @param mgf 掩码生成函数标志
	 * @param mgfAlg 种子生成哈希算法标志
	 * @param oaep OAEP随机因子
	 * @param symKeyType 对称密钥类型：ZMK:801，ZAK:803,MK/SMC：403
	 * @param symKeyFlag 对称密钥标识：LMK加密对称密钥：1，TR31加密对称密钥：2
	 * @param symKey LMK加密对称密钥：SZMK：2+16+8或1+32+8，ZAK：2+4+16或1+32+16，MK/SMC:2+4+32或1+32+32
	 * @param chack 当对称密钥类型为ZMK时，KeyPlanZmk为ZMK的密钥方案标识;KeyPlanLmk为ZMK 导出时使用的方案标识；keyCheckType为ZMK 密钥校验值类型
	 * @param mac 报文鉴别标志和MAC，报文鉴别标志为0（不做鉴别），报文鉴别标志为1（做鉴别）
	 * @param publicKey 公钥，TLV+数据域 本地调用时，指定索引时需指定密钥用途
	 * @param proveData 附加在公钥之后上送的数据
	 * @return 密钥密文+密钥检验值
	 * @throws TAException
	 */
	public String[] rsaExportSymKey_GK(int encFlag,int paddingModelFlag,int mgf,int mgfAlg,byte[] oaep,
			int symKeyType,int symKeyFlag,String symKey,String chack,byte[] mac,byte[] publicKey,String proveData) throws TAException{
		Bytes bytes=Driver.Commands.CommandGK.packageBuffer("%02d%02d",encFlag,paddingModelFlag);
		// The OAEP block, ended by ";", is sent only for paddingModelFlag 2, so oaep must be
		// non-null then.
		if(paddingModelFlag==2){
			bytes.writeString("%02d%02d%02d",mgf,mgfAlg,oaep.length);
			bytes.writeBytes(oaep);
			bytes.writeString(";");
		}
		// symKeyType goes out as four uppercase hex digits, so the ZMK type 801 from the doc must
		// be passed as 0x801 to give "0801". A decimal 801 would give "0321".
		bytes.writeString("%04X%d%s%s",symKeyType,symKeyFlag,symKey,chack);
		// mac, publicKey and proveData carry no length prefix, so this order alone decides where
		// each one begins.
		bytes.writeBytes(mac);
		bytes.writeBytes(publicKey);
		bytes.writeString(proveData);
		byte[] msg=bytes.getBytes();
		byte[] rsp=comm.buffSwap(msg);
		int rc=Driver.Commands.CommandGK.checkResponse(rsp);
		String[] result=new String[2];
		if(rc!=0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes=new Bytes(rsp);
		// The first four response bytes are skipped. Then come 16 characters of key, a four-digit
		// byte length and that many bytes, which are returned hex-encoded.
		bytes.setOffset(4);
		result[0]=bytes.ReadString(16);
		int len=bytes.ReadInteger(4);
		result[1]=Forms.byteToHexString(bytes.ReadByteArray(len));
		return result;
	}

	/**
	 * RSA密钥导入对称密钥
	 * @param encFlag 对称密钥导出加密标识，0:不加密，1：加密,RSA加密keyCipher
	 * @param paddingModelFlag 填充模式标志，0：PKCS1_V1_5；2：OAEP
	 * @param mgf 掩码生成函数标志
	 * @param mgfAlg 种子生成哈希算法标志
	 * @param oaep OAEP随机因子
	 * @param symKeyType 导入对称密钥类型：ZMK:801，ZAK:803,MK/SMC：403,TMK:001,PVK:002,ZPK:003,TPK:008
	 * @param keyCipher 对称密钥密文
	 * @param rsaIndex 本地存储RSA密钥索引，为99或9999时同时上送privateKey的长度
	 * @param privateKey 私钥，当rsaIndex为99或9999时上送其长度
	 * @param keyPlanZmk 当对称密钥类型为ZMK时，KeyPlanZmk为ZMK的密钥方案标识;KeyPlanLmk为ZMK导出时使用的方案标识；keyCheckType为ZMK密钥校验值类型，含16H和6H两种
	 * @param keyPlanLmk
	 * @param keyCheckType
	 * @return String[0]:LMK加密的对称密钥，String[1]：密钥密文，String[2]：密钥校验值
	 * @throws TAException
	 */
	public String[] rsaImportSymKey_GI(int encFlag,int paddingModelFlag,Integer mgf,Integer mgfAlg,byte[] oaep,
			int symKeyType,byte[] keyCipher,int rsaIndex,byte[] privateKey,Character keyPlanZmk,
			Character keyPlanLmk, Character keyCheckType) throws TAException{
		Bytes bytes=Driver.Commands.CommandGI.packageBuffer("%02d%02d",encFlag,paddingModelFlag);
		if(paddingModelFlag==2){
			// mgf and mgfAlg are boxed, and String.format writes a null argument as the text
			// "null". Both must therefore be set when paddingModelFlag is 2. The oaep length has
			// two decimal digits, so at most 99 bytes fit.
			bytes.writeString("%02d%02d%02d",mgf,mgfAlg,oaep.length);
			bytes.writeBytes(oaep);
			bytes.writeString(";");
		}
		// The type uses the same four hex digits as in GK. The cipher length follows as four
		// decimal digits, e.g. a 256-byte cipher gives "0256".
		bytes.writeString("%04X%04d",symKeyType,keyCipher.length);
		bytes.writeBytes(keyCipher);
		// Only indexes 99 and 9999 also carry privateKey's length, so privateKey must be non-null
		// just for them. 9999 is sent as ";K9999". Any other index is sent as two digits, e.g. 5
		// becomes ";05".
		if(rsaIndex==99)
			bytes.writeString("%s%02d%04d",";",rsaIndex,privateKey.length);
		else if(rsaIndex==9999)
			bytes.writeString("%sK%04d%04d",";",rsaIndex,privateKey.length);
		else 
			bytes.writeString("%s%02d",";",rsaIndex);
		// The scheme block is sent only when all three values are set. One null drops the whole
		// block.
		if(keyPlanZmk!=null&&keyPlanLmk!=null&&keyCheckType!=null)
			bytes.writeString("%s%c%c%c",";",keyPlanZmk,keyPlanLmk,keyCheckType);
		byte[] msg=bytes.getBytes();
		byte[] rsp=comm.buffSwap(msg);
		int rc=Driver.Commands.CommandGI.checkResponse(rsp);
		String[] result=new String[3];
		if(rc!=0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes=new Bytes(rsp);
		bytes.setOffset(4);
		result[0]=bytes.ReadString(16);
		String str=null;
		// The check value is the tail of the remaining response. It is 16 characters when
		// keyCheckType is '0', otherwise 6, and also 6 when keyCheckType is null. A 38-character
		// remainder with '0' splits into 22 + 16. A remainder shorter than the width throws
		// StringIndexOutOfBoundsException.
		if(keyCheckType!=null){
			if(keyCheckType=='0'){
				str=bytes.ReadString();
				result[1]=str.substring(0, str.length()-16);
				result[2]=str.substring(str.length()-16);
			}else{
				str=bytes.ReadString();
				result[1]=str.substring(0, str.length()-6);
				result[2]=str.substring(str.length()-6);
			}
		}else{
			str=bytes.ReadString();
			result[1]=str.substring(0, str.length()-6);
			result[2]=str.substring(str.length()-6);
		}
		return result;
	}

	/**
	 * 对称密钥加解密数据
	 * @param encFlag 加密标志，0：解密	1：加密-ECB	2：加密-CBC	3：加密-CFB
	 * @param keyType 密钥类型
	 * @param key 密钥索引/密钥密文，当密钥索引时，索引范围为1-2048
	 * @param deriveFactor 密钥衍生因子，n*(32HN)，n<=8
	 * @param sessionKeyFlag 离散方式：0：二次离散，1：异或离散，2：三重DES，3：国密离散，4：国密异或，5：国密两次
	 * @param sessionKeyFactor 离散因子，sessionKeyFlag为1时16位，为2或5时32位，其余无需上送
	 * @param paddingFlag 填充方式：0填充，1,不填充
	 * @param iv 初始向量，encFlag不为0时上送
	 * @param data 数据内容，加解密数据
	 * @return [0]：结果数据C，[1]：KV
	 * @throws TAException
	 */
	public ArrayList<byte[]> I3_SymmEncryptData(int encFlag,int keyType,Object key,
			String deriveFactor,int sessionKeyFlag,String sessionKeyFactor,int paddingFlag, 
			String iv,byte[] data) throws TAException{
		String keyStr=null;
		/************************************** 检查参数 ****************************************/
		switch (encFlag){
			case 0:{
				// 解密时不需要iv
				break;
			}case 1:case 2:case 3:{
				if(iv==null){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter iv <null> Invalid when encFlag=%d",encFlag));
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter iv <null> Invalid when encFlag=%d",encFlag));
				}
				break;
			}default:{
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter encFlag <%d> Invalid.",encFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter encFlag <%d> Invalid.",encFlag));
			}
		}
		if(!Driver.KeyType.hasValue(keyType)){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter keyType <%#X> Invalid.",keyType));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter keyType <%#X> Invalid.",keyType));			
		}
		// An Integer index must be 1 to 2048 and is sent as "K" plus four digits, so 7 becomes
		// "K0007". A String is sent as given. Any other type, null included, is rejected.
		if(key instanceof Integer){
			if(((Integer)key)>2048||((Integer)key)<1){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			keyStr=String.format("K%04d", (Integer)key);
		}else if(key instanceof String){
			keyStr=(String)key;
		}else{
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		int deriveTimes=0;
		if(deriveFactor!=null){
			// deriveFactor must consist of whole 32-character blocks, at most 8. 64 characters
			// give deriveTimes 2, while 288 are rejected. A null factor becomes empty with
			// deriveTimes 0.
			deriveTimes=deriveFactor.length()/32;
			if(deriveFactor.length()%32!=0 || deriveTimes>8){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of deriveFactor <%d> Invalid.",deriveFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of deriveFactor <%d> Invalid.",deriveFactor.length()));				
			}
		}else{
			deriveFactor="";
		}
		// Flags 0, 3 and 4 send no factor, so a passed factor is dropped. Flag 1 needs 16
		// characters; flags 2 and 5 need 32.
		switch(sessionKeyFlag){
			case 0:{
				sessionKeyFactor="";
				break;
			}
			case 1:{
				if(sessionKeyFactor==null){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
				}else if(sessionKeyFactor.length()!=16){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(),sessionKeyFlag));
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(),sessionKeyFlag));
				}
				break;
			}
			case 2:{
				if(sessionKeyFactor==null){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
				}else if(sessionKeyFactor.length()!=32){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(),sessionKeyFlag));
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(),sessionKeyFlag));
				}
				break;
			}
			case 3:case 4:{
				sessionKeyFactor="";
				break;
			}
			case 5:{
				if(sessionKeyFactor==null){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag));
				}else if(sessionKeyFactor.length()!=32){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(),sessionKeyFlag));
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(),sessionKeyFlag));
				}
				break;
			}
			default:{
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter sessionKeyFlag <%d> Invalid.",sessionKeyFlag));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter sessionKeyFlag <%d> Invalid.",sessionKeyFlag));	
			}
		}
		if(paddingFlag<0&&paddingFlag>5&&paddingFlag<10&&paddingFlag>11){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter paddingFlag <%d> Invalid.",paddingFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter paddingFlag <%d> Invalid.",paddingFlag));	
		}
		// All numeric fields here are uppercase hex: encFlag 2 digits, keyType 3, deriveTimes 2,
		// sessionKeyFlag 2, paddingFlag 2 and the data length 4. 100 data bytes give "0064", and
		// paddingFlag 10 gives "0A".
		Bytes bytes=Driver.Commands.CommandI3.packageBuffer("%02X%03X%s%02X%s%02X%s%02X%04X",encFlag,keyType,keyStr,deriveTimes,deriveFactor,sessionKeyFlag,sessionKeyFactor,paddingFlag,data.length);
		bytes.writeBytes(data);
		// iv follows the data only when encrypting. For decryption it is never sent, even if
		// passed.
		if(encFlag!=0)
			bytes.writeString(iv);
		byte[] msg=bytes.getBytes();
		byte[] rsp=comm.buffSwap(msg);
		int rc=Driver.Commands.CommandI3.checkResponse(rsp);
		if(rc!=0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}else{
			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			// The 16 is passed for the four-character result length, which pairs with the hex data
			// length written in the request.
			int length = bytes.ReadInteger(4,16);
			byte[] C = null;
			C = bytes.ReadByteArray(length);
			// A result shorter than the announced length means the response was cut short.
			if(length != C.length){
				Logger.appendError(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
				throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");				
			}
			byte[] KV = null;
			KV = bytes.ReadByteArray();
			// After C, exactly one byte must remain; it is returned as KV.
			if(KV.length != 1){
				Logger.appendError("Response of KV faild.<%d>",KV.length);
				throw new TAException("Response of KV faild.<%d>",KV.length);				
			}
			ArrayList<byte[]> ret = new ArrayList<byte[]>();
			ret.add(C);
			ret.add(KV);
			return ret;
		}
	}
	
	 /**
     * 判断设备是否支持I3-I4指令集
     * @return 支持时为true
     * @throws TAException 
     */
    public boolean isSupportI3I4() throws TAException{
    	Bytes bytes = Driver.Commands.CommandI3.packageBuffer();
    	byte[] msg = bytes.getBytes();
    	byte[] rsp = comm.buffSwap(msg);
    	boolean check = false;
    	int rc = Driver.Commands.CommandI3.checkResponse(rsp);
    	// 29：指令不支持；15：指令存在但参数错误
    	if(rc == 29){
    		check =  false;
    	}else if(rc == 15){
    		check = true;
    	}
    	return check;
    }
}
