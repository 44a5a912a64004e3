package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

/**
 * Each method checks its arguments, packs one device command, exchanges it through comm.buffSwap
 * and parses the reply. Every failure is logged first and then thrown as TAException, so callers
 * never get a partial result.
 */
public class HardLib extends BaseHardLib
{
	/********************************************************************************************************************
	 * <p>
	 * Description : A case-sensitive "Weak PINs" comparison is performed
	 * <p>
	 * <p>
	 * Return : true--Weak PIN found, false--Weak PIN not found
	 * <p>
	 * <p>
	 * Parameter	: keyType 	- Value = 002 or 003 or 008 or 00A or 109
	 * key				- PIN block encryption key
	 * pinblockType 	- Value = 0 or 1
	 * pinCipher		- Cipher text PIN block
	 * addWeakPinSet	- Add this part of the PIN code to the weak password library
	 * </p>
	 *******************************************************************************************************************/
	public boolean CP_checkWeakPin(int keyType, Object key, int pinblockType,byte[] pinCipher, String[] addWeakPinSet) throws TAException
	{
		String keyStr = null;
		if (key instanceof Integer)
		{
			// A symmetric key index must lie in 1..2048 and is sent as "K" plus four digits, so 5
			// becomes "K0005". A String is passed through unchanged as a key cipher.
			if (((int) key > 2048 || (int) key < 1))
			{
				Logger.appendError("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", (int) key);
		}
		else if (key instanceof String)
			keyStr = (String) key;
		else
		{
			Logger.appendError("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
			throw new TAException("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
		}

		if (pinCipher == null)
		{
			Logger.appendError("Prameter pinCipher=<null>", pinCipher);
			throw new TAException("Prameter pinCipher=<null>", pinCipher);
		}

		// A null weak PIN set is treated as empty, which leaves the "Y" section out of the request
		// entirely.
		if (addWeakPinSet == null)
			addWeakPinSet = new String[0];

		// keyType goes out as three hex digits, so 0x002 becomes "002" and 0x109 becomes "109". A
		// fixed "0" follows, then pinblockType and the byte length of pinCipher, each as two
		// decimal digits.
		Bytes bytes = Driver.Commands.CommandCP.packageBuffer("%03X%s0%02d%02d", keyType, keyStr, pinblockType, pinCipher.length);
		bytes.appendBuffer(pinCipher);
		// The set header is "Y", the entry count in two hex digits and the entry length in two
		// decimal digits. For example, three 6-character PINs give "Y0306".
		if (addWeakPinSet.length > 0)
			bytes.writeString("Y%02X%02d", addWeakPinSet.length, addWeakPinSet[0].length());
		for (String s : addWeakPinSet)
		{
			// Every entry must be non-null and as long as the first one, because the header
			// carries a single shared length.
			if (s == null || s.length() != addWeakPinSet[0].length())
			{
				Logger.appendError("Parameter SET Invalid, length not same");
				throw new TAException("Parameter SET Invalid, length not same");
			}
			bytes.writeString(s);
		}

		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rc = Driver.Commands.CommandCP.checkResponse(rsp);
		// Response code 0 means a weak PIN was found, and 0x63 means none matched. Any other code
		// is a device error.
		if (rc == 0)
			return true;
		else if (rc == 0x63)
			return false;
		else
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
	}
		
	/********************************************************************************************************************
	 * <p>
	 * Description : LMK Encrypted ZPK is used to encrypt the data taken from the database. After verification, the ZPK decrypted by LMK Is used to encrypt, and the encrypted PIN ciphertext is dispersed
	 * <p>
	 * <p>
	 * Return : Encrypted PIN cipher
	 * <p>
	 * <p>
	 * Parameter	: ZPKKey 		- LMK encrypted ZPK (Support "index" or "Cipher text")
	 * PINBLOCKForm	- Standard PIN block code type definition: value = 01 (AS2805Sec4.1 format) or 02 (ISO 9564-1 format 0/ANSI X9.8/VISA-4 format) or 03 (Bank Log format)
	 * account		- Standard 12 digit account (Account number except the last check code) or 18 digit account (total account number)
	 * PINCipher	- Encrypted PIN cipher
	 * </p>
	 *******************************************************************************************************************/
	public String[] LmkToZpkTransferEncPIN_JG(Object ZPKKey, int PINBLOCKForm, String account, String PINCipher) throws TAException
	{
		String ZPKKeyStr = null;
		if (ZPKKey instanceof Integer)
		{
			if ((int) ZPKKey > 2048 || (int) ZPKKey < 1)
			{
				Logger.appendError("Value of parameter ZPKKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter ZPKKeyIndex Invalid, between '1' and '2048'");
			}
			ZPKKeyStr = String.format("K%04d", (int) ZPKKey);
		}
		else if (ZPKKey instanceof String)
			ZPKKeyStr = (String) ZPKKey;
		else
		{
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}

		// The account must be 12 or 18 characters, and the device reads it as a fixed-width field
		// with no length prefix.
		if (account.length() != 12 && account.length() != 18)
		{
			Logger.appendError("Value of parameter account Invalid.", account);
			throw new TAException("Value of parameter account Invalid.", account);
		}

		if (PINCipher.length() == 0)
		{
			Logger.appendError("Value of parameter PINCipher Invalid.", PINCipher);
			throw new TAException("Value of parameter PINCipher Invalid.", PINCipher);
		}

		Bytes bytes = Driver.Commands.CommandJG.packageBuffer("%s%02d%s%s", ZPKKeyStr, PINBLOCKForm, account,PINCipher);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rc = Driver.Commands.CommandJG.checkResponse(rsp);
		if (rc != 0)
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		// <Response>
		String[] ret = new String[1];
		bytes = new Bytes(rsp);
		// The first 4 bytes of the reply are skipped before the result is read.
		bytes.setOffset(4);
		
		// <1>: PINBLOCK CipherData 8b / 16b
		ret[0] = bytes.ReadString();
		// Only a 16 or 32 character PIN block is accepted, and anything else is treated as a
		// malformed reply.
		if (ret[0] == null || !(ret[0].length() == 16 || ret[0].length() == 32))
		{	
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}
	
	/********************************************************************************************************************
	 * <p>
	 * Description : The ciphertext pin is transformed from one key to another
	 * <p>
	 * <p>
	 * Return : Encrypted PIN cipher(Key encryption/Data encryption)
	 * <p>
	 * <p>
	 * Parameter	: srcKeyType 		- source key type,  1: TMK  2: ZPK
	 * srcKey				- source key, Support both index and cipher
	 * dstKeyType 			- destination key type,  1: TMK  2: ZPK
	 * dstKey				- destination key, Support both index and cipher
	 * PINLen				- PIN length, ranges from 4 to 12, supported value: 12
	 * srcPINBLOCKCipher	- Encrypted PINBLOCK with source key, ASCII format
	 * srcPINBLOCKForm		- PINBLOCK format of source key, Standard PIN block code type definition: value = 01 (AS2805Sec4.1 format) or 02 (ISO 9564-1 format 0/ANSI X9.8/VISA-4 format)
	 * srcAccount			- account no. of PINBLOCK with source key, 12 or 18 digits
	 * dstPINBLOCKForm		- PINBLOCK format of destination key, Standard PIN block code type definition: value = 01 (AS2805Sec4.1 format) or 02 (ISO 9564-1 format 0/ANSI X9.8/VISA-4 format)
	 * dstAccount			- account no. of PINBLOCK with destination key, 12 or 18 digits
	 * </p>
	 *******************************************************************************************************************/
	public String[] ZTToZTTransferEncPIN_TI(int srcKeyType, Object srcKey, int dstKeyType, Object dstKey, int PINLen, String srcPINBLOCKCipher, int srcPINBLOCKForm,String srcAccount, int dstPINBLOCKForm,String dstAccount) throws TAException
	{
		// Key types are sent as a single digit, so only 1 and 2 are allowed.
		if (srcKeyType < 1 || srcKeyType > 2)
		{
			Logger.appendError("Value of parameter srcKeyType Invalid.", srcKeyType);
			throw new TAException("Value of parameter srcKeyType Invalid.", srcKeyType);
		}
		
		String keyStr = null;
		if (srcKey instanceof Integer)
		{
			if ((int) srcKey > 2048 || (int) srcKey < 1)
			{
				Logger.appendError("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
			}
			keyStr = String.format("K%04d", (int) srcKey);
		}
		else if (srcKey instanceof String)
			keyStr = (String) srcKey;
		else
		{
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		
		if (dstKeyType < 1 || dstKeyType > 2)
		{
			Logger.appendError("Value of parameter dstKeyType Invalid.", dstKeyType);
			throw new TAException("Value of parameter dstKeyType Invalid.", dstKeyType);
		}
		
		String dstKeyStr = null;
		if (dstKey instanceof Integer)
		{
			if ((int) dstKey > 2048 || (int) dstKey < 1)
			{
				Logger.appendError("Value of parameter dstKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter dstKeyIndex Invalid, between '1' and '2048'");
			}
			dstKeyStr = String.format("K%04d", (int) dstKey);
		}
		else if (dstKey instanceof String)
			dstKeyStr = (String) dstKey;
		
				
		// PINLen must be exactly 12. Because of that, the "%2d" field always renders as "12" and
		// never gets a leading space.
		if(PINLen != 12)
		{
			Logger.appendError("Value of parameter PINLen Invalid.", PINLen);
			throw new TAException("Value of parameter PINLen Invalid.", PINLen);
		}
		
		// The source PIN block must be 16 or 32 characters long.
		if (srcPINBLOCKCipher.length() != 16 && srcPINBLOCKCipher.length() != 32)
		{
			Logger.appendError("Value of parameter srcPINBLOCKCipher Invalid.",srcPINBLOCKCipher);
			throw new TAException("Value of parameter srcPINBLOCKCipher Invalid.", srcPINBLOCKCipher);
		}
		
		if (srcAccount.length() != 12 && srcAccount.length() != 18)
		{
			Logger.appendError("Value of parameter srcAccount Invalid.", srcAccount);
			throw new TAException("Value of parameter srcAccount Invalid.", srcAccount);
		}
		
		if (dstAccount.length() != 12 && dstAccount.length() != 18)
		{
			Logger.appendError("Value of parameter dstAccount Invalid.", dstAccount);
			throw new TAException("Value of parameter dstAccount Invalid.", dstAccount);
		}
		
		
		// The field order must match the device layout: source type and key, destination type and
		// key, PIN length, PIN block, then the format and account for each side.
		Bytes bytes = Driver.Commands.CommandTI.packageBuffer("%1d%s%1d%s%2d%s%02d%s%02d%s",srcKeyType, keyStr, dstKeyType, dstKeyStr, PINLen, srcPINBLOCKCipher, srcPINBLOCKForm, srcAccount, dstPINBLOCKForm, dstAccount);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rc = Driver.Commands.CommandTI.checkResponse(rsp);
		if (rc != 0)
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		// <Response>
		String[] ret = new String[1];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		
		// <1>: PINBLOCK CipherData 8b / 16b
		ret[0] = bytes.ReadString();
		if (ret[0] == null || !(ret[0].length() == 16 || ret[0].length() == 32))
		{	
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}

	/********************************************************************************************************************
	 * <p>
	 * Description : The PIN cipher encrypted by the public key is transferred to the ZPK (or the ISO format)
	 * <p>
	 * <p>
	 * Return : Encrypted PIN cipher
	 * <p>
	 * <p>
	 * Parameter	: asymmAlg 		- Public key algorithm, Values: 1=RSA, 7=SM2
	 * privateKeyIndex  data type: int,  1-64 means private key index
	 * or 
	 * privateKey       data type: byte[]  means private key cipher
	 * pinCipherType 	- PIN transfer type, 1= ISO format, 0= ZPK encrypt
	 * padFlagAsymm 	- RSA padding, 1=PKCS1, 2=No padding, (* Valid only for RSA algorithm, not applicable to elliptic curve public key algorithm)
	 * zpk				- if pinCipherType=0, zpk is not null, data type: String or int
	 * pinblockType		- Standard PIN block code type definition: value = 01 (AS2805Sec4.1 format) or 02 (ISO 9564-1 format 0/ANSI X9.8/VISA-4 format) or 03 (Bank Log format)
	 * pan 				- 12 digit account (Account number except the last check code) or 18 digit account (total account number)
	 * srcPinCipher 	- Public key encrypted PIN cipher
	 * </p>
	 *******************************************************************************************************************/
	public String[] N8_TransferPinCipherAsymm2Zpk(int asymmAlg, Object privateKey, int pinCipherType, int padFlagAsymm, Object zpk, int pinblockType, String pan, byte[] srcPinCipher) throws TAException
	{
		if (privateKey == null)
		{
			Logger.appendError("Value of parameter privateKey<" + privateKey + "> Invalid.");
			throw new TAException("Value of parameter privateKey<" + privateKey + "> Invalid.");
		}

		String privateKeyStr = null;
		if (privateKey instanceof Integer)
		{
			// An RSA or SM2 private key index must lie in 1..64. It is sent as four digits without
			// the "K" prefix, so 7 becomes "0007".
			if (((int) privateKey > 64 || (int) privateKey < 1))
			{
				Logger.appendError("Value of parameter privateKey Invalid, between 64 and 1");
				throw new TAException("Value of parameter privateKey Invalid, between 64 and 1");
			}
			privateKeyStr = String.format("%04d", (int) privateKey);
		}
		else if (privateKey instanceof byte[])
			privateKeyStr = "9999";
		else
		{
			Logger.appendError("DataType of parameter privateKey Invalid, " + privateKey.getClass().getName());
			throw new TAException("DataType of parameter privateKey Invalid, " + privateKey.getClass().getName());
		}

		if(pinCipherType!=1 && pinCipherType!=0)
		{
			Logger.appendError("Value of parameter pinCipherType<%d> Invalid.", pinCipherType);
			throw new TAException("Value of parameter pinCipherType<%d> Invalid.", pinCipherType);
		}
		
		String zpkStr = null;
		if (zpk instanceof Integer)
		{
			if (((int) zpk > 2048 || (int) zpk < 1))
			{
				Logger.appendError("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
			}
			zpkStr = String.format("K%04d", (int) zpk);
		}
		else if (zpk instanceof String)
			zpkStr = (String) zpk;
		
		// A null pan becomes empty, so the "%s" field writes nothing rather than the text "null".
		if (pan == null)
			pan = new String();
		
		if(srcPinCipher==null) 
		{
			Logger.appendError("Value of parameter srcPinCipher<"+srcPinCipher+"> Invalid.");
			throw new TAException("Value of parameter srcPinCipher<"+srcPinCipher+"> Invalid.");
		}
		
		Bytes bytes = Driver.Commands.CommandN8.packageBuffer("%02d%s", asymmAlg, privateKeyStr);
		// A byte[] key is written as a four-digit byte length followed by the raw key bytes. For
		// example, 1200 bytes are preceded by "1200".
		if (!(privateKey instanceof Integer))
		{
			bytes.writeString("%04d", ((byte[]) privateKey).length);
			bytes.writeBytes((byte[]) privateKey);
		}
		
		// The RSA layout carries the padding flag after the transfer type, and the SM2 layout
		// leaves it out. Any other algorithm is rejected before anything is sent.
		switch (asymmAlg)
		{
		case 1: //RSA
			bytes.writeString("%02d%02d%s%02d%s%04d", pinCipherType, padFlagAsymm, zpkStr, pinblockType, pan, srcPinCipher.length);
			break;
		case 7: //SM2
			bytes.writeString("%02d%s%02d%s%04d", pinCipherType, zpkStr, pinblockType, pan, srcPinCipher.length);
			break;
		default:
			Logger.appendError("Value of parameter asymmAlg<%d> Invalid.", asymmAlg);
			throw new TAException("Value of parameter asymmAlg<%d> Invalid.", asymmAlg);
		}
		
		bytes.writeBytes(srcPinCipher);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		// A ZPK transfer (type 0) returns two values, while the ISO format (type 1) returns one.
		String[] ret = new String[pinCipherType==0?2:1];
		int rc = Driver.Commands.CommandN8.checkResponse(rsp);
		
		if (rc != 0)
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		// <Response>
		bytes = new Bytes(rsp);
		// Parsing starts after the first 6 bytes of the reply. Each value is preceded by a byte
		// count, and twice that many characters are read, so a count of 8 yields 16 hex
		// characters.
		bytes.setOffset(6);
		int len = bytes.ReadInteger(2);
		ret[0] = bytes.ReadString(len * 2);
		if(ret.length==2) {
			len = bytes.ReadInteger(2);
			ret[1] = bytes.ReadString(len * 2);
		}
		return ret;
	}

	/********************************************************************************************************************
	 * <p>
	 * Description : Use the double length AES key to generate the summary value encrypted through the IIC card MAC after PBOC calculation
	 * <p>
	 * <p>
	 * Return : Data HASH value and verification data (VD)
	 * <p>
	 * <p>
	 * Parameter	: hashAlgFlag 		- Hash algorithm identification, not sent; the command always uses 06 (SM3)
	 * keyType				- key type, 0109
	 * AESKey 				- Double length AES key. supported formats: < 1-2048 index >, < new-format cipher, interval "_" begin with "U", "T"or "X">
	 * random				- random, 1 to 1984 hex characters
	 * inData				- data for HASH, 1 to 1984 hex characters
	 * </p>
	 *******************************************************************************************************************/
	public String[] genVD_XA(int hashAlgFlag, int keyType, Object AESKey, String random, String inData) throws TAException
	{		
		// Only key type 0x0109 is accepted, and it is written as "%03X", which gives "109".
		if (keyType != 0x0109)
		{
			Logger.appendError("Value of parameter keyType <%d> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid.", keyType);
		}

		if (AESKey instanceof Integer)
		{
			if (((int)AESKey > 2048 || (int)AESKey< 1))
			{
				Logger.appendError("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
			}
		}
		else if (!(AESKey instanceof String))
		{
			Logger.appendError("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
			throw new TAException("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
		}
		
		// Hex strings are limited to 1..1984 characters. Their byte counts (length / 2, at most
		// 992) then always fit the four-digit length fields.
		if (random.length() < 1 || random.length() > 1984)
		{
			Logger.appendError("Value of parameter random <%s> Invalid.", random);
			throw new TAException("Value of parameter random <%s> Invalid.", random);
		}
		
		if (inData.length() < 1 || inData.length() > 1984)
		{
			Logger.appendError("Value of parameter inData <%s> Invalid.", inData);
			throw new TAException("Value of parameter inData <%s> Invalid.", inData);
		}

		// The hash algorithm is always sent as 06 whatever hashAlgFlag holds. The key goes through
		// "%s" as given. Each length field is a byte count, so 32 hex characters are sent as
		// "0016".
		Bytes bytes = Driver.Commands.CommandXA.packageBuffer("%02d%03X%s%04d%s%04d%s", 6, 0x0109, AESKey, random.length()/2, random, inData.length()/2, inData);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rc = Driver.Commands.CommandXA.checkResponse(rsp);

		if (rc != 0)
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		// <Response>
		String[] ret = new String[2];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		
		// <1>: Key byte lenth 4b
		int len = bytes.ReadInteger(4);
		
		// <2>: Encrypted key
		ret[0] = bytes.ReadString(len * 2);
		// A reply shorter than the announced length is rejected, not returned truncated.
		if (ret[0] == null || ret[0].length() != len*2)
		{
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		
		return ret;
	}
	
	/********************************************************************************************************************
	 * <p>
	 * Description : Use the double length AES key to generate the external service for the summary value encrypted through the IIC card MAC after PBOC calculation
	 * <p>
	 * <p>
	 * Return : Data HASH value and verification data (VD)
	 * <p>
	 * <p>
	 * Parameter	: hashAlgFlag 		- Hash algorithm identification, not sent; the command always uses 06 (SM3)
	 * keyType				- key type, 0109
	 * AESKey 				- Double length AES key. supported formats: < 1-2048 index >, < new-format cipher, interval "_" begin with "U", "T"or "X">
	 * random				- random, 1 to 1984 hex characters
	 * seed					- The start meter value of the service index value accumulator, 1 to 1984 hex characters
	 * IV					- First 4 bytes: service counter (big endian) Last 12 bytes: MAC code data message block calculated by ARQC, 32 hex characters
	 * inData				- encrypted data for HASH, 1 to 1984 hex characters
	 * Sntv					- IV encrypted value, 1 to 1984 hex characters
	 * </p>
	 *******************************************************************************************************************/
	public String[] serverEncData_XB(int hashAlgFlag, int keyType, Object AESKey, String random, String seed, String IV,
			String inData, String Sntv) throws TAException
	{		
		if (keyType != 0x0109)
		{
			Logger.appendError("Value of parameter keyType <%d> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid.", keyType);
		}

		if (AESKey instanceof Integer)
		{
			if (((int)AESKey > 2048 || (int)AESKey< 1))
			{
				Logger.appendError("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter AESKeyIndex Invalid, between '1' and '2048'");
			}
		}
		else if (!(AESKey instanceof String))
		{
			Logger.appendError("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
			throw new TAException("Value of parameter AESKey Invalid, it must be 'int' or 'string'");
		}
		
		if (random.length() < 1 || random.length() > 1984)
		{
			Logger.appendError("Value of parameter random <%s> Invalid.", random);
			throw new TAException("Value of parameter random <%s> Invalid.", random);
		}
		
		if (seed.length()< 1 || seed.length()> 1984)
		{
			Logger.appendError("Value of parameter seed <%s> Invalid.", seed);
			throw new TAException("Value of parameter seed <%s> Invalid.", seed);
		}
		
		// IV must be exactly 32 hex characters (16 bytes). It is written without a length prefix
		// because its width is fixed.
		if (IV.length() != 32)
		{
			Logger.appendError("Value of parameter IV <%s> Invalid.", IV);
			throw new TAException("Value of parameter IV <%s> Invalid.", IV);
		}
		
		if (inData.length() < 1 || inData.length() > 1984)
		{
			Logger.appendError("Value of parameter inData <%s> Invalid.", inData);
			throw new TAException("Value of parameter inData <%s> Invalid.", inData);
		}
		
		if (Sntv.length() < 1 || Sntv.length() > 1984)
		{
			Logger.appendError("Value of parameter Sntv <%s> Invalid.", Sntv);
			throw new TAException("Value of parameter Sntv <%s> Invalid.", Sntv);
		}

		// The field order is fixed: algorithm, key type, key, random, seed, IV, data, then Sntv.
		// Every field except the key, IV and the first two is prefixed with its byte count.
		Bytes bytes = Driver.Commands.CommandXB.packageBuffer("%02d%03X%s%04d%s%04d%s%s%04d%s%04d%s", 6, 0x0109, AESKey, random.length()/2, random, seed.length()/2, seed, IV, inData.length()/2, inData,Sntv.length()/2, Sntv);
		byte[] msg = bytes.getBytes();
		byte[] rsp = this.comm.buffSwap(msg);
		int rc = Driver.Commands.CommandXB.checkResponse(rsp);

		if (rc != 0)
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		// <Response>
		String[] ret = new String[1];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		
		// <1>: Key byte lenth 4b
		int len = bytes.ReadInteger(4);
		
		// <2>: Encrypted key
		ret[0] = bytes.ReadString(len * 2);
		if (ret[0] == null || ret[0].length() != len*2)
		{
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		
		return ret;
	}
}
