package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Key import, key derivation and symmetric-to-asymmetric key transfer
 * operations, each validating its parameters and building a device command.
 */
public class HardLib  extends BaseHardLib {

	/**
	 * @brief 数据加密并转换密钥
	 * @param srcKeyType 源密钥类型
	 * @param srcKey 源密钥
	 * @param srcDeriveFactor 源衍生因子
	 * @param srcCipherData 源密文数据
	 * @param srcAlgType 源算法
	 * @param srcIv 源加密初始向量
	 * @param srcAddIden 源附加标识
	 * @param srcAdd 源附加数据
	 * @param srcTag 源消息验证码
	 * @param distKeyType 目的密钥类型
	 * @param distKey 目的密钥
	 * @param distDeriveFactor 目的衍生因子
	 * @param distAlgType 目的算法
	 * @param distGeneralIVType 目的产生初始向量标识
	 * @param distIvLen 目的加密初始向量长度
	 * @param distIv 目的加密初始向量，当标识为1时，为空
	 * @param distAddIden 目的附加标识
	 * @param distAdd 目的附加数据
	 * @param distTagLen 目的标签长度
	 * @return 密文、初始向量、标签（按算法与标识返回）
	 * @throws TAException
	 */
	public ArrayList<Object> symmTransferAsymm_ZJ(int srcKeyType,Object srcKey,String srcDeriveFactor,
			byte[] srcCipherData,int srcAlgType,String srcIv, int srcAddIden, byte[] srcAdd,String srcTag,
			int distKeyType,Object distKey,String distDeriveFactor, int distAlgType, int distGeneralIVType,
			int distIvLen, String distIv, int distAddIden, byte[] distAdd,int distTagLen)
			throws TAException {

		// Validate keyType
		if(!Driver.KeyType.hasValue(srcKeyType)){
			Logger.appendError("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
			throw new TAException("Value of parameter srcKeyType <%#X> Invalid.",srcKeyType);
		}
		// The command opens with the source key type as three uppercase hex digits. Every later
		// field must be written in this exact order.
		Bytes cmdBuff = Driver.Commands.CommandZJ.packageBuffer("%03X", srcKeyType);
		String srcKeyStr = null;
		if(srcKey instanceof Integer) {
			if(((Integer)srcKey).intValue() > 2048 ||
				((Integer)srcKey).intValue() < 1 ) {
				Logger.appendError("Value of parameter srcKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
			}
			// An integer key is a storage index from 1 to 2048, written as "K" plus four digits,
			// so 5 becomes "K0005". A String is passed through unchanged.
			srcKeyStr = String.format("K%04d", ((Integer)srcKey).intValue());
		} else if(srcKey instanceof String){
			srcKeyStr = (String)srcKey;
		} else {
			Logger.appendError("Type of parameter srcKey Invalid,it must be 'int' or 'String'.");
			throw new TAException("Type of parameter srcKey Invalid, it must be 'int' or 'String'.");
		}
		// Write the source key to the byte buffer
		cmdBuff.writeString(srcKeyStr);

		// checks the deriveFactor.length
		if(srcDeriveFactor.length()/32 > 8 ||
			srcDeriveFactor.length()/32 < 0){
			Logger.appendError("Length of parameter srcDeriveFactor <%d> Invalid,it must be '0' and '8'",
					srcDeriveFactor.length());
			throw new TAException("Length of parameter srcDeriveFactor <%d> Invalid,it must be '0' and '8'",
					srcDeriveFactor.length());
		}
		// Passing the srcDeriveFactor
		cmdBuff.writeString("%02d%s00", srcDeriveFactor.length()/32, srcDeriveFactor);

		// validates data
		if(srcCipherData.length > 1968 ) {
			Logger.appendError("Length of parameter srcCipherData <%d> Invalid,it must be '0' to '1968'",
					srcCipherData.length);
			throw new TAException("Length of parameter srcCipherData <%d> Invalid,it must be '0' to '1968'",
					srcCipherData.length);
		}
		// The length is four decimal digits followed by the raw bytes, so an empty array writes
		// "0000" and no data.
		cmdBuff.writeString("%04d", srcCipherData.length);
		cmdBuff.writeBytes(srcCipherData);

		if(srcAlgType < 0 || srcAlgType > 2) {
			Logger.appendError("Value of parameter algTsrcAlgTypeype Invalid,it must be '0' or '1' or '2'.");
			throw new TAException("Value of parameter srcAlgType Invalid, it must be '0' or '1' or '2'.");
		}
		cmdBuff.writeString("%d", srcAlgType);

		if(srcIv.length() < 1 || srcIv.length() > 128) {
			Logger.appendError("Length of parameter srcIv <%d> Invalid,it must be '1' to '128'",
					srcIv.length());
			throw new TAException("Length of parameter srcIv <%d> Invalid,it must be '1' to '128'",
					srcIv.length());
		}
		// srcIv is a hex string, so its byte count is half its length: a 32-character IV is
		// written as "0016" followed by the 32 characters.
		cmdBuff.writeString("%04d%s", srcIv.length()/2 , srcIv );

		if(srcAddIden < 0 || srcAddIden > 1) {
			Logger.appendError("Value of parameter srcAddIden Invalid,it must be '0' or '1'.");
			throw new TAException("Value of parameter srcAddIden Invalid, it must be '0' or '1'.");
		}
		cmdBuff.writeString("%d", srcAddIden);

		// The additional-data block, with its four-digit length, is present only when the flag
		// written above is 1.
		if(srcAddIden==1) {
			if(srcAdd.length > 256 ) {
				Logger.appendError("Length of parameter srcAdd <%d> Invalid,it must be '1' to '256'",
						srcAdd.length);
				throw new TAException("Length of parameter srcAdd <%d> Invalid,it must be '1' to '256'",
						srcAdd.length);
			}
			cmdBuff.writeString("%04d", srcAdd.length);
			cmdBuff.writeBytes(srcAdd);
		}

		if(srcAlgType == 0 || srcAlgType == 1) {
			if(srcTag.length()/2 < 1 || srcTag.length()/2 > 16 ) {
				Logger.appendError("Length of parameter srcTag <%d> Invalid,it must be '1' to '16'",
						srcTag.length()/2);
				throw new TAException("Length of parameter srcTag <%d> Invalid,it must be '1' to '16'",
						srcTag.length()/2);
			}
			// The tag is hex, so its byte length is half its character count. It is sent only for
			// algorithms 0 and 1, matching the response layout below.
			cmdBuff.writeString("%02d%s", srcTag.length()/2,srcTag);
		}

		// Validate distKeyType
		if(!Driver.KeyType.hasValue(distKeyType)){
			Logger.appendError("Value of parameter distKeyType <%#X> Invalid.", distKeyType);
			throw new TAException("Value of parameter distKeyType <%#X> Invalid.",distKeyType);
		}
		// Write the destination key type
		cmdBuff.writeString("%03X", distKeyType);
		String distKeyStr = null;
		if(distKey instanceof Integer) {
			if(((Integer)distKey).intValue() > 2048 ||
				((Integer)distKey).intValue() < 1 ) {
				Logger.appendError("Value of parameter distKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter distKey Invalid, between '1' and '2048'");
			}
			// The destination key uses the same index form, so 2048 becomes "K2048".
			distKeyStr = String.format("K%04d", ((Integer)distKey).intValue());
		} else if(distKey instanceof String){
			distKeyStr = (String)distKey;
		} else {
			Logger.appendError("Type of parameter distKey Invalid,it must be 'int' or 'String'.");
			throw new TAException("Type of parameter distKey Invalid, it must be 'int' or 'String'.");
		}
		cmdBuff.writeString(distKeyStr);

		// checks the deriveFactor.length
		if(distDeriveFactor.length()/32 > 8 ||
				distDeriveFactor.length()/32 < 0){
			Logger.appendError("Length of parameter distDeriveFactor <%d> Invalid,it must be '0' and '8'",
					distDeriveFactor.length());
			throw new TAException("Length of parameter distDeriveFactor <%d> Invalid,it must be '0' and '8'",
					distDeriveFactor.length());
		}
		cmdBuff.writeString("%02d%s00", distDeriveFactor.length()/32, distDeriveFactor);

		if(distAlgType < 0 || distAlgType > 2) {
			Logger.appendError("Value of parameter distAlgType Invalid,it must be '0' or '1' or '2'.");
			throw new TAException("Value of parameter distAlgType Invalid, it must be '0' or '1' or '2'.");
		}
		cmdBuff.writeString("%d", distAlgType);

		if(distGeneralIVType < 0 || distGeneralIVType > 1) {
			Logger.appendError("Value of parameter distGeneralIVType Invalid, it must be '0' or '1'");
			throw new TAException("Value of parameter distGeneralIVType Invalid, it must be '0' or '1'");
		}
		// distIvLen is written whatever distGeneralIVType is. The IV text follows only for type 0;
		// for type 1 the device returns an IV that is read back as distIvLen*2 characters.
		cmdBuff.writeString("%d%04d", distGeneralIVType, distIvLen);
		if(distGeneralIVType == 0) {
			if(distIvLen < 1 || distIvLen > 128) {
				Logger.appendError("Length of parameter distIv <%d> Invalid,it must be '1' to '128'",
						distIv.length());
				throw new TAException("Length of parameter distIv <%d> Invalid,it must be '1' to '128'",
						distIv.length());
			}
			cmdBuff.writeString("%s", distIv);
		}

		cmdBuff.writeString("%d", distAddIden);
		// As on the source side, the additional data and its length are sent only when the flag is
		// 1.
		if(distAddIden==1) {
			if(distAdd.length > 256 ) {
				Logger.appendError("Length of parameter distAdd <%d> Invalid,it must be '1' to '256'",
						distAdd.length);
				throw new TAException("Length of parameter distAdd <%d> Invalid,it must be '1' to '256'",
						distAdd.length);
			}
			cmdBuff.writeString("%04d", distAdd.length);
			cmdBuff.writeBytes(distAdd);
		}

		// The tag length is sent as two digits only for algorithms 0 and 1. The returned tag is
		// then read as distTagLen*2 characters.
		if(distAlgType == 0 || distAlgType == 1) {
			if(distTagLen > 16) {
				Logger.appendError("Value of parameter distTagLen <%d> Invalid, between '1' to '16'",
						distTagLen);
				throw new TAException("Value of parameter distTagLen <%d> Invalid,between '1' to '16'",
						distTagLen);
			}
			cmdBuff.writeString("%02d", distTagLen);
		}
		// Perform the transaction
		// Call the command to get the response
		byte[] rsp = comm.buffSwap(cmdBuff.getBytes());
		// Validate the response - with data expected
		int rc = Driver.Commands.CommandZJ.checkResponse(rsp);
		// A nonzero code is mapped to a device error, logged and thrown, so no partial result is
		// returned.
		if(0 != rc) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}

		ArrayList<Object> ret = new ArrayList<Object>();
		Bytes buff = new Bytes(rsp);
		// Response data
		buff.setOffset(4);

		// The response is read in the same order the fields appear: ciphertext for algorithm 1 or
		// 2, then the IV when the device generated it, then the tag for algorithm 0 or 1. So
		// algorithm 1 returns up to three entries, and callers must index the list by these flags.
		if(distAlgType == 1 ||distAlgType == 2){
			// The ciphertext length is four decimal digits, so "0032" means 32 bytes follow.
			int cipher_len = buff.ReadInteger(4,10);
			// output cipherdata
			ret.add(buff.ReadByteArray(cipher_len));
		}
		// IV
		if(distGeneralIVType == 1)
			ret.add(buff.ReadString(distIvLen*2));

		// TAG
		if(distAlgType == 0 || distAlgType == 1)
			ret.add(buff.ReadString(distTagLen*2));

		// Return the collected response fields
		return ret;
	}

	/**
	 * @brief 平台导入自定义私钥
	 *
	 * @param encAlgModel 加密算法模式
	 * @param keyType 密钥类型
	 * @param key 导入密钥
	 * @param disperFactor 衍生因子
	 * @param sessionType 会话密钥类型
	 * @param sessionFactor 会话密钥因子
	 * @param Iv 加密初始值
	 * @param proKey 保护密钥
	 * @param ID 私钥ID
	 * @param proKeyTepe 保护密钥类型
	 * @return 两段响应数据
	 * @throws TAException
	 */
	public List<byte[]> MB_ImportUserPrivateKey(int encAlgModel, int keyType, Object key,
			String disperFactor, int sessionType, String sessionFactor, String Iv,
			int proKey, byte[] ID, int proKeyTepe) throws TAException {

		// Mode 1 causes the Iv field to be appended after the session fields.
		if(encAlgModel > 1) {
			Logger.appendError("Value of parameter encAlgModel Invalid, between '0' and '1'");
			throw new TAException("Value of parameter encAlgModel Invalid, between '0' and '1'");
		}
		// Validate keyType
		if(keyType != 0x0000 && keyType != 0x0109 && keyType != 0x0011) {
			Logger.appendError("Value of parameter keyType <%d> Invalid.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid.",keyType);
		}
		// Get the byte buffer
		Bytes cmdBuff = Driver.Commands.CommandMB.packageBuffer("%02x%03x",encAlgModel,keyType);

		// A String key is written verbatim, and an Integer key is written as an index such as
		// "K0007".
		if(key instanceof String) {
			// Write the key to the byte buffer
			cmdBuff.writeString((String)key);
		}else if (key instanceof Integer){

			// Validate proKey
			if(Integer.valueOf(proKey) > 2048 ||
					Integer.valueOf(proKey) < 1 ) {
				Logger.appendError("Value of parameter proKey Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
			}
			// Write the key index to the byte buffer
			cmdBuff.writeString("K%04d", (Integer)key);
		}else {
			Logger.appendError("Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
		}

		// checks disperFactor.length
		if(disperFactor.length()/32 > 8 ||
				disperFactor.length()/32 < 0){
			Logger.appendError("Length of parameter disperFactor <%d> Invalid,it must be '0' and '8'",
					disperFactor.length());
			throw new TAException("Length of parameter disperFactor <%d> Invalid,it must be '0' and '8'",
					disperFactor.length());
		}

		// Passing the disperFactor.length
		cmdBuff.writeString("%02d%s", disperFactor.length()/32,disperFactor);

		if(sessionType < 0 || sessionType > 4) {
			Logger.appendError("Value of parameter sessionType <%d> Invalid.", sessionType);
			throw new TAException("Value of parameter sessionType <%d> Invalid.",sessionType);
		}
		// sessionType is sent as two digits, and the four-character session factor follows only
		// for types 1 and 2.
		cmdBuff.writeString("%02d", sessionType);
		// 会话密钥类型为1或2时需要会话密钥因子
		if(sessionType == 1 || sessionType == 2){
			// validates sessionFactor
			if(sessionFactor.length() !=4){
				Logger.appendError("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
				throw new TAException("Value of parameter sessionFactor <%s> Invalid.",sessionFactor);
			}

			cmdBuff.writeString("%s",sessionFactor);
		}

		// The IV is sent only in mode 1 and without a length prefix, so its length must match what
		// the device expects.
		if(encAlgModel == 1) {
			cmdBuff.writeString("%s", Iv);
		}

		// proKey is written as four decimal digits, so 12 becomes "0012".
		cmdBuff.writeString("%04d",proKey);
		// ID must hold 1 to 256 bytes and is sent with a four-digit length prefix.
		if(ID.length < 1 || ID.length > 256) {
			Logger.appendError("Length of parameter ID <%d> Invalid,it must be '1' and '256'",ID.length);
			throw new TAException("Length of parameter ID <%d> Invalid,it must be '1' and 256'",ID.length);
		}

		cmdBuff.writeString("%04d", ID.length);
		cmdBuff.writeBytes(ID);

		// This one-digit field is the final field of the command.
		if(proKeyTepe < 1 || proKeyTepe > 3) {
			Logger.appendError("Value of parameter proKeyTepe <%d> Invalid,it must be '1' and '3'",proKeyTepe);
			throw new TAException("Value of parameter proKeyTepe <%d> Invalid,it must be '1' and '3'",proKeyTepe);
		}
		cmdBuff.writeString("%d", proKeyTepe);
		// Perform the transaction
		// Call the command to get the response
		byte[] rsp = comm.buffSwap(cmdBuff.getBytes());
		// Validate the response - with the data count expected
		int rc = Driver.Commands.CommandMB.checkResponse(rsp);
		List<byte[]> list = new ArrayList<byte[]>();
		if(0 != rc) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		// Response data
		cmdBuff = new Bytes(rsp);
		cmdBuff.setOffset(4);

		// The response holds two blocks in a fixed order, each with a four-digit length prefix.
		// The first goes to index 0 and the second to index 1.
		int sign_length = cmdBuff.ReadInteger(4);
		byte[] sign = cmdBuff.ReadByteArray(sign_length);
		list.add(0, sign);
		int enc_length = cmdBuff.ReadInteger(4);
		byte[] enc = cmdBuff.ReadByteArray(enc_length);
		list.add(1, enc);

		return list;
	}

	/**
	 * @brief 解密协商后的私钥
	 *
	 * @param myECCPrivateKey 椭圆密钥或密钥密文
	 * @param EndSideECCPublicKey 对端公钥密文
	 * @param HKDF CMAC衍生向量
	 * @param privateKeyAlg 再次加密算法
	 * @param privateKeyCipher 密钥密文
	 * @return 私钥数据
	 * @throws TAException
	 */

	public byte[] DecPEPKAlg(Object myECCPrivateKey, byte[] EndSideECCPublicKey,String HKDF,int privateKeyAlg, byte[] privateKeyCipher)
			throws TAException {

		// Get the byte buffer
		Bytes cmdBuff = Driver.Commands.CommandPT.packageBuffer("%d", 1);
		if(myECCPrivateKey instanceof Integer) {
			if(((int)myECCPrivateKey) > 64 ||
					((int)myECCPrivateKey) < 1 ) {
				Logger.appendError("Value of parameter myECCPrivateKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter myECCPrivateKey Invalid, between '1' and '64'");
			}

			// A key index from 1 to 64 is written as four digits, so 3 becomes "0003".
			cmdBuff.writeString("%04d", myECCPrivateKey);
		}else if(myECCPrivateKey instanceof byte[]) {
			// "9999" marks an inline key instead of an index. A 100-byte key is written as
			// "99990100" followed by its bytes.
			cmdBuff.writeString("9999%04d", ((byte[])myECCPrivateKey).length);
			cmdBuff.writeBytes((byte[])myECCPrivateKey);
		}else{
			Logger.appendError("Type of parameter myECCPrivateKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter myECCPrivateKey Invalid, 'int' or 'byte[]'.");
		}

		if(EndSideECCPublicKey == null || EndSideECCPublicKey.length == 0){
			Logger.appendError("Value of parameter EndSideECCPublicKey Invalid, can't be empty");
			throw new TAException("Value of parameter EndSideECCPublicKey Invalid, can't be empty");
		}
		cmdBuff.writeString("%04d", EndSideECCPublicKey.length);
		cmdBuff.writeBytes(EndSideECCPublicKey);

		// Null and empty HKDF both fall to the "0000" branch because the null check runs before
		// any method call on HKDF. Otherwise the prefix counts characters, not bytes.
		if(!"".equals(HKDF)&& HKDF != null)
			cmdBuff.writeString("%04d%s",HKDF.length(),HKDF);
		else
			cmdBuff.writeString("0000");

		if(privateKeyAlg > 1){
			Logger.appendError("Value of parameter privateKeyAlg Invalid, between '0' and '1'");
			throw new TAException("Value of parameter privateKeyAlg Invalid, between '0' and '1'");
		}
		cmdBuff.writeString("%d", privateKeyAlg);

		if(privateKeyCipher == null || privateKeyCipher.length == 0){
			Logger.appendError("Value of parameter privateKeyCipher Invalid, can't be empty");
			throw new TAException("Value of parameter privateKeyCipher Invalid, can't be empty");
		}
		// The cipher is the last field and carries no length prefix.
		cmdBuff.writeBytes(privateKeyCipher);

		// Perform the transaction
		// Call the command to get the response
		byte[] rsp = comm.buffSwap(cmdBuff.getBytes());
		// Validate the response - with data expected
		int rc = Driver.Commands.CommandPT.checkResponse(rsp);
		if(0 != rc) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}

		// Response data
		cmdBuff = new Bytes(rsp);
		cmdBuff.setOffset(4);
		// The response carries one block after the 4-byte header, with a four-digit length prefix.
		int length = cmdBuff.ReadInteger(4);
		byte[] pri_key = cmdBuff.ReadByteArray(length);

		return pri_key;

	}
}
