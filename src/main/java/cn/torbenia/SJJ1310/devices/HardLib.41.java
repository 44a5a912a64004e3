package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

/**
 * Each method checks its arguments, packs a command message, exchanges it with the device through
 * comm.buffSwap and checks the reply code. Errors are logged and then thrown as TAException.
 */
public class HardLib extends BaseHardLib {

    /**
     * 使用ECC私钥对数据进行签名并返回签名数据
     *
     * @param hashFlag 哈希算法标志（≤99）
     * @param curveFlag 椭圆曲线标志（≤99）
     * @param data 待签名数据（≤1984字节）
     * @param keyIndex 密钥索引号；— [1-64],9999表示用密钥值
     * @param privateKey 根据密钥索引号选择，
     *                   当keyIndex为[1-64]时：不输入。
     *                   当keyIndex为9999时：则privateKey不为空。
     * @param signFlag 签名结果的格式标志（≤9）
     * @return 签名结果的字节数组
     * @throws TAException
     */
    public byte[] EccPrivateSign_FS(int hashFlag, int curveFlag, byte[] data, int keyIndex, byte[] privateKey, int signFlag) throws TAException {

        if (hashFlag > 99) {
            Logger.appendError("Value of parameter hashFlag <%d> Invalid.", hashFlag);
            throw new TAException("Value of parameter hashFlag <%d> Invalid.", hashFlag);
        }

        if (curveFlag > 99) {
            Logger.appendError("Value of parameter curveFlag <%d> Invalid.", curveFlag);
            throw new TAException("Value of parameter curveFlag <%d> Invalid.", curveFlag);
        }

        if (data.length > 1984) {
            Logger.appendError("Length of parameter data <%d> Invalid.", data.length);
            throw new TAException("Length of parameter data <%d> Invalid.", data.length);
        }

        // Each flag is checked to be at most 99 so it fits two digits, and at most 1984 bytes of
        // data keeps the length within four digits. hashFlag 7, curveFlag 3 and 32 bytes of data
        // give "07030032".
        Bytes bytes = Driver.Commands.CommandFS.packageBuffer("%02d%02d%04d", hashFlag, curveFlag, data.length);
        bytes.writeBytes(data);
        // The index is written before its range check. A throw below drops the whole buffer, so
        // nothing is sent.
        bytes.writeString(";K%04d", keyIndex);
        if (keyIndex != 9999) {
            if (keyIndex < 1 || keyIndex > 64) {
                Logger.appendError("Value of parameter keyIndex <%d> Invalid.", keyIndex);
                throw new TAException("Value of parameter keyIndex <%d> Invalid.", keyIndex);
            }
        } else {
            if (privateKey.length == 0) {
                Logger.appendError("Length of parameter privateKey <%d> Invalid.", privateKey.length);
                throw new TAException("Length of parameter privateKey <%d> Invalid.", privateKey.length);
            }
            // Only with index 9999 does a key follow, written as a four-digit length and then the
            // key bytes.
            bytes.writeString("%04d", privateKey.length);
            bytes.writeBytes(privateKey);
        }
        if (signFlag > 9) {
            Logger.appendError("Value of parameter signFlag <%d> Invalid.", signFlag);
            throw new TAException("Value of parameter signFlag <%d> Invalid.", signFlag);
        }
        // signFlag is limited to 9 because it is written as a single digit.
        bytes.writeString("%d", signFlag);

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandFS.checkResponse(rsp);
        if (rc != 0x00) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        bytes = new Bytes(rsp);
        // The first four bytes of the reply are skipped; the four-digit length of the signature
        // follows them.
        bytes.setOffset(4);
        int len = bytes.ReadInteger(4);
        byte[] sign_data = bytes.ReadByteArray(len);
        return sign_data;
    }


    /**
     * 使用ECC公钥对指定签名数据进行验签
     *
     * @param hashFlag 哈希算法标志（≤99）
     * @param curveFlag 椭圆曲线标志（≤99）
     * @param signFlag 签名格式标志（0或1）
     * @param signature 待验证的签名（64-80字节）
     * @param data 待验证数据
     * @param keyIndex 密钥索引号，9999表示使用EccPublic中的公钥
     * @param EccPublic ECC公钥数据，keyIndex为9999时不能为空
     * @return true验证成功,false验证失败
     * @throws TAException
     */
    public boolean EccVerify_FV(int hashFlag, int curveFlag, int signFlag, byte[] signature, byte[] data, int keyIndex, byte[] EccPublic) throws TAException {

        if (hashFlag > 99) {
            Logger.appendError("Value of parameter hashFlag <%d> Invalid.", hashFlag);
            throw new TAException("Value of parameter hashFlag <%d> Invalid.", hashFlag);
        }
        if (curveFlag > 99) {
            Logger.appendError("Value of parameter curveFlag <%d> Invalid.", curveFlag);
            throw new TAException("Value of parameter curveFlag <%d> Invalid.", curveFlag);
        }

        if (signFlag > 1) {
            Logger.appendError("Value of parameter signFlag <%d> Invalid.", signFlag);
            throw new TAException("Value of parameter signFlag <%d> Invalid.", signFlag);
        }

        if (signature.length < 64 || signature.length > 80) {
            Logger.appendError("Length of parameter signature <%d> Invalid.", signature.length);
            throw new TAException("Length of parameter signature <%d> Invalid.", signature.length);
        }

        if (data.length == 0) {
            Logger.appendError("Length of parameter data <%d> Invalid.", data.length);
            throw new TAException("Length of parameter data <%d> Invalid.", data.length);
        }

        // hashFlag 2, curveFlag 1, signFlag 0 and a 64-byte signature give "020100064". signFlag
        // is limited to 1 because it takes one digit.
        Bytes bytes = Driver.Commands.CommandFV.packageBuffer("%02d%02d%d%04d", hashFlag, curveFlag, signFlag, signature.length);
        bytes.writeBytes(signature);
        bytes.writeString(";%04d", data.length);
        bytes.writeBytes(data);
        bytes.writeString(";K%04d", keyIndex);
        if (keyIndex == 9999) {
            if (EccPublic.length == 0) {
                Logger.appendError("Length of parameter EccPublic <%d> Invalid.", EccPublic.length);
                throw new TAException("Length of parameter EccPublic <%d> Invalid.", EccPublic.length);
            }
            // Unlike the private key in EccPrivateSign_FS, the public key is appended with no
            // length prefix.
            bytes.writeBytes(EccPublic);
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandFV.checkResponse(rsp);

        // Code 1 means the signature did not verify and is returned as false. Every other non-zero
        // code throws.
        if (rc == 0) {
            return true;
        } else if (rc == 1) {
            return false;
        }
        Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
        throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
    }

    /**
     * 本方法为PKCS7的数字信封操作
     *
     * @param AlgId 数字信封的加密算法标志（1或2）
     * @param symAlgId 数字信封对称算法标志（1或2）
     * @param inData 待数字信封保护的数据（明文），最小长度：1，最大长度：4096字节
     * @param x509Cert 证书数据
     * @return 数字信封数据
     * @throws TAException
     */
    public byte[] Pkcs7Envelope_C7(int AlgId, int symAlgId, byte[] inData, byte[] x509Cert) throws TAException {
        if (AlgId != 1 && AlgId != 2) {
            Logger.appendError("Value of parameter AlgId <%d> Invalid.", AlgId);
            throw new TAException("Value of parameter AlgId <%d> Invalid.", AlgId);
        }

        if (symAlgId != 1 && symAlgId != 2){
            Logger.appendError("Value of parameter symAlgId <%d> Invalid.", symAlgId);
            throw new TAException("Value of parameter symAlgId <%d> Invalid.", symAlgId);
        }

        if (inData.length < 1 || inData.length > 4096) {
            Logger.appendError("Length of parameter inData <%d> Invalid.", inData.length);
            throw new TAException("Length of parameter inData <%d> Invalid.", inData.length);
        }

        // Only null is rejected; an empty certificate is sent with the length "0000".
        if (x509Cert == null) {
            Logger.appendError("Value of parameter x509Cert <%d> Invalid.", x509Cert);
            throw new TAException("Value of parameter x509Cert <%d> Invalid.", x509Cert);
        }

        // Each algorithm flag is written as two digits, so 1 is sent as "01".
        Bytes bytes = Driver.Commands.CommandC7.packageBuffer("%02d%02d", AlgId, symAlgId);
        bytes.writeString("%04d", inData.length);
        bytes.writeBytes(inData);
        bytes.writeString(";%04d", x509Cert.length);
        bytes.writeBytes(x509Cert);

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandC7.checkResponse(rsp);
        if (rc != 0x00) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int envelope_len = bytes.ReadInteger(4);
        byte[] envelope_data = bytes.ReadByteArray(envelope_len);
        return envelope_data;
    }


    /**
     * 使用ECIES公钥体制对数据进行加密。
     * @param curveFlag 椭圆曲线标志
     * @param EccPublicKey Ecc公钥。【型：int，byte[]】(key序号或公钥数据)
     * @param paramInt2 为0时在报文中写入标志0
     * @param KDFHash 密钥派生函数哈希算法标志
     * @param symmFlag 对称加密算法标志
     * @param Adata 附加认证数据
     * @param IV 初始向量
     * @param SharedinfoS1 共享信息1
     * @param HmacFlag Hmac标志
     * @param Hmac Hmac哈希算法标志
     * @param SharedinfoS2 共享信息2
     * @param Padding 填充标志
     * @param indata 待加密的数据
     * @return 依次为公钥、密文，以及按需附加的HMAC与TAG
     * @throws TAException
     */
    public ArrayList<byte[]> EL_ecies_ENC(int curveFlag, Object EccPublicKey, int paramInt2, int KDFHash, int symmFlag, byte[] Adata, String IV, byte[] SharedinfoS1, int HmacFlag, int Hmac, byte[] SharedinfoS2, int Padding, byte[] indata) throws TAException {

        if (indata == null) {
            Logger.appendError("Value of Parameter indata must not null");
            throw new TAException("Value of Parameter indata must not null");
        }

        if (KDFHash != 1 && KDFHash != 5 && KDFHash != 6 && KDFHash != 7 && KDFHash != 8) {
            Logger.appendError("Value of Parameter KDFHash Faild.<%d>", KDFHash);
            throw new TAException("Value of Parameter KDFHash Faild.<%d>", KDFHash);
        }

        if (symmFlag > 10) {
            Logger.appendError("Value of Parameter symmFlag Faild.<%d>", symmFlag);
            throw new TAException("Value of Parameter symmFlag Faild.<%d>", symmFlag);
        }

        // A null shared info becomes empty so its length field is written as "0000".
        if (SharedinfoS1 == null) SharedinfoS1 = new byte[]{};

        if (SharedinfoS2 == null) SharedinfoS2 = new byte[]{};

        // "%2d" pads with a space, not a zero, so curveFlag 7 is sent as " 7".
        Bytes bytes = Driver.Commands.CommandEL.packageBuffer("%2d", curveFlag);
        //判断是密钥索引还是公钥数据
        if (EccPublicKey instanceof Integer) {
            int i = (int) EccPublicKey;
            if (Integer.valueOf(i) > 64 || Integer.valueOf(i) < 1) {
                Logger.appendError("Value of parameter EccPublicKey Invalid, between '1' and '64'");
                throw new TAException("Value of parameter EccPublicKey Invalid, between '1' and '64'");
            }
            bytes.writeString(String.format("K%04d", i));
        } else if (EccPublicKey instanceof byte[]) {
            byte[] key = (byte[]) EccPublicKey;
            // A supplied public key goes straight after "K9999" with no length prefix.
            bytes.writeString("K9999");
            bytes.writeBytes(key);
        }

        // The extra '0' field is written only when paramInt2 is 0; any other value leaves it out.
        if (paramInt2 == 0) {
            bytes.writeString("%1d", 0);
        }

        // KDFHash accepts only 1 and 5 to 8, and symmFlag is at most 10, so both fit two digits.
        bytes.writeString("%02d%02d", KDFHash, symmFlag);

        // Modes 2 and 4 take a 16-byte IV, modes 8 and 10 an 8-byte IV, and 5 and 6 take Adata
        // plus an IV of variable length. Any other mode sends no IV field.
        switch (symmFlag) {
            case 0x02:
            case 0x04:
                //16字节IV
                if (IV == null) {
                    // With no IV given, 16 zero bytes are used, which is 32 hex characters and
                    // passes the length check below.
                    IV = Forms.byteToHexString(new byte[16]);
                }
                if (IV.length() != 32) {
                    Logger.appendError("Length of Parameter IV Faild.<%d>", IV.length());
                    throw new TAException("Length of Parameter IV Faild.<%d>", IV.length());
                }
                bytes.writeString("%s", IV);
                break;
            case 0x05:
            case 0x06:
                //判断是否为GCM
                if (Forms.hexStringToByte(IV).length > 128) {
                    Logger.appendError("Length of IV Faild<%d>,When symmFlag=GCM", IV.length());
                    throw new TAException("Length of IV Faild<%d>,When symmFlag=GCM", IV.length());
                }
                if (Adata == null) Adata = new byte[]{};
                // Adata goes out as hex but its length is counted in bytes, and the same holds for
                // the IV. With 3 bytes of Adata and a 12-byte IV this writes "0003", 6 hex
                // characters, "0012", then 24 hex characters.
                bytes.writeString("%04d%s%04d%s", Adata.length, Forms.byteToHexString(Adata), Forms.hexStringToByte(IV).length, IV);
                break;
            case 0x08:
            case 0x0A:
                //8字节IV
                if (IV == null) IV = Forms.byteToHexString(new byte[8]);
                if (IV.length() != 16) {
                    Logger.appendError("Length of Parameter IV Faild.<%d>", IV.length());
                    throw new TAException("Length of Parameter IV Faild.<%d>", IV.length());
                }
                bytes.writeString("%s", IV);
                break;
            default:
                break;
        }

        bytes.writeString("%04d", SharedinfoS1.length);
        bytes.writeBytes(SharedinfoS1);

        // The flag takes one digit. Only the value 1 adds the HMAC hash flag and SharedinfoS2.
        bytes.writeString("%01d", HmacFlag);
        if (HmacFlag == 0x01) {
            if (SharedinfoS2.length > 128) {
                Logger.appendError("Length of SharedinfoS2 Gaild.<%d>", SharedinfoS2.length);
                throw new TAException("Length of SharedinfoS2 Gaild.<%d>", SharedinfoS2.length);
            }
            bytes.writeString("%02d%04d", Hmac, SharedinfoS2.length);
            bytes.writeBytes(SharedinfoS2);
        }

        // Padding is written as two uppercase hex digits, so 10 is sent as "0A", followed by the
        // data length as four decimal digits.
        bytes.writeString("%02X%04d", Padding, indata.length);
        bytes.writeBytes(indata);

        byte[] msg = bytes.getBytes();

        byte[] rsp = null;
        ArrayList<byte[]> result = new ArrayList<>();

        rsp = comm.buffSwap(msg);
        int j = Driver.Commands.CommandEL.checkResponse(rsp);
        if (j != 0x00) {
            Logger.appendError(Driver.ErrorCodes.getInstance(j), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(j), "Failed.");
        }

        bytes = new Bytes(rsp);
        //读取长度
        bytes.setOffset(4);
        // The reply holds, in this order: the public key, the ciphertext, then the HMAC if
        // HmacFlag is 1, then the TAG in modes 5 and 6. The list is filled in that same order.
        int derLength = bytes.ReadInteger(4);
        //读取公钥
        byte[] pub = bytes.ReadByteArray(derLength);
        result.add(pub);
        //读取密文数据
        int cipherLegth = bytes.ReadInteger(4);
        byte[] cipher = bytes.ReadByteArray(cipherLegth);
        result.add(cipher);
        //如果flag==01 则代表有hmac ,因此读取hmac
        if (HmacFlag == 0x01) {
            int m = bytes.ReadInteger(2);
            // The HMAC length field counts half of what follows, so the read takes twice that many
            // bytes; a field of 32 reads 64 bytes. EM_ECIES_DEC writes the same field as D.length
            // / 2.
            byte[] DHmac = bytes.ReadByteArray(m * 2);
            result.add(DHmac);
        }
        //如果Flag==5或者6则GCM类算法，则读取TAG数据
        if (symmFlag == 0x05 || symmFlag == 0x06) {
            // The TAG has no length field and takes every byte left in the reply, so it must stay
            // the last field read, after the HMAC.
            byte[] TAG = bytes.ReadByteArray();
            result.add(TAG);
        }
        return result;
    }



    /**
     * 对ECIES公钥体制下输出的数据进行解密。
     * @param curveFlag 椭圆曲线密钥参数标志
     * @param EccPublicKey key序号或公钥数据
     * @param oneselfEccPrivateKey key序号或私钥
     * @param KDFHash 密钥派生函数哈希算法标志
     * @param symmFlag 对称加密算法标志
     * @param Adata 附加认证数据
     * @param IV 初始向量
     * @param TAG GCM模式下的TAG数据
     * @param SharedinfoS1 共享信息S1
     * @param HmacFlag Hmac算法标志
     * @param Hmac Hmac哈希算法标志
     * @param SharedinfoS2 共享信息S2
     * @param D HmacFlag为1时输入的HMAC数据
     * @param Padding 填充标志
     * @param cipher 待解密的密文
     * @return 解密后的数据
     * @throws TAException
     */
    public byte[] EM_ECIES_DEC(int curveFlag, Object EccPublicKey, Object oneselfEccPrivateKey, int KDFHash, int symmFlag, byte[] Adata, String IV, byte[] TAG, byte[] SharedinfoS1, int HmacFlag, int Hmac, byte[] SharedinfoS2, byte[] D, int Padding, byte[] cipher) throws TAException {

        if (cipher == null) {
            Logger.appendError("Value of Parameter cipher must not null");
            throw new TAException("Value of Parameter cipher must not null");
        }

        if (KDFHash != 1 && KDFHash != 5 && KDFHash != 6 && KDFHash != 7 && KDFHash != 8) {
            Logger.appendError("Value of Parameter KDFHash Faild.<%d>", KDFHash);
            throw new TAException("Value of Parameter KDFHash Faild.<%d>", KDFHash);
        }

        if (symmFlag > 10) {
            Logger.appendError("Value of Parameter Faild.<%d>", symmFlag);
            throw new TAException("Value of Parameter Faild.<%d>", symmFlag);
        }

        if (SharedinfoS1 == null) SharedinfoS1 = new byte[]{};
        if (SharedinfoS2 == null) SharedinfoS2 = new byte[]{};

        Bytes bytes = Driver.Commands.CommandEM.packageBuffer("%2d", curveFlag);

        //判断是密钥索引还是公钥数据
        if (EccPublicKey instanceof Integer) {
            int i = (int) EccPublicKey;
            if (Integer.valueOf(i) > 64 || Integer.valueOf(i) < 1) {
                Logger.appendError("Value of parameter EccPublicKey Invalid, between '1' and '64'");
                throw new TAException("Value of parameter EccPublicKey Invalid, between '1' and '64'");
            }
            bytes.writeString("K%04d", i);
        } else if (EccPublicKey instanceof byte[]) {
            byte[] key = (byte[]) EccPublicKey;
            bytes.writeString("K9999");
            bytes.writeBytes(key);
        }

        if (oneselfEccPrivateKey instanceof Integer) {
            int i = (int) oneselfEccPrivateKey;
            if (Integer.valueOf(i) > 64 || Integer.valueOf(i) < 1) {
                Logger.appendError("Value of parameter oneselfEccPrivateKey Invalid, between '1' and '64'");
                throw new TAException("Value of parameter oneselfEccPrivateKey Invalid, between '1' and '64'");
            }
            // A private key index is sent as four bare digits with no "K"; a supplied private key
            // is sent as "9999", a four-digit length, then the key bytes.
            bytes.writeString("%04d", i);
        } else if (oneselfEccPrivateKey instanceof byte[]) {
            byte[] key = (byte[]) oneselfEccPrivateKey;
            bytes.writeString("9999%04d", key.length);
            bytes.writeBytes(key);
        }

        bytes.writeString("%02d%02d", KDFHash, symmFlag);

        switch (symmFlag) {
            case 0x02:
            case 0x04:
                //16字节IV
                if (IV == null) IV = Forms.byteToHexString(new byte[16]);
                if (IV.length() != 32) {
                    Logger.appendError("Length of Parameter IV Faild.<%d>", IV.length());
                    throw new TAException("Length of Parameter IV Faild.<%d>", IV.length());
                }
                bytes.writeString("%s", IV);
                break;
            case 0x05:
            case 0x06:
                //判断是否为GCM
                if (Forms.hexStringToByte(IV).length > 128) {
                    Logger.appendError("Length of IV Faild<%d>,When symmFlag=GCM", Forms.hexStringToByte(IV).length);
                    throw new TAException("Length of IV Faild<%d>,When symmFlag=GCM", Forms.hexStringToByte(IV).length);
                }
                if (Adata == null) Adata = new byte[]{};
                // Decryption limits Adata and SharedinfoS1 to 128 bytes; encryption limits only
                // SharedinfoS2.
                if (Adata.length > 128) {
                    Logger.appendError("Length of Adata Faild<%d> When symmFlag==GCM", Adata.length);
                    throw new TAException("Length of Adata Faild<%d> When symmFlag==GCM", Adata.length);
                }
                bytes.writeString("%04d%s%04d%s", Adata.length, Forms.byteToHexString(Adata), Forms.hexStringToByte(IV).length, IV);
                // The TAG is appended raw with no length field, right after the IV, and only in
                // modes 5 and 6.
                bytes.writeBytes(TAG);
                break;
            case 0x08:
            case 0x0A:
                //8字节IV
                if (IV == null) IV = Forms.byteToHexString(new byte[8]);
                if (IV.length() != 16) {
                    Logger.appendError("Length of Parameter IV Faild.<%d>", IV.length());
                    throw new TAException("Length of Parameter IV Faild.<%d>", IV.length());
                }
                bytes.writeString("%s", IV);
                break;
            default:
                break;
        }

        if (SharedinfoS1.length > 128) {
            Logger.appendError("DEC , Length of SharedinfoS1 Faild<%d>", SharedinfoS1.length);
            throw new TAException("DEC , Length of SharedinfoS1 Faild<%d>", SharedinfoS1.length);
        }
        bytes.writeString("%04d", SharedinfoS1.length);
        bytes.writeBytes(SharedinfoS1);

        bytes.writeString("%01d", HmacFlag);
        if (HmacFlag == 0x01) {
            if (SharedinfoS2.length > 128) {
                Logger.appendError("Length of SharedinfoS2 Gaild.<%d>", SharedinfoS2.length);
                throw new TAException("Length of SharedinfoS2 Gaild.<%d>", SharedinfoS2.length);
            }
            bytes.writeString("%02d%04d", Hmac, SharedinfoS2.length);
            bytes.writeBytes(SharedinfoS2);

            // Mirrors the reply of EL_ecies_ENC: the two-digit field is half of D's length, so a
            // 64-byte D is sent as "32" followed by all 64 bytes.
            bytes.writeString("%02d", D.length / 2);
            bytes.writeBytes(D);
        }
        bytes.writeString("%02X%04d", Padding, cipher.length);
        bytes.writeBytes(cipher);

        byte[] msg = bytes.getBytes();
        byte[] rsp = null;
        byte[] result = null;

        rsp = comm.buffSwap(msg);
        int k = Driver.Commands.CommandEM.checkResponse(rsp);
        if (k != 0x00) {
            Logger.appendError(Driver.ErrorCodes.getInstance(k), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(k), "Failed.");
        }

        //读取数据部分的长度
        bytes = new Bytes(rsp);
        bytes.setOffset(4);  //置偏移量
        int m = bytes.ReadInteger(4);
        //读取数据
        result = bytes.ReadByteArray(m);
        return result;
    }
}
