package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Communication;

import java.util.ArrayList;

/**
 * Wrappers that build command buffers for the hardware security module, send them,
 * and parse the replies.
 */
public class HardLib extends BaseHardLib {

    /**
     * <pre>Q4-对称密钥解密数据<pre/>
     * @param encFlag 模式标志 0:ECB 1:CBC 2:CFB 3:OFB
     * @param keyType 密钥类型
     * @param key 密钥, 密钥索引(1-2048)或者密钥字符串
     * @param deriveFactor 派生因子,长度为32的倍数,最多8组,可为null
     * @param sessionKeyFlag 数据密钥获取方式标志 0-5<br/>
     * 1:sessionKeyFactor长度须为16<br/>
     * 2/5:sessionKeyFactor长度须为32<br/>
     * 0/3/4:不使用sessionKeyFactor
     * @param sessionKeyFactor 会话密钥因子
     * @param paddingFlag 填充标志
     * @param iv 初始向量,encFlag为1/2/3时不能为null
     * @param data 待解密数据
     * @return 解密数据
     * @throws cn.torbenia.exceptions.TAException
     */
    public byte[] Q4_symmDecryptData(
            int encFlag,
            String keyType,
            Object key,
            String deriveFactor,
            int sessionKeyFlag,
            String sessionKeyFactor,
            int paddingFlag,
            String iv,
            byte[] data) throws TAException {
        //判断模式标志
        switch (encFlag) {
            case 0:
                // ECB takes no IV, so any IV passed in is replaced with an empty string before it
                // is written after the data.
                iv = "";
                break;
            case 1:
            case 2:
            case 3:
                // CBC, CFB and OFB require an IV. Only null is rejected here, and the IV length is
                // not checked.
                if (null == iv) {
                    Logger.appendError("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
                    throw new TAException("Value of parameter iv <null> Invalid when encFlag=%d", encFlag);
                }
                break;
            default:
                Logger.appendError("Value of parameter encFlag <%d> Invalid.", encFlag);
                throw new TAException("Value of parameter encFlag <%d> Invalid.", encFlag);
        }
        //判断密钥
        String keyStr = null;
        // A key index from 1 to 2048 is sent as "K" plus four digits, so 7 becomes "K0007". A
        // String key is sent unchanged.
        if (key instanceof Integer) {
            if ((Integer) key > 2048 || (Integer) key < 1) {
                Logger.appendError("Value of parameter rsaKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter rsaKey Invalid, between '1' and '2048'");
            }
            keyStr = String.format("K%04d", (Integer) key);
        } else if (key instanceof String) {
            keyStr = (String) key;
        } else {
            Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
        }
        //判断派生因子个数以及长度
        int deriveTimes = 0;
        if (null != deriveFactor) {
            // One derivation round per 32 characters, so 96 characters means 3 rounds. The allowed
            // range is 0 to 8 rounds, which is at most 256 characters.
            deriveTimes = deriveFactor.length() / 32;
            if (deriveFactor.length() % 32 != 0 || deriveTimes > 8) {
                Logger.appendError("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
                throw new TAException("Length of deriveFactor <%d> Invalid.", deriveFactor.length());
            }
        } else {
            // A null factor is sent as zero rounds with an empty factor field.
            deriveFactor = "";
        }
        // Flags 0, 3 and 4 clear the session factor even when one is given. Flag 1 needs exactly
        // 16 characters, and flags 2 and 5 need exactly 32.
        switch (sessionKeyFlag) {
            case 0:
                sessionKeyFactor = "";
                break;
            case 1:
                if (null == sessionKeyFactor) {
                    Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
                    throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
                }
                if (sessionKeyFactor.length() != 16) {
                    Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
                    throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
                }
                break;
            case 2:
                if (null == sessionKeyFactor) {
                    Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
                    throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
                }
                if (sessionKeyFactor.length() != 32) {
                    Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
                    throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
                }
                break;
            case 3:
                sessionKeyFactor = "";
                break;
            case 4:
                sessionKeyFactor = "";
                break;
            case 5:
                if (null == sessionKeyFactor) {
                    Logger.appendError("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
                    throw new TAException("Value of parameter sessionKeyFactor <null> Invalid when sessionKeyFlag=%d", sessionKeyFlag);
                }
                if (sessionKeyFactor.length() != 32) {
                    Logger.appendError("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
                    throw new TAException("Length of parameter sessionKeyFactor <%d> Invalid when sessionKeyFlag=%d", sessionKeyFactor.length(), sessionKeyFlag);
                }
                break;
            default:
                Logger.appendError("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
                throw new TAException("Value of parameter sessionKeyFlag <%d> Invalid.", sessionKeyFlag);
        }
        if (paddingFlag < 0 && paddingFlag > 5 && paddingFlag < 10 && paddingFlag > 11) {
            Logger.appendError("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
            throw new TAException("Value of parameter paddingFlag <%d> Invalid.", paddingFlag);
        }
        if (null == data) {
            throw new TAException("Value of Parameter data Faild.<null>");
        }
        //组联机密文Buffer
        Bytes bytes = Driver.Commands.CommandQ4.packageBuffer("%02X%s%s%02X%s%02X%s%02X%04X",
                encFlag,
                keyType,
                keyStr,
                deriveTimes,
                deriveFactor,
                sessionKeyFlag,
                sessionKeyFactor,
                paddingFlag,
                data.length);
        // The data comes before the IV, and the IV is the final field, so these two writes must
        // stay in this order.
        bytes.writeBytes(data);
        bytes.writeString(iv);
        byte[] msg = bytes.getBytes();
        //发送
        byte[] rsp = comm.buffSwap(msg);
        //检查返回
        int rc = Driver.Commands.CommandQ4.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        //跳过返回报文头
        bytes = new Bytes(rsp);
        // The first four bytes of the reply are the header checked above. Field reads start after
        // them.
        bytes.setOffset(4);
        //取得明文长度
        int length = bytes.ReadInteger(4, 16);
        if (length < 0) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        byte[] ret = bytes.ReadByteArray();
        // The declared length must match the bytes actually returned. A short or padded reply is
        // rejected rather than truncated.
        if (length != ret.length) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        return ret;
    }

    public static int MU_group = 0xFFF;
    /**
     *   Function: 	calculate MAC of data MU
     * @param Flag,计算标志,为2/3时须提供IV
     * @param keyType,0或1
     * @param keyLength,0或1
     * @param dataType,0或1
     * @param Key,密钥索引(1-2048)或者密钥字符串
     * @param IV,长度为16H或32H,仅在Flag为2/3时使用
     * @param data,待计算数据
     * @return 计算结果
     * @throws TAException
     */
    public String calculateMAC_MU(int Flag, int keyType, int keyLength, int dataType, Object Key, String IV, byte[] data) throws TAException {

        // Flags 2 and 3 need an IV of 16 or 32 characters, then fall through to the break. No
        // other Flag value is rejected at this point.
        switch (Flag) {
            case 2:
            case 3:
                if (!(IV.length() == 16 || IV.length() == 32)) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter IV.length <%d> when Flag=2/3 Faild.", new Object[]{IV.length()});
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter IV.length <%d> when Flag=2/3 Faild.", IV.length());
                }
            case 0:
            case 1:
            default:
                break;
        }

        if (keyType != 0 && keyType != 1) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter keyType <%d> Faild. must be 0/1", new Object[]{keyType});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter keyType <%d> Faild. must be 0/1", keyType);
        }

        if (keyLength != 0 && keyLength != 1) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter keyLength <%d> Faild. must be 0/1", new Object[]{keyLength});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter keyLength <%d> Faild. must be 0/1", keyLength);
        }

        if (dataType != 0 && dataType != 1) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter dataType <%d> Faild. must be 0/1", new Object[]{dataType});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter dataType <%d> Faild. must be 0/1", dataType);
        }

        String keyStr = null;
        if (Key instanceof Integer) {
            if ((Integer) Key > 2048 || (Integer) Key < 1) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter Key <%d> Invalid, between '1' and '2048'", new Object[]{Key});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter Key <%d> Invalid, between '1' and '2048'", Key);
            }
            keyStr = String.format("K%04d", (Integer) Key);
        } else if (Key instanceof String) {
            keyStr = (String) Key;
        } else {
            Logger.appendError("Type of parameter Key Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter Key Invalid, 'int' or 'String'.");
        }

        // Flag, keyType, keyLength and dataType are each written as one decimal digit. For
        // example, 2, 0, 1, 0 gives "2010".
        Bytes bytes = Driver.Commands.CommandMU.packageBuffer("%1d%1d%1d%1d%s", Flag, keyType, keyLength, dataType, keyStr);
        // The IV goes between the key and the data length, and only for flags 2 and 3.
        switch (Flag) {
            case 2:
            case 3:
                bytes.writeString(IV);
                break;
            default:
                break;
        }
        // The data length is at least four hex digits, so 300 bytes gives "012C".
        bytes.writeString("%04X", data.length);
        bytes.writeBytes(data);
        byte[] msg = bytes.getBytes();

        byte[] rsp = comm.buffSwap(msg);

        int rc = Driver.Commands.CommandMU.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        String result = null;
        bytes = new Bytes(rsp);
        bytes.setOffset(4);

        // For flags 0 and 3 the reply string is returned as read. For flags 1 and 2 it must be 16
        // or 32 characters long. Any other flag returns null.
        switch (Flag) {
            case 0:
            case 3:
                result = bytes.ReadString();
                break;
            case 1:
            case 2:
                result = bytes.ReadString();
                if (!(result.length() == 32 || result.length() == 16)) {
                    Logger.appendError(ErrorCodes.FRMERR_FAILED, "Response recive_IV.length() abnormal.", new Object[0]);
                    throw new TAException(ErrorCodes.FRMERR_FAILED, "Response recive_IV.length() abnormal.");
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Function: GET HSM_Function --> State NP
     *
     * @return for each device, its name followed by the status fields read from its NP reply
     * @throws TAException
     */
    public ArrayList<String> getHsmFunctionState() throws TAException {
        ArrayList<String> result = new ArrayList<>();
        //组联机密文Buffer
        Bytes bytes = Driver.Commands.CommandNP.packageBuffer();

        byte[] msg = bytes.getBytes();

        //发送
        ArrayList<Communication.Ret> rsp = comm.bufferSwapAll(msg);
        for (int i = 0; i < rsp.size(); i++) {
            int rc = Driver.Commands.CommandNP.checkResponse(rsp.get(i).getHsmReturn());
            if (rc != 0) {
                Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
                throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
            }

            bytes = new Bytes(rsp.get(i).getHsmReturn());
            bytes.setOffset(4);
            // Each device adds exactly eight entries: its name, then seven fields cut from fixed
            // widths 1, 1, (6 skipped), 4, 4, 6, 6 and 16. So device i occupies result indexes 8*i
            // to 8*i+7, and readers depend on this width table.
            result.add(rsp.get(i).getName());
            result.add(bytes.ReadString(1));
            result.add(bytes.ReadString(1));
            // These six bytes sit between the second and third fields and are not returned.
            // Removing the skip shifts every later field.
            bytes.skipBytes(6);
            result.add(bytes.ReadString(4));
            result.add(bytes.ReadString(4));
            result.add(bytes.ReadString(6));
            result.add(bytes.ReadString(6));
            result.add(bytes.ReadString(16));

        }
        return result;

    }

    /**
     * <pre>N7-PIN翻译命令<pre/>
     * @param keyCheck: 公钥校验值
     * @param publicKeyMAC:4Byte
     * @throws TAException
     */
    public byte[] N7_TransferPinCipherTpk2PublicKey(
            Object tpkKey,
            String tpkPIN,
            int PINBLOCK,
            String pan,
            int publicKeyFlag,
            byte[] publicKey,
            byte[] keyCheck,
            byte[] publicKeyMAC,
            int PINflag,
            String ID,
            int publicKeyPINBLOCK,
            int publicKeyPadding) throws TAException {

        // tpkPIN is hex text of 16 or 32 characters, which decodes to 8 or 16 bytes.
        if (!(tpkPIN.length() == 16 || tpkPIN.length() == 32)) {
            Logger.appendError("Length of tpkPIN Faild.<%d> must be 16H/32H", tpkPIN.length());
            throw new TAException("Length of tpkPIN Faild.<%d> must be 16H/32H", tpkPIN.length());
        }

        // The PAN must be exactly 12 or 18 characters long.
        if (!(pan.length() == 12 || pan.length() == 18)) {
            Logger.appendError("Length of pan Faild.<%s> must be 12N/18N", new Object[]{pan});
            throw new TAException("Length of pan Faild.<%s> must be 12N/18N", pan);
        }

        if (!(publicKeyFlag == 1 || publicKeyFlag == 7)) {
            Logger.appendError("Value of Parameter publicKeyFlag Faild. <%d>", publicKeyFlag);
            throw new TAException("Value of Parameter publicKeyFlag Faild. <%d>", publicKeyFlag);
        }

        // The MAC is written raw with no length prefix, so its size is fixed at 4 bytes.
        if (publicKeyMAC.length != 4) {
            Logger.appendError("Length of  publicKeyMAC Faild. <%d>", publicKeyMAC.length);
            throw new TAException("Length of  publicKeyMAC Faild. <%d>", publicKeyMAC.length);
        }

        if (!(PINflag == 0 || PINflag == 1 || PINflag == 10)) {
            Logger.appendError("Value of Parameter PINflag Faild.<%d>", PINflag);
            throw new TAException("Value of Parameter PINflag Faild.<%d>", PINflag);
        }

        if (!(publicKeyPadding == 1 || publicKeyPadding == 7)) {
            Logger.appendError("Value of Parameter publicKeyPadding Faild.<%d>", publicKeyPadding);
            throw new TAException("Value of Parameter publicKeyPadding Faild.<%d>", publicKeyPadding);
        }

        Bytes bytes = Driver.Commands.CommandN7.packageBuffer();
        if (tpkKey instanceof Integer) {
            if ((Integer) tpkKey > 2048 || (Integer) tpkKey < 1) {
                Logger.appendError("Value of parameter tpkKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter tpkKey Invalid, between '1' and '2048'");
            }

            bytes.writeString(String.format("K%04d", (Integer) tpkKey));
        } else if (tpkKey instanceof String) {
            bytes.writeString((String) tpkKey);
        } else {
            Logger.appendError("Type of parameter tpkKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter tpkKey Invalid, 'int' or 'String'.");
        }

        // The first field is the PIN block length in bytes after hex decoding. A 16-character
        // tpkPIN gives "08" and a 32-character one gives "16". PINBLOCK and publicKeyFlag are two
        // decimal digits each.
        bytes.writeString("%02d%s%02d%s%02d",
                Forms.hexStringToByte(tpkPIN).length,
                tpkPIN,
                PINBLOCK,
                pan,
                publicKeyFlag
        );
        // This literal is written verbatim ahead of the public key. The public key, its check
        // value, ";" and the 4-byte MAC must follow in exactly this order.
        bytes.writeString("9999");
        bytes.writeBytes(publicKey);
        bytes.writeBytes(keyCheck);
        bytes.writeString(";");
        bytes.writeBytes(publicKeyMAC);
        bytes.writeString("%02d", PINflag);
        // PINflag 0 appends the ID byte count (hex characters / 2, so a 16-character ID gives
        // "08") followed by the ID, so ID must be non-null here. PINflag 10 appends
        // publicKeyPINBLOCK and then falls through. PINflag 1 appends nothing.
        switch (PINflag) {
            case 0:
                bytes.writeString("%02d%s", ID.length() / 2, ID);
                break;
            case 10:
                bytes.writeString("%02d", publicKeyPINBLOCK);
            case 1:
            default:
                break;
        }
        // Padding is sent only for publicKeyFlag 1. With flag 7 the value is still validated above
        // but never written.
        if (publicKeyFlag == 1) {
            bytes.writeString("%02d", publicKeyPadding);
        }
        byte[] msg = bytes.getBytes();

        byte[] rsp = comm.buffSwap(msg);

        int rc = Driver.Commands.CommandN7.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);

        // The result length is four decimal digits. A null result or a length mismatch is
        // rejected.
        int len = bytes.ReadInteger(4, 10);
        byte[] result = bytes.ReadByteArray();
        if (null == result || result.length != len) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }

        return result;
    }

    /** *
     * <pre>TS-使用保护密钥加密导入的RSA密钥</pre>
     * 导入的密钥各域采用字节数组
     * @throws TAException
     */
    public byte[] TS_encImportRSAKey(int encAlgModel,
                                     int proKeyType,
                                     Object proKey,
                                     String proKeyDisperFactor,
                                     char keyIndexFlag,
                                     int keyIndex,
                                     String RSAkeyLable,
                                     byte[] pubKeyData,
                                     byte[] d,
                                     byte[] P,
                                     byte[] Q,
                                     byte[] dP,
                                     byte[] dQ,
                                     byte[] qInv) throws TAException {
        //判断密钥加密密钥的类型
        if (proKeyType != 0 && proKeyType != 265) {
            Logger.appendError("Value of parameter proKeyType <%d> Invalid.", proKeyType);
            throw new TAException("Value of parameter proKeyType <%d> Invalid.", proKeyType);
        }
        //判断保护密钥
        String proKeyStr = null;
        if (proKey instanceof Integer) {
            if ((Integer) proKey > 2048 || (Integer) proKey < 1) {
                Logger.appendError("Value of parameter proKey Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter proKey Invalid, between '1' and '2048'");
            }
            proKeyStr = String.format("K%04d", (Integer) proKey);
        } else if (proKey instanceof String) {
            proKeyStr = (String) proKey;
        } else {
            Logger.appendError("Type of parameter proKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter proKey Invalid, 'int' or 'String'.");
        }
        //判断密钥加密密钥离散因子，长度是32的倍数
        if (proKeyDisperFactor.length() % 32 != 0) {
            Logger.appendError("Length of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor.length());
            throw new TAException("Length of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor.length());
        }
        //判密钥索引类型
        if (keyIndexFlag != 'K' && keyIndexFlag != 32) {
            Logger.appendError("Value of parameter keyIndexFlag <%c> Invalid.", keyIndexFlag);
            throw new TAException("Value of parameter keyIndexFlag <%c> Invalid.", keyIndexFlag);
        }
        //判断密钥标签
        if (RSAkeyLable.length() > 16) {
            Logger.appendError("Length of RSAkeyLable Invalid.<%d>", RSAkeyLable.length());
            throw new TAException("Length of RSAkeyLable Invalid.<%d>", RSAkeyLable.length());
        }
        Bytes bytes = null;
        byte[] msg = null;
        // proKeyType goes out as three hex digits, so 265 becomes "109" and 0 becomes "000". The
        // factor count is length / 32 in two hex digits, so a 64-character factor gives "02" and
        // an empty one gives "00".
        bytes = Driver.Commands.CommandTS.packageBuffer(
                "%02d%03X%s%02X%s",
                encAlgModel,
                proKeyType,
                proKeyStr,
                proKeyDisperFactor.length() / 32, proKeyDisperFactor);

        // With 'K' the index is four decimal digits, and the label is omitted only for 9999. With
        // the other flag it is two digits, and the label is omitted only for 99. When present, the
        // label carries a two-digit decimal length, which the check above keeps at 16 or less.
        if (keyIndexFlag == 'K') {
            if (keyIndex == 9999) {
                bytes.writeString(String.format("%04d", keyIndex));
            } else {
                bytes.writeString(String.format("%04d", keyIndex));
                bytes.writeString("%02d%s", RSAkeyLable.length(), RSAkeyLable);
            }
        } else {
            if (keyIndex == 99) {
                bytes.writeString(String.format("%02d", keyIndex));
            } else {
                bytes.writeString(String.format("%02d", keyIndex));
                bytes.writeString("%02d%s", RSAkeyLable.length(), RSAkeyLable);
            }
        }

        // pubKeyData is written raw with no length prefix. Each private component that follows
        // carries a four-digit decimal length, so a 128-byte P is preceded by "0128". The order d,
        // P, Q, dP, dQ, qInv is part of the message layout.
        bytes.writeBytes(pubKeyData);
        bytes.writeString("%04d", d.length);
        bytes.writeBytes(d);
        bytes.writeString("%04d", P.length);
        bytes.writeBytes(P);
        bytes.writeString("%04d", Q.length);
        bytes.writeBytes(Q);
        bytes.writeString("%04d", dP.length);
        bytes.writeBytes(dP);
        bytes.writeString("%04d", dQ.length);
        bytes.writeBytes(dQ);
        bytes.writeString("%04d", qInv.length);
        bytes.writeBytes(qInv);
        msg = bytes.getBytes();

        //发送
        byte[] rsp = comm.buffSwap(msg);

        //检查返回
        int rc = Driver.Commands.CommandTS.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        //跳过返回报文头
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        //取得长度
        int len = bytes.ReadInteger(4, 10);
        byte[] result = bytes.ReadByteArray();
        if (null == result || result.length != len) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }

        return result;
    }

}
