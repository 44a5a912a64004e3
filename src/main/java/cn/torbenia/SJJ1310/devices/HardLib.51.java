package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

/**
 * Each method validates its arguments, packs a request with the Driver.Commands builder of the
 * same name, exchanges it through comm.buffSwap and parses the reply. A nonzero code from
 * checkResponse is mapped through Driver.ErrorCodes and thrown as TAException. Every parser starts
 * at offset 4 of the reply.
 */
public class HardLib extends BaseHardLib {

    /**
     * 用公钥导出目标密钥
     *
     * @param rsaPublicKey          密钥索引或者公钥
     * @param publickeyAuthData     公钥认证数据
     * @param publickeyMac          公钥MAC
     * @param paddingMode           数据填充方式（仅为1）
     * @param tarKeyType            目标密钥类型（KEK、DEK 或 MDK）
     * @param tarKey                目标密钥（密钥索引 或者 密钥密文）
     * @param tarKeyDeriveFactor    密钥衍生因子，均为32Hex字符
     * @return {encTarKeyAuthData ,responseAuthCode}
     * @throws TAException 参数无效或指令执行失败
     */
    public Object[] TV(Object rsaPublicKey, byte[] publickeyAuthData, byte[] publickeyMac, int paddingMode, int tarKeyType, Object tarKey, String tarKeyDeriveFactor) throws TAException {
        // Only padding mode 1 is accepted. It is written as two digits, so 1 becomes "01".
        if (paddingMode != 1) {
            Logger.appendError("Value of parameter paddingMode <%02d> Invalid.",paddingMode);
            throw new TAException("Value of parameter paddingMode <%02d> Invalid.",paddingMode);
        }
        if (tarKeyType != Driver.KeyType.KEK.getValue() && tarKeyType != Driver.KeyType.DEK.getValue() && tarKeyType != Driver.KeyType.MDK.getValue()) {
            Logger.appendError("Value of parameter tarKeyType <%03X> Invalid.",tarKeyType);
            throw new TAException("Value of parameter tarKeyType <%03X> Invalid.",tarKeyType);
        }

        String keyStr = null;
        if (tarKey instanceof Integer) {
            // An integer key index becomes a K-prefixed four-digit reference, so 7 becomes
            // "K0007". A String is sent exactly as given.
            keyStr = String.format("K%04d",(Integer)tarKey);
        }else if (tarKey instanceof String) {
            keyStr = (String)tarKey;
        }else {
            Logger.appendError("Type of parameter tarKey Invalid.");
            throw new TAException("Type of parameter tarKey Invalid.");
        }

        // A null factor is treated as empty, which writes a count of "00" and no factor text.
        tarKeyDeriveFactor = tarKeyDeriveFactor == null ? "":tarKeyDeriveFactor;
        if (tarKeyDeriveFactor.length() % 32 != 0) {
            Logger.appendError("Value(length) of parameter tarKeyDeriveFactor Invalid.");
        }

        // The factor count is the number of 32-character blocks, written as two hex digits, so 64
        // characters become "02". The key type is written as three hex digits, so 26 becomes
        // "01A". The factors go in here, ahead of the public key.
        Bytes bytes = Driver.Commands.CommandTV.packageBuffer("%02d%03X%s%02X%s", paddingMode, tarKeyType, keyStr, tarKeyDeriveFactor.length() / 32, tarKeyDeriveFactor);
        if (rsaPublicKey instanceof Integer) {
            bytes.writeString("K%04d", (Integer) rsaPublicKey);
        } else if (rsaPublicKey instanceof byte[]) {
            // "K9999" marks that raw public key bytes follow instead of an index.
            bytes.writeString("K9999");
            bytes.writeBytes((byte[]) rsaPublicKey);
        }else {
            Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'byte[]'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
        }

        // The ";" byte separates the authentication data from the MAC in the request.
        bytes.appendBuffer(publickeyAuthData, ";".getBytes(), publickeyMac);
        byte[] msg, rsp;
        msg = bytes.getBytes();
        rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandTV.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        Object[] ret = new Object[2];
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // The 4-wide length field is read with base 16, unlike the plain reads in B5 and B6.
        int length = bytes.ReadInteger(4, 16);
        ret[0] = bytes.ReadByteArray(length);
        if (ret[0] == null) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        ret[1] = bytes.ReadString();
        // The second result must be exactly 16 characters. A shorter or missing tail is rejected
        // as a malformed reply.
        if (ret[1] == null || ((String)ret[1]).length() != 16) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        return ret;
    }

    /**
     * 【查看网站对称密钥】
     *
     * @param ecFlag  曲线标识
     * @param keyType 密钥类型
     * @param srcKey 密钥索引（1~2048）或者密钥密文
     * @param deriveFactor  [可选]密钥衍生因子（格式：数量为0~8个，长度32Hex的密钥衍生因子组成）
     * @param sm2Key 密钥索引（1~64）或者私钥密文
     * @param AuthenticationData 认证数据，最长128字节，为null时使用10字节全零数据
     * @param AuthenticationMAC 认证MAC
     * @return [0]tarKey  [1]AuthenticationMAC
     * @throws TAException 参数无效或指令执行失败
     */
    public String[] TX(int ecFlag, int keyType,Object srcKey, String deriveFactor, Object sm2Key, byte[] AuthenticationData, byte[] AuthenticationMAC) throws TAException {
        if (!Driver.KeyType.hasValue(keyType)) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keyType <%#X> Invalid.", keyType);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keyType <%#X> Invalid.", keyType);
        }
        // A null AuthenticationData is replaced by 10 zero bytes, not by an empty array as in TQ.
        if (AuthenticationData ==null) AuthenticationData = new byte[10];
        if (AuthenticationData.length>128){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter AuthenticationData.length <%d> Faild. ", AuthenticationData.length);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter AuthenticationData.length <%d> Faild. ", AuthenticationData.length);
        }
        String keyStr= null;
        if(srcKey instanceof Integer){
            // Integer source keys must lie between 1 and 2048 inclusive.
            if((int)srcKey>2048||(int)srcKey<1){
                Logger.appendError("Value of parameter symmKey <%d> Invalid, between '1' and '2048'",srcKey);
                throw new TAException("Value of parameter symmKey <%d> Invalid, between '1' and '2048'",srcKey);
            }
            keyStr = String.format("K%04d",(Integer) srcKey);
        }else if (srcKey instanceof String){
            keyStr = (String) srcKey;
        }else{
            Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
        }

        int deriveTimes = 0;
        if (deriveFactor != null) {
            deriveTimes = (int) (deriveFactor.length() / 32);
            // The factor text must be a whole number of 32-character blocks, at most 8. So 0, 32
            // or 256 characters pass, while 40 or 288 fail.
            if (deriveFactor.length() % 32 != 0 || deriveTimes > 8) {
                Logger.appendError("Length of deriveFactor.length() <%d> Invalid.", deriveFactor.length());
                throw new TAException("Length of deriveFactor.length() <%d> Invalid.", deriveFactor.length());
            }
        } else deriveFactor = "";

        Bytes bytes = null;
        //生成发送数据包

            bytes = Driver.Commands.CommandTX.packageBuffer("%02d%03X%s%02X",ecFlag,keyType, keyStr, deriveTimes);
        // Here the factors follow the count and come before the SM2 key, in the same order as the
        // header.
        bytes.writeString(deriveFactor);
        if (sm2Key instanceof Integer){
            if ((int)sm2Key<1||(int)sm2Key>64) {
                Logger.appendError("Value of parameter sm2Key <%d> Invalid.", (int) sm2Key);
                throw new TAException("Value of parameter sm2Key <%d> Invalid.", (int) sm2Key);
            }
            // The SM2 key index is written without a K prefix, so 5 becomes "0005". The index must
            // lie between 1 and 64.
            bytes.writeString(String.format("%04d",(Integer) sm2Key));
        }else if (sm2Key instanceof byte[]) {
            // "9999" marks that private key bytes follow instead of an index.
            bytes.writeString("9999");
            bytes.writeBytes((byte[]) sm2Key);
        } else{
            Logger.appendError("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
            throw new TAException("Value of parameter eccPrivateKey Invalid, it must be 'int' or 'byte[]'");
        }
        bytes.writeBytes(AuthenticationData);
        bytes.writeString(";");
        bytes.writeBytes(AuthenticationMAC);
        byte[] msg, rsp;
        msg = bytes.getBytes();
        rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandTX.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int length = bytes.ReadInteger(4,16);
        String[] result = new String[2];
        result[0] = Forms.byteToHexString(bytes.ReadByteArray(length));
        // Each byte yields two hex characters. A 16-byte key must therefore give 32 characters,
        // and a short read fails this check.
        if (result[0].length()!= length*2){
            Logger.appendError("Length of Pesponse result[0] Faild.",result[0].length());
            throw new TAException("Length of Pesponse result[0] Faild.",result[0].length());
        }
        result[1] = bytes.ReadString();
        if (result[1].length()!=16){
            Logger.appendError("Length of Pesponse result[1] Faild.",result[1].length());
            throw new TAException("Length of Pesponse result[1] Faild.",result[1].length());
        }
        return result;
    }

    /**
     * 设置网站认证公钥
     * @param curveFlag 曲线标识
     * @param sm2PublicKey 公钥索引或者公钥
     * @param AuthenticationData 认证数据，最长128字节
     * @return 4字节应答数据
     * @throws TAException 参数无效或指令执行失败
     */
    public byte[] TQ(int curveFlag, Object sm2PublicKey, byte[] AuthenticationData) throws TAException {

        // A null AuthenticationData is sent as no bytes at all.
        if (AuthenticationData==null) AuthenticationData = new byte[0];
        if (AuthenticationData.length > 128 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter AuthenticationData.length <%d> Faild. ", AuthenticationData.length);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter AuthenticationData.length <%d> Faild. ", AuthenticationData.length);
        }

        Bytes bytes = null;
        if (sm2PublicKey instanceof Integer) {
            // With an index, the K reference comes before the curve flag. With raw key bytes, the
            // flag comes first and the key follows it.
            bytes = Driver.Commands.CommandTQ.packageBuffer("K%04d%02d", (Integer) sm2PublicKey, curveFlag);
        } else if (sm2PublicKey instanceof byte[]) {
            bytes = Driver.Commands.CommandTQ.packageBuffer("%02d", curveFlag);
            bytes.writeBytes((byte[]) sm2PublicKey);
        }
        bytes.writeBytes(AuthenticationData);
        byte[] msg,rsp;
        msg = bytes.getBytes();
        rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandTQ.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // Only the first 4 bytes after the offset are returned.
        byte[] result = bytes.ReadByteArray(4);

        return result;
    }

    /**
     * 【获取BTC地址】
     * @param ccType 类型
     * @return [0]WIF私钥 [1]BTC地址 [2]链码
     * @throws TAException 指令执行失败
     */
    public String[] NR(int ccType) throws TAException {
        Bytes bytes = null;
        // The type is written with at least one digit. Values from 0 to 9 take one character,
        // while 12 would take two.
        bytes = Driver.Commands.CommandNR.packageBuffer("%01d", ccType);
        byte[] msg, rsp;
        msg = bytes.getBytes();
        rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandNR.checkResponse(rsp);
        String[] result = new String[3];
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // The reply holds two fixed 16-character fields, and the rest of the buffer is returned as
        // the third string.
        result[0] = bytes.ReadString(16);  //WIF 私钥
        result[1] = bytes.ReadString(16); //BTC 地址
        result[2] = bytes.ReadString();//链码
        return result;
    }
    public byte[] B5_blockChainSign(String privateKey, byte[] h , byte[] r , byte[] k , byte[] q) throws TAException {
        // Each field is sent as a four-digit decimal length followed by its data, so 32 bytes are
        // prefixed "0032". The private key length counts characters, capped at 128. h, k and q
        // must each be exactly 32 bytes.
        if (privateKey.length()>128) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter privateKey.length <%d> Faild. ", privateKey.length());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter privateKey.length <%d> Faild. ", privateKey.length());
        }
        if (h.length != 32) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter h.length <%d> Faild. ", h.length);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter h.length <%d> Faild. ", h.length);
        }
        if (k.length != 32) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter k.length <%d> Faild. ", k.length);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter k.length <%d> Faild. ", k.length);
        }
        if (q.length !=32) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter q.length <%d> Faild. ", q.length);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter q.length <%d> Faild. ", q.length);
        }

        Bytes bytes = null;
        bytes = Driver.Commands.CommandB5.packageBuffer("%04d%s%04d", privateKey.length(),privateKey, h.length);
        bytes.writeBytes(h);
        bytes.writeString("%04d",r.length);
        bytes.writeBytes(r);
        bytes.writeString("%04d",k.length);
        bytes.writeBytes(k);
        bytes.writeString("%04d",q.length);
        bytes.writeBytes(q);
        byte[] msg, rsp;
        msg = bytes.getBytes();
        rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandB5.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // The reply is a four-digit length followed by that many bytes of result.
        int length = bytes.ReadInteger(4);
        return bytes.ReadByteArray(length);
    }

    /**
     *   衍生子密钥
     * @param parentKeyType  0表示用扩展私钥，1表示用扩展公钥
     * @param parentKeyCipher 父密钥密文，最长128字符
     * @param seed  衍生种子，最长4096字符
     * @return [扩展公钥(仅parentKeyType为1时)], 子私钥密文, 地址, 公钥, 链码
     * @throws TAException 参数无效或指令执行失败
     */
    public ArrayList<String> B6_sendChildKey(int parentKeyType, String parentKeyCipher, String seed) throws TAException {
        // A null seed or parentKeyCipher throws NullPointerException before any request is sent.
        // Both caps, 4096 and 128, fit the four-digit length prefix.
        if (seed.length() >4096){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter seed<%d> Invliad.",seed.length());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter seed<%d> Invliad.",seed.length());
        }
        if (parentKeyCipher.length()>128){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter parentKeyCipher<%d> Invliad.",parentKeyCipher.length());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter parentKeyCipher<%d> Invliad.",parentKeyCipher.length());
        }
        ArrayList<String> result = new ArrayList<>();
        Bytes bytes = Driver.Commands.CommandB6.packageBuffer("%01d%04d%s%04d%s", parentKeyType,parentKeyCipher.length(),parentKeyCipher,seed.length(),seed);
        byte[] msg, rsp;
        msg = bytes.getBytes();
        rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandB6.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        String result1 = null;
        // The extended public key is only present in the reply when parentKeyType is 1. The list
        // therefore holds five entries in that case and four otherwise.
        if (parentKeyType == 1){
           int len1 = bytes.ReadInteger(4);
            result1 = bytes.ReadString(len1);    // 扩展公钥
        }

        int len2 = bytes. ReadInteger(4);
        // The child private key cipher arrives as raw bytes and is returned as hex, so 48 bytes
        // give 96 characters.
        String result2 = Forms.byteToHexString( bytes.ReadByteArray(len2));  //子私钥密文

        int len3 = bytes. ReadInteger(4);
        String result3 = bytes.ReadString(len3);  //地址

        int len4 = bytes. ReadInteger(4);
        String result4 = bytes.ReadString(len4);//公钥

        // The chain code takes whatever remains after the last length-prefixed field.
        String ChainCode = bytes.ReadString();//链码

        if (result1!= null) result.add(result1);
        result.add(result2);
        result.add(result3);
        result.add(result4);
        result.add(ChainCode);

        return result;
    }
}
