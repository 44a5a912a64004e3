package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/*
 * 全局约定：除了文件，所有byte[]类型为二进制数据；String类型为固定格式ASCII码数据
 */
public class HardLib extends BaseHardLib
{
	/**
	 * 打包KGC服务器密钥
	 * 
	 * @param KGCMainPublicKeyIndex
	 *            KGC服务器主公钥索引（1-64），9999：使用后面打包公钥信息
	 * @param KGCEcnPublicMainKeyModelLength
	 *            打包主公钥长度
	 * @param KGCEcnMainPublicKey
	 *            打包主公钥
	 * @param acceptId
	 *            接收方ID
	 * @param conversationKey
	 *            会话密钥类型
	 * @return 打包公钥、打包会话密钥、16个随机字节X的转换值
	 */
	public List<Object> M4_packageKey(int KGCMainPublicKeyIndex,
			int KGCEcnPublicMainKeyModelLength, byte[] KGCEcnMainPublicKey,
			byte[] acceptId, char conversationKey) throws TAException
	{
		// The request fields go in this order: key index (or 9999, length and key), receiver ID
		// with a four-digit length prefix, then the one-character session key type. The device
		// reads them by position, so the write order must not change.
		Bytes bytes = Driver.Commands.CommandM4.packageBuffer();
		// KGC服务器主公钥索引
		if ((KGCMainPublicKeyIndex > 0) && (KGCMainPublicKeyIndex < 65))
		{
			// Device key slots 1 to 64 are sent as a zero-padded four-digit field, so 7 becomes
			// "0007".
			bytes.writeString("%04d", KGCMainPublicKeyIndex);
		} else if (KGCMainPublicKeyIndex == 9999)
		{
			// 打包主公钥实际长度
			if (KGCEcnPublicMainKeyModelLength != 0)
			{
				// Index 9999 means the public key travels in the request instead of being selected
				// on the device. A length of 64 writes "99990064", and the raw key bytes follow.
				// The length written is the caller's argument; it is not compared with the key
				// array's own length.
				bytes.writeString("9999%04d", KGCEcnPublicMainKeyModelLength);
			} else
			{
				Logger.appendError(
						"Length of parameter KGCEcnPublicMainKeyModelLength <%d> Invalid,Can't be 0.",
						KGCEcnPublicMainKeyModelLength);
				throw new TAException(
						"Length of parameter KGCEcnPublicMainKeyModelLength <%d>,Can't be 0.",
						KGCEcnPublicMainKeyModelLength);
			}
			// 打包主公钥
			if (KGCEcnMainPublicKey.length != 0)
			{
				bytes.writeBytes(KGCEcnMainPublicKey);
			} else
			{
				Logger.appendError(
						"Length of parameter KGCEcnMainPublicKey <%d> Invalid,Can't be 0.",
						KGCEcnMainPublicKey.length);
				throw new TAException(
						"Length of parameter KGCEcnMainPublicKey <%d>,Can't be 0.",
						KGCEcnMainPublicKey.length);
			}
		} else
		{
			Logger.appendError(
					"Value of parameter KGCMainPublicKeyIndex <%d> Invalid,between '1' and '64' or '9999'",
					KGCMainPublicKeyIndex);
			throw new TAException(
					"Value of parameter KGCMainPublicKeyIndex <%d> Invalid,between '1' and '64' or '9999'",
					KGCMainPublicKeyIndex);
		}
		/** 接收方ID **/
		if ((acceptId != null) && (acceptId.length != 0))
		{
			// The receiver ID is length-prefixed with four zero-padded digits, so a 16-byte ID is
			// sent as "0016" followed by the 16 bytes.
			bytes.writeString("%04d", acceptId.length);
			bytes.writeBytes(acceptId);
		} else
		{
			Logger.appendError(
					"Value of parameter acceptId <%d> Invalid,Can't be null",
					new Object[]{acceptId});
			throw new TAException(
					"Value of parameter acceptId <%d> Invalid,Can't be null",
					new Object[]{acceptId});
		}
		/** 会话密钥类型 **/
		switch (conversationKey)
		{
		// Only these six session key type letters are accepted. The same set is checked in M5.
		case 'L':
		case 'N':
		case 'P':
		case 'R':
		case 'U':
		case 'X':
			bytes.writeString("%c", conversationKey);
			break;
		default:
		{
			Logger.appendError("Value of parameter conversationKey <%c> Invalid.",
					conversationKey);
			throw new TAException(
					"Value of parameter conversationKey <%c> Invalid.",
					conversationKey);
		}
		}
		// 【接收命令数据包】
		// 域:命令代码1 参数1 ... 参数n
		byte[] msg = bytes.getBytes();
		// The fully packed request is exchanged for the device reply in one call; nothing is sent
		// before every field has passed validation.
		byte[] rsp = comm.buffSwap(msg);
		// 【接收应答数据包】
		// 域:响应代码1 响应参数1 ... 响应参数n
		int rc = Driver.Commands.CommandM4.checkResponse(rsp);
		// Any nonzero code is logged and then thrown as the matching device error, so no part of
		// the reply is parsed after a failure.
		if (rc != 0)
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		/* 依次为
		 * 1、打包公钥
		 * 2、打包会话密钥
		 * 3、16个随机字节X的转换值
		 */
		List<Object> ret = new ArrayList<>();
        //打包公钥
		bytes = new Bytes(rsp); 
		// The first 4 bytes of the reply are the response header, which checkResponse has already
		// examined; the payload starts after them.
		bytes.setOffset(4);
		// This length field sizes the packed public key that follows it.
		int len1 = bytes.ReadInteger(4);
		byte[] data1 = bytes.ReadByteArray(len1);
		ret.add(0, data1);
        //打包会话密钥
		int rLength = bytes.remainLength();
		// The session key has no length field of its own: it is whatever lies between the packed
		// public key and the final 16 bytes. For example, 48 remaining bytes give a 32-character
		// key followed by the 16-character value X.
		String data2 = bytes.ReadString(rLength-16);
		ret.add(1, data2);
        //16个随机字节X的转换值
		String data3= bytes.ReadString(16);
		ret.add(2, data3);
		return ret;
	}

	/**
	 * 解包密钥包数据
	 * 
	 * @param userPrivateKey
	 *            用户私钥索引
	 * @param acceptId
	 *            用户标识
	 * @param keyPackageStruture
	 *            密钥打包数据
	 * @param conversationKey
	 *            会话密钥类型
	 * @return 原始会话密钥、16个字节X的HASH值的字符串形式
	 */
	public String[] M5_disassemblyKey(int userPrivateKey, byte[] acceptId,
			byte[] keyPackageStruture, char conversationKey)
			throws TAException
	{
		// The request fields go in this order: private key index, user ID, key package (both with
		// four-digit length prefixes), then the session key type. Any other value is rejected
		// before anything is sent.
		Bytes bytes = Driver.Commands.CommandM5.packageBuffer();
		/** 用户私钥索引 **/
		if ((userPrivateKey >= 1) && (userPrivateKey <= 64))
		{
			bytes.writeString("%04d", userPrivateKey);
		} else
		{
			Logger.appendError(
					"Value of parameter userPrivateKey <%d> Invalid,between '1' and '64'.",
					userPrivateKey);
			throw new TAException(
					"Value of parameter userPrivateKey <%d> Invalid,between '1' and '64'.",
					userPrivateKey);
		}
		/** 用户标识 **/
		if ((acceptId != null) && (acceptId.length != 0))
		{
			bytes.writeString("%04d", acceptId.length);
			bytes.writeBytes(acceptId);
		} else
		{
			Logger.appendError(
					"Value of parameter acceptId <%d> Invalid,Can't be null",
					new Object[]{acceptId});
			throw new TAException(
					"Value of parameter acceptId <%d> Invalid,Can't be null",
					new Object[]{acceptId});
		}
		/** 密钥打包数据 **/
		if ((keyPackageStruture != null) && (keyPackageStruture.length != 0))
		{
			bytes.writeString("%04d", keyPackageStruture.length);
			bytes.writeBytes(keyPackageStruture);
		} else
		{
			Logger.appendError(
					"Value of parameter keyPackageStruture <%d> Invalid,Can't be null",
					new Object[]{keyPackageStruture});
			throw new TAException(
					"Value of parameter keyPackageStruture <%d> Invalid,Can't be null",
					new Object[]{keyPackageStruture});
		}
		/** 会话密钥类型 **/
		switch (conversationKey)
		{
		case 'L':
		case 'N':
		case 'P':
		case 'R':
		case 'U':
		case 'X':
			bytes.writeString("%c", conversationKey);
			break;
		default:
		{
			Logger.appendError("Value of parameter conversationKey <%c> Invalid.",
					conversationKey);
			throw new TAException(
					"Value of parameter conversationKey <%c> Invalid.",
					conversationKey);
		}
		}
		// 【接收命令数据包】
		// 域:命令代码1 参数1 ... 参数n
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		// 【接收应答数据包】
		// 域:响应代码1 响应参数1 ... 响应参数n
		int rc = Driver.Commands.CommandM5.checkResponse(rsp);
		if (rc != 0)
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		/* 依次为
		 * 1、原始会话密钥
		 * 2、16个字节X的HASH值的字符串形式
		 */
		String[] ret = new String[2];
		bytes = new Bytes(rsp); // 原始会话密钥
		bytes.setOffset(4);
		int rLength = bytes.remainLength();
		// As in M4, the session key is everything after the 4-byte header except the last 16
		// bytes. For example, 40 remaining bytes give a 24-character key followed by the
		// 16-character hash.
		String data0 = bytes.ReadString(rLength-16);
		ret[0] = data0;
		String data1= bytes.ReadString(16);
		ret[1] = data1;
		return ret;
	}

	/**
	 * 数字签名
	 * 
	 * @param KGCSignMainPublicKeyIndex
	 *            密钥服务器公钥索引
	 * @param KGCSignMainPublicKeyLength
	 *            密钥服务器公钥长度
	 * @param KGCSignMainPublicKey
	 *            密钥服务器公钥密钥（KGCSignMainPublicKeyIndex 9999使用）
	 * @param userSignPrivateIndex
	 *            用户签名私钥分量索引 1-256
	 * @param signData
	 *            待签名的消息数据 长度 >= 1 && <= 4096
	 * @return 数字签名
	 */
	public byte[] M6_signPrivateKey(int KGCSignMainPublicKeyIndex,
			int KGCSignMainPublicKeyLength, byte[] KGCSignMainPublicKey,
			int userSignPrivateIndex, byte[] signData) throws TAException
	{
		// The request fields go in this order: KGC signing key (index, or 9999 with length and
		// key), the user signing key index (1 to 256), then the message with a four-digit length
		// prefix (1 to 4096 bytes).
		Bytes bytes = Driver.Commands.CommandM6.packageBuffer();
		// KGC服务器签名公钥
		if ((KGCSignMainPublicKeyIndex > 0) && (KGCSignMainPublicKeyIndex < 65))
		{
			bytes.writeString("%04d", KGCSignMainPublicKeyIndex);
		} else if (KGCSignMainPublicKeyIndex == 9999)
		{
			// 打包主公钥实际长度
			if (KGCSignMainPublicKeyLength != 0)
			{
				bytes.writeString("9999%04d", KGCSignMainPublicKeyLength);
			} else
			{
				Logger.appendError(
						"Length of parameter KGCEcnPublicMainKeyModelLength <%d> Invalid,Can't be 0.",
						KGCSignMainPublicKeyLength);
				throw new TAException(
						"Length of parameter KGCEcnPublicMainKeyModelLength <%d>,Can't be 0.",
						KGCSignMainPublicKeyLength);
			}
			if ((KGCSignMainPublicKey.length != 0)
					&& (KGCSignMainPublicKey != null))
			{
				bytes.writeBytes(KGCSignMainPublicKey);
			} else
			{
				Logger.appendError(
						"Length of parameter KGCEcnMainPublicKey <%d> Invalid,Can't be null.",
						KGCSignMainPublicKey.length);
				throw new TAException(
						"Length of parameter KGCEcnMainPublicKey <%d>,Can't be null.",
						KGCSignMainPublicKey.length);
			}
		} else
		{
			Logger.appendError(
					"Value of parameter KGCSignMainPublicKeyLength <%d> Invalid,between '1' and '64' or '9999'",
					KGCSignMainPublicKeyIndex);
			throw new TAException(
					"Value of parameter KGCSignMainPublicKeyLength <%d> Invalid,between '1' and '64' or '9999'",
					KGCSignMainPublicKeyIndex);
		}
		/** 用户签名私钥分量索引 **/
		if ((userSignPrivateIndex >= 1) && (userSignPrivateIndex <= 256))
		{
			bytes.writeString("%04d", userSignPrivateIndex);
		} else
		{
			Logger.appendError(
					"Value of parameter userSignPrivateIndex <%d> Invalid,between '1' and '256'.",
					userSignPrivateIndex);
			throw new TAException(
					"Value of parameter userSignPrivateIndex <%d> Invalid,between '1' and '256'.",
					userSignPrivateIndex);
		}
		/** 待签名的消息数据 **/
		if ((signData.length >= 1) && (signData.length <= 4096))
		{
			bytes.writeString("%04d", signData.length);
			bytes.writeBytes(signData);
		} else
		{
			Logger.appendError(
					"Length of parameter signData <%d> Invalid,between '1' and '4096'.",
					signData.length);
			throw new TAException(
					"Length of parameter signData <%d>,between '1' and '4096'.",
					signData.length);
		}
		// 【接收命令数据包】
		// 域:命令代码1 参数1 ... 参数n
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		// 【接收应答数据包】
		// 域:响应代码1 响应参数1 ... 响应参数n
		int rc = Driver.Commands.CommandM6.checkResponse(rsp);
		if (rc != 0)
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The signature is preceded by its own 4-byte length field.
		int signLen = bytes.ReadInteger(4);
		byte[] ret = new byte[signLen];
		ret = bytes.ReadByteArray(signLen);
		return ret;
	}

	/**
	 * 验证数字签名
	 * 
	 * @param KGCSignMainPublicKeyIndex
	 *            密钥服务器公钥索引
	 * @param KGCSignMainPublicKeyLength
	 *            密钥服务器公钥长度
	 * @param KGCSignMainPublicKey
	 *            密钥服务器公钥密钥（KGCSignMainPublicKeyIndex 9999使用）
	 * @param id
	 *            用户标识
	 * @param signData
	 *            原文
	 * @param verifySign
	 *            用户签名
	 * @return 错误码
	 */
	public int M7_verifySignPublicKey(int KGCSignMainPublicKeyIndex,
			int KGCSignMainPublicKeyLength, byte[] KGCSignMainPublicKey,
			byte[] id, byte[] signData, byte[] verifySign) throws TAException
	{
		// The request fields go in this order: KGC signing key, user ID (1 to 256 bytes), original
		// message (1 to 4096 bytes), then the signature. Each variable field carries a four-digit
		// length prefix.
		Bytes bytes = Driver.Commands.CommandM7.packageBuffer();
		// KGC服务器签名公钥
		if ((KGCSignMainPublicKeyIndex > 0) && (KGCSignMainPublicKeyIndex < 65))
		{
			bytes.writeString("%04d", KGCSignMainPublicKeyIndex);
		} else if (KGCSignMainPublicKeyIndex == 9999)
		{
			// 打包主公钥实际长度
			if (KGCSignMainPublicKeyLength != 0)
			{
				bytes.writeString("9999%04d", KGCSignMainPublicKeyLength);
			} else
			{
				Logger.appendError(
						"Length of parameter KGCEcnPublicMainKeyModelLength <%d> Invalid,Can't be 0.",
						KGCSignMainPublicKeyLength);
				throw new TAException(
						"Length of parameter KGCEcnPublicMainKeyModelLength <%d>,Can't be 0.",
						KGCSignMainPublicKeyLength);
			}
			if ((KGCSignMainPublicKey.length != 0)
					&& (KGCSignMainPublicKey != null))
			{
				bytes.writeBytes(KGCSignMainPublicKey);
			} else
			{
				Logger.appendError(
						"Length of parameter KGCEcnMainPublicKey <%d> Invalid,Can't be null.",
						KGCSignMainPublicKey.length);
				throw new TAException(
						"Length of parameter KGCEcnMainPublicKey <%d>,Can't be null.",
						KGCSignMainPublicKey.length);
			}
		} else
		{
			Logger.appendError(
					"Value of parameter KGCSignMainPublicKeyIndex <%d> Invalid,between '1' and '64' or '9999'",
					KGCSignMainPublicKeyIndex);
			throw new TAException(
					"Value of parameter KGCSignMainPublicKeyIndex <%d> Invalid,between '1' and '64' or '9999'",
					KGCSignMainPublicKeyIndex);
		}
		/** 用户标识 **/
		if ((id.length >= 1) && (id.length <= 256))
		{
			bytes.writeString("%04d", id.length);
			bytes.writeBytes(id);
		} else
		{
			Logger.appendError(
					"Length of parameter id <%d> Invalid,between '1' and '256'.",
					id.length);
			throw new TAException(
					"Length of parameter id <%d> Invalid,between '1' and '256'.",
					id.length);
		}
		/** 原文与用户签名 **/
		if ((signData.length >= 1) && (signData.length <= 4096))
		{
			// The message and signature are written only after both are validated, so a rejected
			// signature leaves neither in the buffer.
			if ((verifySign.length != 0) && (verifySign != null))
			{
				bytes.writeString("%04d", signData.length);
				bytes.writeBytes(signData);
				bytes.writeString("%04d", verifySign.length);
				bytes.writeBytes(verifySign);
			} else
			{
				Logger.appendError(
						"Length of parameter verifySign <%d> Invalid.",
						verifySign.length);
				throw new TAException(
						"Length of parameter verifySign <%d>.",
						verifySign.length);
			}
		} else
		{
			Logger.appendError(
					"Length of parameter signData <%d> Invalid,between '1' and '4096'.",
					signData.length);
			throw new TAException(
					"Length of parameter signData <%d>,between '1' and '4096'.",
					signData.length);
		}
		// 【接收命令数据包】
		// 域:命令代码1 参数1 ... 参数n
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		// 【接收应答数据包】
		// 域:响应代码1 响应参数1 ... 响应参数n
		int rc = Driver.Commands.CommandM7.checkResponse(rsp);
		if (rc != 0)
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		// This is reached only when rc is 0, so a successful call always returns 0. A rejected
		// signature comes back as a nonzero code and surfaces as a TAException, never as a return
		// value.
		return rc;
	}

	/**
	 * 生成加密密钥
	 * 
	 * @param typeKey
	 *            类型
	 * @param KGCEncMainPublicKeyIndex
	 *            加密密钥服务器公钥索引
	 * @param KGCEncMainPublicKeyLength
	 *            加密密钥服务器公钥长度
	 * @param KGCEncMainPublicKey
	 *            加密密钥服务器公钥密钥（KGCEncMainPublicKeyIndex 9999使用）
	 * @param id
	 *            用户标识
	 * @param encData
	 *            随机密钥
	 * @return 加密密钥分量
	 */
	public byte[] M8_encPublicKey(int typeKey, int KGCEncMainPublicKeyIndex,
			int KGCEncMainPublicKeyLength, byte[] KGCEncMainPublicKey,
			byte[] id, byte[] encData) throws TAException
	{
		// typeKey is checked first because it goes into the command header when the buffer is
		// created; no buffer exists until it passes.
		Bytes bytes;
		if ((typeKey >= 1) && (typeKey <= 2))
		{
			// typeKey is written as a single digit, "1" or "2", right after the command code.
			bytes = Driver.Commands.CommandM8.packageBuffer("%d", typeKey);
		} else
		{
			Logger.appendError(
					"Value of parameter typeKey <%d> Invalid,'1' or '2'.",
					typeKey);
			throw new TAException(
					"Value of parameter typeKey <%d> Invalid,'1' or '2'.",
					typeKey);
		}
		// KGC服务器加密公钥
		if ((KGCEncMainPublicKeyIndex > 0) && (KGCEncMainPublicKeyIndex < 65))
		{
			bytes.writeString("%04d", KGCEncMainPublicKeyIndex);
		} else if (KGCEncMainPublicKeyIndex == 9999)
		{
			if (KGCEncMainPublicKeyLength != 0)
			{
				bytes.writeString("9999%04d", KGCEncMainPublicKeyLength);
			} else
			{
				Logger.appendError(
						"Length of parameter KGCEncMainPublicKeyLength <%d> Invalid,Can't be 0.",
						KGCEncMainPublicKeyLength);
				throw new TAException(
						"Length of parameter KGCEncMainPublicKeyLength <%d>,Can't be 0.",
						KGCEncMainPublicKeyLength);
			}
			if ((KGCEncMainPublicKey.length != 0)
					&& (KGCEncMainPublicKey != null))
			{
				bytes.writeBytes(KGCEncMainPublicKey);
			} else
			{
				Logger.appendError(
						"Length of parameter KGCEncMainPublicKey <%d> Invalid,Can't be null.",
						KGCEncMainPublicKey.length);
				throw new TAException(
						"Length of parameter KGCEncMainPublicKey <%d>,Can't be null.",
						KGCEncMainPublicKey.length);
			}
		} else
		{
			Logger.appendError(
					"Value of parameter KGCEncMainPublicKeyIndex <%d> Invalid,between '1' and '64' or '9999'",
					KGCEncMainPublicKeyIndex);
			throw new TAException(
					"Value of parameter KGCEncMainPublicKeyIndex <%d> Invalid,between '1' and '64' or '9999'",
					KGCEncMainPublicKeyIndex);
		}
		/** 用户标识 **/
		if ((id.length >= 1) && (id.length <= 256))
		{
			bytes.writeString("%04d", id.length);
			bytes.writeBytes(id);
		} else
		{
			Logger.appendError(
					"Length of parameter id <%d> Invalid,between '1' and '256'.",
					id.length);
			throw new TAException(
					"Length of parameter id <%d> Invalid,between '1' and '256'.",
					id.length);
		}
		/** 随机密钥 **/
		if ((encData.length >= 1) && (encData.length <= 4096))
		{
			bytes.writeString("%04d", encData.length);
			bytes.writeBytes(encData);
		} else
		{
			Logger.appendError(
					"Length of parameter encData <%d> Invalid,between '1' and '4096'.",
					encData.length);
			throw new TAException(
					"Length of parameter encData <%d>,between '1' and '4096'.",
					encData.length);
		}
		// 【接收命令数据包】
		// 域:命令代码1 参数1 ... 参数n
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		// 【接收应答数据包】
		// 域:响应代码1 响应参数1 ... 响应参数n
		int rc = Driver.Commands.CommandM8.checkResponse(rsp);
		if (rc != 0)
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The encrypted component is preceded by its own 4-byte length field.
		int encLen = bytes.ReadInteger(4);
		byte[] ret = new byte[encLen];
		ret = bytes.ReadByteArray(encLen);
		return ret;
	}

	/**
	 * 解密
	 * 
	 * @param typeKey
	 *            类型
	 * @param userPrivateKeyIndex
	 *            用户私钥索引
	 * @param id
	 *            用户标识
	 * @param cipher
	 *            需要解密的密文
	 * @return 解密的数据
	 */
	public byte[] M9_decPrivsteKey(int typeKey, int userPrivateKeyIndex,
			byte[] id, byte[] cipher) throws TAException
	{

		Bytes bytes;
		if ((typeKey >= 1) && (typeKey <= 2))
		{
			// As in M8, typeKey is part of the command header and must be validated before the
			// buffer is built.
			bytes = Driver.Commands.CommandM9.packageBuffer("%d", typeKey);
		} else
		{
			Logger.appendError(
					"Value of parameter typeKey <%d> Invalid,'1' or '2'.",
					typeKey);
			throw new TAException(
					"Value of parameter typeKey <%d> Invalid,'1' or '2'.",
					typeKey);
		}
		/** 用户私钥索引 **/
		if ((userPrivateKeyIndex >= 1) && (userPrivateKeyIndex <= 256))
		{
			bytes.writeString("%04d", userPrivateKeyIndex);
		} else
		{
			Logger.appendError(
					"Length of parameter userPrivateKeyIndex <%d> Invalid,between '1' and '256'.",
					userPrivateKeyIndex);
			throw new TAException(
					"Length of parameter userPrivateKeyIndex <%d> Invalid,between '1' and '256'.",
					userPrivateKeyIndex);
		}
		/** 用户标识 **/
		if ((id.length >= 1) && (id.length <= 256))
		{
			bytes.writeString("%04d", id.length);
			bytes.writeBytes(id);
		} else
		{
			Logger.appendError(
					"Length of parameter id <%d> Invalid,between '1' and '256'.",
					id.length);
			throw new TAException(
					"Length of parameter id <%d> Invalid,between '1' and '256'.",
					id.length);
		}
		/** 需要解密的密文 **/
		if ((cipher.length >= 96) && (cipher.length <= 4192))
		{
			bytes.writeString("%04d", cipher.length);
			bytes.writeBytes(cipher);
		} else
		{
			Logger.appendError(
					"Length of parameter cipher <%d> Invalid,between '96' and '4192'.",
					cipher.length);
			throw new TAException(
					"Length of parameter cipher <%d>,between '1' and '4192'.",
					cipher.length);
		}
		// 【接收命令数据包】
		// 域:命令代码1 参数1 ... 参数n
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		// 【接收应答数据包】
		// 域:响应代码1 响应参数1 ... 响应参数n
		int rc = Driver.Commands.CommandM9.checkResponse(rsp);
		if (rc != 0)
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The decrypted data is preceded by its own 4-byte length field.
		int Len = bytes.ReadInteger(4);
		byte[] ret = new byte[Len];
		ret = bytes.ReadByteArray(Len);

		return ret;
	}

	/**
	 * 随机数检测
	 * 
	 * @param random
	 *            待检测的随机数
	 * @return 检测结果
	 * @throws TAException
	 *             业务异常
	 */
	public int TH_RandomCheck(byte[] random) throws TAException
	{
		// A null input is rejected before any buffer is built.
		if (random == null)
		{
			Logger.appendError("Parameter value random = <null> Invalid.");
			throw new TAException(
					"Parameter value random = <null> Invalid.");
		}
		Bytes bytes = null;
		{
			// The request is the literal '2' followed by the four-digit byte count and then the
			// bytes. A 32-byte input gives "20032". An empty array passes the null check and is
			// sent as "20000".
			bytes = Driver.Commands.CommandTH.packageBuffer("2%04d", random.length);
			bytes.writeBytes(random);
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandTH.checkResponse(rsp);
		if (rc != 0)
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The result is the 32-bit value that follows the 4-byte response header.
		return bytes.Read32Bits();
	}

	/**
	 * 发送自检初始化命令
	 * 
	 * @param randomCounts
	 *            产生随机数的次数
	 * @param randomSize
	 *            产生随机数的字节长度
	 * @throws TAException
	 *             业务异常
	 */
	public void TA_SelfCheckInit(int randomCounts, int randomSize)
			throws TAException
	{
		Bytes bytes = null;
		{
			// Neither argument is range-checked here. For example, 5 counts of 1024 bytes give
			// "0500001024". A count above 99, or a size above 99999999, widens its field beyond
			// the fixed width.
			bytes = Driver.Commands.CommandTA.packageBuffer("%02d%08d", randomCounts,
					randomSize);
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandTA.checkResponse(rsp);
		if (rc != 0)
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
	}
}
