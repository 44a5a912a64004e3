package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

/**
 * Each method validates its arguments, packs them into one command buffer, exchanges it through
 * comm.buffSwap and parses the reply after its 4-byte header.
 */
public class HardLib extends BaseHardLib
{
	/**
	 * Sends all blocks in a single request and returns one byte array per input block, in the same
	 * order. data must be non-null; its size is read before any other check. encFlag must be 0 to
	 * 3.
	 */
	public ArrayList<byte[]> SW_blocksEncrypt(int encFlag, int keyType ,Object key
			,String deriveFactor
			,int sessionKeyFlag,String sessionKeyFactor
			,int paddingFlag
			,String iv,ArrayList<byte[]> data) throws TAException
	{
		ArrayList<byte[]> result = new ArrayList<byte[]>(data.size());
		
		switch(encFlag)
		{
		case 0:
			break;
		case 1:
		case 2:
		case 3:
			if(iv == null)
			{
				Logger.appendError("Value of parameter iv <null> Invalid when encFlag=%d",encFlag);
				throw new TAException("Value of parameter iv <null> Invalid when encFlag=%d",encFlag);
			}
			break;
		default:
			Logger.appendError("Value of parameter encFlag <%d> Invalid.",encFlag);
			throw new TAException("Value of parameter encFlag <%d> Invalid.",encFlag);
		}
		
		if(Driver.KeyType.hasValue(keyType) == false)
		{
			Logger.appendError("Value of parameter keyType <%#X> Invalid.",keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.",keyType);
		}
		
		String keyStr = null;
		
		if(key instanceof Integer)
		{
			if(((Integer)key).intValue() > 2048 || ((Integer)key).intValue() < 1)
			{
				Logger.appendError("Value of parameter key Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter key Invalid, between '1' and '2048'");
			}
			// An integer key index becomes "K" plus four zero-padded digits, e.g. 7 gives "K0007".
			// The 1 to 2048 range keeps it four digits wide.
			keyStr = String.format("K%04d", (Integer)key);
		}
		else if(key instanceof String)
		{
			// A string key is sent exactly as given, with no format check.
			keyStr = (String) key;
		}
		else
		{
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		
		
		
		int deriveTimes = 0;
		if(deriveFactor == null)
		{
			deriveFactor = "";
		}
		else
		{
			// deriveFactor must be a multiple of 32 characters, with at most 8 steps. For example,
			// 64 characters give deriveTimes 2, written as "02". Null and "" both send "00" with
			// no factor data.
			deriveTimes = deriveFactor.length()/32;
			if(deriveFactor.length()%32 != 0 || deriveTimes > 8)
			{
				Logger.appendError("Length of deriveFactor <%d> Invalid.",deriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.",deriveFactor.length());
			}
		}
		
		// Flags 0, 3 and 4 send no session factor, and any value passed is replaced by "". Flag 1
		// needs exactly 16 characters, and flags 2 and 5 need exactly 32.
		switch(sessionKeyFlag)
		{
		case 0:
			sessionKeyFactor = "";
			break;
		case 1:
		{
			if(sessionKeyFactor == null)
			{
				Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
			}
			
			if(sessionKeyFactor.length() != 16)
			{
				Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
			}
		}
		break;
		case 2:
		{
			if(sessionKeyFactor == null)
			{
				Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
			}
			
			if(sessionKeyFactor.length() != 32)
			{
				Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
			}
		}	
		break;
		case 3:
		{
			sessionKeyFactor = "";
		}
		break;
		case 4:
		{
			sessionKeyFactor = "";
		}
		break;
		case 5:
		{
			if(sessionKeyFactor == null)
			{
				Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
			}
			
			if(sessionKeyFactor.length() != 32)
			{
				Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
			}
		}
		break;
		default:
			Logger.appendError("Value of parameter sessionKeyFlag <%d> Invalid.",sessionKeyFlag);
			throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.",sessionKeyFlag);
		}

		
		if(paddingFlag < 0 && paddingFlag > 5 && paddingFlag < 10 && paddingFlag > 11)
		{
			Logger.appendError("Value of parameter paddingFlag <%d> Faild.",paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Faild.",paddingFlag);
		}
		
		if(data.size() < 0 || data.size() > 99)
		{
			Logger.appendError("Length of parameter data <%2d> Invalid.",data.size());
			throw new TAException("Length of parameter data <%2d> Invalid.",data.size());
		}
		
	    // Command layout: "0", encFlag as 2 hex digits, keyType as 3 hex digits, key, deriveTimes
	    // as 2 hex digits, deriveFactor, sessionKeyFlag as 2 hex digits, sessionKeyFactor,
	    // paddingFlag as 2 hex digits, then the block count as 2 decimal digits. For example,
	    // encFlag 1, keyType 0x00A and key 7 start the buffer with "001" "00A" "K0007". The
	    // 99-block limit keeps the count two digits wide.
	    Bytes bytes = Driver.Commands.CommandSW.packageBuffer("0%02X%03X%s%02X%s%02X%s%02X%02d"
                    ,encFlag
                    ,keyType
                    ,keyStr
                    ,deriveTimes
                    ,deriveFactor
                    ,sessionKeyFlag
                    ,sessionKeyFactor
                    ,paddingFlag
                    ,data.size());

		
		for(byte[] b:data)
		{
			// Each block is prefixed by its byte length as 4 hex digits, e.g. a 16-byte block gets
			// "0010". The field stays four digits wide only for blocks of at most 0xFFFF bytes.
			bytes.writeString(String.format("%04X", b.length));
			bytes.writeBytes(b);
		}

		
		// The iv is written once, after all blocks, and only when encFlag is nonzero. This matches
		// the check that requires it for encFlag 1 to 3. With encFlag 0, a passed iv is not sent.
		if(encFlag != 0)
		bytes.writeString(iv);
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		
		// A nonzero code aborts with a TAException carrying the driver error. No partial list is
		// returned.
		int rc = Driver.Commands.CommandSW.checkResponse(rsp);
        if(rc != 0)
        {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
        }
        
        bytes = new Bytes(rsp);
            
        // skip the 4-byte response header
        bytes.skipBytes(4);
        
        // The response holds one length-prefixed block per request block, in request order. The
        // loop count comes from data.size(), not from the response.
        for(int i = 0 ; i < data.size();++i)
        {
            // The length is read as 4 characters in base 16. A negative result is treated as a
            // malformed response.
            int length = bytes.ReadInteger(4, 16);
            if(length < 0)
            {
                Logger.appendError("Response Buffer abnormal.");
                throw new TAException("Response Buffer abnormal.");
            }
            byte[] ret = bytes.ReadByteArray(length);
            if(ret.length < 0)
            {
                Logger.appendError("Response Buffer abnormal.");
                throw new TAException("Response Buffer abnormal.");
            }
            result.add(ret);
        }
            
		return result;
	}
	
	/**
	 * Same rules and framing as SW_blocksEncrypt. Only the leading command flag differs.
	 */
	public ArrayList<byte[]> SW_blocksDecrypt(int encFlag, int keyType ,Object key
			,String deriveFactor
			,int sessionKeyFlag,String sessionKeyFactor
			,int paddingFlag
			,String iv,ArrayList<byte[]> data) throws TAException
	{
		ArrayList<byte[]> result = new ArrayList<byte[]>(data.size());
		
		switch(encFlag)
		{
		case 0:
			break;
		case 1:
		case 2:
		case 3:
			if(iv == null)
			{
				Logger.appendError("Value of parameter iv <null> Invalid when encFlag=%d",encFlag);
				throw new TAException("Value of parameter iv <null> Invalid when encFlag=%d",encFlag);
			}
			break;
		default:
			Logger.appendError("Value of parameter encFlag <%d> Invalid.",encFlag);
			throw new TAException("Value of parameter encFlag <%d> Invalid.",encFlag);
		}
		
		if(Driver.KeyType.hasValue(keyType) == false)
		{
			Logger.appendError("Value of parameter keyType <%#X> Invalid.",keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.",keyType);
		}
		
		String keyStr = null;
		
		if(key instanceof Integer)
		{
			if(((Integer)key).intValue() > 2048 || ((Integer)key).intValue() < 1)
			{
				Logger.appendError("Value of parameter key Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter key Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", (Integer)key);
		}
		else if(key instanceof String)
		{
			keyStr = (String) key;
		}
		else
		{
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		
		
		
		int deriveTimes = 0;
		if(deriveFactor == null)
		{
			deriveFactor = "";
		}
		else
		{
			deriveTimes = deriveFactor.length()/32;
			if(deriveFactor.length()%32 != 0 || deriveTimes > 8)
			{
				Logger.appendError("Length of deriveFactor <%d> Invalid.",deriveFactor.length());
				throw new TAException("Length of deriveFactor <%d> Invalid.",deriveFactor.length());
			}
		}
		
		switch(sessionKeyFlag)
		{
		case 0:
			sessionKeyFactor = "";
			break;
		case 1:
		{
			if(sessionKeyFactor == null)
			{
				Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
			}
			
			if(sessionKeyFactor.length() != 16)
			{
				Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
			}
		}
		break;
		case 2:
		{
			if(sessionKeyFactor == null)
			{
				Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
			}
			
			if(sessionKeyFactor.length() != 32)
			{
				Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
			}
		}	
		break;
		case 3:
		{
			sessionKeyFactor = "";
		}
		break;
		case 4:
		{
			sessionKeyFactor = "";
		}
		break;
		case 5:
		{
			if(sessionKeyFactor == null)
			{
				Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
				throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d",sessionKeyFlag);
			}
			
			if(sessionKeyFactor.length() != 32)
			{
				Logger.appendError("Length of parameter sessionKeyFactor.length() <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
				throw new TAException("Length of parameter sessionKeyFactor.length() <%d> Invalid when sessionKeyFlag=%d",sessionKeyFactor.length(),sessionKeyFlag);
			}
		}
		break;
		default:
			Logger.appendError("Value of parameter sessionKeyFlag <%d> Invalid.",sessionKeyFlag);
			throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.",sessionKeyFlag);
		}

		
		if(paddingFlag < 0 && paddingFlag > 5 && paddingFlag < 10 && paddingFlag > 11)
		{
			Logger.appendError("Value of parameter paddingFlag <%d> Invalid.",paddingFlag);
			throw new TAException("Value of parameter paddingFlag <%d> Invalid.",paddingFlag);
		}
		
		if(data.size() < 0 || data.size() > 99)
		{
			Logger.appendError("Value of parameter data.size() <%d> Invalid.",data.size());
			throw new TAException("Value of parameter data.size() <%d> Invalid.",data.size());
		}
		
		// Same layout as the encrypt command, but the leading "1" marks this request as a decrypt.
		Bytes bytes = Driver.Commands.CommandSW.packageBuffer("1%02X%03X%s%02X%s%02X%s%02X%02d"
			                    ,encFlag
			                    ,keyType
			                    ,keyStr
			                    ,deriveTimes
			                    ,deriveFactor
			                    ,sessionKeyFlag
			                    ,sessionKeyFactor
			                    ,paddingFlag
			                    ,data.size());

		
		for(byte[] b:data)
		{
			bytes.writeString(String.format("%04X", b.length));
			bytes.writeBytes(b);
		}

		
		if(encFlag != 0)
		bytes.writeString(iv);
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		
		int rc = Driver.Commands.CommandSW.checkResponse(rsp);
        if(rc != 0)
        {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
        }
        
        bytes = new Bytes(rsp);
            
        // skip the 4-byte response header
        bytes.skipBytes(4);
        
        for(int i = 0 ; i < data.size();++i)
        {
            int length = bytes.ReadInteger(4, 16);
            if(length < 0)
            {
                Logger.appendError("Response Buffer abnormal.");
                throw new TAException("Response Buffer abnormal.");
            }
            byte[] ret = bytes.ReadByteArray(length);
            if(ret.length < 0)
            {
                Logger.appendError("Response Buffer abnormal.");
                throw new TAException("Response Buffer abnormal.");
            }
            result.add(ret);
        }
            
		return result;
	}


	/**
	 * dstTypes and dstAlgs are paired by index, one pair per derived key, so their sizes must
	 * match.
	 */
	public ArrayList<String[]> F9_kdf(int srcKeyType, Object srcKey
							,int hashAlg, byte[] shareInfo
							,ArrayList<Integer> dstTypes, ArrayList<Character> dstAlgs) throws TAException
	{
		Bytes bytes = null;
		
        int cnt = 0;
        
		if(dstTypes.size() != dstAlgs.size())
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Size of parameter dstTypes & dstAlgs not equal");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Size of parameter dstTypes & dstAlgs not equal");
		}
		
		cnt = dstTypes.size();
		
		// srcKeyType is written with "%03X", so it must fit in 3 hex digits (0 to 0xFFF).
		if(srcKeyType < 0 || srcKeyType > 0xFFF)
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter srcKeyType=<%X>.",srcKeyType);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter srcKeyType=<%X>.",srcKeyType);
		}
		
		String srcKeyStr = null;
		
		if(srcKey instanceof Integer)
		{
			if(((Integer)srcKey).intValue() > 2048 || ((Integer)srcKey).intValue() < 1)
			{
				Logger.appendError("Value of parameter srcKey <%d> Invalid, between '1' and '2048'",srcKey);
				throw new TAException("Value of parameter srcKey <%d> Invalid, between '1' and '2048'",srcKey);
			}
			srcKeyStr = String.format("K%04d", (Integer)srcKey);
		}
		else if(srcKey instanceof String)
		{
			srcKeyStr = (String) srcKey;
		}
		else
		{
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		
		// hashAlg is written with "%02d", so it must stay within 0 to 99.
		if(hashAlg < 0 || hashAlg > 99)
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter hashAlg=<%X>.",hashAlg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter hashAlg=<%X>.",hashAlg);
		}
		
		// shareInfo must be non-null and at most 0x1000 (4096) bytes, so its length fits the 4
		// decimal digits of "%04d". An empty array is allowed and is sent as "0000".
		if(shareInfo == null || shareInfo.length > 0x1000)
		{
			int shareInfoLength = (shareInfo == null) ? -1 : shareInfo.length;
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter shareInfo <%d> Invalid.",shareInfoLength);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter shareInfo <%d> Invalid.",shareInfoLength);
		}
		
		
		bytes = Driver.Commands.CommandF9.packageBuffer("%03X%s%02d%04d"
								,srcKeyType
								,srcKeyStr
								,hashAlg
								,shareInfo.length);
		
		bytes.appendBuffer(shareInfo);
		
        // The key count is written as 2 decimal digits. Each pair is a type as 3 hex digits plus
        // one algorithm character. Counts above 99 or types above 0xFFF would widen these fields.
        bytes.writeString("%02d",cnt);
        for(int i=0;i<cnt;++i)
        {
        	bytes.writeString("%03X%c",dstTypes.get(i),dstAlgs.get(i));
        }
        
		byte[] msg = bytes.getBytes();
		
		byte[] rsp = comm.buffSwap(msg);
		
		int rc = Driver.Commands.CommandF9.checkResponse(rsp);
        if(rc != 0)
        {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
        }
        
        bytes = new Bytes(rsp);
		
		// skip the 4-byte response header
		bytes.skipBytes(4);
		
		ArrayList<String[]> ret = new ArrayList<String[]>();
		
		for(int i = 0;i<cnt;++i)
		{
			// Each derived key is read as a string of 2 * getKeyLength + 1 characters for its
			// algorithm, followed by a 16-character field. A length of 16 gives 33 characters.
			// Both strings are returned together as one two-element array.
			int leng = KeyUtil.keyAlg.getKeyLength(dstAlgs.get(i)) * 2 + 1;
			String[] k = new String[2];		
			
			k[0] = bytes.ReadString(leng);
			k[1] = bytes.ReadString(16);
			
			ret.add(k);
		}
		
        return ret;
	}
	
	/**
	 * TKKey is a key index from 1 to 2048 or a key string. cipher must be exactly 32 characters
	 * and must be non-null, since its length is read directly.
	 */
	public byte[] SG_generateOPc(int TKKeyType, Object TKKey, String cipher, Object OPK) throws TAException
	{
		String keyStr = null;
		String OPKStr = null;
		if(TKKey instanceof Integer)
		{
			if(((Integer)TKKey).intValue() < 1 || ((Integer)TKKey).intValue() > 2048)
			{
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter TKKey <%d> Invalid, between '1' and '2048'",TKKey);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter TKKey <%d> Invalid, between '1' and '2048'",TKKey);
			}
			
			keyStr = String.format("K%04d",TKKey);
		}
		else if(TKKey instanceof String)
		{
			keyStr = (String) TKKey;
		}
		else
		{
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		
		if(cipher.length() != 32)
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of Parameter cipher.length() <%d> Invalid",cipher.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of Parameter cipher.length() <%d> Invalid",cipher.length());
		}
		
		// An Integer OPK becomes "K" plus four zero-padded digits, with no range check.
		if(OPK instanceof Integer)
			OPKStr = String.format("K%04d",OPK);
		

		// Layout: TKKeyType as 3 hex digits, then the key, cipher and OPK strings with no
		// separators.
		Bytes bytes = Driver.Commands.CommandSG.packageBuffer("%03X%s%s%s"
				,TKKeyType
				,keyStr
				,cipher
				,OPKStr);
		
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		
		int rc = Driver.Commands.CommandSG.checkResponse(rsp);
		if(rc != 0)
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		
		bytes = new Bytes(rsp);
		
		// Skips the 4-byte response header, as the other commands do with skipBytes.
		bytes.setOffset(4);
		
		byte[] result = bytes.ReadByteArray();
		if(result.length < 0)
		{
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		
		return result;
	}
	

}
