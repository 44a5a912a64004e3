package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class HardLib extends BaseHardLib{
	    /**
	     * 导入外部生成的对称密钥。
	     * 传入的密钥密文使用私钥解密后得到明文的对称密钥
	     * @param kdfHashAlg
	     *            密钥推导因子哈希算法
	     * @param sessionkeyAlg
	     * 			      会话密钥算法
	     * @param kekLength
     	 *        		  生成的密钥加密算法KEK的密钥长度
	     * @param unwrapIv
	     *            使用密钥加密算法KEK解密时用到的IV值，8字节
	     * @param privateKey
	     *            密钥加密密钥KEK使用的解密私钥：索引值（int）或私钥密文（byte[]）
	     * @param c1
	     *            密钥推导因子C1
	     * @param c2
	     *            密钥推导因子C2
	     * @param keyType
	     * 			密钥令牌的密钥类型
	     * @param inKeyAlg
	     * 			待导入密钥的对称密钥类型
	     * @param storeIndex
	     * 			输出的密钥令牌的存储索引
	     * @return 密钥及其校验值
	     * @throws TAException 参数无效或加密机返回错误时
	     */
	    public ArrayList<String> HI_ImportSymmKey(int kdfHashAlg, char sessionkeyAlg, int kekLength, byte[] unwrapIv, Object privateKey, byte[] c1,byte[] c2,int keyType, char inKeyAlg,
	           int storeIndex) throws TAException {
	    	
	    	if (kdfHashAlg < 0) {
	    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter kdfHashAlg <%d> Invalid.", kdfHashAlg);
	    		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter kdfHashAlg <%d> Invalid.", kdfHashAlg);
	    	}
	    	
	    	if (unwrapIv == null) {
	    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "parameter unwrapIv=<null> Invalid.");
	    		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "parameter unwrapIv <null> Invalid.");
	    	} else if (unwrapIv.length != 8) {
	    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "parameter unwrapIv=<0x%s> Invalid.",
	                    Forms.byteToHexString(unwrapIv));
	    		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "parameter unwrapIv <0x%s> Invalid.",
	                    Forms.byteToHexString(unwrapIv));
	    	}

	       
	        // The header fields are fixed width: kdfHashAlg and kekLength as two decimal digits,
	        // and the 8-byte IV as 16 hex characters. For example 1, 'L', 16 gives "01L16"
	        // followed by the IV hex.
	        Bytes bytes = Driver.Commands.CommandHI.packageBuffer("%02d%c%02d%s", kdfHashAlg,sessionkeyAlg,kekLength, Forms.byteToHexString(unwrapIv));

	        if (privateKey instanceof Integer) {
	            if ((Integer) privateKey < 0) {
	            	Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter privateKey=<%d> Invalid", (Integer) privateKey);
	            	throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter privateKey=<%d> Invalid", (Integer) privateKey);
	            }
	            // A stored private key is referenced by its index as "K" plus four digits, so
	            // index 5 becomes "K0005".
	            bytes.writeString(String.format("K%04d", (Integer) privateKey));
	        } else if (privateKey instanceof byte[]) {
	            // A key blob is sent under the index 9999, followed by its byte length in four
	            // digits and the raw bytes. A 100-byte blob gives "K99990100" and then the bytes.
	            bytes.writeString("K9999%04d", ((byte[]) privateKey).length);
	            bytes.writeBytes((byte[]) privateKey);
	        } else {
	        	Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter privateKey Invalid, 'int' or 'byte[]'.");
	        	throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter privateKey Invalid, 'int' or 'byte[]'.");
	        }
		
	        // These checks run after the private key has been appended. A throw here discards the
	        // buffer, and nothing is sent.
	        if (c1 == null) {
	    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "parameter c1=<null> Invalid.");
	    		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "parameter c1=<null> Invalid.");
	    	} 
	    	
	        if (c2 == null) {
	    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "parameter c2=<null> Invalid.");
	    		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "parameter c2=<null> Invalid.");
	    	} 
	        // Each factor goes out behind its byte length in four decimal digits. A 65-byte C1 is
	        // sent as "0065" followed by the bytes.
	        bytes.writeString("%04d", c1.length);
	        bytes.writeBytes(c1);
	        bytes.writeString("%04d", c2.length);
	        bytes.writeBytes(c2);
		
		//写入Key type
		bytes.writeString("%03X%cK%04d",keyType,inKeyAlg, storeIndex);
		
		byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        int rc = Driver.Commands.CommandHI.checkResponse(rsp);
        // Any nonzero code from the device becomes a TAException, and the response is not parsed.
        if (rc != 0) {
        	Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
        	throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        // Fields are read starting after the first four bytes of the response.
        bytes.setOffset(4);

        // 按会话密钥算法确定返回密钥的长度
        int len = 0;
        switch (sessionkeyAlg) {
        case 'L':	len = 0x10;	break;
        }

        // The key field is one leading character plus the key in hex, so its length is 1 + len*2.
        // For 'L' that is 1 + 16*2 = 33 characters. Any other sessionkeyAlg leaves len at 0, and
        // only one character is read as the key.
        String key = bytes.ReadString(1+len*2);
        String keycv = bytes.ReadString();
        ArrayList<String> ret = new ArrayList<String>();
        ret.add(key);
        ret.add(keycv);
        return ret;
	}
	/**
	 * Asks the device to generate a main key at keyIndex 1 to 64, with keyType 1 to 3 and modulus
	 * length 256. Returns the sign and enc key data from the response.
	 */
	public List<byte[]> M0_generateMainKey(int keyIndex, int keyType, int modularLength,String keyTag) throws TAException {
		if (keyIndex > 64 || keyIndex < 1) {
			Logger.appendError("Value of parameter keyIndex <%d> Invalid.", keyIndex);
			throw new TAException("Value of parameter keyIndex <%d> Invalid.", keyIndex);
		}
		if (keyType > 3 ||keyType < 1) {
			Logger.appendError("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'", keyType);
		}
		if (modularLength != 256) {
			Logger.appendError("Value of parameter modularLength <%d> Invalid,modularLength is 256", modularLength);
			throw new TAException("Value of parameter modularLength <%d> Invalid,modularLength is 256", modularLength);
		}
		// The request is the four-digit index, the one-digit type and the four-digit modulus
		// length. Index 1 with type 3 gives "000130256".
		Bytes bytes = Driver.Commands.CommandM0.packageBuffer("%04d%d%04d", keyIndex, keyType, modularLength);
		// The tag is written as a two-digit length and the text, 0 to 16 characters, so "ABC"
		// becomes "03ABC". A null keyTag raises NullPointerException here, not TAException.
		if (keyTag.length() > 16||keyTag.length() < 0) {
			Logger.appendError("Length of parameter keyTag <%d> Invalid, between '0' and '16' ", keyTag.length());
			throw new TAException("Length of parameter keyTag <%d> Invalid,between '0' and '16'", keyTag.length());
		}else {
			bytes.writeString("%02d%s", keyTag.length(),keyTag);
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandM0.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		List<byte[]> ret = new ArrayList<byte[]>();
		bytes = new Bytes(rsp);
		bytes.setOffset(4);

		// The response holds the sign key and then the enc key, each behind a four-digit length.
		// The list always has the sign key at 0 and the enc key at 1.
		int signLen = bytes.ReadInteger(4);
		byte[] signKey = bytes.ReadByteArray(signLen);
		ret.add(0, signKey);

		int encLen = bytes.ReadInteger(4);
		byte[] encKey = bytes.ReadByteArray(encLen);
		ret.add(1, encKey);
		return ret;
	}
	/**
	 * Builds the M1 request field by field in the order the device reads them. Every check throws
	 * before anything is sent.
	 */
	public List<byte[]> M1_generateUserPrivateKey(int keyType,int KGCMainPublicKeyIndex,int KGCMainPublicKeyModelLength,byte[]KGCSignMainPublicKey,
			int KGCEcnPublicKeyModelLength,byte[] KGCEcnPublicKey,int KGCEncMode,
			int systemMainKeyIndex,byte[] userId,int userPrivateIndex ,String userPrivateTab)throws TAException{
		if (keyType < 1 || keyType > 3) {
			Logger.appendError("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'", keyType);
		}
		Bytes bytes = Driver.Commands.CommandM1.packageBuffer("%d",keyType);
		
		// Indexes 1 to 64 name a stored KGC main public key and send only the index. With 9999
		// both public keys travel inline: the index, the four-digit sign length, the sign key, the
		// four-digit enc length and the enc key. The two lengths are sent as passed in and are not
		// taken from the arrays.
		if (KGCMainPublicKeyIndex <= 0 ||KGCMainPublicKeyIndex>=65) {
			if (KGCMainPublicKeyIndex != 9999) {
				Logger.appendError("Value of parameter KGCMainPublicKeyIndex <%d> Invalid,between '1' and '64'.",KGCMainPublicKeyIndex);
				throw new TAException("Value of parameter KGCMainPublicKeyIndex <%d> Invalid,between '1' and '64'.",KGCMainPublicKeyIndex);
			}else {
				bytes.writeString("%04d%04d",KGCMainPublicKeyIndex,KGCMainPublicKeyModelLength);
				bytes.writeBytes(KGCSignMainPublicKey);
				bytes.writeString("%04d", KGCEcnPublicKeyModelLength);
				bytes.writeBytes(KGCEcnPublicKey);
			 }
		}else {
			bytes.writeString("%04d", KGCMainPublicKeyIndex);
		}
		
		
		if (KGCEncMode > 2 || KGCEncMode < 1) {
			Logger.appendError("Value of parameter KGCEncMode <%d> Invalid,'1' or '2'", KGCEncMode);
			throw new TAException("Value of parameter KGCEncMode <%d> Invalid,'1' or '2'", KGCEncMode);
		}else {
			bytes.writeString("%d",KGCEncMode);
		}
		
		if (systemMainKeyIndex < 1 || systemMainKeyIndex > 64) {
			Logger.appendError("Value of parameter systemMainKeyIndex <%d> Invalid, between '1' and '64' ", systemMainKeyIndex);
			throw new TAException("Value of parameter systemMainKeyIndex <%d> Invalid,between '1' and '64'", systemMainKeyIndex);
		}else {
			bytes.writeString("%04d", systemMainKeyIndex);
		}
		
		// userId must be 1 to 256 bytes and goes out behind a four-digit length.
		if (userId.length < 1 || userId.length > 256) {
			Logger.appendError("Length of parameter userId <%d> Invalid, between '1' and '256' ", userId.length);
			throw new TAException("Length of parameter userId <%d> Invalid,between '1' and '256'", userId.length);
		}else {
			bytes.writeString("%04d",userId.length);
			bytes.writeBytes(userId);
		}
		
		// A stored user key (1 to 256) is followed by its tag as a two-digit length and the text,
		// so an empty tag sends just "00". With 9999 only the index is sent and userPrivateTab is
		// not read.
		if (userPrivateIndex <= 0 || userPrivateIndex >= 257) {
			if (userPrivateIndex != 9999) {
				Logger.appendError("Value of parameter userPrivateIndex <%d> Invalid, between '1' and '256' or '9999'.",userPrivateIndex);
				throw new TAException("Value of parameter userPrivateIndex <%d> Invalid,between '1' and '256' or '9999'.",userPrivateIndex);
			}else {
				bytes.writeString("%04d",userPrivateIndex);
			}
		}else {
			bytes.writeString("%04d", userPrivateIndex);
			if (userPrivateTab.length() > 16 ||userPrivateTab.length() < 0) {
				Logger.appendError("Length of parameter KGCKeyTab <%s> Invalid when KGCKeyTab=%d",userPrivateTab.length(),userPrivateTab);
				throw new TAException("Length of parameter KGCKeyTab <%s> Invalid when KGCKeyTab=%d",userPrivateTab.length(),userPrivateTab);
			}else {
				bytes.writeString("%02d", userPrivateTab.length());
				if (userPrivateTab.length() != 0) {
					bytes.writeString("%s",userPrivateTab);
				}
			}
		}
		
		byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        int rc = Driver.Commands.CommandM1.checkResponse(rsp);
        if (rc != 0) {
        	Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
        	throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
        }

        List<byte[]> ret = new ArrayList<byte[]>();
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        
	        int len1 = bytes.ReadInteger(4);
			byte[] data1 = bytes.ReadByteArray(len1);
			ret.add(0, data1);
			
			// The response carries one key or two. A second length-prefixed key is read only if
			// bytes remain after the first, so the list has one or two entries.
			if (bytes.remainLength() != 0) { //sign or enc key
				int len2 = bytes.ReadInteger(4);
				byte[] data2 = bytes.ReadByteArray(len2);
				ret.add(1, data2);

			}

		return ret;
	}
	
	/**
	 * Builds the M2 request. The reply is checked only for its status, and no data is returned
	 * from it.
	 */
	public int M2_importUserPrivatKey(int keyType,int userEncMainPublicKeyIndex,byte[] signPrivateProtectionStructure,byte[]encPrivateProtectionStruture,
	int	userPrivateKeyIndex,String userPrivateKeyTab,int KGCMainPublicKeyIndex,String KGCKeyTab)throws TAException{
		if (keyType < 1 || keyType > 3) {
			Logger.appendError("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'", keyType);
		}
		if (userEncMainPublicKeyIndex > 64 || userEncMainPublicKeyIndex < 1) {
			Logger.appendError("Value of parameter userEncMainPublicKeyIndex <%d> Invalid,between '1' and '64'.",userEncMainPublicKeyIndex);
			throw new TAException("Value of parameter userEncMainPublicKeyIndex <%d> Invalid,between '1' and '64'.",userEncMainPublicKeyIndex);
		}
		Bytes bytes = Driver.Commands.CommandM2.packageBuffer("%d%04d",keyType,userEncMainPublicKeyIndex);
		
		// With keyType 3 both structures are sent, each behind a four-digit length. Types 1 and 2
		// send a single structure with no length prefix.
		if (keyType == 3) {
			if (signPrivateProtectionStructure.length==0){
				Logger.appendError("Value of parameter signPrivateProtectionStructure <%d> Invalid,Can not be empty.",signPrivateProtectionStructure);
				throw new TAException("Value of parameter signPrivateProtectionStructure <%d> Invalid,Can not be empty.",signPrivateProtectionStructure);
			}else {
				bytes.writeString("%04d",signPrivateProtectionStructure.length);
				bytes.writeBytes(signPrivateProtectionStructure);
			}
			
			if (encPrivateProtectionStruture.length==0) {
				Logger.appendError("Value of parameter encPrivateProtectionStruture <%d> Invalid,Can not be empty.",encPrivateProtectionStruture);
				throw new TAException("Value of parameter encPrivateProtectionStruture <%d> Invalid,Can not be empty.",encPrivateProtectionStruture);
			}else {
				bytes.writeString("%04d",encPrivateProtectionStruture.length);
				bytes.writeBytes(encPrivateProtectionStruture);
			}
			
		}else if(keyType == 1){
			if (signPrivateProtectionStructure.length==0){
				Logger.appendError("Value of parameter signPrivateProtectionStructure <%d> Invalid,Can not be empty.",signPrivateProtectionStructure);
				throw new TAException("Value of parameter signPrivateProtectionStructure <%d> Invalid,Can not be empty.",signPrivateProtectionStructure);
			}else {
				bytes.writeBytes(signPrivateProtectionStructure);
			}
			
		}else if(keyType == 2) {
			if (encPrivateProtectionStruture.length==0){
				Logger.appendError("Value of parameter encPrivateProtectionStruture <%d> Invalid,Can not be empty.",encPrivateProtectionStruture);
				throw new TAException("Value of parameter encPrivateProtectionStruture <%d> Invalid,Can not be empty.",encPrivateProtectionStruture);
			}else {
				bytes.writeBytes(encPrivateProtectionStruture);
			}
		}
		// Unlike M1, this index has no 9999 form and must be 1 to 256.
		if (userPrivateKeyIndex < 1 || userPrivateKeyIndex > 256) {
			Logger.appendError("Value of parameter userPrivateKeyIndex <%d> Invalid,between '1' and '256'.",userPrivateKeyIndex);
			throw new TAException("Value of parameter userPrivateKeyIndex <%d> Invalid,between '1' and '256'.",userPrivateKeyIndex);
		}else {
			bytes.writeString("%04d", userPrivateKeyIndex);
			if (userPrivateKeyTab.length() > 16 ||userPrivateKeyTab.length() < 0) {
				Logger.appendError("Length of parameter userPrivateKeyTab <%s> Invalid when userPrivateKeyTab=%d",userPrivateKeyTab.length(),userPrivateKeyTab);
				throw new TAException("Length of parameter userPrivateKeyTab <%s> Invalid when userPrivateKeyTab=%d",userPrivateKeyTab.length(),userPrivateKeyTab);
			}else {
				bytes.writeString("%02d", userPrivateKeyTab.length());
				if (userPrivateKeyTab.length() != 0) {
					bytes.writeString("%s", userPrivateKeyTab);
				}
			}
		}
		// As in M1, 9999 sends only the index. An index from 1 to 64 is followed by KGCKeyTab as a
		// two-digit length and the text.
		if (KGCMainPublicKeyIndex <= 0 ||KGCMainPublicKeyIndex >= 65) {
			if (KGCMainPublicKeyIndex != 9999) {
				Logger.appendError("Value of parameter KGCMainPublicKeyIndex <%d> Invalid,between '1' and '64' or '9999'",KGCMainPublicKeyIndex);
				throw new TAException("Value of parameter KGCMainPublicKeyIndex <%d> Invalid,between '1' and '64' or '9999'",KGCMainPublicKeyIndex);
			}else {
				bytes.writeString("%04d", KGCMainPublicKeyIndex);
			}
		}else {
			bytes.writeString("%04d", KGCMainPublicKeyIndex);
			if (KGCKeyTab.length() > 16 ||KGCKeyTab.length() < 0) {
				Logger.appendError("Length of parameter KGCKeyTab <%s> Invalid when KGCKeyTab=%d",KGCKeyTab.length(),KGCKeyTab);
				throw new TAException("Length of parameter KGCKeyTab <%s> Invalid when KGCKeyTab=%d",KGCKeyTab.length(),KGCKeyTab);
			}else {
				bytes.writeString("%02d", KGCKeyTab.length());
				if (KGCKeyTab.length() != 0) {
					bytes.writeString("%s", KGCKeyTab);
				}
			}
		}
		byte[] msg = bytes.getBytes();
	    byte[] rsp = comm.buffSwap(msg);

	    int rc = Driver.Commands.CommandM2.checkResponse(rsp);
	    if (rc != 0) {
	    	Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
	    	throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
	    }
	    // This line is reached only when rc was 0, so the method always returns 0. Failures come
	    // back as TAException.
	    return rc;
	}
	
	/**
	 * Requests the main public key at keyIndex 1 to 64. "%04d%d" turns index 5 with type 3 into
	 * "00053". The reply is parsed as in M1 and gives one or two keys.
	 */
	public List<byte[]>M3_exportMainPublicKey (int keyIndex, int keyType)throws TAException{
		if (keyType < 1 || keyType > 3) {
			Logger.appendError("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'", keyType);
		}
		if (keyIndex < 1 || keyIndex > 64) {
			Logger.appendError("Length of parameter keyIndex <%d> Invalid, between '1' and '64' ", keyIndex);
			throw new TAException("Length of parameter keyIndex <%d> Invalid,between '1' and '64'", keyIndex);
		}
		Bytes bytes = Driver.Commands.CommandM3.packageBuffer("%04d%d",keyIndex ,keyType);
		byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        int rc = Driver.Commands.CommandM3.checkResponse(rsp);
        if (rc != 0) {
        	Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
        	throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
        }
        
        List<byte[]> ret = new ArrayList<byte[]>();
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        
	        int len1 = bytes.ReadInteger(4);
			byte[] data1 = bytes.ReadByteArray(len1);
			ret.add(0, data1);
			
			if (bytes.remainLength() != 0) { //sign or enc key
				int len2 = bytes.ReadInteger(4);
				byte[] data2 = bytes.ReadByteArray(len2);
				ret.add(1, data2);

			}
        
     
        return ret;
        
	}


	
	
}
