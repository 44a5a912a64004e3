package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

/**
 * Builds KW and KY command messages, exchanges them through comm.buffSwap and turns the reply into
 * hex strings. Field order in each buffer is the message layout, so appends must not be reordered.
 */
public class HardLib extends BaseHardLib {

	/**
	 * Which optional fields are appended depends on planId and modelAlg. Required fields that are
	 * empty throw before anything is sent. Returns a two-element array; result[1] is filled only
	 * for plan 1.
	 */
	public String[] KW_EMVchackingARQC(int modelAlg, int planId, Object MKAC, String IVAC, String PANOrder,
			String parameteBH, String ATC, String transctionsData, String applicationCipher, String ARC, String CSU,
			String data) throws TAException {
		// 判断输入数据的合法性
		String MKACStr = null;
		if (MKAC instanceof Integer) {
			if (((Integer) MKAC) > 2048 || ((Integer) MKAC) < 1) {
				Logger.appendError("Value of parameter MKAC Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter MKAC Invalid, between '1' and '2048'");
			}
			// A key index must be 1 to 2048 and becomes a fixed-width reference, e.g. 7 gives
			// "K0007". A String key reference is passed on unchecked.
			MKACStr = String.format("K%04d", (Integer) MKAC);
		} else if (MKAC instanceof String) {
			MKACStr = (String) MKAC;
		} else {
			Logger.appendError("Type of parameter MKAC Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter MKAC Invalid, 'int' or 'String'.");
		}

		// The header holds modelAlg in hex, planId in decimal, then the key reference.
		Bytes bytes = Driver.Commands.CommandKW.packageBuffer("%X%d%s", modelAlg, planId, MKACStr);
		if (planId == 0 || planId == 1) {
			if (IVAC.length() == 0) {
				Logger.appendError("Value of parameter IVAC <%s> Invalid.", IVAC);
				throw new TAException("Value of parameter IVAC <%s> Invalid.", IVAC);
			}
			bytes.writeBytes(Forms.hexStringToByte(IVAC));
		}
		if (planId == 1 || planId == 3) {
			if (PANOrder.length() > 99 || PANOrder.length() < 8) {
				Logger.appendError("Length of parameter PANOrder <%d> Invalid.", PANOrder.length());
				throw new TAException("Length of parameter PANOrder <%d> Invalid.", PANOrder.length());
			}
			// Plans 1 and 3 prefix the PAN with its decoded byte count in two decimal digits. The
			// 8 to 99 hex-character bound keeps that count at 4 to 49, e.g. 16 hex characters give
			// "08".
			bytes.writeString("%02d", Forms.hexStringToByte(PANOrder).length);
		}
		// The PAN bytes are written for every plan; only plans 1 and 3 add the length prefix and
		// the closing ';'.
		bytes.writeBytes(Forms.hexStringToByte(PANOrder));
		if (planId == 1 || planId == 3) {
			bytes.writeString(";");
		}
		if (planId == 0 || planId == 1) {
			if (parameteBH.length() == 0) {
				Logger.appendError("Value of parameter parameteBH <%s> Invalid.", parameteBH);
				throw new TAException("Value of parameter parameteBH <%s> Invalid.", parameteBH);
			}
			bytes.writeString(parameteBH);
		}
		if (ATC.length() == 0) {
			Logger.appendError("Value of parameter ATC <%s> Invalid.", ATC);
			throw new TAException("Value of parameter ATC <%s> Invalid.", ATC);
		}
		bytes.writeBytes(Forms.hexStringToByte(ATC));

		if (modelAlg == 0 || modelAlg == 1 || modelAlg == 3) {
			if (transctionsData.length() == 0) {
				Logger.appendError("Value of parameter transctionsData <%s> Invalid.", transctionsData);
				throw new TAException("Value of parameter transctionsData <%s> Invalid.", transctionsData);
			}
			// The length prefix is the decoded byte count in two hex digits, e.g. 32 bytes give
			// "20".
			bytes.writeString("%02X", Forms.hexStringToByte(transctionsData).length);
			bytes.writeBytes(Forms.hexStringToByte(transctionsData));
		}
		// This separator is written for every plan and mode, whether or not transaction data was
		// added.
		bytes.writeString(";");
		if (applicationCipher.length() == 0) {
			Logger.appendError("Value of parameter applicationCipher <%s> Invalid.", applicationCipher);
			throw new TAException("Value of parameter applicationCipher <%s> Invalid.", applicationCipher);
		}
		bytes.writeBytes(Forms.hexStringToByte(applicationCipher));

		if (planId == 1 || planId == 2) {
			if (ARC.length() == 0) {
				Logger.appendError("Value of parameter ARC <%s> Invalid.", ARC);
				throw new TAException("Value of parameter ARC <%s> Invalid.", ARC);
			}
			bytes.writeBytes(Forms.hexStringToByte(ARC));

		}
		if (planId == 3 || planId == 4) {
			if (CSU.length() == 0) {
				Logger.appendError("Value of parameter CSU <%s> Invalid.", CSU);
				throw new TAException("Value of parameter CSU <%s> Invalid.", CSU);
			}
			bytes.writeBytes(Forms.hexStringToByte(CSU));
			if (data.length() == 0) {
				Logger.appendError("Value of parameter data <%s> Invalid.", data);
				throw new TAException("Value of parameter data <%s> Invalid.", data);
			}
			bytes.writeString("%d", Forms.hexStringToByte(CSU).length);
			bytes.writeBytes(Forms.hexStringToByte(data));
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandKW.checkResponse(rsp);

		String[] result = new String[2];
		// A non-zero code throws, and no part of the response is read.
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		} else {
			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			// Plan 1 replies with two 8-byte values. Other plans take all remaining bytes into
			// result[0] and leave result[1] null.
			if (planId == 1) {
				result[0] = Forms.byteToHexString(bytes.ReadByteArray(8));
				result[1] = Forms.byteToHexString(bytes.ReadByteArray(8));
			} else {
				result[0] = Forms.byteToHexString(bytes.ReadByteArray());
			}
		}
		return result;
	}


	/**
	 * Returns a three-element array. result[1] and result[2] are filled only when modelAlg is 2 or
	 * 4, otherwise they stay null.
	 */
	public String[] KY_EMVchackingPIN(int modelAlg, int planId, Object mksmi, String ivsmi, String panOrder,
			String parameteBH, String atc, String ac, String proData, Object mksmc, String ivsmc, Object tk, int offset,
			String cipherData, int srcPINType, Object srcPINEncKey, int srcPinblockAlg, int tarPinblockAlg, String id,
			Object mkac) throws TAException {

		// 判断输入数据的合法性
		String mksmiStr = null;
		if (mksmi instanceof Integer) {
			if (((Integer) mksmi) > 2048 || ((Integer) mksmi) < 1) {
				Logger.appendError("Value of parameter mksmi Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter mksmi Invalid, between '1' and '2048'");
			}
			mksmiStr = String.format("K%04d", (Integer) mksmi);
		} else if (mksmi instanceof String) {
			mksmiStr = (String) mksmi;
		} else {
			Logger.appendError("Type of parameter mksmi Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter mksmi Invalid, 'int' or 'String'.");
		}

		Bytes bytes = Driver.Commands.CommandKY.packageBuffer("%X%d%s", modelAlg, planId, mksmiStr);
		// With modelAlg 0 the IV is required whatever the plan; the same condition guards
		// parameteBH below.
		if (modelAlg == 0 || planId == 0 || planId == 1 || planId == 4) {
			if (ivsmi.length() == 0) {
				Logger.appendError("Value of parameter ivsmi <%s> Invalid.", ivsmi);
				throw new TAException("Value of parameter ivsmi <%s> Invalid.", ivsmi);
			}
			bytes.writeBytes(Forms.hexStringToByte(ivsmi));
		}
		if (planId == 7 || planId == 4) {
			if (panOrder.length() == 0) {
				Logger.appendError("Length of parameter panOrder <%d> Invalid.", panOrder.length());
				throw new TAException("Length of parameter panOrder <%d> Invalid.", panOrder.length());
			}
			bytes.writeString("%02d", Forms.hexStringToByte(panOrder).length);
		}
		bytes.writeBytes(Forms.hexStringToByte(panOrder));
		if (planId == 7 || planId == 4) {
			bytes.writeString(";");
		}
		if (modelAlg == 0 || planId == 0 || planId == 1 || planId == 4) {
			if (parameteBH.length() == 0) {
				Logger.appendError("Length of parameter parameteBH <%d> Invalid.", parameteBH.length());
				throw new TAException("Length of parameter parameteBH <%d> Invalid.", parameteBH.length());
			}
			bytes.writeBytes(Forms.hexStringToByte(parameteBH));
		}
		if (modelAlg == 0 || planId == 0 || planId == 1 || planId == 4 || planId == 9) {
			if (atc.length() == 0) {
				Logger.appendError("Length of parameter atc <%d> Invalid.", atc.length());
				throw new TAException("Length of parameter atc <%d> Invalid.", atc.length());
			}
			bytes.writeBytes(Forms.hexStringToByte(atc));
		}
		if (planId == 5 || planId == 6 || planId == 7) {
			if (ac.length() == 0) {
				Logger.appendError("Length of parameter ac <%d> Invalid.", ac.length());
				throw new TAException("Length of parameter ac <%d> Invalid.", ac.length());
			}
			bytes.writeBytes(Forms.hexStringToByte(ac));
		}
		// The process data is prefixed by its byte count in four lowercase hex digits, e.g. 20
		// bytes give "0014".
		bytes.writeString("%04x", Forms.hexStringToByte(proData).length);
		bytes.writeBytes(Forms.hexStringToByte(proData));
		bytes.writeString(";");

		// The second key applies only to modes 2 and 4. tk below is read only in mode 2, so it may
		// be anything in other modes.
		if (modelAlg == 2 || modelAlg == 4) // 二次MAC
		{
			// 判断输入数据的合法性
			String mksmcStr = null;
			if (mksmc instanceof Integer) {
				if (((Integer) mksmc) > 2048 || ((Integer) mksmc) < 1) {
					Logger.appendError("Value of parameter mksmc Invalid, between '1' and '2048'");
					throw new TAException("Value of parameter mksmc Invalid, between '1' and '2048'");
				}
				mksmcStr = String.format("K%04d", (Integer) mksmc);
			} else if (mksmc instanceof String) {
				mksmcStr = (String) mksmc;
			} else {
				Logger.appendError("Type of parameter mksmc Invalid, 'int' or 'String'.");
				throw new TAException("Type of parameter mksmc Invalid, 'int' or 'String'.");
			}
			bytes.writeString("%s", mksmcStr);
		}
		if ((modelAlg == 2 || modelAlg == 4) && (planId == 0 || planId == 1 || planId == 4)) {
			if (ivsmc.length() == 0) {
				Logger.appendError("Length of parameter ivsmc <%d> Invalid.", ivsmc.length());
				throw new TAException("Length of parameter ivsmc <%d> Invalid.", ivsmc.length());
			}
			bytes.writeBytes(Forms.hexStringToByte(ivsmc));
		}
		if (modelAlg == 2) {
			// 判断输入数据的合法性
			String tkStr = null;
			if (tk instanceof Integer) {
				if (((Integer) tk) > 2048 || ((Integer) tk) < 1) {
					Logger.appendError("Value of parameter tk Invalid, between '1' and '2048'");
					throw new TAException("Value of parameter tk Invalid, between '1' and '2048'");
				}
				tkStr = String.format("K%04d", (Integer) tk);
			} else if (tk instanceof String) {
				tkStr = (String) tk;
			} else {
				Logger.appendError("Type of parameter tk Invalid, 'int' or 'String'.");
				throw new TAException("Type of parameter tk Invalid, 'int' or 'String'.");
			}
			bytes.writeString("%s", tkStr);
		}
		if (modelAlg == 2 || modelAlg == 4) {
			// The offset goes out as four hex digits, e.g. 16 gives "0010".
			bytes.writeString("%04x", offset);
		}
		if (modelAlg == 2 || modelAlg == 4) {
			bytes.writeString("%04x", Forms.hexStringToByte(cipherData).length);
			bytes.writeBytes(Forms.hexStringToByte(cipherData));
			bytes.writeString(";");
		}
		if (modelAlg == 4) { // 转加密
			if (srcPINType != 0 && srcPINType != 1) {
				Logger.appendError("Value of parameter srcPINType <%d> Invalid.", srcPINType);
				throw new TAException("Value of parameter srcPINType <%d> Invalid.", srcPINType);
			}
			bytes.writeString("%d", srcPINType);
			String srcPINEncKeyStr = null;
			if (srcPINEncKey instanceof Integer) {
				if (((Integer) srcPINEncKey) > 2048 || ((Integer) srcPINEncKey) < 1) {
					Logger.appendError("Value of parameter srcPINEncKey Invalid, between '1' and '2048'");
					throw new TAException("Value of parameter srcPINEncKey Invalid, between '1' and '2048'");
				}
				srcPINEncKeyStr = String.format("K%04d", (Integer) srcPINEncKey);
			} else if (srcPINEncKey instanceof String) {
				srcPINEncKeyStr = (String) srcPINEncKey;
			} else {
				Logger.appendError("Type of parameter srcPINEncKey Invalid, 'int' or 'String'.");
				throw new TAException("Type of parameter srcPINEncKey Invalid, 'int' or 'String'.");
			}
			bytes.writeString("%s%02d%02d", srcPINEncKeyStr, srcPinblockAlg, tarPinblockAlg);
			// 源PIN块算法为4时，ID右补'F'至18位；否则ID须为12位
			String srcstr = null;
			// For this algorithm an ID shorter than 18 characters is padded with 'F', e.g. 16
			// characters gain "FF". An empty ID becomes 18 'F's, and a longer ID is rejected.
			if (srcPinblockAlg == 4) {
				if (id.length() == 18) {
					srcstr = id;
				} else if (id.length() >= 18) {
					Logger.appendError("Length of parameter srcPINBLOCKId <%d> Invalid.", id.length());
					throw new TAException("Length of parameter srcPINBLOCKId <%d> Invalid.", id.length());
				} else {
					String cs = "";
					for (int i = 0; i < 18 - id.length(); i++) {
						cs += 'F';
						srcstr = id + cs;
					}
				}
			} else {
				if (id.length() != 12) {
					Logger.appendError("Length of parameter srcPINBLOCKId <%d> Invalid.", id.length());
					throw new TAException("Length of parameter srcPINBLOCKId <%d> Invalid.", id.length());
				} else {
					srcstr = id;
				}
			}
			bytes.writeString("%s", srcstr);
			// mkac is read only for source PIN block algorithms 41 and 42; otherwise it is
			// ignored.
			if (srcPinblockAlg == 41 || srcPinblockAlg == 42) {
				// 判断输入数据的合法性
				String mkacStr = null;
				if (mkac instanceof Integer) {
					if (((Integer) mkac) > 2048 || ((Integer) mkac) < 1) {
						Logger.appendError("Value of parameter mkac Invalid, between '1' and '2048'");
						throw new TAException("Value of parameter mkac Invalid, between '1' and '2048'");
					}
					mkacStr = String.format("K%04d", (Integer) mkac);
				} else if (mkac instanceof String) {
					mkacStr = (String) mkac;
				} else {
					Logger.appendError("Type of parameter mkac Invalid, 'int' or 'String'.");
					throw new TAException("Type of parameter mkac Invalid, 'int' or 'String'.");
				}
				bytes.writeString("%s", mkacStr);
			}
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandKY.checkResponse(rsp);

		String[] result = new String[3];

		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		} else {

			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			result[0] = Forms.byteToHexString(bytes.ReadByteArray(8));
			if (modelAlg == 2 || modelAlg == 4) {
				// The second field is taken as a 4-character string rather than bytes. The rest of
				// the response fills result[2].
				result[1] = bytes.ReadString(4);
				result[2]=Forms.byteToHexString(bytes.ReadByteArray());
			}
		}
		return result;
	}



}
