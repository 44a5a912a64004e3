package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

/**
 * Each method frames one device command and exchanges it through comm.buffSwap. A non-zero code
 * from checkResponse becomes a TAException. On success the reply is parsed from a fixed offset.
 */
public class HardLib extends BaseHardLib
{

    /**
     * Generate an RSA key pair.
     * @param keyLen    Modulus length in bits.
     * @param exponent  Public key exponent, value range <3><65537>.
     * @return result[0]    Modulus.
     * @return result[1]    Public key exponent.
     * @return result[2]    Private key exponent.
     * @return result[3]    Prime 1.
     * @return result[4]    Prime 2.
     * @return result[5]    Prime exponent 1.
     * @return result[6]    Prime exponent 2.
     * @return result[7]    Coefficient.
     * @throws TAException              Throws exceptions when an error is encountered during the processing.
     */
    public ArrayList<byte[]> EH_genRSAKeyPair(int keyLen, int exponent)
            throws TAException {
        if (exponent != 3 && exponent != 65537) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of exponent<%d> Invalid.", exponent);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of exponent<%d> Invalid.", exponent);
        }

        Bytes bytes = Driver.Commands.CommandEH.packageBuffer("%04d", keyLen);
        // No default branch is needed because the check above lets only 3 and 65537 through.
        switch (exponent) {
            case 3:
                // The exponent goes out as a 4-digit decimal byte count followed by its bytes.
                // Here 3 is the two bytes 00 03.
                bytes.writeString("%04d", 2);
                bytes.writeBytes(Forms.hexStringToByte("0003"));
                break;
            case 65537:
                // 65537 is 0x010001, three bytes, so the count is "0003".
                bytes.writeString("%04d", 3);
                bytes.writeBytes(Forms.hexStringToByte("010001"));
                break;
        }

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        int rc = Driver.Commands.CommandEH.checkResponse(rsp);

        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        // The first 4 bytes of the response come before the key fields and are skipped.
        bytes.setOffset(4);

        ArrayList<byte[]> ret = new ArrayList<byte[]>();

        // The modulus is read as keyLen / 8 bytes, e.g. 256 bytes for 2048 bits.
        ret.add(bytes.ReadByteArray(keyLen / 8));
        // The public exponent always takes 4 bytes in the response, whichever exponent was
        // requested.
        ret.add(bytes.ReadByteArray(4));
        // The private exponent is read at the same length as the modulus.
        ret.add(bytes.ReadByteArray(keyLen / 8));
        // The remaining five CRT components share the rest of the response equally
        int readLen = bytes.remainLength();
        // Each of the five CRT fields takes a fifth of what is left. For a 2048-bit key the
        // remaining 640 bytes give 128 bytes each. A remainder that is not a multiple of five
        // stays unread and trips the check below.
        ret.add(bytes.ReadByteArray(readLen/5));
        ret.add(bytes.ReadByteArray(readLen/5));
        ret.add(bytes.ReadByteArray(readLen/5));
        ret.add(bytes.ReadByteArray(readLen/5));
        ret.add(bytes.ReadByteArray(readLen/5));

        // Every response byte must be consumed by the eight fields. Any surplus means the layout
        // did not match keyLen, and nothing partial is returned.
        if (bytes.remainLength() != 0) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "result of Response  <%d>Faild.", bytes.remainLength());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "result of Response  <%d>Faild.", bytes.remainLength());
        }

        return ret;
    }

    /**
     * Load SM2 key pair into the secure database.
     *
     * @param publicKey  SM2 public key.
     * @param privateKey SM2 private key.
     * @param keyIndex   The index of the secure database.
     * @param keyTag     Key tag, at most 16 characters; may be null or empty.
     * @return Value read from the response.
     * @throws TAException Throws exceptions when an error is encountered during the processing.
     */
    public int E1_loadSM2KeyPair(byte[] publicKey, byte[] privateKey, int keyIndex, String keyTag) throws TAException {
        // A tag longer than 16 characters is rejected, so its length always fits the 2-digit
        // length field written below.
        if (keyTag != null && keyTag.length() > 16) {
            Logger.appendError("Value of parameter keyTag <%s> Invalid.",keyTag);
            throw new TAException("Value of parameter keyTag <%s> Invalid.",keyTag);
        }

        String newKeyTag ="";
        // A null tag is sent the same way as an empty one: length "00" and no tag characters.
        if (keyTag == null || keyTag.length() == 0){
            newKeyTag = "";

        }else
            newKeyTag = keyTag;
        Bytes bytes = Driver.Commands.CommandE1.packageBuffer("07");
        // The public key goes out raw with no length field. Only the private key carries a 4-digit
        // decimal length.
        bytes.writeBytes(publicKey);
        bytes.writeString("%04d", privateKey.length);
        bytes.writeBytes(privateKey);
        bytes.writeString("%04d", keyIndex);
        bytes.writeString("%02d", newKeyTag.length());
        bytes.writeString(newKeyTag);

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        int rc = Driver.Commands.CommandE1.checkResponse(rsp);

        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(2);
        // The two characters after offset 2 are parsed as decimal. Non-digit content raises
        // NumberFormatException rather than TAException.
        int ret = Integer.parseInt(bytes.ReadString(2));
        return ret;
    }

    /**
     * Read the SM2 public key in the specified secure database.
     *
     * @param keyIndex The index of the secure database.
     * @return SM2 public key.
     * @throws TAException Throws exceptions when an error is encountered during the processing.
     */
    public byte[] E2_getSM2PublicKey(int keyIndex) throws TAException {
        Bytes bytes = Driver.Commands.CommandE2.packageBuffer("K");
        // The index follows the "K" marker as four decimal digits, e.g. 7 becomes "K0007".
        bytes.writeString("%04d", keyIndex);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandE2.checkResponse(rsp);

        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // Everything after the 4-byte response prefix is returned as the public key.
        byte[] ret = bytes.ReadByteArray();
        return ret;
    }

    /**
     * Encrypt data based on the SM2 public key.
     *
     * @param data Byte array to be encrypted.
     * @param key  It may be index of key stored in the secure database or the specified SM2 public key Byte array.
     * @return Encrypted Byte array.
     * @throws TAException Throws exceptions when an error is encountered during the processing.
     */
    public byte[] E3_encDataBySM2PublicKey(byte[] data, Object key) throws TAException {
        // Plaintext must be 1 to 1900 bytes. A null array fails here with NullPointerException.
        if (data.length < 1 || data.length > 1900) {
            Logger.appendError("Value of parameter data <%04d> Invalid.", data.length);
            throw new TAException("Value of parameter data <%04d> Invalid.", data.length);
        }

        Bytes bytes = null;
        byte[] msg = null;
        if (key instanceof Integer) {

            // Stored keys are addressed by index 1 to 64. Other Integer values are rejected before
            // anything is sent.
            if (((int) key > 64) || ((int) key < 1)) {
                Logger.appendError("Value of parameter key Invalid, between '1' and '64'");
                throw new TAException("Value of parameter key Invalid, between '1' and '64'");
            }

            bytes = Driver.Commands.CommandE3.packageBuffer("07");
            bytes.writeString("%04d", data.length);
            bytes.writeBytes(data);
            // The index is framed as ";K", four digits and a trailing "0", e.g. key 5 gives
            // ";K00050".
            bytes.writeString(String.format(";K%04d0", (int) key));
            msg = bytes.getBytes();
        } else if (key instanceof byte[]) {

            bytes = Driver.Commands.CommandE3.packageBuffer("07");
            bytes.writeString("%04d", data.length);
            bytes.writeBytes(data);
            // A raw public key is framed as ";K9999", the key bytes with no length field, then
            // "0".
            bytes.appendBuffer(";K9999".getBytes(), (byte[]) key, "0".getBytes());
            msg = bytes.getBytes();

        } else {
            Logger.appendError("Type of parameter key Invalid, 'int' or 'byte[]'.");
            throw new TAException("Type of parameter key Invalid, 'int' or 'byte[]'.");
        }
        byte[] rsp = comm.buffSwap(msg);

        int rc = Driver.Commands.CommandE3.checkResponse(rsp);

        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // The response declares its own length ahead of the ciphertext. A mismatch with the bytes
        // that actually follow is treated as a malformed response.
        int length = bytes.ReadInteger(4);
        byte[] ret = bytes.ReadByteArray();

        if (ret.length != length) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        return ret;
    }

    /**
     * Encrypt data by ECC public key.
     *
     * @param data      Byte array to be encrypted.
     * @param curveFlag Curve Selection. ‘07’: SM2
     * @param key       It may be index of key stored in the secure database or the specified ECC public key Byte array.
     * @return Encrypted Byte array.
     * @throws TAException Throws exceptions when an error is encountered during the processing.
     */
    public byte[] E3_encDataByECCPublicKey(byte[] data, int curveFlag, Object key) throws TAException {
        if (data.length < 1 || data.length > 1900) {
            Logger.appendError("Value of parameter data <%04d> Invalid.", data.length);
            throw new TAException("Value of parameter data <%04d> Invalid.", data.length);
        }

        Bytes bytes = null;
        byte[] msg = null;
        if (key instanceof Integer) {

            if (((int) key > 64) || ((int) key < 1)) {
                Logger.appendError("Value of parameter key Invalid, between '1' and '64'");
                throw new TAException("Value of parameter key Invalid, between '1' and '64'");
            }

            bytes = Driver.Commands.CommandE3.packageBuffer("07");
            bytes.writeString("%04d", data.length);
            bytes.writeBytes(data);
            bytes.writeString(String.format(";K%04d0", (int) key));
            msg = bytes.getBytes();
        } else if (key instanceof byte[]) {

            bytes = Driver.Commands.CommandE3.packageBuffer();
            // curveFlag is written as two decimal digits, so 7 gives "07". The data length follows
            // as four digits.
            bytes.writeString("%02d%04d", curveFlag, data.length);
            bytes.writeBytes(data);
            bytes.appendBuffer(";K9999".getBytes(), (byte[]) key, "0".getBytes());
            msg = bytes.getBytes();

        } else {
            Logger.appendError("Type of parameter key Invalid, 'int' or 'byte[]'.");
            throw new TAException("Type of parameter key Invalid, 'int' or 'byte[]'.");
        }
        byte[] rsp = comm.buffSwap(msg);

        int rc = Driver.Commands.CommandE3.checkResponse(rsp);

        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int length = bytes.ReadInteger(4);
        byte[] ret = bytes.ReadByteArray();

        if (ret.length != length) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        return ret;
    }

    /**
     * Decrypt data based on the SM2 private key and return.
     *
     * @param data Byte array to be decrypted.
     * @param key  It may be index of key stored in the secure database or the specified SM2 private key Byte array.
     * @return Decrypted Byte array.
     * @throws TAException Throws exceptions when an error is encountered during the processing.
     */
    public byte[] E4_decDataBySM2privateKey(byte[] data, Object key) throws TAException {
        // Ciphertext must be 97 to 1906 bytes before any command is built.
        if (data.length < 97 || data.length > 1906) {
            Logger.appendError("Length of parameter data <%04d> Invalid.", data.length);
            throw new TAException("Length of parameter data <%04d> Invalid.", data.length);
        }

        Bytes bytes = null;
        byte[] msg = null;
        if (key instanceof Integer) {

            if (((int) key > 64) || ((int) key < 1)) {
                Logger.appendError("Value of parameter key Invalid, between '1' and '64'");
                throw new TAException("Value of parameter key Invalid, between '1' and '64'");
            }

            bytes = Driver.Commands.CommandE4.packageBuffer("070");
            bytes.writeString("%04d", data.length);
            bytes.writeBytes(data);
            // Unlike encryption, the index carries no trailing "0", e.g. key 5 gives ";K0005".
            bytes.writeString(String.format(";K%04d", (int) key));
            msg = bytes.getBytes();
        } else if (key instanceof byte[]) {

            bytes = Driver.Commands.CommandE4.packageBuffer("070");
            bytes.writeString("%04d", data.length);
            bytes.writeBytes(data);
            // A raw private key is framed as ";K9999", its length in four decimal digits, then the
            // key bytes. A 32-byte key gives ";K99990032" followed by 32 bytes.
            bytes.appendBuffer(";K9999".getBytes(),
                    String.format("%04d", ((byte[]) key).length).getBytes(), (byte[]) key);
            msg = bytes.getBytes();

        } else {
            Logger.appendError("Type of parameter key Invalid, 'int' or 'byte[]'.");
            throw new TAException("Type of parameter key Invalid, 'int' or 'byte[]'.");
        }
        byte[] rsp = comm.buffSwap(msg);

        int rc = Driver.Commands.CommandE4.checkResponse(rsp);

        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // The declared length must match the plaintext that follows, or the response is rejected.
        int length = bytes.ReadInteger(4);
        byte[] ret = bytes.ReadByteArray();

        if (ret.length != length) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        return ret;
    }

    /**
     * Decrypt data based on the ECC private key.
     *
     * @param data      Byte array to be decrypted.
     * @param curveFlag Curve Selection. ‘07’: SM2
     * @param key       It may be index of key stored in the secure database or ECC private key Byte array.
     * @return Decrypted Byte array.
     * @throws TAException Throws exceptions when an error is encountered during the processing.
     */
    public byte[] E4_decDataByECCprivateKey(byte[] data, int curveFlag, Object key) throws TAException {
        if (data.length < 97 || data.length > 1906) {
            Logger.appendError("Length of parameter data <%04d> Invalid.", data.length);
            throw new TAException("Length of parameter data <%04d> Invalid.", data.length);
        }

        Bytes bytes = null;
        byte[] msg = null;
        if (key instanceof Integer) {

            if (((int) key > 64) || ((int) key < 1)) {
                Logger.appendError("Value of parameter key Invalid, between '1' and '64'");
                throw new TAException("Value of parameter key Invalid, between '1' and '64'");
            }

            bytes = Driver.Commands.CommandE4.packageBuffer();
            // The header is curveFlag, a fixed "0" and the data length. For example, curveFlag 7
            // with 120 bytes gives "0700120".
            bytes.writeString("%02d0%04d",curveFlag,data.length);
            bytes.writeBytes(data);
            bytes.writeString(String.format(";K%04d", (int) key));
            msg = bytes.getBytes();
        } else if (key instanceof byte[]) {

            bytes = Driver.Commands.CommandE4.packageBuffer("070");
            bytes.writeString("%04d", data.length);
            bytes.writeBytes(data);
            bytes.appendBuffer(";K9999".getBytes(),
                    String.format("%04d", ((byte[]) key).length).getBytes(), (byte[]) key);
            msg = bytes.getBytes();

        } else {
            Logger.appendError("Type of parameter key Invalid, 'int' or 'byte[]'.");
            throw new TAException("Type of parameter key Invalid, 'int' or 'byte[]'.");
        }
        byte[] rsp = comm.buffSwap(msg);

        int rc = Driver.Commands.CommandE4.checkResponse(rsp);

        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int length = bytes.ReadInteger(4);
        byte[] ret = bytes.ReadByteArray();

        if (ret.length != length) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        return ret;
    }

    /**
     * Generate or load a session key from its components.
     *
     * @param keyType Key type, value range <0x000-0xFFF>.
     * @param keyAlg  Key algorithm flag.
     * @param comps   Key components, 2 to 8 entries.
     * @return string[2]
     * string[0]: the key.
     * string[1]: kcv
     * or null when a parameter is out of range.
     * @throws TAException Throws exceptions when an error is encountered during the processing.
     */
    public String[] AM_SessionKey(int keyType, char keyAlg, String[] comps) throws TAException {
        // Out-of-range input returns null instead of throwing, so callers must check the result.
        // keyType must fit three hex digits, and there must be 2 to 8 components.
        if (keyType < 0 || keyType > 0xFFF || comps.length < 2 || comps.length > 8) {
            return null;
        }

        // For example, keyType 0x00A, keyAlg 'X' and three components give the header "00AX0003".
        Bytes bytes = Driver.Commands.CommandAM.packageBuffer("%03X%c00%02d", keyType, keyAlg, comps.length);
        // Components are concatenated with no separator or length field, so their boundaries are
        // not marked in the message.
        for (String s : comps)
            bytes.writeString(s);
        byte[] msg = bytes.getBytes();

        byte[] rsp = null;
        int rc = 0;

        rsp = comm.buffSwap(msg);
        rc = Driver.Commands.CommandAM.checkResponse(rsp);

        if (rc != 0) {
            StringBuilder erMsg = new StringBuilder();
            erMsg.append(String.format("Parameters: keyType=%03X, keyAlg=%c, comps=<",
                    keyType, keyAlg));
            for (String s : comps)
                erMsg.append(" " + s);
            erMsg.append(">");
            // This path throws without logging and maps rc through the common ErrorCodes. The
            // message lists every component.
            throw new TAException(ErrorCodes.getInstance(rc), erMsg.toString());
        }

        String[] ret = new String[2];
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int len = bytes.remainLength();
        // The last 16 characters are the check value. Everything between offset 4 and them is the
        // key.
        ret[0] = bytes.ReadString(len - 16);
        ret[1] = bytes.ReadString();

        return ret;
    }

    /**
     * <h1>密钥转换</h1>
     *
     * @param srcKeyType 源密钥类型
     * @param srcKey 源密钥，可以是int或String类型。
     * int：密钥库中的密钥下标；
     * String：直接写入指令的源密钥数据。
     * @param dstKeyType 目标密钥类型
     * @param dstKeyFlag 目标密钥标志
     * @return return[2]
     * return[0] 转换后的密钥
     * return[1] 校验值
     * @throws TAException Throws exceptions when an error is encountered during the processing.
     */
    public String[] AN_keyTypeTransfer(int srcKeyType, Object srcKey, int dstKeyType, char dstKeyFlag) throws TAException {
        Bytes bytes = null;
        // An Integer source is sent as a stored index, with "K" after the type and then four
        // decimal digits. A String is written as it stands.
        if (srcKey instanceof Integer) {
            bytes = Driver.Commands.CommandAN.packageBuffer("%03XK", srcKeyType);
            bytes.writeString("%04d", srcKey);
            bytes.writeString("%03X", dstKeyType);
            bytes.writeString(String.valueOf(dstKeyFlag));
        } else if (srcKey instanceof String) {
            bytes = Driver.Commands.CommandAN.packageBuffer("%03X", srcKeyType);
            bytes.writeString((String) srcKey);
            bytes.writeString("%03X", dstKeyType);
            bytes.writeString(String.valueOf(dstKeyFlag));
        } else {
            Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
        }

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandAN.checkResponse(rsp);

        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);

        String[] ret = new String[2];
        ret[0] = bytes.ReadString(bytes.remainLength() - 16);

        // Only key lengths of 17, 33, 49 or 65 characters are accepted, one more than 16, 32, 48
        // or 64.
        if (ret[0] == null || (ret[0].length() != 17
                && ret[0].length() != 33 && ret[0].length() != 49 && ret[0].length() != 65)) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }

        ret[1] = bytes.ReadString();

        // The check value must be exactly 16 characters.
        if (ret[1] == null || ret[1].length() != 16) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }

        return ret;
    }

}
