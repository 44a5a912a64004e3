package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

/**
 * Hardware command wrappers for the SJJ1310 device. Each method checks its arguments, packs a
 * command, swaps it with the device and unpacks the reply.
 */
public class HardLib extends BaseHardLib{
    /**
     * 对称密钥加密变换硬件命令<br>
     * 将数据用一种算法加密后通过用另一种算法加密
     * 
     */
	public byte[] S5_symmTransformCipher(int srcEncFlag, int srcKeyType, Object srcKey, String srcDeriveFactor,
			int srcSessionKeyFlag, String srcSessionKeyFactor, int srcPaddingFlag, String srcIV, int dstEncFlag,
			int dstKeyType, Object dstKey, String dstDeriveFactor, int dstSessionKeyFlag, String dstSessionKeyFactor,
			int dstPaddingFlag, String dstIV, byte data[]) throws TAException {
		// check srcEncFlag, srcIV
		switch (srcEncFlag) {
		// Flag 0 needs no IV, so any IV passed is replaced by an empty one and nothing is sent for
		// it.
		case 0:
			srcIV = new String();
			break;
        case 1:
        case 2:
        case 3:
        	// Flags 1 to 3 require an IV. Only null is rejected here, and its length is left to
        	// the device.
        	if (null == srcIV) {
                // Every check logs the error and then throws the same code and message, and all
                // checks run before the device is contacted.
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcIV <null> Invalid when srcEncFlag=%d",srcEncFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcIV <null> Invalid when srcEncFlag=%d",srcEncFlag));
        	} 
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter srcEncFlag <%d> Invalid.",srcEncFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter srcEncFlag <%d> Invalid.",srcEncFlag));
		}
		// check dstEncFlag, dstIV
		switch (dstEncFlag) {
		case 0:
			dstIV = new String();
			break;
        case 1:
        case 2:
        case 3:
        	if (null == dstIV) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstIV <null> Invalid when dstEncFlag=%d",dstEncFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstIV <null> Invalid when dstEncFlag=%d",dstEncFlag));
        	} 
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter dstEncFlag <%d> Invalid.",dstEncFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, String.format("Value of parameter dstEncFlag <%d> Invalid.",dstEncFlag));
		}
		// check srcKeyType
		if (!Driver.KeyType.hasValue(srcKeyType)) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType));
		}
		if (!Driver.KeyType.hasValue(dstKeyType)) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter dstKeyType <%#X> Invalid.", dstKeyType));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					String.format("Value of parameter dstKeyType <%#X> Invalid.", dstKeyType));
		}
		// check srcKey, dstKey
		String srcKeyStr = null;
		String dstKeyStr = null;
		
		if (srcKey instanceof Integer) {
			if ((Integer) srcKey > 2048 || (Integer) srcKey < 1) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of parameter srcKey Invalid, between '+SJJ1310.MININDEX_SYMMKEY+' and '2048'"));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of parameter srcKey Invalid, between '+SJJ1310.MININDEX_SYMMKEY+' and '2048'"));
			}
			// A numeric key is an index from 1 to 2048, sent as "K" plus 4 zero-padded digits: 7
			// becomes "K0007" and 2048 becomes "K2048".
			srcKeyStr = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			// A string key is sent as given, with no length or format check here.
			srcKeyStr = (String) srcKey;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		if (dstKey instanceof Integer) {
			if ((Integer) dstKey > 2048 || (Integer) dstKey < 1) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of parameter dstKey Invalid, between '+SJJ1310.MININDEX_SYMMKEY+' and '2048'"));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						String.format("Value of parameter dstKey Invalid, between '+SJJ1310.MININDEX_SYMMKEY+' and '2048'"));
			}
			dstKeyStr = String.format("K%04d", (Integer) dstKey);
		} else if (dstKey instanceof String) {
			dstKeyStr = (String) dstKey;
		} 
		//check srcDeriveFactor dstDeriveFactor
		int srcDeriveTimes = 0;
		int dstDeriveTimes = 0;
		if(srcDeriveFactor!=null){
			// Derive factors come in 32-character blocks, at most 8 of them, and the block count
			// is what gets sent. For example, 96 characters gives 3, written as "03". A null
			// factor sends a count of 0 and no factor text.
			srcDeriveTimes = srcDeriveFactor.length()/32;
			if(srcDeriveFactor.length()%32 != 0 || srcDeriveTimes > 8){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of srcDeriveFactor <%d> Invalid.",srcDeriveFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of srcDeriveFactor <%d> Invalid.",srcDeriveFactor.length()));
			}
		}else{
			srcDeriveFactor = "";
		}
		
		if(dstDeriveFactor!=null){
			dstDeriveTimes = dstDeriveFactor.length()/32;
			if(dstDeriveFactor.length()%32 != 0 || dstDeriveTimes > 8){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of dstDeriveFactor <%d> Invalid.",dstDeriveFactor.length()));
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						String.format("Length of dstDeriveFactor <%d> Invalid.",dstDeriveFactor.length()));
			}
		}else{
			dstDeriveFactor = "";
		}
		//check srcSessionKeyFlag, srcSessionKeyFactor
		switch (srcSessionKeyFlag) {
		// Flags 0, 3 and 4 take no session factor and clear any that was passed. Flag 1 needs
		// exactly 16 characters, and flags 2 and 5 need exactly 32.
		case 0:               
			srcSessionKeyFactor = "";                            			
            break;
        case 1:
        	if (null == srcSessionKeyFactor) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d",srcSessionKeyFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d",srcSessionKeyFlag));
        	} else if (srcSessionKeyFactor.length() != 16) {
        		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d",srcSessionKeyFactor.length(),srcSessionKeyFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d",srcSessionKeyFactor.length(),srcSessionKeyFlag));
        	}
			break;
        case 2:               
        	if (null == srcSessionKeyFactor) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d",srcSessionKeyFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d",srcSessionKeyFlag));
        	} else if (srcSessionKeyFactor.length() != 32) {
        		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d",srcSessionKeyFactor.length(),srcSessionKeyFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d",srcSessionKeyFactor.length(),srcSessionKeyFlag));
        	}
        	break;
        case 3:
        	srcSessionKeyFactor = "";
        	break;
		case 4:
			srcSessionKeyFactor = "";                            			
            break;
        case 5:
    		if (null == srcSessionKeyFactor) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d",srcSessionKeyFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d",srcSessionKeyFlag));
        	} else if (srcSessionKeyFactor.length() != 32) {
        		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d",srcSessionKeyFactor.length(),srcSessionKeyFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d",srcSessionKeyFactor.length(),srcSessionKeyFlag));
        	}
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcSessionKeyFlag <%d> Invalid.",srcSessionKeyFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcSessionKeyFlag <%d> Invalid.",srcSessionKeyFlag));
		}
		//check dstSessionKeyFlag, dstSessionKeyFactor
		switch (dstSessionKeyFlag) {
		case 0:               
			dstSessionKeyFactor = "";                            			
            break;
        case 1:
        	if (null == dstSessionKeyFactor) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d",dstSessionKeyFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d",dstSessionKeyFlag));
        	} else if (dstSessionKeyFactor.length() != 16) {
        		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d",dstSessionKeyFactor.length(),dstSessionKeyFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d",dstSessionKeyFactor.length(),dstSessionKeyFlag));
        	}
			break;
        case 2:               
        	if (null == dstSessionKeyFactor) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d",dstSessionKeyFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d",dstSessionKeyFlag));
        	} else if (dstSessionKeyFactor.length() != 32) {
        		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d",dstSessionKeyFactor.length(),dstSessionKeyFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d",dstSessionKeyFactor.length(),dstSessionKeyFlag));
        	}
        	break;
        case 3:
        	dstSessionKeyFactor = "";
        	break;
		case 4:
			dstSessionKeyFactor = "";                            			
            break;
        case 5:
    		if (null == dstSessionKeyFactor) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d",dstSessionKeyFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d",dstSessionKeyFlag));
        	} else if (dstSessionKeyFactor.length() != 32) {
        		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d",dstSessionKeyFactor.length(),dstSessionKeyFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d",dstSessionKeyFactor.length(),dstSessionKeyFlag));
        	}
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstSessionKeyFlag <%d> Invalid.",dstSessionKeyFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstSessionKeyFlag <%d> Invalid.",dstSessionKeyFlag));
		}
		//check srcPaddingFlag
		if(srcPaddingFlag < 0 && srcPaddingFlag > 5 && srcPaddingFlag < 10 &&  srcPaddingFlag > 11){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcPaddingFlag <%d> Invalid.",srcPaddingFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcPaddingFlag <%d> Invalid.",srcPaddingFlag));
		}
		//check dstPaddingFlag
		if(dstPaddingFlag < 0 && dstPaddingFlag > 5 && dstPaddingFlag < 10 &&  dstPaddingFlag > 11){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstPaddingFlag <%d> Invalid.",dstPaddingFlag));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstPaddingFlag <%d> Invalid.",dstPaddingFlag));
		}
		
		// Builds the request as one hex-text header followed by the raw data. The source block is
		// encFlag (2 hex digits), keyType (3), key, derive count (2), derive factors, session flag
		// (2), session factor, padding (2) and IV, and the destination block repeats that layout.
		// The header ends with data.length as 4 hex digits, e.g. 300 bytes gives "012C". Fields
		// set to "" above add nothing to the header.
		Bytes bytes = Driver.Commands.CommandS5.packageBuffer("%02X%03X%s%02X%s%02X%s%02X%s%02X%03X%s%02X%s%02X%s%02X%s%04X",
				srcEncFlag, srcKeyType, srcKeyStr, srcDeriveTimes, srcDeriveFactor,srcSessionKeyFlag,srcSessionKeyFactor ,srcPaddingFlag, srcIV,
				dstEncFlag, dstKeyType, dstKeyStr, dstDeriveTimes, dstDeriveFactor,dstSessionKeyFlag,dstSessionKeyFactor ,dstPaddingFlag, dstIV,data.length);
		// The data goes after the header exactly as given, and its length field in the header is
		// what tells the device where it ends.
		bytes.writeBytes(data);
		byte[] msg = bytes.getBytes();
		// This is the only exchange with the device. It goes through the comm channel inherited
		// from the base class.
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandS5.checkResponse(rsp);
		// Any nonzero status is mapped to the driver's own error code, so callers see the device's
		// reason rather than a generic failure.
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		// The first 4 response bytes are skipped and the next 4 are read as the base-16 length of
		// the result that follows.
		bytes.setOffset(4);
		int length = bytes.ReadInteger(4, 16);
		// A negative length means the field could not be read as a number and is treated as a
		// malformed reply.
		if (length < 0) {
			Logger.appendError(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal."); // FRMERR_FAILED
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		byte[] ret = bytes.ReadByteArray();
		// The declared length must equal the number of bytes actually left in the response, so a
		// short or padded reply is rejected rather than returned.
		if (length != ret.length) {
			Logger.appendError(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal."); // FRMERR_FAILED
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
		}
		return ret;
	}

}
