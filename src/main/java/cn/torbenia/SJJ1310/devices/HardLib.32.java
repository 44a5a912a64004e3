package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;
import java.util.List;

// Key-handling operations that validate their parameters, build a command buffer,
// send it to the device and parse the response.
public class HardLib extends BaseHardLib {

    /**
     * 无线终端服务PRO应用会话密钥产生计算
     * @param encAlgModel 密钥与随机数加密算法
     * @param proKeyType PRO密钥类型
     * @param proKey PRO 密钥,密钥索引-密钥密文
     * @param prodisperFactor PRO 分散因子
     * @param proKeysessionType PRO会话密钥算法
     * @param proKeysessionFactor PRO控制信息
     * @param keyderivationKey KMC 密钥导出密钥 KDK
     * @param keydata KMC 密钥数据单元
     * @param cardCounter KMC 计算密钥卡计数器
     * @return 7F00 PRO应用会话密钥
     *         7F01 系统随机数
     *         7F02 密钥导出数据密文
     *         7F03 随机数密文
     *         7fF0 新密钥控制信息
     *         9F36 应用交易计数器
     * @throws TAException
     */
    public String[] G8_proEncKMCSessionKey(int encAlgModel, int proKeyType, Object proKey, String prodisperFactor,
                                           int proKeysessionType, String proKeysessionFactor,
                                           Object keyderivationKey, String keydata, String cardCounter)
            throws TAException {
        String proKeyStr = null;
        // Only the key types 0x000 and 0x109 are accepted. The value is later written as three hex
        // digits.
        if (proKeyType != 0x00 && proKeyType != 0x109) {
            Logger.appendError("Value of parameter proKeyType <%d> Invalid.", proKeyType);
            throw new TAException("Value of parameter proKeyType <%d> Invalid.", proKeyType);
        }
        // An Integer is a key index from 1 to 2048 and becomes "K" plus four digits, so 7 becomes
        // "K0007". A String is passed on unchanged as either an index or a ciphertext. Any other
        // type, including null, is rejected.
        if (proKey instanceof Integer) {
            if ((int) proKey > 2048 || (int) proKey < 1) {
                Logger.appendError("Value of parameter proKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
            }
            proKeyStr = String.format("K%04d", (int) proKey);
        } else if (proKey instanceof String) {
            proKeyStr = (String) proKey;
        } else {
            Logger.appendError("Type of parameter proKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
        }
        // The check is on the number of whole 32-character blocks. Up to three blocks pass, and
        // the same quotient is sent as the count.
        if (prodisperFactor.length() / 32 > 3) {
            Logger.appendError("Length of parameter prodisperFactor <%d> Invalid.", prodisperFactor.length());
            throw new TAException("Length of parameter prodisperFactor <%d> Invalid.", prodisperFactor.length());
        }
        if (proKeysessionType < 0 || proKeysessionType > 5) {
            Logger.appendError("Value of parameter proKeysessionType <%d> Invalid.", proKeysessionType);
            throw new TAException("Value of parameter proKeysessionType <%d> Invalid.", proKeysessionType);
        }
        // Session type 1 needs a 16-character factor, and types 2 and 5 need a 32-character one. A
        // null factor with these types throws before anything is sent.
        if (proKeysessionType == 1 && proKeysessionFactor.length() != 16) {
            Logger.appendError("Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
            throw new TAException("Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
        }
        if (((proKeysessionType == 2) || proKeysessionType == 5) && proKeysessionFactor.length() != 32) {
            Logger.appendError("Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
            throw new TAException("Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
        }

        String keyderivationKeyStr = null;
        if (keyderivationKey instanceof Integer) {
            if ((int) keyderivationKey > 2048 || (int) keyderivationKey < 1) {
                Logger.appendError("Value of parameter keyderivationKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter keyderivationKey Invalid, between '1' and '2048'");
            }
            keyderivationKeyStr = String.format("K%04d", (int) keyderivationKey);
        } else if (keyderivationKey instanceof String) {
            keyderivationKeyStr = (String) keyderivationKey;
        } else {
            Logger.appendError("Type of parameter keyderivationKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter keyderivationKey Invalid, 'int' or 'String'.");
        }

        // The key data unit must be exactly 12 characters and the card counter exactly 4. A null
        // value for either throws before anything is sent.
        if (keydata.length() != 12) {
            Logger.appendError("Length of parameter keydata <%d> Invalid.", keydata.length());
            throw new TAException("Length of parameter keydata <%d> Invalid.", keydata.length());
        }

        if (cardCounter.length() != 4) {
            Logger.appendError("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
            throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
        }

        // Fields go out in a fixed order: the mode as two digits, proKeyType as three hex digits
        // (0x109 becomes "109", 0 becomes "000"), the key reference, the count of 32-character
        // factor blocks, the factor and the session type. A 64-character factor gives a count of
        // "02".
        Bytes bytes = Driver.Commands.CommandG8.packageBuffer("%02d%03X%s%02d%s%02d", encAlgModel, proKeyType, proKeyStr,
                prodisperFactor.length() / 32, prodisperFactor, proKeysessionType);
        // The session factor is sent only for the session types whose length was checked above.
        // For types 0, 3 and 4 it is never written, so it may be anything.
        if (proKeysessionType == 1 || proKeysessionType == 2 || proKeysessionType == 5) {
            bytes.writeString("%s", proKeysessionFactor);
        }
        bytes.writeString("%s%s%s", keyderivationKeyStr, keydata, cardCounter);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandG8.checkResponse(rsp);
        String[] result = new String[6];
        // Any non-zero code is mapped through Driver.ErrorCodes, logged and thrown, so no partial
        // result is ever returned.
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        } else {
            bytes = new Bytes(rsp);
            // The first four bytes of the response are skipped before any field is read.
            bytes.setOffset(4);
            // The fields have fixed widths of 32, 16, 32, 16, 32 and 16 characters, 144 in all.
            // They are read in the order listed in the method's return description.
            result[0] = bytes.ReadString(32);
            result[1] = bytes.ReadString(16);
            result[2] = bytes.ReadString(32);
            result[3] = bytes.ReadString(16);
            result[4] = bytes.ReadString(32);
            result[5] = bytes.ReadString(16);
            return result;
        }
    }

    /**
     * RSA密钥生成,密钥方案: 索引+随机数因子 功能: 产生设备内授权密钥
     *
     * @param encAlgModel 密钥与随机数加密算法 PRO 密钥与随机数加密算法
     * @param proKey PRO 密钥  密钥索引-密钥密文
     * @param keyData  KMC 密钥数据单元
     * @param cardCounter 计算密钥的卡计数器
     * @param keyStoreFlag 存储标识 0：回显（不存储）
     *                             K：存储且回显
     *                             N：存储不回显
     * @param tarIndex 0：回显（不存储） 01-99：存入设备内部，并返回（1024bit）
     *                             9999：存入设备内部，并返回（2048bit）
     *                             K0000-K9999：存入用户区，并返回
     * @param privateKey 自输入密钥 用户可选输入的RSA密钥（16进制定长）用于密钥的存储，可以是1024位也可以是2048位（非CRT），公钥e为65537
     * @return 索引0：公钥（DER编码）
     *          索引1：私有指数
     *          索引2：素数P
     *          索引3：素数Q
     *          索引4：dmp1
     *          索引5：dmq1
     *          索引6：参数iqmp
     * @throws TAException
     */
    public List<byte[]> GF_proRSAKey(int encAlgModel, Object proKey, String keyData, String cardCounter, char keyStoreFlag, int tarIndex,
                                     String privateKey) throws TAException {
        String proKeyStr = null;
        if (proKey instanceof Integer) {
            if ((int) proKey > 2048 || (int) proKey < 1) {
                Logger.appendError("Value of parameter proKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
            }
            proKeyStr = String.format("K%04d", (int) proKey);
        } else if (proKey instanceof String) {
            proKeyStr = (String) proKey;
        } else {
            Logger.appendError("Type of parameter proKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
        }

        if (keyData.length() != 12) {
            Logger.appendError("Length of parameter keyData <%d> Invalid.", keyData.length());
            throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
        }

        if (cardCounter.length() != 4) {
            Logger.appendError("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
            throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
        }

        Bytes bytes = Driver.Commands.CommandGF.packageBuffer("%02d%s%s%s", encAlgModel, proKeyStr, keyData, cardCounter);
        // With flag 'K' the target goes out in the user-area form, so 12 becomes "K0012". Any
        // other flag writes at least two digits, so 5 becomes "05" and 9999 stays "9999".
        if (keyStoreFlag == 'K') {
             bytes.writeString("K%04d", tarIndex);
        } else {
             bytes.writeString("%02d", tarIndex);
        }
        // A private key is sent only for targets 99 and 9999, and in that case it must not be
        // null. The length field counts bytes, not hex characters, so 512 hex characters give
        // "0256".
        if (tarIndex == 99 || tarIndex == 9999) {
            bytes.writeString("%04d%s", privateKey.length() / 2, privateKey);
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandGF.checkResponse(rsp);
        List<byte[]> list = new ArrayList<>();
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        } else {
            bytes = new Bytes(rsp);
            bytes.setOffset(4);
            // The public key's length is taken from its own DER header. Each of the six values
            // after it is preceded by a four-digit length, and they must be read in this order.
            int len = bytes.calcDerBuffLength();
            list.add(bytes.ReadByteArray(len));
            int lend = bytes.ReadInteger(4);
             list.add(bytes.ReadByteArray(lend));
            int lenp = bytes.ReadInteger(4);
             list.add(bytes.ReadByteArray(lenp));
             int lenQ = bytes.ReadInteger(4);
             list.add(bytes.ReadByteArray(lenQ));
            int lendp = bytes.ReadInteger(4);
             list.add(bytes.ReadByteArray(lendp));
            int lendQ = bytes.ReadInteger(4);
            list.add(bytes.ReadByteArray(lendQ));
            int lenqInv = bytes.ReadInteger(4);
             list.add(bytes.ReadByteArray(lenqInv));
            return list;
        }
    }

    /**
     * SM2密钥生成,密钥方案: 索引+随机数因子
     * @param encAlgModel 密钥与随机数加密算法 PRO 密钥与随机数加密算法
     * @param proKey PRO 密钥  密钥索引-密钥密文
     * @param keyData  KMC 密钥数据单元
     * @param cardCounter 计算密钥的卡计数器
     * @param tarKeyAlg 01～99,00：回显（不存储） 07:SM2密钥
     * @param tarIndex 0000：回显（不存储）01-99：存入设备内部，并返回（SM2 256 ）0000-9998：存入用户区，并返回
     *                   9999：存入设备内部，并返回（SM2 512 ）
     * @param SM2PublicKey SM2公钥 存入用户区时，存入公钥字节数（2byte）及公钥内容（SM2公钥可以为256bit或者512bit）
     * @param SM2privateKey 存入用户区时，存入私钥字节数（2byte）及私钥内容（SM2私钥可以为256bit或者512bit）
     * @return 系统返回：存入设备内部时，无需返回，存入用户区时，返回存入时的公钥字节数（2byte）及公钥内容（SM2公钥可以为256bit或者512bit）
     * @throws TAException
     */
    public List<byte[]> G0_proSM2Key(int encAlgModel, Object proKey, String keyData, String cardCounter, int tarKeyAlg, int tarIndex, String SM2PublicKey, String SM2privateKey) throws TAException{
        String proKeyStr = null;
        if (proKey instanceof Integer) {
            if ((int) proKey > 2048 || (int) proKey < 1) {
                Logger.appendError("Value of parameter proKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
            }
            proKeyStr = String.format("K%04d", (int) proKey);
        } else if (proKey instanceof String) {
            proKeyStr = (String) proKey;
        } else {
            Logger.appendError("Type of parameter proKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
        }

        if (keyData.length() != 12) {
            Logger.appendError("Length of parameter keyData <%d> Invalid.", keyData.length());
            throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
        }

        if (cardCounter.length() != 4) {
            Logger.appendError("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
            throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
        }
        // 07 is an octal literal equal to 7. 0x100 is 256, which the "%02d" field writes as "256",
        // so that request carries three characters here.
        if (tarKeyAlg != 07 && tarKeyAlg != 0x100) {
            Logger.appendError("Value of parameter tarKeyAlg <%d> Invalid.", tarKeyAlg);
            throw new TAException("Value of parameter tarKeyAlg <%d> Invalid.", tarKeyAlg);
        }

        Bytes bytes = Driver.Commands.CommandG0.packageBuffer("%02d%s%s%s%02d", encAlgModel, proKeyStr, keyData, cardCounter, tarKeyAlg);
        // Only target 9999 carries key material. The public key is appended as given, with no
        // length field, and the private key is preceded by its byte count. For this target the
        // private key must not be null.
        if (tarIndex == 9999) {
            bytes.writeString("%04d%s%04d%s", tarIndex, SM2PublicKey, SM2privateKey.length() / 2, SM2privateKey);
        } else {
            bytes.writeString("%04d", tarIndex);
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandG0.checkResponse(rsp);
        List<byte[]> list = new ArrayList<>();
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        } else {
            bytes = new Bytes(rsp);
            bytes.setOffset(4);
            // The response holds a DER public key followed by one field with a four-digit length
            // prefix.
            int len = bytes.calcDerBuffLength();
            list.add(bytes.ReadByteArray(len));
            int lend = bytes.ReadInteger(4);
            list.add(bytes.ReadByteArray(lend));
            return list;
        }
    }

    /**
     * 改密
     * @param srcKeyType 该命令源缓存器中的密钥类型，用来区分PIN KEY 和 MAC KEY，如果为0，则不校验
     * @param srcKey 源PIK/MAK密钥索引/密钥密文\该命令源缓存器中的密钥索引或密钥密文，该密钥用来越算得到源PINBLOCK和确保数据完整性
     * @param srcKMCKey KMC密钥密钥索引或密钥密文\此密钥用于导出，得到和DUKPT密钥和算法向量
     * @param keyData KMC 密钥数据单元
     * @param cardCounter KMC 计算密钥的卡计数器
     * @param srcPINBLOCKCipher 密文PINBLOCK
     * @param srcPINBLOCKFormat 源PINBLOCK的格式，0：ANSI9.8，借记卡
     *                                        1：ANSI9.8，贷记卡（业务上仅支持借记卡）
     *                                        2：交易密码，鉴别员支付指令密码
     *                                        3：交易密码，授权人支付指令密码
     *                                        4：PBOC2.0模式下的密文PIN/MAC
     * @param srcPINBLOCKId 计算PINBLOCK时所使用到的PAN中，除去校验码之外的最右12位数字（格式4时为18位，不足右补F）
     * @param tarPINBLOCKFormat 目的PIN块的格式。0：ANSI9.8（国际卡）  1：ANSI9.8（银联卡（业务上仅支持借记卡））2：交易密码，加密握手密码  3：PBOC2.0模式下的密文PIN  4：改PIN后的密码，IC卡生成
     * @param tarPINBLOCKId 计算目的PIN块时所使用到的PAN中，除去校验码之外的最右12位数字（格式4时为18位，不足右补F）
     * @return 目标PIN_CODE密文
     * @throws TAException
     */
    public String GD_TKEncPINChangeKMC(int srcKeyType, Object srcKey, Object srcKMCKey,String keyData,String cardCounter, String srcPINBLOCKCipher, int srcPINBLOCKFormat, String srcPINBLOCKId, int tarPINBLOCKFormat,String tarPINBLOCKId)
            throws TAException {
        // srcKeyType must be a value known to Driver.KeyType. It is sent as three hex digits.
        if (!Driver.KeyType.hasValue(srcKeyType)) {
            Logger.appendError("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
            throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
        }

        // The PIK/MAK key and the KMC key use the same rule: an index from 1 to 2048 becomes "K"
        // plus four digits, and a String is sent unchanged.
        String srcKeyStr = null;
        if (srcKey instanceof Integer) {
            if ((int) srcKey > 2048 || (int) srcKey < 1) {
                Logger.appendError("Value of parameter srcKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
            }
            srcKeyStr = String.format("K%04d", (int) srcKey);
        } else if (srcKey instanceof String) {
            srcKeyStr = (String) srcKey;
        } else {
            Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
        }

        String srcKMCKeyStr = null;
        if (srcKMCKey instanceof Integer) {
            if ((int) srcKMCKey > 2048 || (int) srcKMCKey < 1) {
                Logger.appendError("Value of parameter srcKMCKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter srcKMCKey Invalid, between '1' and '2048'");
            }
            srcKMCKeyStr = String.format("K%04d", (int) srcKMCKey);
        } else if (srcKMCKey instanceof String) {
            srcKMCKeyStr = (String) srcKMCKey;
        } else {
            Logger.appendError("Type of parameter srcKMCKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKMCKey Invalid, 'int' or 'String'.");
        }

        if (keyData.length() != 12) {
            Logger.appendError("Length of parameter keyData <%d> Invalid.", keyData.length());
            throw new TAException("Length of parameter keyData <%d> Invalid.", keyData.length());
        }

        if (cardCounter.length() != 4) {
            Logger.appendError("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
            throw new TAException("Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
        }

        if (srcPINBLOCKCipher.length() / 32 != 0) {
            Logger.appendError("Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
            throw new TAException("Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
        }

        // Only the upper bound is checked here. The format is sent through "%02d".
        if (srcPINBLOCKFormat > 99) {
            Logger.appendError("Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
            throw new TAException("Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
        }
        String srcstr = null;
        // Format 4 takes an 18-character account field, and a shorter one is right-padded with
        // 'F'. A 12-digit value gains six 'F's. Every other format needs exactly 12 characters.
        if (srcPINBLOCKFormat == 0x04) {
            if (srcPINBLOCKId.length() == 18) {
                srcstr = srcPINBLOCKId;
            } else {
                if (srcPINBLOCKId.length() >= 18) {
                    Logger.appendError("Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
                    throw new TAException("Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
                } else {
                    String cs = "";
                    // The loop rebuilds the padded value on each pass, so the last pass leaves the
                    // full 18-character string.
                    for (int i = 0; i < 18 - srcPINBLOCKId.length(); i++) {
                        cs += 'F';
                        srcstr = srcPINBLOCKId + cs;
                    }
                }
            }
        } else if (srcPINBLOCKId.length() != 12) {
            Logger.appendError("Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
            throw new TAException("Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
        } else {
            srcstr = srcPINBLOCKId;
        }

        if (tarPINBLOCKFormat > 99) {
            Logger.appendError("Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat);
            throw new TAException("Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat);
        }
        String tarstr = null;
        // The target account field follows the same rule as the source: 18 characters,
        // right-padded with 'F', for format 4, and exactly 12 for any other format.
        if (tarPINBLOCKFormat == 0x04) {
            if (tarPINBLOCKId.length() == 18) {
                tarstr = tarPINBLOCKId;
            } else {
                if (tarPINBLOCKId.length() >= 18) {
                    Logger.appendError("Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
                    throw new TAException("Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
                } else {
                    String cs = "";
                    for (int i = 0; i < 18 - tarPINBLOCKId.length(); i++) {
                        cs += 'F';
                        tarstr = tarPINBLOCKId + cs;
                    }
                }
            }
        } else if (tarPINBLOCKId.length() != 12) {
            Logger.appendError("Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
            throw new TAException("Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
        } else {
            tarstr = tarPINBLOCKId;
        }
        // The order must match the command layout. Each PIN block format is written as two digits
        // just before its account field.
        Bytes bytes = Driver.Commands.CommandGD.packageBuffer("%03X%s%s%s%s%s%02d%s%02d%s",
                srcKeyType,
                srcKeyStr,
                srcKMCKeyStr,
                keyData,
                cardCounter,
                srcPINBLOCKCipher,
                srcPINBLOCKFormat,
                srcstr,
                tarPINBLOCKFormat,
                tarstr
                );
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandGD.checkResponse(rsp);
        String result = new String();
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        } else {
            bytes = new Bytes(rsp);
            bytes.setOffset(4);
            result = bytes.ReadString();
            return result;
        }
    }

}
