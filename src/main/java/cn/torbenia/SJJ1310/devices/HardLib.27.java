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
  *加密机接口 .
  */  

public class HardLib extends BaseHardLib  {

	  public List<byte[]> AQ_getrsaprivateKeyCipher(int moudleLen,byte[] m,byte[] e,
			  								byte[] d,byte[] p,byte[] q, byte[] dp, byte[] dq,
		  										byte[] qInv) throws TAException {
		  List<byte[]> list = new ArrayList<byte[]>();
		  // Only 1024 to 2048 bits in whole bytes are accepted, so Len below is 128 to 256 bytes
		  // and every component length can be derived from it.
		  if(moudleLen<1024 || moudleLen> 2048 || (moudleLen%8!=0)) {
			  throw new TAException("the parameter of moudleLen <%d> is Invalid",moudleLen);
		  }
		  if(m==null || e==null || d==null || p==null || q==null || dp==null || dq==null ||qInv==null ) {
			  throw new TAException("the parameter is Invalid");
		  }
			byte[] modulus = m;
			int Len = (moudleLen/8);
			// A modulus or private exponent one byte longer than Len with a leading zero, as a
			// signed big-integer encoding gives, has that zero dropped so the device gets exactly
			// Len bytes.
			if(m.length!=Len && m[0]==0){
				modulus = new byte[Len];
				System.arraycopy(m, 1, modulus, 0, modulus.length);
			}
			byte[] privateExponent = d;
			if(privateExponent.length!=Len && d[0]==0){
				privateExponent = new byte[Len];
				System.arraycopy(d, 1, privateExponent, 0, privateExponent.length);
			}
			// Half the modulus byte length, rounded up, is the size of p, q, dp, dq and qInv; 2048
			// bits gives (256+1)/2 = 128, and 1032 bits gives (129+1)/2 = 65.
			int Length = ((moudleLen / 8 + 1)/2);
			byte[] PRIME_P = p;
			// An odd-length CRT component that starts with zero is taken as a sign-padded value
			// and cut to Length bytes from offset 1.
			if (p.length % 2 != 0 && p[0]==0) {
				PRIME_P = new byte[Length];
				System.arraycopy(p, 1, PRIME_P, 0, PRIME_P.length);
			}
			byte[] PRIME_Q = q;
			if (q.length % 2 !=0 && q[0]==0) {
				PRIME_Q = new byte[Length];
				System.arraycopy(q, 1, PRIME_Q, 0, PRIME_Q.length);
			}
			byte[] exponentP = dp;
			if (dp.length % 2 != 0 && dp[0]==0) {
				exponentP = new byte[Length];
				System.arraycopy(dp, 1, exponentP, 0, exponentP.length);
			}
			byte[] exponentQ = dq;
			if (dq.length % 2 !=0  && dq[0]==0) {
				exponentQ = new byte[Length];
				System.arraycopy(dq, 1, exponentQ, 0, exponentQ.length);
			}
			byte[] Q_MOD_INV = qInv;
			if (qInv.length % 2 != 0)  {
				Q_MOD_INV = new byte[Length];
				// A qInv shorter than Length is copied to the front of a zero-filled Length-byte
				// buffer.
				if(qInv.length<Q_MOD_INV.length){
					System.arraycopy(qInv, 0, Q_MOD_INV, 0, qInv.length);
				}else if(qInv[0]==0) {
					System.arraycopy(qInv, 1, Q_MOD_INV, 0, Q_MOD_INV.length);
				}
			}
			byte[] exponent = e;
			// The public exponent always goes out as 4 bytes, copied from offset 1, so a 3-byte 01
			// 00 01 becomes 00 01 00 01.
			if(e.length!=4) {
				exponent =new byte[4];
				System.arraycopy(e, 0, exponent, 1, e.length);
	        }
			Bytes bytes=null;
				// 组包
				bytes = Driver.Commands.CommandAQ.packageBuffer("%04d" , moudleLen);
				bytes.writeBytes(modulus);
				bytes.writeBytes(exponent);
				bytes.writeBytes(privateExponent);
				bytes.writeBytes(PRIME_P);
				bytes.writeBytes(PRIME_Q);
				bytes.writeBytes(exponentP);
				bytes.writeBytes(exponentQ);
				bytes.writeBytes(Q_MOD_INV);
				// 交互

				byte[]  msg = bytes.getBytes();
				byte[] rsp = comm.buffSwap(msg);
				// 响应包解析
				int rc = Driver.Commands.CommandAQ.checkResponse(rsp);
				if (rc != 0) {
					Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
					throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
				}
				bytes = new Bytes(rsp);
				// The first 4 response bytes are passed over before the key data.
				bytes.setOffset(4);
				// 提取RSA公钥
				int pubLen = bytes.calcDerBuffLength();
				byte[] publicKey = bytes.ReadByteArray(pubLen);
				// 提取RSA私钥密文
                int prvLen = bytes.ReadInteger(4,10);
				byte[] privateKey = bytes.ReadByteArray(prvLen);

				if (publicKey == null || publicKey.length != pubLen) {
					Logger.appendError("Response Buffer abnormal.");
					throw new TAException("Response Buffer abnormal.");
				}

				if (privateKey == null || privateKey.length != prvLen) {
					Logger.appendError("Response Buffer abnormal.");
					throw new TAException("Response Buffer abnormal.");
				}

				// Index 0 holds the public key and index 1 the private key ciphertext.
				list.add(publicKey);
				list.add(privateKey);
				return list;
			}

	public ArrayList<String[]> FX_kdf(int ArrangeHASH, int curveFlag,
			byte[] ECCpublicKey, Object PrivateKey, int KDFhash,
			byte[] shareInfo, ArrayList<Integer> dstTypes,
			ArrayList<Character> dstAlgs) throws TAException {
		int cnt=0;
		// dstTypes and dstAlgs are read as pairs by index, so both lists must be the same size.
		if(dstTypes.size()!=dstAlgs.size()){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					"Size of parameter dstTypes & dstAlgs not equal");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
					"Size of parameter dstTypes & dstAlgs not equal");
		}else {
			cnt=dstTypes.size();
		}

		if(shareInfo==null || shareInfo.length>4096 ){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter shareInfo <%d> Invalid.",shareInfo.length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter shareInfo <%d> Invalid.",shareInfo.length);
		}
		

	      if(ArrangeHASH<0 || ArrangeHASH > 99){
	         Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter ArrangeHASH=<%X>.",ArrangeHASH);
	         throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter ArrangeHASH=<%X>.",ArrangeHASH);
	      }

	      if(KDFhash<0 || KDFhash > 99){
	         Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter KDFhash=<%X>.",KDFhash);
	         throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter KDFhash=<%X>.",KDFhash);
	      }

	      if(ECCpublicKey==null){
	         Logger.appendError("Parameter ECCpublicKey=<null> Invalid.");
	         throw new TAException("Parameter ECCpublicKey=<null> Invalid.");
	      }
	      

	        if(curveFlag<0 || curveFlag > 99){
	                Logger.appendError("Value of parameter curveFlag <%d> Invalid.",curveFlag);
	                throw new TAException("Value of parameter curveFlag <%d> Invalid.",curveFlag);
	        }

	        Bytes bytes = null;
	         // 组包
	         bytes = Driver.Commands.CommandFX.packageBuffer("%02d%02d", ArrangeHASH,curveFlag);

	         bytes.writeBytes(ECCpublicKey);
	         // An Integer private key is a stored index from 1 to 64, sent as 4 digits; a byte
	         // array is sent inline after the marker 9999 and its 4-digit length.
	         if(PrivateKey instanceof Integer) {
	                if((Integer)PrivateKey>64||(Integer)PrivateKey<1){
	                         Logger.appendError("Value of parameter PrivateKey Invalid, between '1' and '64'");
	                         throw new TAException("Value of parameter PrivateKey Invalid, between '1' and '64'");
	                 }
	                 bytes.writeString(String.format("%04d", (Integer)PrivateKey));
	         }else if(PrivateKey instanceof byte[]) {
	             bytes.appendBuffer(String.format("9999%04d", ((byte[])PrivateKey).length).getBytes(),(byte[])PrivateKey);
	         }else{
	                 Logger.appendError("Type of parameter PrivateKey Invalid, 'int' or 'String'.");
	                 throw new TAException("Type of parameter PrivateKey Invalid, 'int' or 'String'.");
	         }
	         bytes.writeString("%02d%04d", KDFhash,shareInfo.length);
	         bytes.appendBuffer(shareInfo);
	         // The key count is sent as 2 digits, and each pair as a 3-digit hex type plus one
	         // algorithm character; type 0x10 with 'X' gives "010X".
	         bytes.writeString("%02d", cnt);
	         for(int i=0;i<cnt;i++){
	                 bytes.writeString("%03X%c", dstTypes.get(i),dstAlgs.get(i));
	         }

	         // 交互
	         byte[]  msg = bytes.getBytes();
	         byte[] rsp = comm.buffSwap(msg);
	         // 响应包解析
	         int rc = Driver.Commands.CommandFX.checkResponse(rsp);
	         if (rc != 0) {
	                 Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
	                 throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
	         }
	         bytes = new Bytes(rsp);
	         bytes.skipBytes(4);
	         ArrayList<String[]> ret = new ArrayList<String[]>();
	        // The response holds one entry per requested key in request order; each entry is
	        // leng*2+1 characters and then 16 characters, with leng looked up from that key's
	        // algorithm.
	        for(int i=0;i<cnt;i++){
	                int leng = KeyUtil.keyAlg.getKeyLength(dstAlgs.get(i));                
	                String [] k = new String[2];
	                k[0] = bytes.ReadString(leng*2+1);
	                k[1] = bytes.ReadString(16);
	                ret.add(k);
	        }

	        return ret;
	}

	public byte[] EO_produceRSAMAC(int codingRule, byte[] rsaPublicKey,
			byte[] AuthenticationData) throws TAException {

		// A null AuthenticationData is sent as empty; at most 128 bytes are allowed.
		if (AuthenticationData == null) {
			AuthenticationData = new byte[0];
		}

		if (AuthenticationData.length > 128) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter AuthenticationData.length <%d> Faild. ",AuthenticationData.length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter AuthenticationData.length <%d> Faild. ",AuthenticationData.length);
		}

		Bytes bytes = null;

		// 组包
		bytes = Driver.Commands.CommandEO.packageBuffer("%02d",codingRule);
		
		bytes.writeBytes(rsaPublicKey);
		if(AuthenticationData!=null){
			bytes.writeBytes(AuthenticationData);
		}	
		// 交互
		byte[]  msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		// 响应包解析
		int rc = Driver.Commands.CommandEO.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		bytes = new Bytes(rsp);
		bytes.setOffset(4);

		// The result is the 4 bytes that follow the 4-byte header.
		byte[] result=bytes.ReadByteArray(4);
		

		return result;
	}
	
	public ArrayList<byte[]> DS_compSM2Keypair(int encAlgModel, int curveFlag,
			 int SM2KeyIndex, String keyLable, int importSm2KeypairFlag,
			 byte[] sm2PublicKey, byte[] cbEncryptedPriKey, char keyFlag,
			 byte[] cipherBlob, int protSM2Index, byte[] lmkEncryptedPriKey)
			throws TAException {
		 
        // Key indexes are 1 to 64 for a stored key, or 9999 for a key carried in the message.
        if(SM2KeyIndex<1 || (SM2KeyIndex>64 && SM2KeyIndex!=9999)) {
           Logger.appendError("Value of parameter SM2KeyIndex <%d> Invalid.",SM2KeyIndex);
           throw new TAException("Value of parameter SM2KeyIndex <%d> Invalid.",SM2KeyIndex);
        }
        
		if (protSM2Index < 1|| (protSM2Index > 64 && protSM2Index != 9999)) {
			Logger.appendError("Value of parameter protSM2Index <%d> Invalid.",protSM2Index);
			throw new TAException("Value of parameter protSM2Index <%d> Invalid.",protSM2Index);	
		}
		if(keyLable==null)keyLable="";
		if(importSm2KeypairFlag!=0 && importSm2KeypairFlag!=1){
		      Logger.appendError("Value of parameter importSm2KeypairFlag <%d> Invalid.",importSm2KeypairFlag);
		      throw new TAException("Value of parameter importSm2KeypairFlag <%d> Invalid.",importSm2KeypairFlag);
		}	
		Bytes bytes = null;
		// 组包
		bytes = Driver.Commands.CommandDS.packageBuffer("%02d%02d", encAlgModel,curveFlag);
		// A label, with its 2-digit length in front, is only sent with a stored index; an index of
		// 9999 is sent on its own.
		if(SM2KeyIndex>=1 && SM2KeyIndex<=64){
			bytes.writeString("%04d%02d%s",SM2KeyIndex,keyLable.length(),keyLable);
			bytes.writeString("%01d",importSm2KeypairFlag);
		}else{
			bytes.writeString("%04d",9999);
			bytes.writeString("%01d",importSm2KeypairFlag);
		}
		bytes.writeBytes(sm2PublicKey);
		// The encrypted private key length is sent as 4 decimal digits, and the cipherBlob length
		// as 4 hex digits.
		bytes.writeString("%04d", cbEncryptedPriKey.length);
		bytes.writeBytes(cbEncryptedPriKey);
		bytes.writeString("%c", keyFlag);
		bytes.writeString("%04X", cipherBlob.length);
		bytes.writeBytes(cipherBlob);
		// With protection index 9999, lmkEncryptedPriKey is sent inline after a 4-digit decimal
		// length, so it must not be null in that case.
		if(protSM2Index>=1 && protSM2Index<=64){
			bytes.writeString("%04d",protSM2Index);
		}else{
			bytes.writeString("%04d", 9999);
			bytes.writeString("%04d", lmkEncryptedPriKey.length);
			bytes.writeBytes(lmkEncryptedPriKey);
		}
		// 交互
		byte[]  msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		// 响应包解析
		int rc = Driver.Commands.CommandDS.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		ArrayList<byte[]> ret = new ArrayList<byte[]>();
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		
		// The public key size is taken from its DER header, and the private key follows with a
		// 4-character length.
		int publength= bytes.calcDerBuffLength();
		ret.add(bytes.ReadByteArray(publength));
		
		int prvlength=bytes.ReadInteger(4);
		ret.add(bytes.ReadByteArray(prvlength));

		return ret;

	}

	public byte[] SD_transferPPK(int encFlag,
								int keyType, 
								Object key, 
								String deriveFactor,
								int sessionKeyFlag, 
								String sessionKeyFactor, 
								int paddingFlag,
								String iv, String ppkmacchain, String ppkenc, String ppkmac) throws TAException {
		// Mode 0 sends no IV; modes 1 to 3 need one, and it is appended last in the request.
		switch(encFlag){
		case 0:
			iv = "";
			break;
		case 3:
		case 2:
		case 1:
			if(iv==null){
				Logger.appendError("Value of parameter iv <null> Invalid when encFlag=%d",encFlag);
				throw new TAException("Value of parameter iv <null> Invalid when encFlag=%d",encFlag);
			}
			break;
		default :
			Logger.appendError("Value of parameter encFlag <%d> Invalid.",encFlag);
			throw new TAException("Value of parameter encFlag <%d> Invalid.",encFlag);
		}
			
		if(!Driver.KeyType.hasValue(keyType)){
			Logger.appendError("Value of parameter keyType <%#X> Invalid.",keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.",keyType);
		}		

		String keyStr = null;
		if (key instanceof Integer) {
			if ((Integer)key > 2048 || (Integer)key < 1) {
				Logger.appendError("Value of parameter rsaKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '2048'");
			}
			// An Integer key is a stored index from 1 to 2048 sent as "K" plus 4 digits, so 5
			// becomes "K0005"; a String key is sent unchanged.
			keyStr = String.format("K%04d", (Integer)key);
		} else if (key instanceof String) {
			keyStr = (String)key;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException( "Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}	

		int deriveTimes = 0;
		if(deriveFactor!=null){		
			// The derivation factor is up to 8 blocks of 32 characters, and its block count is
			// sent in the header, so 64 characters gives deriveTimes 2.
			deriveTimes = deriveFactor.length()/32;
			if(deriveFactor.length()%32!=0 || deriveTimes>8){
				Logger.appendError("Length of deriveFactor <%d> Invalid.",deriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.",deriveFactor.length());
			}
		}else{
			deriveFactor="";
		}
			
		// Flag 1 needs a 16-character factor and flags 2 and 5 a 32-character one; flags 0, 3 and
		// 4 send no factor.
		switch(sessionKeyFlag){
		case 0:
			sessionKeyFactor = "";
			break;
		case 1:
			if(sessionKeyFactor==null){
				Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
			}
			if(sessionKeyFactor.length()!=16){
				Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
			}	
			break;
		case 2:
		case 5:
			if(sessionKeyFactor==null){
				Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
			}
			if(sessionKeyFactor.length()!=32){
				Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
			}	
			break;
		case 4:
		case 3:
			sessionKeyFactor = "";
			break;
		default :
			Logger.appendError("Value of parameter sessionKeyFlag <%d> Invalid.",sessionKeyFlag);
			throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.",sessionKeyFlag);
		}
		
		if ((paddingFlag<0 && paddingFlag>5) && (paddingFlag<10 && paddingFlag>11)) {
			Logger.appendError("Value of parameter paddingFlag <%d> Invalid.",paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.",paddingFlag);
		}

		Bytes bytes = null;
		if (ppkenc == null){
			throw new TAException("Value 0f Parameter ppkenc must not null<%s>",ppkenc);
		}
		if (ppkmac == null){
			throw new TAException("Value 0f Parameter ppkmac must not null<%s>",ppkmac);
		}		
		// 组包
		bytes = Driver.Commands.CommandSD.packageBuffer("%02X%03X%s%02X%s%02X%s%02X",
                                                        encFlag,
                                                        keyType,
                                                        keyStr,
                                                        deriveTimes,
                                                        deriveFactor,
                                                        sessionKeyFlag,
                                                        sessionKeyFactor,
                                                        paddingFlag);
		bytes.writeString("02BF26018001810182");
		// The length sent is the byte count of the hex chain, so 16 hex characters are sent as
		// "08".
		bytes.writeString("%02X", Forms.hexStringToByte(ppkmacchain).length);
		bytes.writeString(ppkmacchain);
		bytes.writeString("00A");
		bytes.writeString(ppkenc);
		bytes.writeString("008");
		bytes.writeString(ppkmac);
		bytes.writeString(iv);
			
		
        // 交互
        byte[]  msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        
        // 响应包解析
        int rc = Driver.Commands.CommandSD.checkResponse(rsp);
        if (rc != 0) {
                Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
                throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);

        // The result length is 4 hex digits, and everything left in the response must match it
        // exactly.
        int length = bytes.ReadInteger(4,16);

        if (length<0) {
                Logger.appendError("Response Buffer abnormal.");
                throw new TAException( "Response Buffer abnormal.");
        }

        byte[] ret = bytes.ReadByteArray();

        if (length != ret.length) {
                Logger.appendError("Response Buffer abnormal.");
                throw new TAException( "Response Buffer abnormal.");
        }

        return ret;
	}
	  
}
