package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

public class HardLib extends BaseHardLib{

    /**
     * Derives a target key from a source key with the KD command and returns two strings: the key
     * field read at the position set by tarKeyAlg, then the remainder of the response. Integer key
     * arguments must be 1..2048; String arguments are passed through as given.
     */
    public String[] disperGenKey_KD(int srcKeyType,Object srcKey,int tarKeyType,char tarKeyAlg,int deriveFlag,String iv,String deriveFactor,int tarIndex,String tarKeyTag) throws TAException{
        // check param
        if(!Driver.KeyType.hasValue(srcKeyType)) {
            Logger.appendError("Value of parameter srcKeyType <%#X> Invalid.",srcKeyType);
            throw new TAException("Value of parameter srcKeyType <%#X> Invalid.",srcKeyType);
        }
        if(!Driver.KeyType.hasValue(tarKeyType)) {
            Logger.appendError("Value of parameter tarKeyType <%#X> Invalid.",tarKeyType);
            throw new TAException("Value of parameter tarKeyType <%#X> Invalid.",tarKeyType);
        }
        String srcKeyStr = null;
        if(srcKey instanceof Integer) {
            if((int)srcKey > 2048 || (int)srcKey < 1) {
                Logger.appendError("Value of parameter rsaKey Invalid, between '1' and '64'");
                throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
            }
            else
                srcKeyStr = String.format("K%04d",srcKey);
        }
        else if(srcKey instanceof String){
            srcKeyStr = (String)srcKey;
        }
        else {
            Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
        }
        if(deriveFactor == null) {
            Logger.appendError("Value of parameter deriveFactor <null> Invalid.");
            throw new TAException("Value of parameter deriveFactor <null> Invalid.");
        }
        int deriveTimes = 0;
        // The header is built before the switch because deriveFlag 0x05 must append the iv after
        // the header and before the count and factor data written below. Moving this call after
        // the switch would put the iv in the wrong place.
        Bytes bytes = Driver.Commands.CommandKD.packageBuffer("%03X%s%03X%c%01X",srcKeyType,srcKeyStr,tarKeyType,tarKeyAlg,deriveFlag);
        switch (deriveFlag){
            case 0x00:
                // For flag 0x00 each factor is 16 characters, with 1 to 8 factors. For example, 32
                // characters give deriveTimes 2, while 40 characters are rejected.
                deriveTimes = deriveFactor.length()/16;
                if((deriveFactor.length()%16 != 0) || (deriveTimes > 8) || (deriveTimes == 0)) {
                    Logger.appendError("Legnth of parameter deriveFactor <%d> Invalid.",deriveFactor.length());
                    throw new TAException("Legnth of parameter deriveFactor <%d> Invalid.",deriveFactor.length());
                }
                break;
            case 0x03:
            case 0x01:
                // Flags 0x01 and 0x03 share this rule: 32 characters per factor, 1 to 8 factors.
                deriveTimes = deriveFactor.length()/32;
                if((deriveFactor.length()%32 != 0) || (deriveTimes > 8) || (deriveTimes == 0)) {
                    Logger.appendError("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",deriveFactor.length(),deriveFlag);
                    throw new TAException("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",deriveFactor.length(),deriveFlag);
                }
                break;
            case 0x02:
                // Flag 0x02 is accepted only with target algorithm 'N', and it uses the same
                // 32-character factor rule.
                if(tarKeyAlg != 'N') {
                    Logger.appendError("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.",deriveFlag,tarKeyAlg);
                    throw new TAException("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.",deriveFlag,tarKeyAlg);
                }
                deriveTimes = deriveFactor.length()/32;
                if((deriveFactor.length()%32 != 0) || (deriveTimes > 8) || (deriveTimes == 0)) {
                    Logger.appendError("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",deriveFactor.length(),deriveFlag);
                    throw new TAException("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",deriveFactor.length(),deriveFlag);
                }
                break;
            case 0x04:
                // Flag 0x04 allows only 'X' or 'U' and needs at least two 16-character factors, so
                // deriveFactor must be 32 to 128 characters.
                deriveTimes = deriveFactor.length()/16;
                if((tarKeyAlg != 'X') && (tarKeyAlg != 'U')) {
                    Logger.appendError("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.",deriveFlag,tarKeyAlg);
                    throw new TAException("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.",deriveFlag,tarKeyAlg);
                }
                if((deriveFactor.length()%16 != 0) || (deriveTimes > 8) || (deriveTimes < 2)) {
                    Logger.appendError("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",deriveFactor.length(),deriveFlag);
                    throw new TAException("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",deriveFactor.length(),deriveFlag);
                }
                break;
            case 0x05:
                if(tarKeyAlg != 'L') {
                    Logger.appendError("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.",deriveFlag,tarKeyAlg);
                    throw new TAException("Value of parameter deriveFlag <%d> when tarKeyAlg=%c.",deriveFlag,tarKeyAlg);
                }
                // Flag 0x05 allows only 'L' and needs an iv of exactly 32 characters. Only a
                // multiple of 32 characters is required of deriveFactor here.
                if((iv == null) || (iv.length() != 32)) {
                    Logger.appendError("Value of Parameter iv <%s> Invalid when deriveFlag=%d",iv,deriveFlag);
                    throw new TAException("Value of Parameter iv <%s> Invalid when deriveFlag=%d",iv,deriveFlag);
                }
                deriveTimes = deriveFactor.length()/32;
                if(deriveFactor.length()%32 != 0) {
                    Logger.appendError("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",deriveFactor.length(),deriveFlag);
                    throw new TAException("Legnth of parameter deriveFactor <%d> Invalid when deriveFlag=%d.",deriveFactor.length(),deriveFlag);
                }
                bytes.writeString(iv);
                break;
            default:
                Logger.appendError("Value of parameter deriveFlag <%d> Invalid.",deriveFlag);
                throw new TAException("Value of parameter deriveFlag <%d> Invalid.",deriveFlag);
        }
        // The factor count is two hex digits ahead of the factors. For example, 64 characters with
        // flag 0x01 give "02".
        bytes.writeString("%02X%s",deriveTimes,deriveFactor);
        // The storage suffix is optional. An index outside 1..2048 leaves it out entirely, and
        // tarKeyTag is then ignored.
        if((tarIndex >= 1 && tarIndex <= 2048)){
            int tagLen = 0;
            if(tarKeyTag != null)
                tagLen = tarKeyTag.length();
            if(tagLen > 16) {
                Logger.appendError("Length of parameter tarKeyTag <%d> Invalid",tarKeyTag.length());
                throw new TAException("Length of parameter tarKeyTag <%d> Invalid",tarKeyTag.length());
            }
            // The tag length is two decimal digits, and a null tag is sent as length 00. For
            // example, index 5 with tag "ab" gives "K000502ab".
            bytes.writeString("K%04d%02d%s",tarIndex,tagLen,tarKeyTag == null ? "" : tarKeyTag);
        }

        byte[] msg = bytes.getBytes();
        // A non-zero code from checkResponse is turned into a TAException carrying the mapped
        // device error.
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandKD.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
        }
        // The response fields are read from character offset 4.
        bytes = new Bytes(rsp);bytes.setOffset(4);
        int keyLen = 0;
        // Key length depends on the target algorithm: 32 for L, R, U, X and P, and 64 for N. Any
        // other letter leaves it at 0.
        switch (tarKeyAlg){
            case 'L':
            case 'R':
            case 'U':
            case 'X':
            case 'P': keyLen = 32;break;
            case 'N': keyLen = 64;break;
        }
        String[] ret = new String[2];
        // This reads keyLen+1 characters, for example 33 for 'P' or 65 for 'N', and only 1 for an
        // unlisted algorithm.
        ret[0] = bytes.ReadString(keyLen+1);
        if(ret[0] == null) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        ret[1] = bytes.ReadString();
        if(ret[1].length() != 16 && ret[1] == null) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        return ret;
    }

    /**
     * Computes a script MAC with the K4 command and returns the single response string.
     */
    public String[] calScriptMAC_K4(Object MDKSrcKey,String serialNum,String ATC,String data) throws TAException{
        String MDKSrcKeyStr = null;
        if(MDKSrcKey instanceof Integer){
            if((int)MDKSrcKey > 2048 || (int)MDKSrcKey < 1) {
                Logger.appendError("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
            }
            else MDKSrcKeyStr = String.format("K%04d",(int)MDKSrcKey);
        }
        else if(MDKSrcKey instanceof String)
            MDKSrcKeyStr = (String)MDKSrcKey;
        else {
            Logger.appendError("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
            throw new TAException("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
        }
        // check length
        if(serialNum.length() != 16) {
            Logger.appendError("Value of parameter serialNum <%d> Invalid.",serialNum.length());
            throw new TAException("Value of parameter serialNum <%d> Invalid.",serialNum.length());
        }
        if(ATC.length() != 4) {
            Logger.appendError("Value of parameter ATC <%d> Invalid.",ATC.length());
            throw new TAException("Value of parameter ATC <%d> Invalid.",ATC.length());
        }
        if(data.length() == 0) {
            Logger.appendError("Value of parameter data <null> Invalid.",data);
            throw new TAException("Value of parameter data <null> Invalid.",data);
        }

        // The length field counts two characters per byte in three hex digits. For example, 16
        // characters of data give "008".
        Bytes bytes = Driver.Commands.CommandK4.packageBuffer("%s%s%s%03X%s",MDKSrcKeyStr,serialNum,ATC,data.length()/2,data);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandK4.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
        }
        String[] ret = new String[1];bytes = new Bytes(rsp);bytes.setOffset(4);
        ret[0] = bytes.ReadString();
        if(ret[0] == null) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        return ret;
    }

    /**
     * Encrypts script data with the K2 command. Validation and framing match calScriptMAC_K4.
     */
    public String[] scriptEnc_K2(Object MDKSrcKey,String serialNum,String ATC,String data) throws TAException{
        String MDKSrcKeyStr = null;
        if(MDKSrcKey instanceof Integer){
            if((int)MDKSrcKey > 2048 || (int)MDKSrcKey < 1) {
                Logger.appendError("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
            }
            else MDKSrcKeyStr = String.format("K%04d",(int)MDKSrcKey);
        }
        else if(MDKSrcKey instanceof String)
            MDKSrcKeyStr = (String)MDKSrcKey;
        else {
            Logger.appendError("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
            throw new TAException("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
        }
        // check length
        if(serialNum.length() != 16) {
            Logger.appendError("Value of parameter serialNum <%d> Invalid.",serialNum.length());
            throw new TAException("Value of parameter serialNum <%d> Invalid.",serialNum.length());
        }
        if(ATC.length() != 4) {
            Logger.appendError("Value of parameter ATC <%d> Invalid.",ATC.length());
            throw new TAException("Value of parameter ATC <%d> Invalid.",ATC.length());
        }
        if(data.length() == 0) {
            Logger.appendError("Value of parameter data <null> Invalid.",data);
            throw new TAException("Value of parameter data <null> Invalid.",data);
        }

        Bytes bytes = Driver.Commands.CommandK2.packageBuffer("%s%s%s%03X%s",MDKSrcKeyStr,serialNum,ATC,data.length()/2,data);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandK2.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
        }
        String[] ret = new String[1];bytes = new Bytes(rsp);bytes.setOffset(4);
        ret[0] = bytes.ReadString();
        if(ret[0] == null) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        return ret;
    }

    /**
     * Checks a CVV with the CY command and returns a 2-character result.
     */
    public String[] checkCVV_CY(Object CVK,String CVV,String mainAccount,String division,String validity,String serviceCode) throws TAException{
        String CVKStr = null;
        if(CVK instanceof  Integer){
            if((int)CVK > 2048 || (int)CVK < 1) {
                Logger.appendError("Value of parameter ZPKKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter ZPKKeyIndex Invalid, between '1' and '2048'");
            }
            else
                CVKStr = String.format("K%04d",(int)CVK);
        }
        else if(CVK instanceof String){
            CVKStr = (String)CVK;
        }
        else {
            Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
        }
        if(CVV.length() != 3) {
            Logger.appendError("Value of parameter CVV Invalid.",CVV);
            throw new TAException("Value of parameter CVV Invalid.",CVV);
        }
        if(validity.length() != 4) {
            Logger.appendError("Value of parameter validity Invalid.",validity);
            throw new TAException("Value of parameter validity Invalid.",validity);
        }
        if(serviceCode.length() != 3) {
            Logger.appendError("Value of parameter serviceCode Invalid.",serviceCode);
            throw new TAException("Value of parameter serviceCode Invalid.",serviceCode);
        }

        // The fields are joined with no separators or length prefixes. Only CVV (3), validity (4)
        // and serviceCode (3) have fixed lengths enforced above.
        Bytes bytes = Driver.Commands.CommandCY.packageBuffer("%s%s%s%s%s%s",CVKStr,CVV,mainAccount,division,validity,serviceCode);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandCY.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
        }
        // Unlike the other commands here, the CY result is read from offset 2, and it must be
        // exactly 2 characters.
        String[] ret = new String[1];bytes = new Bytes(rsp);bytes.setOffset(2);
        ret[0] = bytes.ReadString();
        if(ret[0] == null || ret[0].length() != 2) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        return ret;
    }

    /**
     * Generates a PIN with the JA command. The account must be exactly 12 characters.
     */
    public String[] genPIN_JA(String account,int pinLen) throws TAException{
        if(account.length() != 12) {
            Logger.appendError("Value of parameter account Invalid.",account);
            throw new TAException("Value of parameter account Invalid.",account);
        }
        // pinLen is sent as two decimal digits, so 6 becomes "06".
        Bytes bytes = Driver.Commands.CommandJA.packageBuffer("%s%02d",account,pinLen);
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandJA.checkResponse(rsp);
        if (rc != 0) {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
        }
        String[] ret = new String[1];bytes = new Bytes(rsp);bytes.setOffset(4);
        ret[0] = bytes.ReadString();
        if(ret[0] == null) {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        return ret;
    }

    /**
     * Loads a weak-PIN list into every device and returns false, instead of throwing, if any
     * device fails to confirm.
     */
    public boolean SP_setWeakPin(ArrayList<String> weakPwdSet) throws TAException{
        if(weakPwdSet == null) {
            Logger.appendError("Parameter weakPwdSet <null> Invalid.");
            throw new TAException("Parameter weakPwdSet <null> Invalid.");
        }
        // The first entry's length sets the required length for every entry. The count is two hex
        // digits and the length two decimal digits, so 3 entries of 6 characters give "0306".
        int len = weakPwdSet.get(0).length();
        Bytes bytes = Driver.Commands.CommandSP.packageBuffer("%02X%02d",weakPwdSet.size(),len);
        for(String s:weakPwdSet){
            if(s == null || s.length() != len) {
                Logger.appendError("Parameter SET Invalid, length not same");
                throw new TAException("Parameter SET Invalid, length not same");
            }
            else
                bytes.writeString(s);
        }
        int rc = 0;
        byte[] msg = bytes.getBytes();
        // the weak PIN set is sent to every HSM
        ArrayList<byte[]> rsp = comm.bufferSwap2All(msg);
        for(byte[] ba:rsp){
            if(ba == null){
                Logger.appendError("Response null From one HSm.");
                return false;
            }
            else {
                rc = Driver.Commands.CommandSP.checkResponse(ba);
                if(rc != 0){
                    Logger.appendError("Get ErrorCode <%d> From One HSM.",rc);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks an encrypted PIN against the device's weak-PIN rules, with an optional extra list. It
     * returns true when the PIN is not weak and false when the device reports code 99.
     */
    public boolean CP_checkWeakPin(int keyType,Object key,int pinblockType,String pinCipher,String pan,ArrayList<String> addWeakPinSet) throws TAException {
        String keyStr = null;
        if(key instanceof Integer){
            if((int) key > 2048 || (int) key < 1) {
                Logger.appendError("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter MDKSrcKeyIndex Invalid, between '1' and '2048'");
            }
            else
                keyStr = String.format("K%04d", (int) key);
        }
        else if(key instanceof  String){
                keyStr = (String)key;
        }
        else {
            Logger.appendError("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
            throw new TAException("Value of parameter MDKSrcKey Invalid, between '1' and '2048'");
        }
        if(pinCipher == null) {
            Logger.appendError("Prameter pinCipher=<null>",pinCipher);
            throw new TAException("Prameter pinCipher=<null>",pinCipher);
        }
        if(pan == null) {
            Logger.appendError("Prameter pan=<null>",pan);
            throw new TAException("Prameter pan=<null>",pan);
        }
        // A null extra list is treated as empty, which leaves out the whole 'Y' section.
        if(addWeakPinSet == null)
            addWeakPinSet = new ArrayList<>();
        // Layout: key type in three hex digits, the key, a literal '0', pinblockType in two
        // decimal digits, then the PIN cipher and the PAN.
        Bytes bytes = Driver.Commands.CommandCP.packageBuffer("%03X%s0%02d%s%s",keyType,keyStr,pinblockType,pinCipher,pan);
        if(addWeakPinSet.size() > 0)
            bytes.writeString("Y%02X%02d",addWeakPinSet.size(),addWeakPinSet.get(0).length());
        for(String s:addWeakPinSet){
            if(s == null || s.length() != addWeakPinSet.get(0).length()) {
                Logger.appendError("Parameter SET Invalid, length not same");
                throw new TAException("Parameter SET Invalid, length not same");
            }
            else
                bytes.writeString(s);
        }
        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandCP.checkResponse(rsp);
        // Code 0 and code 99 are both normal outcomes, and every other code throws. Note that 99
        // is decimal.
        if (rc == 0x00)
            return true;
        else if(rc == 99) // weak pin
            return false;
        else {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
        }
    }

}
