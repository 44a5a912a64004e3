package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

public class HardLib extends BaseHardLib
{

	/**
	 * 使用RSA私钥生成签名 EW
	 * 
	 * @param ewHashAlg
	 *            哈希算法标识
	 * @param ewFillMode
	 *            填充格式标识
	 * @param EW_MGFHashAlg
	 *            MGF哈希算法标识
	 * @param EW_OAEPdata
	 *            OAEP数据
	 * @param EW_data
	 *            数据
	 * @param EW_keyindexflag
	 *            密钥索引标记
	 * @param EW_privatekey
	 *            密钥
	 * @return 签名
	 * @throws TAException
	 */
	public byte[] EW_rsaGenerateSignature(int ewHashAlg, int ewFillMode, int EW_MGFHashAlg, byte[] EW_OAEPdata, byte[] EW_data, char EW_keyindexflag, Object EW_privatekey)
			throws TAException
	{
		// The MGF and OAEP checks apply only to padding mode 2; other modes skip them and send no
		// MGF or OAEP fields.
		if (ewFillMode == 2)
		{
			switch (EW_MGFHashAlg)
			{
				case 1:
				case 2:
				case 5:
				case 6:
				case 7:
				case 8:
					// The OAEP length is written with "%02d", so 99 is the largest value that
					// keeps the field two characters wide; a length of 100 would shift every later
					// field.
					if (EW_OAEPdata.length > 99)
					{
						Logger.appendError("Length of parameter OAEPdata <%d> Invalid ", EW_OAEPdata.length);
						throw new TAException("Length of parameter OAEPdata <%d> Invalid ", EW_OAEPdata.length);
					}
					break;
				default:
					Logger.appendError("Value of parameter MGFHashFlag Invalid, '1' or '2' or '5'or '6'or '7'or '8'.", EW_MGFHashAlg);
					throw new TAException("Type of parameter MGFHashFlag Invalid, '1' or '2' or '5'or '6'or '7'or '8'.", EW_MGFHashAlg);
			}
		}

		if (EW_data == null)
		{
			Logger.appendError("Value of parameter data Invalid, cannot be null.");
			throw new TAException("Value of parameter data Invalid, cannot be null.");
		}
		// Only 'K' or a space is accepted; any other character is rejected before a message is
		// built.
		if ( EW_keyindexflag == 'K' || EW_keyindexflag == ' ')
		{
			;
		}
		else
		{
			Logger.appendError("Value of parameter keyIndexFlag Invalid, 'K' or ' '.");
			throw new TAException("Value of parameter keyIndexFlag Invalid, 'K' or ' '.");
		}

		Bytes form_buffer = null;
		if (EW_privatekey instanceof Integer)
		{
			if (ewFillMode == 2)
			{
				// Example: hash 1, padding 2, MGF 5 and 16 bytes of OAEP data give the header
				// "010102010516". The OAEP bytes, a ';' and then the four-digit data length follow
				// it.
				form_buffer = Driver.Commands.CommandEW.packageBuffer(new byte[][] { String.format("%02d01%02d01%02d%02d", ewHashAlg, ewFillMode, EW_MGFHashAlg, EW_OAEPdata.length).getBytes() });
				form_buffer.writeBytes(EW_OAEPdata);
				form_buffer.writeString(";");
				form_buffer.writeString("%04d", EW_data.length);
				form_buffer.writeBytes(EW_data);
				form_buffer.writeString(";");
				form_buffer.writeString(String.format("K%04d", (int) EW_privatekey));
			}
			else
			{
				// Example: hash 1, padding 1 and 32 bytes of data give "0101010032". The data and
				// a ';' follow, then the key field.
				form_buffer = Driver.Commands.CommandEW.packageBuffer(String.format("%02d01%02d%04d", ewHashAlg, ewFillMode, EW_data.length).getBytes(), EW_data, ";".getBytes());
				form_buffer.writeString(String.format("K%04d", (int) EW_privatekey));
			}
		}
		else if (EW_privatekey instanceof byte[])
		{
			if (ewFillMode == 2)
			{
				form_buffer = Driver.Commands.CommandEW.packageBuffer(new byte[][] { String.format("%02d01%02d01%02d%02d", ewHashAlg, ewFillMode, EW_MGFHashAlg, EW_OAEPdata.length).getBytes() });
				form_buffer.writeBytes(EW_OAEPdata);
				form_buffer.writeString(";");
				form_buffer.writeString("%04d", EW_data.length);
				form_buffer.writeBytes(EW_data);
				form_buffer.writeString(";");
				// An index of 9999 marks a key carried in the message rather than a stored index.
				// Here "K9999" is followed by the key length in four digits, then the key bytes.
				form_buffer.appendBuffer(String.format("K9999%04d", ((byte[]) EW_privatekey).length).getBytes(), (byte[]) EW_privatekey);
			}
			else
			{
				form_buffer = Driver.Commands.CommandEW.packageBuffer(String.format("%02d01%02d%04d", ewHashAlg, ewFillMode, EW_data.length).getBytes(), EW_data, ";".getBytes());
				form_buffer.appendBuffer(String.format("K9999%04d", ((byte[]) EW_privatekey).length).getBytes(), (byte[]) EW_privatekey);
			}
		}
		else
		{
			Logger.appendError("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}

		byte[] res_buffer = null;
		int res_code = 0;

		byte[] _send = form_buffer.getBytes();
		res_buffer = comm.buffSwap(_send);

		// 检查返回
		res_code = Driver.Commands.CommandEW.checkResponse(res_buffer);

		if (res_code != 0)
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(res_code), "Generate random Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(res_code), "Generate random Failed.");
		}

		// 处理返回

		form_buffer = new Bytes(res_buffer);
		// The first four bytes are the response type and code, already checked by checkResponse.
		// The signature's four-digit length starts at offset 4.
		form_buffer.setOffset(4);
		int signature_length = form_buffer.ReadInteger(4);
		byte[] signature = form_buffer.ReadByteArray();
		// The read length must match the bytes actually returned, so a cut-off or padded response
		// is rejected instead of returned as a signature.
		if (signature.length != signature_length)
		{
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}

		return signature;
	}

	/**
	 * RSA签名验证 EY
	 * 
	 * @param keyID
	 *            公钥
	 * @param fillMode
	 *            填充格式标识
	 * @param hashAlg
	 *            哈希算法标识
	 * @param data
	 *            数据
	 * @param signer
	 *            签名
	 * @return 验证结果
	 * @throws TAException
	 */
	public boolean rsaVerifySignature(Object keyID, int fillMode, int hashAlg, byte[] data, byte[] signer) throws TAException
	{
		if (data == null)
		{
			Logger.appendError("Value of parameter data Invalid, cannot be null.");
			throw new TAException("Value of parameter data Invalid, cannot be null.");
		}

		if (signer == null)
		{
			Logger.appendError("Value of parameter signature Invalid, cannot be null.");
			throw new TAException("Value of parameter signature Invalid, cannot be null.");
		}
		// The signature comes before the data, each with a four-digit length. The key field is
		// added after the key type has been checked.
		Bytes form_buffer = Driver.Commands.CommandEY.packageBuffer(String.format("%02d01%02d%04d", hashAlg, fillMode, signer.length).getBytes(), signer, ";".getBytes(), String.format("%04d", data.length).getBytes(), data);
		byte[] send = null;
		if (keyID instanceof Integer)
		{
			// Only stored key indexes 1 to 64 are accepted on this path.
			if ((int) keyID > 64 || (int) keyID < 1)
			{
				Logger.appendError("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}

			form_buffer.writeString(String.format(";K%04d", (int) keyID));
			send = form_buffer.getBytes();
		}
		else if (keyID instanceof byte[])
		{
			// Unlike the EW command, the inline public key goes straight after "K9999" with no
			// length field.
			form_buffer.appendBuffer(";K9999".getBytes(), (byte[]) keyID);
			send = form_buffer.getBytes();
		}
		else
		{
			Logger.appendError("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}

		byte[] res_buffer = null;
		int res_code = 0;

		res_buffer = comm.buffSwap(send);
		// 检查返回
		res_code = Driver.Commands.CommandEY.checkResponse(res_buffer);

		// Code 0 means the signature verified and code 1 means it did not match. Only code 1 gives
		// false; every other code throws.
		if (res_code == 0)
		{
			return true;
		}
		else if (res_code == 0x1)
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(res_code), "Failed.");
			return false;
		}

		else
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(res_code), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(res_code), "Failed.");
		}
	}

	/**
	 * RSA签名验证 EY
	 * 
	 * @param EY_hashFlag
	 *            哈希算法标识
	 * @param EY_pad_Flag
	 *            填充格式标识
	 * @param EY_MGFhashFlag
	 *            MGF哈希算法标识
	 * @param EY_OAEPdata
	 *            OAEP数据
	 * @param EY_signer
	 *            签名
	 * @param EY_data
	 *            数据
	 * @param EY_keyindexflag
	 *            密钥索引标志
	 * @param EY_publicKey
	 *            公钥
	 * @return 验证结果
	 * @throws TAException
	 */
	public boolean EY_rsaVerifySignature(int EY_hashFlag, int EY_pad_Flag, int EY_MGFhashFlag, byte[] EY_OAEPdata, byte[] EY_signer, byte[] EY_data, char EY_keyindexflag, Object EY_publicKey) throws TAException
	{
		// This method checks the MGF flag and the OAEP length whatever the padding flag is, so
		// callers that don't use padding mode 2 must still pass a listed MGF flag and a non-null
		// OAEPdata.
		switch (EY_MGFhashFlag)
		{
			case 1:
			case 2:
			case 5:
			case 6:
			case 7:
			case 8:
				break;
			default:
				Logger.appendError("Value of parameter MGFHashFlag <%d> Invalid", EY_MGFhashFlag);
				throw new TAException("Type of parameter MGFHashFlag <%d> Invalid", EY_MGFhashFlag);
		}
		if (EY_OAEPdata.length > 99)
		{
			Logger.appendError("Length of parameter OAEPdata <%d> Invalid", EY_OAEPdata.length);
			throw new TAException("Length of parameter OAEPdata <%d> Invalid", EY_OAEPdata.length);
		}
		if (EY_data == null)
		{
			Logger.appendError("Value of parameter data Invalid, cannot be null.");
			throw new TAException("Value of parameter data Invalid, cannot be null.");
		}

		if (EY_signer == null)
		{
			Logger.appendError("Value of parameter signature Invalid, cannot be null.");
			throw new TAException("Value of parameter signature Invalid, cannot be null.");
		}
		Bytes form_buffer;
		byte[] send = null;
		if (EY_publicKey instanceof Integer)
		{
			if (EY_pad_Flag == 2)
			{
				form_buffer = Driver.Commands.CommandEY.packageBuffer(String.format("%02d01%02d01%02d%02d", EY_hashFlag, EY_pad_Flag, EY_MGFhashFlag, EY_OAEPdata.length).getBytes(), EY_OAEPdata, ";".getBytes(), String.format("%04d", EY_signer.length).getBytes(), EY_signer, ";".getBytes(), String.format("%04d", EY_data.length).getBytes(), EY_data);
				form_buffer.writeString(String.format(";K%04d", (int) EY_publicKey));
				send = form_buffer.getBytes();
			}
			else
			{
				form_buffer = Driver.Commands.CommandEY.packageBuffer(String.format("%02d01%02d", EY_hashFlag, EY_pad_Flag).getBytes(), String.format("%04d", EY_signer.length).getBytes(), EY_signer, ";".getBytes(), String.format("%04d", EY_data.length).getBytes(), EY_data);
				form_buffer.writeString(String.format(";K%04d", (int) EY_publicKey));
				send = form_buffer.getBytes();
			}
		}
		else if (EY_publicKey instanceof byte[])
		{
			if (EY_pad_Flag == 2)
			{
				form_buffer = Driver.Commands.CommandEY.packageBuffer(String.format("%02d01%02d01%02d%02d", EY_hashFlag, EY_pad_Flag, EY_MGFhashFlag, EY_OAEPdata.length).getBytes(), EY_OAEPdata, ";".getBytes(), String.format("%04d", EY_signer.length).getBytes(), EY_signer, ";".getBytes(), String.format("%04d", EY_data.length).getBytes(), EY_data);
				form_buffer.appendBuffer(";K9999".getBytes(), (byte[]) EY_publicKey);
				send = form_buffer.getBytes();
			}
			else
			{
				form_buffer = Driver.Commands.CommandEY.packageBuffer(String.format("%02d01%02d", EY_hashFlag, EY_pad_Flag).getBytes(), String.format("%04d", EY_signer.length).getBytes(), EY_signer, ";".getBytes(), String.format("%04d", EY_data.length).getBytes(), EY_data);
				form_buffer.appendBuffer(";K9999".getBytes(), (byte[]) EY_publicKey);
				send = form_buffer.getBytes();
			}
		}
		else
		{
			Logger.appendError("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}

		byte[] res_buffer = null;
		int res_code = 0;

		res_buffer = comm.buffSwap(send);
		res_code = Driver.Commands.CommandEY.checkResponse(res_buffer);

		if (res_code == 0)
		{
			return true;
		}
		else if (res_code == 0x1)
		{
			// Unlike rsaVerifySignature, a mismatch here returns false without logging.
			return false;
		}
		else
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(res_code), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(res_code), "Failed.");
		}
	}

	/**
	 * @param U_userId
	 *            标志数据,为null时标识长度赋0
	 * @param data
	 *            数据
	 * @param index
	 *            索引,索引为9999时选择第三种使用方式
	 * @param publicKey
	 *            公钥
	 * @param privateKey
	 *            私钥
	 * @param codeFormat
	 *            数据编码格式
	 * @return signature
	 * @throws TAException
	 */
	public byte[] E5_genSM2Signature_1(byte[] U_userId, byte[] data, int index, byte[] publicKey, byte[] privateKey, int codeFormat) throws TAException
	{
		/*
		 * 检查入参
		 */
		int unionPayId_length = 20;
		// 7 is written back as "07" in the two-digit field after the "20" prefix.
		int sm2_ech_hash_len = Integer.parseInt("07");
		// A null userId is sent as an empty one, so its length field becomes "0000".
		if (U_userId == null)
		{
			U_userId = new byte[0];
		}
		if (U_userId.length > 32)
		{
			Logger.appendError("Length of parameter userId <%d> Invalid.", U_userId.length);
			throw new TAException("Length of parameter userId <%d> Invalid.", U_userId.length);
		}
		if (data.length > 1984)
		{
			Logger.appendError("Length of parameter data <%d> Invalid.", data.length);
			throw new TAException("Length of parameter data <%d> Invalid.", data.length);
		}
		// Allowed indexes are 1 to 64 for a stored key, or exactly 9999 for keys passed in the
		// call.
		if ( (index < 1) ||( (index > 64)&&(index!= 9999)))
		{
			Logger.appendError("Value of parameter SM2Index <%d> Invalid.", index);
			throw new TAException("Value of parameter SM2Index <%d> Invalid.", index);
		}
		// The public and private key are required only for index 9999; for stored indexes they are
		// ignored.
		if ((index == 9999) && ((publicKey == null) || (publicKey.length == 0)))
		{
			int publicKeyLength = publicKey == null ? 0 : publicKey.length;
			Logger.appendError("Value of parameter SM2PublicKey <%d> Invalid.", publicKeyLength);
			throw new TAException("Value of parameter SM2PublicKey <%d> Invalid.", publicKeyLength);
		}
		if ((index == 9999) && ((privateKey == null) || (privateKey.length == 0)))
		{
			int privateKeyLength = privateKey == null ? 0 : privateKey.length;
			Logger.appendError("Value of parameter privateKey <%d> Invalid.", privateKeyLength);
			throw new TAException("Value of parameter privateKey <%d> Invalid.", privateKeyLength);
		}
		if (codeFormat != 0x00 && codeFormat != 0x01)
		{
			Logger.appendError("Value of parameter codeFormat <%d> Invalid.", codeFormat);
			throw new TAException("Value of parameter codeFormat <%d> Invalid.", codeFormat);
		}

		/*
		 * 打包报文
		 */
		Bytes form_buffer = null;
		if (index == 9999)
		{
			// 第三种使用方式
			form_buffer = Driver.Commands.CommandE5.packageBuffer("%s%s%04d", String.valueOf(unionPayId_length), String.format("%02d", sm2_ech_hash_len), U_userId.length);
			form_buffer.writeBytes(U_userId);
			form_buffer.writeString(";");
			form_buffer.writeString("%04d", data.length);
			form_buffer.writeBytes(data);
			form_buffer.writeString(";");
			form_buffer.writeString("K");
			form_buffer.writeString(String.format("%04d", index));
			// The public key is written with no length field, while the private key that follows
			// has a four-digit length.
			form_buffer.writeBytes(publicKey);

			form_buffer.writeString("%04d", privateKey.length);
			form_buffer.writeBytes(privateKey);
			// codeFormat is the last field, a single digit '0' or '1'.
			form_buffer.writeString("%1d", codeFormat);
		}
		else
		{
			// 第一种和第二种使用方式
			form_buffer = Driver.Commands.CommandE5.packageBuffer("%s%s%04d", String.valueOf(unionPayId_length), String.format("%02d", sm2_ech_hash_len), U_userId.length);
			form_buffer.writeBytes(U_userId);
			form_buffer.writeString(";");
			form_buffer.writeString("%04d", data.length);
			form_buffer.writeBytes(data);
			form_buffer.writeString(";");
			form_buffer.writeString("K");
			form_buffer.writeString(String.format("%04d", index));

			form_buffer.writeString("%1d", codeFormat);

		}
		byte[] res_buffer = null;
		int res_code = 0;

		byte[] _send = form_buffer.getBytes();
		res_buffer = comm.buffSwap(_send);

		/*
		 * 检查返回
		 */
		res_code = Driver.Commands.CommandE5.checkResponse(res_buffer);
		if (res_code != 0)
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(res_code), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(res_code), "Failed.");
		}
		/*
		 * 处理返回报文
		 */
		form_buffer = new Bytes(res_buffer);
		// 响应类型与响应码
		form_buffer.setOffset(4);
		// A length field that is not numeric raises NumberFormatException from parseInt, not
		// TAException.
		int signLen = Integer.parseInt(form_buffer.ReadString(4));
		byte[] signResult = form_buffer.ReadByteArray();

		if (signResult == null || signResult.length != signLen)
		{
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return signResult;

	}

	private static byte[] tmpEccPublicKey = Forms.hexStringToByteArray("3059301306072A8648CE3D020106082A811CCF5501822D0342000449E35C46F4CC8598FAE2DAB85E6B1A53F9E46AB4A3314BDD0029A30E9AC9684FA03C2D37B405BB243C5B524377D77A62891C6428E8FBD1FE17F6EB8AD798E47C");

	/**
	 * 生成ECC签名
	 * 
	 * @param hashAlg
	 *            哈希算法标识
	 * @param curveFlag
	 *            ECC曲线标识
	 * @param userId
	 *            ID值
	 * @param data
	 *            原始数据
	 * @param eccPrivateKey
	 *            私钥
	 * @param eccPublicKey
	 *            公钥
	 * @param codeFormat
	 *            签名结果编码格式
	 * @return 签名结果
	 * @throws TAException
	 */
	public byte[] E5_genEccSignature_1(int hashAlg, int curveFlag, byte[] userId, byte[] data, Object eccPrivateKey, byte[] eccPublicKey, int codeFormat) throws TAException
	{

		/*
		 * 效验入参
		 */
		switch (hashAlg)
		{
			case 1:
			case 5:
			case 6:
			case 7:
			case 8:
			case 20:
				break;
			default:
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter hashAlg<%d> Invalid. ", hashAlg);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter hashAlg<%d> Invalid. ", hashAlg);
		}
		switch (curveFlag)
		{
			case 30:
			case 31:
			case 32:
			case 7:
				break;
			default:
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter curveFlag<%d> Invalid. ", curveFlag);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter curveFlag<%d> Invalid. ", curveFlag);
		}

		if (data.length > 1984)
		{
			Logger.appendError("Length of parameter data <%d> Invalid.", data.length);
			throw new TAException("Length of parameter data <%d> Invalid.", data.length);
		}

		if (codeFormat != 0x00 && codeFormat != 0x01)
		{
			Logger.appendError("Value of parameter codeFormat <%d> Invalid.", codeFormat);
			throw new TAException("Value of parameter codeFormat <%d> Invalid.", codeFormat);
		}

		/*
		 * 打包报文
		 */
		Bytes form_buffer = null;

		switch (hashAlg)
		{
			case 1:
			case 5:
			case 6:
			case 7:
			case 8:
			case 20:
				switch (curveFlag)
				{
					case 30:
					case 31:
					case 32:
					case 7:
						// Example: hash 20 with curve 30 gives the header "2030". The userId and
						// the data follow, each with a four-digit length.
						form_buffer = Driver.Commands.CommandE5.packageBuffer("%02d%02d", hashAlg, curveFlag);
						form_buffer.writeString("%04d", userId.length);
						form_buffer.writeBytes(userId);
						form_buffer.writeString(";");
						form_buffer.writeString("%04d", data.length);
						form_buffer.writeBytes(data);

						if (eccPrivateKey instanceof Integer)
						{
							// The range 0 to 9999 keeps the index within the four-digit field
							// after 'K'.
							if ((int) eccPrivateKey < 0 || (int) eccPrivateKey > 9999)
							{
								Logger.appendError("Value of parameter eccPrivateKey <%d> Invalid.", (int) eccPrivateKey);
								throw new TAException("Value of parameter eccPrivateKey <%d> Invalid.", (int) eccPrivateKey);
							}
							form_buffer.writeString(String.format(";K%04d", (int) eccPrivateKey));
						}
						else if (eccPrivateKey instanceof byte[])
						{
							// For an inline key, the public key is written raw before the
							// length-prefixed private key. eccPublicKey is used only on this path.
							form_buffer.writeString(";K9999");
							form_buffer.writeBytes(eccPublicKey);
							form_buffer.writeString("%04d", ((byte[]) eccPrivateKey).length);
							form_buffer.writeBytes(((byte[]) eccPrivateKey));

						}
						else
						{
							Logger.appendError("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
							throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
						}
						form_buffer.writeString("%1d", codeFormat);

						byte[] res_buffer = null;
						int res_code = 0;
						byte[] _send = form_buffer.getBytes();
						res_buffer = comm.buffSwap(_send);

						/*
						 * 检查返回
						 */
						res_code = Driver.Commands.CommandE5.checkResponse(res_buffer);
						if (res_code != 0)
						{
							Logger.appendError(Driver.ErrorCodes.getInstance(res_code), "Failed.");
							throw new TAException(Driver.ErrorCodes.getInstance(res_code), "Failed.");
						}
						/*
						 * 处理返回报文
						 */
						form_buffer = new Bytes(res_buffer);
						// 响应类型与响应码
						form_buffer.setOffset(4);
						int lenth = Integer.parseInt(form_buffer.ReadString(4));
						byte[] res_data = form_buffer.ReadByteArray();

						if (res_data == null || res_data.length != lenth)
						{
							Logger.appendError("Response Buffer abnormal.");
							throw new TAException("Response Buffer abnormal.");
						}
						return res_data;

					default:
						Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter curveFlag<%d> Invalid. ", curveFlag);
						throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter curveFlag<%d> Invalid. ", curveFlag);
				}

			default:
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter hashAlg<%d> Invalid. ", hashAlg);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter hashAlg<%d> Invalid. ", hashAlg);
		}
	}

}
