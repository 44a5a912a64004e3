package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Session;

import java.util.ArrayList;

/**
 * Builds request frames for a set of device commands, sends them over the inherited comm link and
 * parses the replies. Every reply starts with a four-byte header that checkResponse inspects, so
 * parsing always begins at offset 4.
 */
public class HardLib extends BaseHardLib {

    /**
     * Requests a digital envelope and returns the certificate-sized blob the device sends back.
     * The request is the algorithm flag, the symmetric key as given, the version and 'K' with the
     * key index. For example, flag 1, key "ABC", version 3 and index 5 give "01ABC03K0005".
     */
    public byte[] PC_GenerateEnvelope(
            int verson,
            int asymmetricAlgorithmFlag,
            String symmetricKey,
            int sendPrivateKeyIndex,
            byte[] recivePublicKey,
            byte[] sendCert) throws TAException {

        if (verson < 0 && verson > 99) {
            Logger.appendError("Value of parameter DocumentsType <%d> Invalid.", verson);
            throw new TAException("Value of parameter DocumentsType <%d> Invalid.", verson);
        }
        if (asymmetricAlgorithmFlag <= 0 || asymmetricAlgorithmFlag > 99) {
            Logger.appendError("Value of parameter DocumentsType <%d> Invalid.", asymmetricAlgorithmFlag);
            throw new TAException("Value of parameter DocumentsType <%d> Invalid.", asymmetricAlgorithmFlag);
        }
        if (sendPrivateKeyIndex < 1 && sendPrivateKeyIndex > 64) {
            Logger.appendError("Value of parameter DocumentsType <%d> Invalid.", sendPrivateKeyIndex);
            throw new TAException("Value of parameter DocumentsType <%d> Invalid.", sendPrivateKeyIndex);
        }

        // The symmetric key is written verbatim, so the caller must supply it already in its wire
        // form.
        Bytes bytes = Driver.Commands.CommandPC.packageBuffer("%02d%s%02dK%04d", asymmetricAlgorithmFlag, symmetricKey, verson, sendPrivateKeyIndex);
        bytes.writeBytes(recivePublicKey);
        // The certificate length is four decimal digits, so certificates longer than 9999 bytes do
        // not fit the field.
        bytes.writeString("%04d", sendCert.length);
        bytes.writeBytes(sendCert);

        byte[] msg = bytes.getBytes();
        Session s = comm.openSession();
        s.bufferWrite(msg);
        byte[] rsp = s.bufferRead();

        int rc = Driver.Commands.CommandPC.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // The reply carries a four-digit length ahead of the certificate bytes, and exactly that
        // many bytes are read.
        int certLength = bytes.ReadInteger(4);
        byte[] cert = bytes.ReadByteArray(certLength);

        comm.closeSession(s);
        return cert;
    }

    /**
     * Opens an envelope and returns { two-digit version, 33-character public key string }.
     */
    public String[] PD_SeparateEnvelope(
            int asymmetricAlgorithmFlag,
            int recivePrivateKeyIndex,
            byte[] recivePrivateKey,
            byte[] data) throws TAException {

        if (asymmetricAlgorithmFlag <= 0 || asymmetricAlgorithmFlag > 99) {
            Logger.appendError("Value of parameter DocumentsType <%d> Invalid.", asymmetricAlgorithmFlag);
            throw new TAException("Value of parameter DocumentsType <%d> Invalid.", asymmetricAlgorithmFlag);
        }
        if (recivePrivateKeyIndex < 1 && recivePrivateKeyIndex > 64) {
            Logger.appendError("Value of parameter DocumentsType <%d> Invalid.", recivePrivateKeyIndex);
            throw new TAException("Value of parameter DocumentsType <%d> Invalid.", recivePrivateKeyIndex);
        }

        Bytes bytes = Driver.Commands.CommandPD.packageBuffer("%02d", asymmetricAlgorithmFlag);
        bytes.writeString("K%04d", recivePrivateKeyIndex);
        // Both the length and the key bytes are written only for a non-null key. With null, only
        // the 'K' index goes out and the data length follows it directly.
        if (recivePrivateKey != null) {
            bytes.writeString("%04d", recivePrivateKey.length);
        }
        if (recivePrivateKey != null) {
            bytes.writeBytes(recivePrivateKey);
        }
        bytes.writeString("%04d", data.length);
        bytes.writeBytes(data);

        byte[] msg = bytes.getBytes();
        Session s = comm.openSession();
        s.bufferWrite(msg);
        byte[] rsp = s.bufferRead();

        int rc = Driver.Commands.CommandPD.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        int verson = bytes.ReadInteger(2);
        String publickey = bytes.ReadString(33);

        comm.closeSession(s);

        // A version of 7 becomes "07", and 12 stays "12".
        String[] result = new String[2];
        result[0] = "";
        // version is returned as two digits
        if (verson >= 10) {
            result[0] = result[0] + verson;
        } else {
            result[0] = result[0] + "0";
            result[0] = result[0] + verson;
        }
        result[1] = publickey;
        return result;
    }

    /**
     * Runs the key agreement command and returns the whole reply after the header as one string.
     */
    public String F2_EckaEgConsultANS(
            int hashAlg,
            int curveFlag,
            byte[] publicKeyASK,
            Object privateKey,
            int keyType) throws TAException {

        if (hashAlg < 0 || hashAlg > 99) {
            Logger.appendError("Value of parameter hashAlg <%d> Invalid.", hashAlg);
            throw new TAException("Value of parameter hashAlg <%d> Invalid.", hashAlg);
        }
        if (curveFlag < 0 || curveFlag > 99) {
            Logger.appendError("Value of parameter curveFlag <%d> Invalid.", curveFlag);
            throw new TAException("Value of parameter curveFlag <%d> Invalid.", curveFlag);
        }

        if (publicKeyASK == null) {
            Logger.appendError("Parameter publicKeyASK=<null> Invalid.");
            throw new TAException("Parameter publicKeyASK=<null> Invalid.");
        }

        if (keyType < 0 || keyType > 0xFFF) {
            Logger.appendError("Parameter keyType=<0x%3X> Invalid.", keyType);
            throw new TAException("Parameter keyType=<0x%3X> Invalid.", keyType);
        }

        Bytes bytes = Driver.Commands.CommandF2.packageBuffer("%02d%02d", hashAlg, curveFlag);

        bytes.writeBytes(publicKeyASK);

        // An Integer is a device key index from 1 to 64, written as four digits, so 5 becomes
        // "0005". A byte[] is an inline key, marked by "9999" and a four-digit length, so a
        // 32-byte key is preceded by "99990032".
        if (privateKey instanceof Integer) {
            if ((int) privateKey > 64 || (int) privateKey < 1) {
                Logger.appendError("Value of parameter privateKey Invalid, between '1' and '64'");
                throw new TAException("Value of parameter privateKey Invalid, between '1' and '64'");
            }
            bytes.writeString(String.format("%04d", (int) privateKey));
        } else if (privateKey instanceof byte[]) {
            bytes.appendBuffer(String.format("9999%04d", ((byte[]) privateKey).length).getBytes(), ((byte[]) privateKey));
        } else {
            Logger.appendError("Type of parameter privateKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter privateKey Invalid, 'int' or 'String'.");
        }

        // The range check above keeps keyType within three hex digits, so 0x10A is written as
        // "10A;".
        bytes.writeString("%03X%c", keyType, ';');

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        int rc = Driver.Commands.CommandF2.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        return bytes.ReadString();
    }

    /**
     * Derives one key per dstTypes/dstAlgs pair and returns them as { key, 16-character field } in
     * the same order as the inputs.
     */
    public ArrayList<String[]> F9_kdf(
            String[] keys,
            int hashAlg,
            byte[] shareInfo,
            ArrayList<Integer> dstTypes,
            ArrayList<Character> dstAlgs) throws TAException {

        int cnt = 0;
        if (dstTypes.size() != dstAlgs.size()) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Size of parameter dstTypes & dstAlgs not equal", new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Size of parameter dstTypes & dstAlgs not equal");
        } else {
            cnt = dstTypes.size();
        }

        if (hashAlg < 0 || hashAlg > 99) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter hashAlg=<%X>.", new Object[]{hashAlg});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter hashAlg=<%X>.", hashAlg);
        }

        if (shareInfo == null || shareInfo.length > 4096) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter shareInfo <%d> Invalid.", new Object[]{shareInfo.length});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter shareInfo <%d> Invalid.", shareInfo.length);
        }

        StringBuffer buf = new StringBuffer();
        for (String o : keys) {
            buf.append(o);
        }

        Bytes bytes = null;
        // The keys are joined with no separator and only their count is sent, so each must already
        // have its fixed wire length. The four-digit shareInfo length matches the 4096-byte limit
        // checked above.
        bytes = Driver.Commands.CommandF9.packageBuffer("%c%04d%s%02d%04d", ';', keys.length, buf.toString(), hashAlg, shareInfo.length);
        bytes.appendBuffer(shareInfo);
        bytes.writeString("%02d", cnt);
        for (int i = 0; i < cnt; i++) {
            // Each target is three hex digits of type followed by the algorithm character, for
            // example 0x00A and 'R' give "00AR".
            bytes.writeString("%03X%c", dstTypes.get(i), dstAlgs.get(i));
        }

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);

        int rc = Driver.Commands.CommandF9.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);

        bytes.skipBytes(4);
        ArrayList<String[]> ret = new ArrayList<String[]>();
        for (int i = 0; i < cnt; i++) {
            int leng = KeyUtil.keyAlg.getKeyLength(dstAlgs.get(i).charValue());
            String[] k = new String[2];
            // The key length comes from the algorithm, and each byte takes two characters plus one
            // leading character. A 16-byte key therefore takes 33 characters. The reply must list
            // the keys in request order, or every later read goes out of step.
            k[0] = bytes.ReadString(leng * 2 + 1);
            k[1] = bytes.ReadString(16);
            ret.add(k);
        }
        return ret;
    }

    /**
     * Signs data with RSA. A key given as an Integer is an index and a byte[] is an inline key.
     * keyIndexFlag picks the index format: 'K' with four digits, or ' ' with two digits.
     */
    public byte[] EW_rsaPssGenerateSignature(
            int hashFlag,
            int paddingMode,
            int MGFHashFlag,
            int pssSaltLength,
            byte[] data,
            char keyIndexFlag,
            Object rsaKey)
            throws TAException {

        // The MGF hash is checked only for padding mode 3, because only that mode sends it along
        // with the salt length.
        if (paddingMode == 3) {
            switch (MGFHashFlag) {
                case 1:
                case 2:
                case 5:
                case 6:
                case 7:
                case 8: {
                } break;
                default: {
                    Logger.appendError("Value of parameter MGFHashFlag Invalid, '1' or '2' or '5'or '6'or '7'or '8'.", MGFHashFlag);
                    throw new TAException("Type of parameter MGFHashFlag Invalid, '1' or '2' or '5'or '6'or '7'or '8'.", MGFHashFlag);
                }
            }
        }
        if (data == null) {
            Logger.appendError("Value of parameter data Invalid, cannot be null.");
            throw new TAException("Value of parameter data Invalid, cannot be null.");
        }
        if (keyIndexFlag != 'K' && keyIndexFlag != ' ') {
            Logger.appendError("Value of parameter keyIndexFlag Invalid, 'K' or ' '.");
            throw new TAException("Value of parameter keyIndexFlag Invalid, 'K' or ' '.");
        }

        Bytes bytes = null;

        if (paddingMode == 3) {
            // The salt length goes out as two hex digits, so a salt of 32 becomes "20".
            bytes = Driver.Commands.CommandEW.packageBuffer(String.format("%02d01%02d01%02d%02X", hashFlag, paddingMode, MGFHashFlag, pssSaltLength));
        } else {
            bytes = Driver.Commands.CommandEW.packageBuffer(String.format("%02d01%02d", hashFlag, paddingMode));
        }

        bytes.writeString("%04d", data.length);
        bytes.writeBytes(data);

        // The ';' separates the data from the key field.
        bytes.writeString(";");
        if (rsaKey instanceof Integer) {
            if (keyIndexFlag == 'K') {
                bytes.writeString(String.format("K%04d", (int) rsaKey));
            } else if (keyIndexFlag == ' ') {
                bytes.writeString(String.format("%02d", (int) rsaKey));
            }
        } else if (rsaKey instanceof byte[]) {
            if (keyIndexFlag == 'K') {
                // Inline keys use the all-nines index ("K9999" or "99") followed by a four-digit
                // length.
                bytes.appendBuffer(String.format("K9999%04d", ((byte[]) rsaKey).length).getBytes(), ((byte[]) rsaKey));
            } else if (keyIndexFlag == ' ') {
                bytes.appendBuffer(String.format("99%04d", ((byte[]) rsaKey).length).getBytes(), ((byte[]) rsaKey));
            }
        } else {
            Logger.appendError("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
        }

        byte[] msg = bytes.getBytes();

        byte[] rsp = comm.buffSwap(msg);

        int rc = Driver.Commands.CommandEW.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Generate random Failed.", new Object[0]);
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Generate random Failed.");
        }

        bytes = new Bytes(rsp);

        bytes.setOffset(4);
        int length = bytes.ReadInteger(4);

        byte[] ret = bytes.ReadByteArray();
        // The signature must fill the rest of the reply exactly. Any trailing or missing bytes are
        // rejected.
        if (ret.length != length) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }

        return ret;
    }

    /**
     * Exports a symmetric key under a public key and returns the two length-prefixed reply parts
     * in the order C1, C2.
     */
    public ArrayList<byte[]> HT_ExportSymmKey(
            int kdfHashAlg,
            char sessionkeyAlg,
            int kekLength,
            byte[] wrapIv,
            int keyType,
            Object key,
            byte[] publicKey)
            throws TAException {
        if (kdfHashAlg < 0) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter kdfHashAlg <%d> Invalid.", new Object[]{kdfHashAlg});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter kdfHashAlg <%d> Invalid.", kdfHashAlg);
        }
        if (wrapIv == null) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "parameter wrapIv=<null> Invalid.", new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "parameter wrapIv <null> Invalid.");
        }
        if (wrapIv.length != 8) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "parameter wrapIv=<0x%s> Invalid.", new Object[]{Forms.byteToHexString(wrapIv)});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "parameter wrapIv <0x%s> Invalid.", Forms.byteToHexString(wrapIv));
        }

        // The 8-byte wrapIv becomes 16 hex characters and keyType three hex digits, so 0x1F
        // becomes "01F".
        Bytes bytes = Driver.Commands.CommandHT.packageBuffer("%02d%c%02d%s%03X", kdfHashAlg, sessionkeyAlg, kekLength, Forms.byteToHexString(wrapIv), keyType);
        if (key instanceof Integer) {
            if ((int) key < 0) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter key=<%d> Invalid", new Object[]{(Integer) key});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter key=<%d> Invalid", (Integer) key);
            }
            // An Integer key is sent as 'K' with a four-digit index. A String key is written as it
            // stands and must already carry its own prefix.
            bytes.writeString(String.format("K%04d", (int) key));
        } else if (key instanceof String) {
            bytes.writeString((String) key);
        } else {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter key Invalid, 'int' or 'String'.", new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter key Invalid, 'int' or 'String'.");
        }
        if (publicKey == null) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "parameter publicKey=<null> Invalid.", new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "parameter publicKey <null> Invalid.");
        }
        bytes.writeBytes(publicKey);

        byte[] msg = bytes.getBytes();

        byte[] rsp = comm.buffSwap(msg);

        int rc = Driver.Commands.CommandHT.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.", new Object[0]);
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        bytes = new Bytes(rsp);

        bytes.setOffset(4);
        // Both part lengths are four decimal digits read with radix 10, and each part is read
        // immediately after its length.
        int c1L = bytes.ReadInteger(4, 10);
        byte[] C1 = bytes.ReadByteArray(c1L);
        int c2L = bytes.ReadInteger(4, 10);
        byte[] C2 = bytes.ReadByteArray(c2L);

        ArrayList<byte[]> ret = new ArrayList<byte[]>();
        ret.add(C1);
        ret.add(C2);

        return ret;
    }

}
