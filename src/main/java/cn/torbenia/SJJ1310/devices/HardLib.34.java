package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

public class HardLib extends BaseHardLib {

	/**
	 * Builds a KX command from the application key, PAN order, ATC and PIN block formats, then
	 * either plaintext PINs or PIN ciphers, and then the account id. Returns the hex result the
	 * device sends back.
	 */
	public String KX_PBOCchackingPIN(int planId,
	                                 int appKeyType, Object applicationMainKey,
	                                 String panOrder, String atc,
	                                 int pinblockFormat1, int pinInputAlg,
	                                 String proPINNew, String proPINOld, 
	                                 Object srcPINEncKey, 
	                                 int pinblockFormat2,
	                                 String newPinCipher,
	                                 String oldPinCipher,
	                                 String id)
	throws TAException {
		if (!Driver.KeyType.hasValue(appKeyType)) {
			Logger.appendError("Value of parameter appKeyType <%#X> Invalid.", appKeyType);
			throw new TAException("Value of parameter appKeyType <%#X> Invalid.",appKeyType);
		}
		String appStr = null;
		if (applicationMainKey instanceof Integer) {
			// Integer key indexes must be 1..2048 and are sent as "K" plus four digits, e.g. 7
			// becomes "K0007". String keys are sent unchanged.
			if (((Integer)applicationMainKey > 2048) || ((Integer)applicationMainKey < 1)) {
				Logger.appendError("Value of parameter applicationMainKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter applicationMainKey Invalid, between '1' and '2048'");
			}
			appStr = String.format("K%04d", (Integer)applicationMainKey);
		}
		else if (applicationMainKey instanceof String) {
			appStr = (String)applicationMainKey;
		}
		else {
			Logger.appendError("Type of parameter applicationMainKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter applicationMainKey Invalid, 'int' or 'String'.");
		}
		
		if (panOrder.length() == 0) {
			Logger.appendError("Length of parameter panOrder <%d> Invalid.", panOrder.length());
			throw new TAException("Length of parameter panOrder <%d> Invalid.",panOrder.length());
			
		}
		
		// Integer division means lengths 4 and 5 both pass this check.
		if ((atc.length()/2) != 2 ) {
			Logger.appendError("Length of parameter atc <%d> Invalid.", atc.length());
			throw new TAException("Length of parameter atc <%d> Invalid.",atc.length());
		}
		
		// Only formats 34, 35, 41 and 42 are accepted. Format 42 also needs the old PIN, or the
		// old PIN cipher in the cipher path.
		if (pinblockFormat1 != 34 && pinblockFormat1 != 35
				&& pinblockFormat1 != 41 && pinblockFormat1 != 42) {
			Logger.appendError("Value of parameter pinblockFormat1 <%d> Invalid.", pinblockFormat1);
			throw new TAException("Value of parameter pinblockFormat1 <%d> Invalid.",pinblockFormat1);
		}
		
		if (pinInputAlg > 3 && pinInputAlg < 1) {
			Logger.appendError("Value of parameter pinInputAlg <%d> Invalid.", pinInputAlg);
			throw new TAException("Value of parameter pinInputAlg <%d> Invalid.",pinInputAlg);
		}
		
		// The header order is fixed, and every later write appends to it. appKeyType becomes three
		// hex digits (0x0A gives "00A") and pinblockFormat1 becomes two decimal digits.
		Bytes bytes = Driver.Commands.CommandKX.packageBuffer(
                "%d%03x%s%s%s%02d%d",
                planId, appKeyType, appStr, 
                panOrder, atc, pinblockFormat1, pinInputAlg);
		
		
		// Input mode 1 sends plaintext PINs, each ended by ';'. Any other mode sends a PIN key, a
		// second format and cipher blocks instead.
		if (pinInputAlg == 1) {
			if (proPINNew.length() == 0) {
				Logger.appendError("Value of parameter proPINNew <%s> Invalid.", proPINNew);
				throw new TAException("Value of parameter proPINNew <%s> Invalid.", proPINNew);
			}
			bytes.writeString(proPINNew);
			bytes.writeString(";");
			
			if( pinblockFormat1 == 42) {
				if (proPINOld.length() == 0) {
					Logger.appendError("Value of parameter proPINOld <%s> Invalid.", proPINOld);
					throw new TAException("Value of parameter proPINOld <%s> Invalid.", proPINOld);
				}
				bytes.writeString(proPINOld);
				bytes.writeString(";");
			}
		}
		else {
			String srcStr = null;
			if (srcPINEncKey instanceof Integer) {
				if (((Integer)srcPINEncKey > 2048) || ((Integer)srcPINEncKey < 1)) {
					Logger.appendError("Value of parameter srcPINEncKey Invalid, between '1' and '2048'");
					throw new TAException("Value of parameter srcPINEncKey Invalid, between '1' and '2048'");
				}
				srcStr = String.format("K%04d", (Integer)srcPINEncKey);
			}
			else if (srcPINEncKey instanceof String) {
				srcStr = (String)srcPINEncKey;
			}
			else {
				Logger.appendError("Type of parameter srcPINEncKey Invalid, 'int' or 'String'.");
				throw new TAException("Type of parameter srcPINEncKey Invalid, 'int' or 'String'.");
			}
			bytes.writeString("%s", srcStr);
			
			// The format goes into a two-digit field, so values above 99 are rejected.
			if (pinblockFormat2 > 99) {
				Logger.appendError("Value of parameter pinblockFormat2 <%d> Invalid.", pinblockFormat2);
				throw new TAException("Value of parameter pinblockFormat2 <%d> Invalid.", pinblockFormat2);
			}
			bytes.writeString("%02d", pinblockFormat2);
			if (newPinCipher.length() == 0) {
				Logger.appendError("Value of parameter newPinCipher <%s> Invalid.", newPinCipher);
				throw new TAException("Value of parameter newPinCipher <%s> Invalid.", newPinCipher);
			}
			// Ciphers are written with no separator, unlike the ';'-ended plaintext PINs.
			bytes.writeString(newPinCipher);
			if (pinblockFormat1 == 42) {
				if (oldPinCipher.length() == 0) {
					Logger.appendError("Value of parameter oldPinCipher <%s> Invalid.", oldPinCipher);
					throw new TAException("Value of parameter oldPinCipher <%s> Invalid.", oldPinCipher);
				}
				bytes.writeString(oldPinCipher);
			}
		}
		
		// pinblockFormat2 sets the id length even when the plaintext path was taken, so callers
		// must pass it in both modes.
		String srcstr = null;
		if (pinblockFormat2 == 4) {
			// Under format 4 the id is 18 characters, and shorter ids are padded with 'F' (a
			// 15-character id gets "FFF"). Other formats need exactly 12 characters.
			if (id.length() == 18) {
				srcstr = id;
			}
			else if (id.length() >= 18) {
				Logger.appendError("Length of parameter srcPINBLOCKId <%d> Invalid.", id.length());
				throw new TAException("Length of parameter srcPINBLOCKId <%d> Invalid.", id.length());
			}
			else {
				// pad the id with 'F' up to 18 characters
				String cs = "";
				for(int i=0;i<(18-id.length());i++) {
					cs = cs + 'F';
					srcstr = id + cs;
				}
			}
		}
		else {
			if (id.length() != 12) {
				Logger.appendError("Length of parameter srcPINBLOCKId <%d> Invalid.", id.length());
				throw new TAException("Length of parameter srcPINBLOCKId <%d> Invalid.", id.length());
			}
			srcstr = id;
		}
		bytes.writeString(srcstr);
		
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandKX.checkResponse(rsp);
        String result = null;
        // Any non-zero return code becomes a TAException carrying the mapped device error, so no
        // response parsing happens on failure.
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
		
		bytes = new Bytes(rsp);
		// The first 4 characters of the response are skipped. The next 4 are a hex byte count, and
		// twice that many characters are read, e.g. "0010" gives 16 bytes, so 32 characters.
		bytes.setOffset(4);
		int len = Integer.parseInt(bytes.ReadString(4), 16);
		result = bytes.ReadString(len*2);
		return result;
	}

	/**
	 * Builds a D7 command that moves a PIN block from a source key to a target key. Each key can
	 * be dispersed and session-derived, and each side has its own format and id. Returns the rest
	 * of the response after its first 4 characters.
	 */
	public String D7_numberPINBLOCKEnc(Object srcKey,
									   int srcKeyDisperSeries, String srcKeyDisperFactor,
									   int srcKeySessionAlg,String srcKeySessionFactor,
									   Object tarKey,int tarKeyDisperSeries,
									   String tarKeyDisperFactor, int tarKeySessionAlg,
									   String tarKeySessionFactor,
									   int maxPINLength, String srcPINBLOCKCipher,
		                               int srcPINBLOCKFormat, String srcId, 
		                               int tarPINBLOCKFormat, String tarId)
	throws TAException {
		String srcKeyStr = null;
		if (srcKey instanceof Integer) {
			if (((Integer)srcKey > 2048) || ((Integer)srcKey < 1)) {
				Logger.appendError("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			srcKeyStr = String.format("K%04d", (Integer)srcKey);
		}
		else if (srcKey instanceof String) {
			srcKeyStr = (String)srcKey;
		}
		else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		
		// The source key allows up to 8 dispersion levels, while the target key (below) allows
		// only 3.
		if (srcKeyDisperSeries > 8) {
			Logger.appendError("Value of parameter srcKeyDisperSeries <%d> Invalid.", srcKeyDisperSeries);
			throw new TAException("Value of parameter srcKeyDisperSeries <%d> Invalid.", srcKeyDisperSeries);
		}
		
		// A dispersion factor is either 16 characters or empty, and an empty one adds nothing to
		// the buffer.
		if (srcKeyDisperFactor.length() != 16) {
			if (srcKeyDisperFactor.length() != 0) {
				Logger.appendError("Length of parameter srcKeyDisperFactor <%d> Invalid.", srcKeyDisperFactor.length());
				throw new TAException("Length of parameter srcKeyDisperFactor <%d> Invalid.", 
						srcKeyDisperFactor.length());
			}
		}
		
		if (srcKeySessionAlg > 4) {
			Logger.appendError("Value of parameter srcKeySessionAlg <%d> Invalid.", srcKeySessionAlg);
			throw new TAException("Value of parameter srcKeySessionAlg <%d> Invalid.", srcKeySessionAlg);
		}
		
		// The session algorithm is written as two hex digits. A session factor follows only for
		// algorithms 1 and 2.
		Bytes bytes = Driver.Commands.CommandD7.packageBuffer(
                "%s%02x%s%02x",
                srcKeyStr, srcKeyDisperSeries, srcKeyDisperFactor,
                srcKeySessionAlg);
		
		if (srcKeySessionAlg == 1 || srcKeySessionAlg == 2) {
			// As with atc, lengths 4 and 5 both satisfy this check.
			if (srcKeySessionFactor.length()/2 != 2) {
				Logger.appendError("Length of parameter srcKeySessionFactor <%d> Invalid.", srcKeySessionFactor.length());
				throw new TAException("Length of parameter srcKeySessionFactor <%d> Invalid.", srcKeySessionFactor.length());
			}
			bytes.writeString(srcKeySessionFactor);
		}
		
		String tarKeyStr = null;
		if (tarKey instanceof Integer) {
			if (((Integer)tarKey > 2048) || ((Integer)tarKey < 1)) {
				Logger.appendError("Value of parameter tarKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter tarKey Invalid, between '1' and '2048'");
			}
			tarKeyStr = String.format("K%04d", (Integer)tarKey);
		}
		else if (tarKey instanceof String) {
			tarKeyStr = (String)tarKey;
		}
		else {
			Logger.appendError("Type of parameter tarKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter tarKey Invalid, 'int' or 'String'.");
		}	
		bytes.writeString(tarKeyStr);
		
		if (tarKeyDisperSeries > 3) {
			Logger.appendError("Value of parameter tarKeyDisperSeries <%d> Invalid.", tarKeyDisperSeries);
			throw new TAException("Value of parameter tarKeyDisperSeries <%d> Invalid.", tarKeyDisperSeries);
		}
		bytes.writeString("%02x", tarKeyDisperSeries);
		
		if (tarKeyDisperFactor.length() != 16) {
			if (tarKeyDisperFactor.length() != 0) {
				Logger.appendError("Length of parameter tarKeyDisperFactor <%d> Invalid.", tarKeyDisperFactor.length());
				throw new TAException("Length of parameter tarKeyDisperFactor <%d> Invalid.", tarKeyDisperFactor.length());
			}
		}
		bytes.writeString(tarKeyDisperFactor);
		
		if (tarKeySessionAlg > 4) {
			Logger.appendError("Value of parameter tarKeySessionAlg <%d> Invalid.", tarKeySessionAlg);
			throw new TAException("Value of parameter tarKeySessionAlg <%d> Invalid.", tarKeySessionAlg);
		}
		bytes.writeString("%02x", tarKeySessionAlg);
		
		if (tarKeySessionAlg == 1 || tarKeySessionAlg == 2) {
			if (tarKeySessionFactor.length()/2 != 2) {
				Logger.appendError("Length of parameter tarKeySessionFactor <%d> Invalid.", tarKeySessionFactor.length());
				throw new TAException("Length of parameter tarKeySessionFactor <%d> Invalid.", tarKeySessionFactor.length());
			}
			bytes.writeString(tarKeySessionFactor);
		}
		
		// Only 12 is accepted, so this field is always sent as "12".
		if (maxPINLength != 12) {
			Logger.appendError("Value of parameter maxPINLength <%d> Invalid.", maxPINLength);
			throw new TAException("Value of parameter maxPINLength <%d> Invalid.", maxPINLength);
		}
		bytes.writeString("%02d", maxPINLength);
		
		// The cipher length must be a multiple of 16 characters. An empty cipher also passes.
		if (srcPINBLOCKCipher.length() % 16 != 0) {
			Logger.appendError("Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
			throw new TAException("Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
		}
		bytes.writeString(srcPINBLOCKCipher);
		
		if (srcPINBLOCKFormat > 99) {
			Logger.appendError("Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
			throw new TAException("Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
		}
		bytes.writeString("%02d", srcPINBLOCKFormat);
		
		String srcstr = null;
		// Same id rule as in KX: 18 characters, padded with 'F', for format 4, otherwise exactly
		// 12.
		if (srcPINBLOCKFormat == 4) {
			if (srcId.length() == 18) {
				srcstr = srcId;
			}
			else if (srcId.length() >= 18) {
				Logger.appendError("Length of parameter srcId <%d> Invalid.", srcId.length());
				throw new TAException("Length of parameter srcId <%d> Invalid.", srcId.length());
			}
			else {
				// pad the id with 'F' up to 18 characters
				String cs = "";
				for(int i=0;i<(18-srcId.length());i++) {
					cs = cs + 'F';
					srcstr = srcId + cs;
				}
			}
		}
		else {
			if (srcId.length() != 12) {
				Logger.appendError("Length of parameter srcId <%d> Invalid.", srcId.length());
				throw new TAException("Length of parameter srcId <%d> Invalid.", srcId.length());
			}
			srcstr = srcId;
		}
		bytes.writeString(srcstr);
		
		if (tarPINBLOCKFormat > 99) {
			Logger.appendError("Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat);
			throw new TAException("Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat);
		}
		bytes.writeString("%02d", tarPINBLOCKFormat);
		
		String tarstr = null;
		if (srcPINBLOCKFormat == 4) {
			if (tarId.length() == 18) {
				tarstr = tarId;
			}
			else if (tarId.length() >= 18) {
				Logger.appendError("Length of parameter tarId <%d> Invalid.", tarId.length());
				throw new TAException("Length of parameter tarId <%d> Invalid.", tarId.length());
			}
			else {
				// pad the id with 'F' up to 18 characters
				String cs = "";
				for(int i=0;i<(18-tarId.length());i++) {
					cs = cs + 'F';
					tarstr = tarId + cs;
				}
			}
		}
		else {
			if (tarId.length() != 12) {
				Logger.appendError("Length of parameter tarId <%d> Invalid.", tarId.length());
				throw new TAException("Length of parameter tarId <%d> Invalid.", tarId.length());
			}
			tarstr = tarId;
		}
		bytes.writeString(tarstr);
		
        byte[] msg = bytes.getBytes();
        
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandD7.checkResponse(rsp);
        
        String result = null;
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
		
		// Unlike KX, there is no length field here, so everything after the first 4 characters is
		// returned.
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		result = bytes.ReadString();
		return result;			
	}


}
