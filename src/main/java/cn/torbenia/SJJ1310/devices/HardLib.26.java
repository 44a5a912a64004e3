package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

/**
 * Each command validates its arguments, builds a request of decimal-text fields and raw bytes,
 * sends it through comm.buffSwap and turns any non-success response code into a TAException.
 */
public class HardLib extends BaseHardLib {

    /**
     * E5命令 - 采用SM2算法生成签名MAC\n 命令功能：本指令用于采用SM2算法生成签名MAC。\n<br>
     *
     * @param userId      ID Length<= 32byte
     * @param data        Length <= 1984byte	待计算签名的原始消息数据
     * @param SM2Index    0x0001~0x0040: SM2内部密钥索引号,	0x270F: SM2 外部密钥
     * @param SM2PublicKey SM2 外部公钥（64B）
     * @param privateKey  SM2 外部私钥（32B）
     * @param codeFormat  签名结果的编码格式: 0: ASN1格式 	1: 原始格式
     * @return 返回结果 签名结果的byte[]
     * @throws TAException
     */
    public byte[] E5_genSM2Signature(byte[] userId, byte[] data, int SM2Index, byte[] SM2PublicKey, byte[] privateKey, int codeFormat)
            throws TAException {
        // A null id is sent as an empty one, so its length field reads "0000".
        if (userId == null) {
            userId = new byte[0];
        }
        if (userId.length > 32) { // check length
            Logger.appendError("Length of parameter userId.length <%d> Invalid.", userId.length);
            throw new TAException("Length of parameter userId.length <%d> Invalid.", userId.length);
        }
        if (data.length > 1984) { // check length
            Logger.appendError("Value of parameter data.length <%d> Invalid.", data.length);
            throw new TAException("Value of parameter data.length <%d> Invalid.", data.length);
        }
        // Only internal indexes 1..64 or 9999 (0x270F), which selects the external-key layout, are
        // accepted.
        if (SM2Index < 1 || (SM2Index > 64 && SM2Index != 9999)) { // check value
            Logger.appendError("Value of parameter SM2Index <%d> Invalid.", SM2Index);
            throw new TAException("Value of parameter SM2Index <%d> Invalid.", SM2Index);
        }
        // The external keys are checked only for index 9999; internal indexes never send them.
        if (SM2Index == 9999 && (SM2PublicKey == null || SM2PublicKey.length == 0)) { // check value
            int publicKeyLength = SM2PublicKey == null ? 0 : SM2PublicKey.length;
            Logger.appendError("Value of parameter SM2PublicKey.length <%d> Invalid.", publicKeyLength);
            throw new TAException("Value of parameter SM2PublicKey.length <%d> Invalid.", publicKeyLength);
        }
        if (SM2Index == 9999 && (privateKey == null || privateKey.length == 0)) { // check value
            int privateKeyLength = privateKey == null ? 0 : privateKey.length;
            Logger.appendError("Value of parameter privateKey.length <%d> Invalid.", privateKeyLength);
            throw new TAException("Value of parameter privateKey.length <%d> Invalid.", privateKeyLength);
        }
        if (codeFormat != 0 && codeFormat != 1) { // check value
            Logger.appendError("Value of parameter codeFormat <%d> Invalid.", codeFormat);
            throw new TAException("Value of parameter codeFormat <%d> Invalid.", codeFormat);
        }
        // make the buffer
        Bytes bytes = null;

        if (SM2Index == 9999)
        {
            // The header fields format to 20, 07 and the four-digit id length, e.g. a 16-byte id
            // gives "20070016".
            bytes = Driver.Commands.CommandE5.packageBuffer("%s%s%04d", String.valueOf(20), String.format("%02d", 7), userId.length);
            bytes.writeBytes(userId);
            bytes.writeString(";");
            // Lengths are four decimal digits; the 1984 limit keeps data well inside that field.
            bytes.writeString("%04d", data.length);
            bytes.writeBytes(data);
            bytes.writeString(";");
            bytes.writeString("K");

            // The index is written as four digits, e.g. 5 gives "0005". The public key follows
            // with no length prefix, while the private key gets a four-digit length.
            bytes.writeString(String.format("%04d",SM2Index));
            bytes.writeBytes(SM2PublicKey);
            bytes.writeString("%04d", privateKey.length);
            bytes.writeBytes(privateKey);
            // The code format is always the last field, a single digit.
            bytes.writeString("%1d", codeFormat);
        }
        else
        {
            bytes = Driver.Commands.CommandE5.packageBuffer("%s%s%04d",String.valueOf(20), String.format("%02d", 7), userId.length);
            bytes.writeBytes(userId);
            bytes.writeString(";");
            bytes.writeString("%04d", data.length);
            bytes.writeBytes(data);
            bytes.writeString(";");
            bytes.writeString("K");
            bytes.writeString(String.format("%04d",SM2Index));
            bytes.writeString("%1d", codeFormat);
        }
        byte[] msg = bytes.getBytes();
        // The whole request is built before this single send and receive; nothing is sent if a
        // validation above fails.
        byte[] rsp = comm.buffSwap(msg);

        // check the response code
        int rc = Driver.Commands.CommandE5.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        // The response is read as four skipped bytes, a four-digit decimal length, then the rest
        // as the signature; a length that does not match the bytes left raises an error, and a
        // non-numeric length field fails in Integer.parseInt.
        bytes.setOffset(4);
        int len = Integer.parseInt(bytes.ReadString(4));
        byte[] signResult = bytes.ReadByteArray();
        if (signResult == null || signResult.length != len) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        return signResult;
    }


    /**
     * E5命令 - 采用ECC算法生成签名MAC\n 命令功能：本指令用于采用ECC算法生成签名MAC。\n<br>
     *
     * @param hashAlg       Hash算法 15表示MD5 16表示SHA1 17表示SHA256 18表示SHA384 19表示SHA512 20表示SM3
     * @param curveFlag    0x0001:NIST P192curve, 0x0002:NIST P224curve, 0x0003:NIST P236curve, 0x0004:NIST P384curve, 0x0005:NIST P521curve,
     *                        0x0006:BrainPool P160r1curve, 0x0007:BrainPool P192r1curve, 0x0008：BrainPool P320r1curve,
     *                        0x0009:BrainPool P384r1curve, 0x000A:BrainPool P512r1curve
     * @param userId        User ID   Length<= 32
     * @param data          待签名数据，HASH运算后的摘要,Length <= 1984
     * @param eccPrivateKey 私钥索引或者私钥私钥：0x0001-0x0040：ECC 内部密钥索引号 0x270F ECC 外部密钥
     * @param eccPublicKey  在使用私钥时必须提供的公钥
     * @param codeFormat    签名结果的编码格式:0: ASN1格式 1: 原始格式
     * @return 返回结果 签名结果的byte[]
     * @throws TAException
     */
    public byte[] E5_genEccSignature(int hashAlg, int curveFlag, byte[] userId, byte[] data, Object eccPrivateKey, byte[] eccPublicKey, int codeFormat)
            throws TAException {
        if (userId == null) {
            userId = new byte[0];
        }
        if (userId.length > 32) { // check length
            Logger.appendError("Length of parameter userId.length <%d> Invalid.", userId.length);
            throw new TAException("Length of parameter userId.length <%d> Invalid.", userId.length);
        }
        if (data.length > 1984) { // check length
            Logger.appendError("Length of parameter data.length <%d> Invalid.", data.length);
            throw new TAException("Length of parameter data.length <%d> Invalid.", data.length);
        }
        if (eccPrivateKey instanceof Integer) {

        }
        if (codeFormat != 0 && codeFormat != 1) { // check value
            Logger.appendError("Value of parameter codeFormat <%d> Invalid.", codeFormat);
            throw new TAException("Value of parameter codeFormat <%d> Invalid.", codeFormat);
        }
        // make the buffer
        Bytes bytes = null;
        // Both values are written as two decimal digits, e.g. hash 20 and curve 1 give "2001"; a
        // value above 99 would take three digits and shift every later field.
        bytes = Driver.Commands.CommandE5.packageBuffer("%02d%02d", hashAlg, curveFlag);

        //仅SM3运算时，计算ECC签名需要含有ID
        if (hashAlg== 0x14)
        {
            bytes.writeString("%04d", userId.length);
            bytes.writeBytes(userId);
            bytes.writeString(";");
            bytes.writeString("%04d", data.length);
            bytes.writeBytes(data);
        }
        else
        {
            // "0000;" is the same layout as a zero-length id followed by its separator.
            bytes.writeString("0000;");
            bytes.writeString("%04d", data.length);
            bytes.writeBytes(data);
        }
        // An Integer key is accepted from 0 to 9999 here and written as ";K" plus four digits,
        // e.g. 5 gives ";K0005"; anything that is neither Integer nor byte[], including null, is
        // rejected.
        if (eccPrivateKey instanceof Integer) {

            if ((Integer) eccPrivateKey < 0 || (Integer) eccPrivateKey > 9999) { // check value
                Logger.appendError("Value of parameter eccPrivateKey <%d> Invalid.", (Integer) eccPrivateKey);
                throw new TAException("Value of parameter eccPrivateKey <%d> Invalid.", (Integer) eccPrivateKey);
            }
            bytes.writeString(String.format(";K%04d", (Integer) eccPrivateKey));

        } else {
            if (!(eccPrivateKey instanceof byte[])) {
                Logger.appendError("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
                throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
            }
            // A raw private key is sent as K9999, the public key bytes with no length prefix, then
            // a four-digit length and the private key bytes.
            bytes.writeString(";K9999");
            // The public key is required only when the private key is passed as bytes; with an
            // index it is never read.
            if (eccPublicKey == null) {
                Logger.appendError("Value of parameter eccPublicKey <null> Faild.");
                throw new TAException("Value of parameter eccPublicKey <null> Faild.");
            }
            bytes.writeBytes(eccPublicKey);
            bytes.writeString("%04d", ((byte[]) eccPrivateKey).length);
            bytes.writeBytes((byte[]) eccPrivateKey);

        }
        bytes.writeString("%1d", codeFormat);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        // check the response code
        int rc = Driver.Commands.CommandE5.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int len = Integer.parseInt(bytes.ReadString(4));
        byte[] signResult = bytes.ReadByteArray();
        if (signResult == null || signResult.length != len) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        return signResult;

    }

    /**
     * E6命令 - 判断签名及验签结果是否相匹配\n 命令功能：本指令用于判断签名及验签结果是否相匹配。\n<br>
     *
     * @param userId       ID，Length<= 32byte
     * @param signCodeFormat 签名结果的编码格式: 0: ASN1格式 	  1: 原始格式
     * @param signature     签名数据
     * @param srcData      原始数据, Length<= 1984byte
     * @param SM2Index      0x0001~0x0040: SM2内部密钥索引号,	0x270F: SM2 外部密钥
     * @param SM2PublicKey 	SM2 外部公钥（64B）
     * @return 返回结果 //0x00: 签名验证通过,0x01: 签名验证不通过
     * @throws TAException
     */
    public int E6_verifySM2Signature(byte[] userId,int signCodeFormat,byte[] signature, byte[] srcData, int SM2Index, byte[] SM2PublicKey)
            throws TAException {

        // Unlike E5, userId is not replaced when null here, so it must not be null; the signature
        // has no length check.
        if (userId.length > 32) { // check length
            Logger.appendError("Length of parameter userId.length <%d> Invalid.", userId.length);
            throw new TAException("Length of parameter userId.length <%d> Invalid.", userId.length);
        }
        if (signCodeFormat != 0 && signCodeFormat != 1) { // check value
            Logger.appendError("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
            throw new TAException("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
        }
        if (srcData.length > 1984) { // check length
            Logger.appendError("Length of parameter srcData.length <%d> Invalid.", srcData.length);
            throw new TAException("Length of parameter srcData.length <%d> Invalid.", srcData.length);
        }

        if (SM2Index < 1 || (SM2Index > 64 && SM2Index != 9999)) { // check value
            Logger.appendError("Value of parameter SM2Index <%d> Invalid.", SM2Index);
            throw new TAException("Value of parameter SM2Index <%d> Invalid.", SM2Index);
        }
        if (SM2Index == 9999 && (SM2PublicKey == null || SM2PublicKey.length == 0)) { // check value
            int publicKeyLength = SM2PublicKey == null ? 0 : SM2PublicKey.length;
            Logger.appendError("Value of parameter SM2PublicKey.length <%d> Invalid.", publicKeyLength);
            throw new TAException("Value of parameter SM2PublicKey.length <%d> Invalid.", publicKeyLength);
        }

        // make the buffer
        Bytes bytes = null;
        if (SM2Index==9999)
        {
            bytes = Driver.Commands.CommandE6.packageBuffer("%s%s%04d", String.valueOf(20), String.format("%02d", 7), userId.length);
            bytes.writeBytes(userId);

            bytes.writeString(";");
            // The code format digit comes before the signature length, unlike E5, where it is
            // last.
            bytes.writeString("%1d", signCodeFormat);
            bytes.writeString("%04d", signature.length);
            bytes.writeBytes(signature);
            bytes.writeString(";");
            bytes.writeString("%04d", srcData.length);
            bytes.writeBytes(srcData);
            bytes.writeString(";");
            bytes.writeString("K%04d", SM2Index);
            bytes.writeBytes(SM2PublicKey);
        }
        else
        {

            bytes = Driver.Commands.CommandE6.packageBuffer("%s%s%04d", String.valueOf(20), String.format("%02d", 7), userId.length);
            bytes.writeBytes(userId);
            bytes.writeString(";");
            bytes.writeString("%1d", signCodeFormat);
            bytes.writeString("%04d", signature.length);
            bytes.writeBytes(signature);
            bytes.writeString(";");
            bytes.writeString("%04d", srcData.length);
            bytes.writeBytes(srcData);
            bytes.writeString(";");
            bytes.writeString("K%04d", SM2Index);
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        // check the response code
        int rc = Driver.Commands.CommandE6.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        // The result follows the first two bytes; formatting it to two digits and parsing it back
        // leaves the number unchanged, e.g. "01" gives 1.
        bytes.setOffset(2);
        String verifyResult = String.format("%02d", Integer.valueOf(bytes.ReadString()));
        return Integer.valueOf(verifyResult);

    }

    /**
     * E6命令 - 判断签名及验签结果是否相匹配\n 命令功能：本指令用于判断签名及验签结果是否相匹配。\n<br>
     *
     * @param hashAlg       Hash算法 15表示MD5 16表示SHA1 17表示SHA256 18表示SHA384 19表示SHA512 20表示SM3
     * @param curveFlag    0x0001:NIST P192curve, 0x0002:NIST P224curve, 0x0003:NIST P236curve, 0x0004:NIST P384curve, 0x0005:NIST P521curve,
     *                        0x0006:BrainPool P160r1curve, 0x0007:BrainPool P192r1curve, 0x0008：BrainPool P320r1curve,
     *                        0x0009:BrainPool P384r1curve, 0x000A:BrainPool P512r1curve
     * @param userId        ID，Length<= 32byte
     * @param signCodeFormat   签名结果的编码格式: 0: ASN1格式 	  1: 原始格式
     * @param signature    签名数据
     * @param srcData      待签名的原始数据，Length <= 1984
     * @param eccPublicKey ECC 的密钥索引或者公钥,0x0000-0x270F：ECC 密钥索引号, byte[]: ECC 外部公钥
     * @return 返回结果 true表示验签成功
     * @throws TAException
     */
    public boolean E6_verifyEccSignature(int hashAlg, int curveFlag, byte[] userId, int signCodeFormat, byte[] signature, byte[] srcData, Object eccPublicKey)
            throws TAException {
        if (userId.length > 32) { // check length
            Logger.appendError("Value of parameter userId.length <%d> Invalid.", userId.length);
            throw new TAException("Value of parameter userId.length <%d> Invalid.", userId.length);
        }
        if (signCodeFormat != 0 && signCodeFormat != 1) { // check value
            Logger.appendError("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
            throw new TAException("Value of parameter signCodeFormat <%d> Invalid.", signCodeFormat);
        }
        if (srcData.length > 1984) { // check length
            Logger.appendError("Value of parameter srcData.length <%d> Invalid.", srcData.length);
            throw new TAException("Value of parameter srcData.length <%d> Invalid.", srcData.length);
        }

        // make the buffer
        Bytes bytes = null;
        bytes = Driver.Commands.CommandE6.packageBuffer("%02d%02d", hashAlg, curveFlag);
        if (hashAlg == 0x14)
        {
            bytes.writeString("%04d", userId.length);
            bytes.writeBytes(userId);
            bytes.writeString(";");
        }
        else
        {
            bytes.writeString("0000;");
        }
        bytes.writeString("%1d", signCodeFormat);
        bytes.writeString("%04d", signature.length);
        bytes.writeBytes(signature);
        bytes.writeString(";");
        bytes.writeString("%04d", srcData.length);
        bytes.writeBytes(srcData);
        bytes.writeString(";");
        // The separator is already written, so the key field starts directly with K: an index
        // 0..9999 as four digits, or K9999 followed by the raw public key.
        if (eccPublicKey instanceof Integer) {
            if ((Integer) eccPublicKey < 0 || (Integer) eccPublicKey > 9999) { // check value
                Logger.appendError("Value of parameter eccPublicKey <%d> Invalid.", (Integer) eccPublicKey);
                throw new TAException("Value of parameter eccPublicKey <%d> Invalid.", (Integer) eccPublicKey);
            }
            bytes.writeString(String.format("K%04d", (Integer) eccPublicKey));
        } else {
            if (!(eccPublicKey instanceof byte[])) {
                Logger.appendError("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
                throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
            }
            bytes.writeString("K9999");

            bytes.writeBytes((byte[]) eccPublicKey);
        }


        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        // check the response code
        int rc = Driver.Commands.CommandE6.checkResponse(rsp);
        // Code 1 is a verification result, not a failure: 0 returns true, 1 returns false, and any
        // other code throws.
        if (rc != 0 && rc != 1) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        return rc == 0;

    }

    /**
     * data must be exactly 32 bytes and is written raw with no length prefix, right after the
     * two-digit curve.
     */
    public byte[] ED_genEccSignature(int curveFlag, byte[] data, Object eccPrivateKey, int codeFormat) throws TAException {
        if (data.length != 32) { // check length
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of data.length<%d> Faild.", data.length);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of data.length <%d> Faild.", data.length);
        }

        if (codeFormat != 0 && codeFormat != 1) {// check value
            Logger.appendError("Value of parameter codeFormat <%d> Invalid.", codeFormat);
            throw new TAException("Value of parameter codeFormat <%d> Invalid.", codeFormat);
        }

        // make the buffer
        Bytes bytes = null;
        bytes = Driver.Commands.CommandED.packageBuffer("%02d", curveFlag);
        bytes.writeBytes(data);
        // An Integer key must be an internal index 1..64; a raw private key goes as K9999, a
        // four-digit length and the key bytes, and no public key is sent.
        if (eccPrivateKey instanceof Integer) {

            if ((Integer) eccPrivateKey < 1 || (Integer) eccPrivateKey > 64) { // check value
                Logger.appendError("Value of parameter eccPrivateKey <%d> Invalid.", (Integer) eccPrivateKey);
                throw new TAException("Value of parameter eccPrivateKey <%d> Invalid.", (Integer) eccPrivateKey);
            }

            bytes.writeString(String.format("K%04d", (Integer) eccPrivateKey));

        } else {
            if (!(eccPrivateKey instanceof byte[])) {
                Logger.appendError("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
                throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
            }
            bytes.writeString("K9999");
            bytes.writeString("%04d", ((byte[]) eccPrivateKey).length);
            bytes.writeBytes((byte[]) eccPrivateKey);
        }

        bytes.writeString("%1d", codeFormat);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        // check the response code
        int rc = Driver.Commands.CommandED.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // Same response layout as E5: four skipped bytes, a four-character length, then the
        // signature, which must match that length exactly.
        int len = bytes.ReadInteger(4, 10);
        byte[] signResult = bytes.ReadByteArray();
        if (signResult == null || signResult.length != len) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        return signResult;
    }

    /**
     * srcData must be exactly 32 bytes and the signature 64 to 80 bytes.
     */
    public boolean EF_verifyEccSignature(int curveFlag, int signCodeFormat, byte[] signature, byte[] srcData,Object eccPublicKey) throws TAException {

        if (srcData.length != 32) { // check length
            Logger.appendError("Length of parameter srcData.length <%d> Invalid.", srcData.length);
            throw new TAException("Length of parameter srcData.length <%d> Invalid.", srcData.length);
        }
        if (signature.length < 64 || signature.length > 80) { // check length
            Logger.appendError("Length of parameter signature.length <%d> Invalid.", signature.length);
            throw new TAException("Length of parameter signature.length <%d> Invalid.", signature.length);
        }

        // make the buffer
        Bytes bytes = null;
        // The header is a two-digit curve, a one-digit format and a four-digit signature length,
        // e.g. curve 7, format 1, 64 bytes gives "0710064"; signCodeFormat is not range-checked,
        // so it must stay within one digit.
        bytes = Driver.Commands.CommandEF.packageBuffer("%02d%01d%04d", curveFlag,signCodeFormat, signature.length);
        bytes.writeBytes(signature);
        bytes.writeString(";");
        // The 32 bytes follow the separator raw, with no length prefix.
        bytes.writeBytes(srcData);
        // An Integer key must be an internal index 1..64; a byte[] key goes as K9999 followed by
        // the raw public key.
        if (eccPublicKey instanceof Integer) {

            if ((Integer) eccPublicKey < 1 || (Integer) eccPublicKey > 64) { // check value
                Logger.appendError("Value of parameter eccPublicKey <%d> Invalid.", (Integer) eccPublicKey);
                throw new TAException("Value of parameter eccPublicKey <%d> Invalid.", (Integer) eccPublicKey);
            }

            bytes.writeString(String.format("K%04d", (Integer) eccPublicKey));

        } else {
            if (!(eccPublicKey instanceof byte[])) {
                Logger.appendError("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
                throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
            }
            bytes.writeString("K9999");
            bytes.writeBytes((byte[]) eccPublicKey);
        }

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        // check the response code
        int rc = Driver.Commands.CommandEF.checkResponse(rsp);
        // Code 0 returns true and code 1 returns false; every other code throws.
        if (rc != 0 && rc != 1) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        return rc == 0;
    }

}
