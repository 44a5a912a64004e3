package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

/**
 * Wraps the device's file commands (create, read, write, delete, change password, list) and the S6
 * AES MAC command. Each call sends one request through comm.buffSwap and throws TAException on any
 * non-zero response code.
 */
public class HardLib extends BaseHardLib {

	/**
	 * create File
	 * 
	 * @param fileName
	 *            File name
	 * @param pwd
	 *            File pass word
	 * @return Execute Status
	 * @throws TAException
	 *             When exceptions occur, this exception will be throws
	 */
	public boolean ZS_createFile(String fileName, String pwd)
			throws TAException {
		// Name and password lengths are capped before anything is sent. A null name or password
		// throws NullPointerException here, before any request.
		if (fileName.length() > 128) {
			Logger.appendError("Length of fileName Faile.<%d>",
					fileName.length());
			throw new TAException("Length of fileName Faile.<%d>",
					fileName.length());
		}
		if (pwd.length() > 64) {
			Logger.appendError("Length of pwd Faile.<%d>", pwd.length());
			throw new TAException("Length of pwd Faile.<%d>", pwd.length());
		}
		boolean result = false;
		Bytes bytes = null;
		byte[] msg = null;
		// Request layout is a 4-digit decimal length, the name, a 4-digit decimal length, then the
		// password.
		bytes = Driver.Commands.CommandZS.packageBuffer("%04d%s%04d%s",
				fileName.length(), fileName, pwd.length(), pwd);
		msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandZS.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			result = false;
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		result = true;
		return result;
	}

	/**
	 * Block size shared by every instance. It sets how reads and writes are split and how much the
	 * first whole-file read asks for. It is sent with %04d, so values up to 9999 keep the field at
	 * four digits.
	 */
	public static int fileLength = 4096;

	/**
	 * Read file in blocks of fileLength bytes
	 * 
	 * @param fileName
	 *            fileName
	 * @param pwd
	 *            pass word
	 * @param offest
	 *            file offest
	 * @param read
	 *            Read buffer
	 * @return The length reported by the last response
	 * @throws TAException
	 *             When exceptions occur, this exception will be throws
	 */
	public synchronized int ZT_readFile(String fileName, String pwd,
			int offest, byte[] read) throws TAException {
		if (fileName.length() > 128) {
			Logger.appendError("the Length of fileName Faile.<%d>",
					fileName.length());
			throw new TAException("the Length of fileName Faile.<%d>",
					fileName.length());
		}
		if (pwd.length() > 64) {
			Logger.appendError("the Length of pwd Faile.<%d>", pwd.length());
			throw new TAException("the Length of pwd Faile.<%d>", pwd.length());
		}
		// Ceiling division. For example, read.length 10000 gives 10000 % 4096 = 1808 and three
		// blocks of 4096, 4096 and 1808. An empty buffer gives zero blocks, so no request is sent
		// and 0 is returned.
		int leaveSize = read.length % fileLength;
		int blockNum = (leaveSize == 0) ? (read.length / fileLength) : (read.length / fileLength) + 1;
		int allLen = 0;
		for (int i = 0; i < blockNum; i++) {
			if ((read.length - (i * fileLength)) > fileLength) {
				allLen = fileLength;
			} else {
				allLen = read.length - (i * fileLength);
			}
			Bytes bytes = null;
			byte[] msg = null;
			// The offset is written as hex (%04X) but the length as decimal (%04d). Format widths
			// are minimums, so an offset above 0xFFFF widens the field past four characters.
			bytes = Driver.Commands.CommandZT.packageBuffer("%04d%s%04d%s%04X%04d", fileName.length(), fileName, pwd.length(), pwd, offest + (i * fileLength), allLen);
			msg = bytes.getBytes();
			byte[] rsp = comm.buffSwap(msg);
			int rc = Driver.Commands.CommandZT.checkResponse(rsp);
			byte[] context = null;
			if (rc != 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			// The response after the 4-byte header holds the total length as 4 hex digits, then
			// this chunk's length as 4 decimal digits, then the data.
			allLen = bytes.ReadInteger(4, 16);
			int len =   bytes.ReadInteger(4, 10);
		    context = bytes.ReadByteArray(len);
		    // Copies the chunk to the block start in the caller's buffer. The count comes from the
		    // device's chunk length, not from allLen.
		    System.arraycopy(context, 0, read, i * fileLength, context.length);
		}
		// Returns the total length from the last response, not the number of bytes copied.
		return allLen;
	}

	/**
	 * Read the whole file
	 * 
	 * @param fileName
	 *            fileName
	 * @param pwd
	 *            pass word
	 * @return Read buffer
	 * @throws TAException
	 *             When exceptions occur, this exception will be throws
	 */
	public synchronized byte[] ZT_readFile(String fileName, String pwd)
			throws TAException {
		if (fileName.length() > 128) {
			Logger.appendError("the Length of fileName Faile.<%d>",
					fileName.length());
			throw new TAException("the Length of fileName Faile.<%d>",
					fileName.length());
		}
		if (pwd.length() > 64) {
			Logger.appendError("the Length of pwd Faile.<%d>", pwd.length());
			throw new TAException("the Length of pwd Faile.<%d>", pwd.length());
		}
		
		Bytes bytes = null;
		byte[] msg = null;
		int offest = 0;
		// The first request reads from offset 0. It returns the first block and also reports the
		// file's total length, which sizes everything after it.
		bytes = Driver.Commands.CommandZT.packageBuffer("%04d%s%04d%s%04X%04d", fileName.length(), fileName, pwd.length(), pwd, offest, fileLength);
		msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandZT.checkResponse(rsp);
		byte[] context = null;
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		int allLen = bytes.ReadInteger(4, 16);
        int readLen =   bytes.ReadInteger(4, 10);
		// The result is sized from the reported total.
		context = new byte[allLen];
		byte[] model = null;
		byte[] last = null;
		// For a file of at most one block, the else branch replaces context with just the readLen
		// bytes already received.
		if (allLen > fileLength) {
	   		int leaveSize = allLen % fileLength;
			int blockNum = (leaveSize == 0) ? (allLen / fileLength) : (allLen / fileLength) + 1;
			model = bytes.ReadByteArray(fileLength);
			System.arraycopy(model, 0, context, 0,  model.length);
			// Starts at 1 because block 0 came from the first response.
			for (int i=1; i<blockNum; i++) {
				// Both branches send the same request for the next fileLength bytes. They differ
				// only in whether the data lands in model or last.
				if ((allLen - (i * fileLength)) > fileLength) {  
					offest = i * fileLength;
					bytes = Driver.Commands.CommandZT.packageBuffer("%04d%s%04d%s%04X%04d", fileName.length(), fileName, pwd.length(), pwd, offest, fileLength);
					msg = bytes.getBytes();
					rsp = comm.buffSwap(msg);
					rc = Driver.Commands.CommandZT.checkResponse(rsp);
					if (rc != 0) {
						Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
						throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
					}
					bytes = new Bytes(rsp);
					bytes.setOffset(4);
					// Overwrites allLen with each response. blockNum was fixed before the loop, so
					// this does not change how many requests are sent.
					allLen = bytes.ReadInteger(4, 16);
					int len =  bytes.ReadInteger(4, 10);
					model = bytes.ReadByteArray(len);
				    System.arraycopy(model, 0, context, i * model.length,  model.length);				  
				} else {
					offest = i * fileLength;
					bytes = Driver.Commands.CommandZT.packageBuffer("%04d%s%04d%s%04X%04d", fileName.length(), fileName, pwd.length(), pwd, offest, fileLength);
					msg = bytes.getBytes();
					rsp = comm.buffSwap(msg);
					rc = Driver.Commands.CommandZT.checkResponse(rsp);
					if (rc != 0) {
						Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
						throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
					}
					bytes = new Bytes(rsp);
					bytes.setOffset(4);
					allLen = bytes.ReadInteger(4, 16);
					int len =  bytes.ReadInteger(4, 10);
					last = bytes.ReadByteArray(len);
				    System.arraycopy(last, 0, context, i * model.length,  last.length);
				}
			}			
		} else {
			context = bytes.ReadByteArray(readLen);
		}
		return 	context;		
	}

	/**
	 * Write file in blocks of fileLength bytes
	 * 
	 * @param fileName
	 *            fileName
	 * @param pwd
	 *            pass word
	 * @param offest
	 *            file offest
	 * @param indata
	 *            Input buffer
	 * @return The length reported by the last response
	 * @throws TAException
	 *             When exceptions occur, this exception will be throws
	 */
	public synchronized int ZU_writeFile(String fileName, String pwd,
			int offest, byte[] indata) throws TAException {
		if (fileName.length() > 128) {
			Logger.appendError("the Length of fileName Faile.<%d>",
					fileName.length());
			throw new TAException("the Length of fileName Faile.<%d>",
					fileName.length());
		}
		if ((pwd.length() > 64)) {
			Logger.appendError("the Length of pwd Faile.<%d>", pwd.length());
			throw new TAException("the Length of pwd Faile.<%d>", pwd.length());
		}	
		// Same ceiling split as the read, e.g. 5000 bytes is sent as 4096 then 904. Empty input
		// sends nothing and returns 0.
		int leaveSize = indata.length % fileLength;
		int blockNum = (leaveSize == 0) ? (indata.length / fileLength) : (indata.length / fileLength) + 1;
		int allLen = 0;
		byte[] model = null;
		for (int i = 0; i<blockNum; i++) {
			Bytes bytes = null;
			byte[] msg = null;
			int write = 0;
			if ((indata.length - (i * fileLength)) > fileLength) {
				write = fileLength;
				model = new byte[fileLength];
				System.arraycopy(indata, i * fileLength, model, 0, write);
			} else {
				write = indata.length - (i * fileLength);
				model = new byte[write];
				System.arraycopy(indata, i * fileLength, model, 0, write);
			}
			// The header gives the target offset (hex) and this chunk's byte count (decimal). The
			// raw chunk bytes follow it unencoded.
			bytes = Driver.Commands.CommandZU.packageBuffer("%04d%s%04d%s%04X%04d", fileName.length(), fileName, pwd.length(), pwd, offest + i * fileLength, write);
			bytes.writeBytes(model);
			msg = bytes.getBytes();
			byte[] rsp = comm.buffSwap(msg);
			int rc = Driver.Commands.CommandZU.checkResponse(rsp);
			if (rc != 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			// Only the last response's total length is kept and returned.
			allLen = bytes.ReadInteger(4, 16);
		}	
			return allLen;
	}

	/**
	 * Delete file
	 * 
	 * @param fileName
	 *            file Name
	 * @param pwd
	 *            pass word
	 * @return Execute Status
	 * @throws TAException
	 *             When exceptions occur, this exception will be throws
	 */
	public boolean ZV_deleteFile(String fileName, String pwd)
			throws TAException {
		if (fileName.length() > 128) {
			Logger.appendError("Length of fileName Faile.<%d>",
					fileName.length());
			throw new TAException("Length of fileName Faile.<%d>",
					fileName.length());
		}
		if (pwd.length() > 64) {
			Logger.appendError("Length of pwd Faile.<%d>", pwd.length());
			throw new TAException("Length of pwd Faile.<%d>", pwd.length());
		}
		boolean result = false;
		Bytes bytes = null;
		byte[] msg = null;
		bytes = Driver.Commands.CommandZV.packageBuffer("%04d%s%04d%s",
				fileName.length(), fileName, pwd.length(), pwd);
		msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandZV.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			result = false;
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		result = true;
		return result;
	}

	/**
	 * Change the pass word of a file
	 * 
	 * @param fileName
	 *            fileName
	 * @param pwd
	 *            pass word
	 * @param newPwd
	 *            new pass word
	 * @return Execute Status
	 * @throws TAException
	 *             When exceptions occur, this exception will be throws
	 */
	public boolean ZW_updateFile(String fileName, String pwd, String newPwd)
			throws TAException {
		if (fileName.length() > 128) {
			Logger.appendError("Length of fileName Faile.<%d>",
					fileName.length());
			throw new TAException("Length of fileName Faile.<%d>",
					fileName.length());
		}
		if (pwd.length() > 64) {
			Logger.appendError("Length of pwd Faile.<%d>", pwd.length());
			throw new TAException("Length of pwd Faile.<%d>", pwd.length());
		}
		if (newPwd.length() > 64) {
			Logger.appendError("Length of newPwd Faile.<%d>", newPwd.length());
			throw new TAException("Length of newPwd Faile.<%d>", newPwd.length());
		}
		boolean result = false;
		Bytes bytes = null;
		byte[] msg = null;
		bytes = Driver.Commands.CommandZW.packageBuffer("%04d%s%04d%s%04d%s",fileName.length(), fileName, pwd.length(), pwd, newPwd.length(), newPwd);
		msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandZW.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			result = false;
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		result = true;
		return result;
	}

	/**
	 * return file enumerate
	 * 
	 * @return file names
	 * @throws TAException
	 *             When exceptions occur, this exception will be throws
	 */
	public ArrayList<byte[]> ZX_enumerateFile() throws TAException {
		Bytes bytes = null;
		byte[] msg = null;
		bytes = Driver.Commands.CommandZX.packageBuffer();
		msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandZX.checkResponse(rsp);
		ArrayList<byte[]> result = new ArrayList<byte[]>();
		byte[] model = null;
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The listing is a 4-digit file count, then for each file a 4-digit length and that many
		// name bytes. A count of zero gives an empty list.
		int fileNum = bytes.ReadInteger(4);
		for (int i=0; i<fileNum; i++)	{
            int fileNameLegnth = bytes.ReadInteger(4);
		    model =  bytes.ReadByteArray(fileNameLegnth);
		    result.add(model);
		}	
		return result;
	}

	/**
	 * S6-generate AES MAC
	 * 
	 * @param algType
	 *            algorithm denote
	 * @param valueType
	 *            value type
	 * @param srcKeyType
	 *            type of the source key
	 * @param srcKey
	 *            key index (1 to 2048) or key string
	 * @param disperFactor
	 *            key diversifier, empty or a multiple of 16 characters
	 * @param sessionType
	 *            0-5; types 1, 2 and 5 need a session factor
	 * @param sessionFactor
	 *            length is 16 or 32
	 * @param padFlag
	 *            padding mode
	 * @param inData
	 *            hex input data
	 * @param IV
	 *            IV, even length
	 * @param keyFlag
	 *            key flag
	 * @param keyType
	 *            key type
	 * @return MAC and key check value
	 * @throws TAException
	 *             When exceptions occur, this exception will be throws
	 */
	public String[] S6_generateAESMAC(int algType, int valueType,
			int srcKeyType, Object srcKey, String disperFactor,
			int sessionType, String sessionFactor, int padFlag, String inData,
			String IV, char keyFlag, int keyType) throws TAException {
		// Null factors become empty strings so the length checks below work on them.
		if (disperFactor == null)
			disperFactor = "";
		if (sessionFactor == null)
			sessionFactor = "";
		if (!Driver.KeyType.hasValue(srcKeyType)) {
			Logger.appendError("Value of parameter srcKeyType <%#X> Invalid.",
					srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.",
					srcKeyType);
		}
		if (!Driver.KeyType.hasValue(keyType)) {
			Logger.appendError("Value of parameter keyType <%#X> Invalid.",
					keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.",
					keyType);
		}

		String srcKeyStr = null;
		if (srcKey instanceof Integer) {
			// A numeric key index must be 1 to 2048. It is sent as "K" plus four digits, e.g. 7
			// becomes "K0007". Any string is passed through unchanged.
			if (((Integer) srcKey).intValue() > 2048 || ((Integer) srcKey).intValue() < 1) {
				Logger.appendError("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException( "Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
			}
			srcKeyStr = String.format("K%04d", (Integer) srcKey);
		} else if (srcKey instanceof String) {
			srcKeyStr = (String) srcKey;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
		}

		// The diversifier is either empty or a multiple of 16 characters.
		if (disperFactor.length() != 0 && disperFactor.length() % 16 != 0) {
			Logger.appendError("Value of parameter disperFactor <null> Invalid.",disperFactor);
			throw new TAException("Value of parameter disperFactor <null> Invalid.",disperFactor);
		}
		if ((sessionType < 0) || (sessionType > 5)) {
			Logger.appendError("Value of parameter sessionType <%d> Invalid.",sessionType);
			throw new TAException("Value of parameter sessionType <%d> Invalid.",sessionType);
		}
		// Only session types 1, 2 and 5 take a factor, and it must be 16 or 32 characters long.
		if (sessionType == 1 || sessionType == 2 || sessionType == 5) {
			if ((sessionFactor.length() != 16)&& (sessionFactor.length() != 32)) {
				Logger.appendError("Value of parameter sessionFactor <%s> Invalid.",sessionFactor);
				throw new TAException("Value of parameter sessionFactor <%s> Invalid.",sessionFactor);
			}
		}
		if ((padFlag > 5) && (padFlag < 10) && (padFlag > 11)) {
			Logger.appendError("Value of parameter padFlag <%d> Invalid.",padFlag);
			throw new TAException("Value of parameter padFlag <%d> Invalid.",padFlag);
		}
		// An empty inData is rejected. A null inData throws NullPointerException here.
		if (inData.length() == 0) {
			Logger.appendError("Value of parameter inData <null> Invalid.",inData);
			throw new TAException("Value of parameter inData <null> Invalid.",inData);
		}
		// The IV is hex, so it must come in whole pairs. An empty IV passes.
		if (IV.length() % 2 != 0) {
			Logger.appendError("Value of parameter IV <%s> Invalid.",IV);
			throw new TAException("Value of parameter IV <%s> Invalid.", IV);
		}

		// inData is hex text. The length field counts decoded bytes, e.g. "00112233" is 4 bytes
		// and is sent as "0004".
		byte[] newData = Forms.hexStringToByte(inData);
		Bytes bytes = null;
		// The session-factor field is only present for types 1, 2 and 5. For other types it is
		// left out of the request entirely.
		if (sessionType == 1 || sessionType == 2 || sessionType == 5) {
			bytes = Driver.Commands.CommandS6.packageBuffer("%02d%02d%03X%s%02d%s%02d%s%02d%04X",
					algType, valueType, srcKeyType, srcKeyStr,
					disperFactor.length() / 32, disperFactor, sessionType,
					sessionFactor, padFlag, newData.length);
			bytes.writeBytes(newData);
			bytes.writeString(IV);
			// The request ends with the key flag character and the key type as 3 hex digits.
			bytes.writeString("%c%03X", keyFlag, keyType);
		} else {
			bytes = Driver.Commands.CommandS6.packageBuffer(
					"%02d%02d%03X%s%02d%s%02d%02d%04X", algType, valueType,
					srcKeyType, srcKeyStr, disperFactor.length() / 32,
					disperFactor, sessionType, padFlag, newData.length);
			bytes.writeBytes(newData);
			bytes.writeString(IV);
			bytes.writeString("%c%03X", keyFlag, keyType);
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandS6.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		String[] ret = new String[2];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// Everything after the header except the final 16 characters is the MAC. Those 16
		// characters are read next as the key check value.
		ret[0] = bytes.ReadString(bytes.remainLength() - 16);
		if (ret[0] == null) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret[1] = bytes.ReadString();
		if (ret[1].length() > 16) {
			Logger.appendError("response of key check Value Faild.<%s>",ret[1]);
			throw new TAException("response of key check Value Faild.<%s>",ret[1]);
		}
		return ret;
	}
}
