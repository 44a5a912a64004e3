package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

/**
 * Builds the host command strings for the symmetric encrypt, decrypt and MAC commands, sends them
 * through comm and turns the replies into hex strings or a result flag.
 */
public class HardLib extends BaseHardLib
{
    /**
     * Calculates the symmetric encryption for user data.
     *
     * @param algType 加密算法
     * @param srcKeyType 密钥类型{@link Driver.KeyType}
     * @param srcKey 密钥索引(1-2048)或密钥字符串
     * @param disperFactor 分散因子
     * @param sessionType 会话密钥类型(0-4)
     * @param sessionFactor 会话因子，会话类型为1或2时长度为4
     * @param padFlag 填充标识
     * @param inData 待加密数据(HexString)
     * @param IV 初始向量，算法为1、2、3时长度为16或32
     *
     * @return 加密后的数据(HexString)。
     * @throws TAException 返回错误。
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public String[] DataEnc_D3(int algType, int srcKeyType, Object srcKey, String disperFactor,
                                   int sessionType, String sessionFactor,
                                   int padFlag, String inData, String IV) throws TAException
    {
        // Each argument is checked before any command is built, so a bad argument raises
        // TAException without a round trip to the device. A null disperFactor, sessionFactor,
        // inData or IV raises NullPointerException when its length is read.
        if(!Driver.KeyType.hasValue(srcKeyType))
        {
            Logger.appendError("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
            throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
        }

        String srcKeyStr = null;

        if(srcKey instanceof Integer)
        {
            // An integer key is a stored key index in 1..2048, sent as "K" plus four digits; for
            // example, 7 becomes "K0007". A String key is passed on exactly as given.
            if( (int)srcKey > 2048 || (int)srcKey < 1)
            {
                Logger.appendError("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter keyIndex Invalid, between '1' and '2048'");
            }
            srcKeyStr = String.format("K%04d", (int)srcKey);
        }
        else if(srcKey instanceof String)
            srcKeyStr = (String)srcKey;
        else
        {
            Logger.appendError("Type of parameter srcKey Invalid,it must be 'int' or 'String'.");
            throw new TAException("Type of parameter srcKey Invalid, it must be 'int' or 'String'.");
        }

        if(sessionType < 0 || sessionType > 4)
        {
            Logger.appendError("Value of parameter sessionType <%d> Invalid.", sessionType);
            throw new TAException("Value of parameter sessionType <%d> Invalid.", sessionType);
        }

        // Only session types 1 and 2 carry a session factor, and it must be exactly 4 characters.
        // Other types send no factor field at all.
        if(sessionType == 1 || sessionType == 2)
        {
            if(sessionFactor.length() != 4)
            {
                Logger.appendError("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
                throw new TAException("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
            }
        }

        if( (padFlag > 5 && padFlag < 10) && padFlag > 11)
        {
            Logger.appendError("Value of parameter padFlag <%d> Invalid.", padFlag);
            throw new TAException("Value of parameter padFlag <%d> Invalid.", padFlag);
        }

        if(inData.length() == 0)
        {
            Logger.appendError("Value of parameter inData <%s> Invalid.", inData);
            throw new TAException("Value of parameter inData <%s> Invalid.", inData);
        }

        // An IV is required only for algorithms 1, 2 and 3. For other algorithms the IV is blanked
        // so nothing is appended, whatever the caller passed.
        if(algType == 1 || algType == 2 || algType == 3)
        {
            if(IV.length() != 16 && IV.length() != 32)
            {
                Logger.appendError("Value of parameter IV <%s> Invalid.", IV);
                throw new TAException("Value of parameter IV <%s> Invalid.", IV);
            }
        }
        else
        {
         IV = "";
        }

        Bytes bytes = null;

        // Field order: algorithm (2 digits), key type (3 hex digits, so 0x10 gives "010"), key,
        // dispersion count, dispersion data, session type, optional session factor, pad flag, data
        // length, data, IV. The dispersion count is length/16, so 32 hex characters give 02. The
        // data length is in bytes (length/2), so "00112233" gives "0004".
        if(sessionType != 1 && sessionType != 2)
        {
            bytes = Driver.Commands.CommandD3.packageBuffer("%02d%03X%s%02d%s%02d%02d%04X%s%s",
                    algType, srcKeyType, srcKeyStr, disperFactor.length()/16, disperFactor,sessionType, padFlag, inData.length()/2,inData, IV);
        }
        else
        {
            bytes = Driver.Commands.CommandD3.packageBuffer("%02d%03X%s%02d%s%02d%s%02d%04X%s%s",
                    algType, srcKeyType, srcKeyStr, disperFactor.length()/16, disperFactor,sessionType,sessionFactor, padFlag, inData.length()/2,inData, IV);
        }

        byte msg[] = bytes.getBytes();
        byte rsp[] = comm.buffSwap(msg);

        // A nonzero code is mapped through Driver.ErrorCodes and raised. The reply is only parsed
        // after this check passes.
        int rc = Driver.Commands.CommandD3.checkResponse(rsp);

        if(rc != 0)
        {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }


        /*
         * 读取数据，获得每一个部分
         */
        String[] ret = new String[1];


        bytes = new Bytes(rsp);
        // Skips the 4-character reply header. The length field read next is base 16 and counts
        // bytes, so twice as many hex characters follow. For example, "0010" means 32 characters.
        bytes.setOffset(4);

       int len = (int)bytes.ReadInteger(4,16);
       ret[0] = bytes.ReadString(len*2);

        if(ret[0] == null)
        {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }

        return  ret;
    }

    /**
     * Calculates the symmetric decryption for user data.
     *
     *
     * @param algType 加密算法
     * @param srcKeyType 密钥类型{Driver.KeyType}
     * @param srcKey 密钥索引(1-2048)或密钥字符串
     * @param disperFactor 分散因子，长度为16的倍数
     * @param sessionType 会话密钥类型(0-4)
     * @param sessionFactor 会话因子，会话类型为1或2时长度为4
     * @param padFlag 填充标识
     * @param cipher 待解密数据HexString。
     * @param IV 初始向量。
     *
     * @return 解密后的数据(HexString)。
     * @throws TAException
     */

    @SuppressWarnings("UnnecessaryLocalVariable")
    public String[] DataDec_D4(int algType, int srcKeyType, Object srcKey, String disperFactor,
                               int sessionType, String sessionFactor,
                               int padFlag, String cipher, String IV) throws TAException
    {
        // Same argument rules and command layout as DataEnc_D3, plus a check on disperFactor. The
        // result is the plaintext as hex.
        if(!Driver.KeyType.hasValue(srcKeyType))
        {
            Logger.appendError("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
            throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
        }

        String srcKeyStr = null;

        if(srcKey instanceof Integer)
        {
            if( (int)srcKey > 2048 || (int)srcKey < 1)
            {
                Logger.appendError("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
            }
            srcKeyStr = String.format("K%04d", (int)srcKey);
        }
        else if(srcKey instanceof String)
            srcKeyStr = (String)srcKey;
        else
        {
            Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
        }

        // An empty dispersion factor is allowed and sends a count of 00. Otherwise the length must
        // be a multiple of 16.
        if(disperFactor.length() != 0 && disperFactor.length() % 16 != 0)
        {
            Logger.appendError("Value of parameter disperFactor <null> Invalid.", disperFactor);
            throw new TAException("Value of parameter disperFactor <null> Invalid.", disperFactor);
        }

        if(sessionType < 0 || sessionType > 4)
        {
            Logger.appendError("Value of parameter sessionType <%d> Invalid.", sessionType);
            throw new TAException("Value of parameter sessionType <%d> Invalid.", sessionType);
        }

        if(sessionType == 1 || sessionType == 2)
        {
            if(sessionFactor.length() != 4)
            {
                Logger.appendError("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
                throw new TAException("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
            }
        }

        if( (padFlag > 5 && padFlag < 10) && padFlag > 11)
        {
            Logger.appendError("Value of parameter padFlag <%d> Invalid.", padFlag);
            throw new TAException("Value of parameter padFlag <%d> Invalid.", padFlag);
        }

        if(cipher.length() == 0)
        {
            Logger.appendError("Value of parameter cipher <null> Invalid.", cipher);
            throw new TAException("Value of parameter cipher <null> Invalid.", cipher);
        }

        if(algType == 1 || algType == 2 || algType == 3)
        {
            if(IV.length() != 16 && IV.length() != 32)
            {
                Logger.appendError("Value of parameter IV <%s> Invalid.", IV);
                throw new TAException("Value of parameter IV <%s> Invalid.", IV);
            }
        }
        else
        {
            IV = "";
        }

        Bytes bytes = null;

        if(sessionType != 1 && sessionType != 2)
        {
            bytes = Driver.Commands.CommandD4.packageBuffer("%02d%03X%s%02d%s%02d%02d%04X%s%s",
                    algType, srcKeyType, srcKeyStr, disperFactor.length()/16,disperFactor, sessionType, padFlag, cipher.length()/2,cipher, IV);
        }
        else
        {
            bytes = Driver.Commands.CommandD4.packageBuffer("%02d%03X%s%02d%s%02d%s%02d%04X%s%s",
                    algType, srcKeyType, srcKeyStr, disperFactor.length()/16,disperFactor, sessionType,sessionFactor, padFlag, cipher.length()/2,cipher, IV);
        }

        byte msg[] = bytes.getBytes();
        byte rsp[] = comm.buffSwap(msg);

        int rc = Driver.Commands.CommandD4.checkResponse(rsp);

        if(rc != 0)
        {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        /*
         * 读取数据，获得每一个部分
         */
        String[] ret = new String[1];

        bytes = new Bytes(rsp);
        // After the 4-character header, a 4-character hex length in bytes precedes the plaintext.
        // A non-hex length field raises NumberFormatException rather than TAException.
        bytes.setOffset(4);

        String len = bytes.ReadString(4);
        ret[0] = bytes.ReadString(Integer.parseInt(len, 16)*2);
        if(ret[0] == null)
        {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }

        return  ret;
    }

    /**
     * MAC验证。
     *
     *
     * @param algType 加密算法
     * @param valueType 取值类型。
     * @param srcKeyType 密钥类型{Driver.KeyType}
     * @param srcKey 密钥索引(1-2048)或密钥字符串
     * @param disperFactor 分散因子，长度为16的倍数
     * @param sessionType 会话密钥类型(0-4)
     * @param sessionFactor 会话因子，会话类型为1或2时长度为4
     * @param padFlag 填充标识
     * @param inData MAC加密数据。
     * @param IV 初始向量。
     * @param MAC MAC值。
     *
     * @return true-一致 false-不一致
     * @throws TAException
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public boolean CheckMAC_D1(int algType, int valueType, int srcKeyType, Object srcKey, String disperFactor,
                               int sessionType, String sessionFactor,
                               int padFlag, String inData, String IV, String MAC) throws TAException
    {

        // Verifies a MAC on the device. Unlike the encrypt and decrypt methods, the IV must be 16
        // or 32 characters for every algorithm, and the MAC must be non-empty.
        if(!Driver.KeyType.hasValue(srcKeyType))
        {
            Logger.appendError("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
            throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
        }

        String srcKeyStr = null;

        if(srcKey instanceof Integer)
        {
            if( (int)srcKey > 2048 || (int)srcKey < 1)
            {
                Logger.appendError("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
            }
            srcKeyStr = String.format("K%04d", (int)srcKey);
        }
        else if(srcKey instanceof String)
            srcKeyStr = (String)srcKey;
        else
        {
            Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
        }

        if(disperFactor.length() != 0 && disperFactor.length() % 16 != 0)
        {
            Logger.appendError("Value of parameter disperFactor <null> Invalid.", disperFactor);
            throw new TAException("Value of parameter disperFactor <null> Invalid.", disperFactor);
        }

        if(sessionType < 0 || sessionType > 4)
        {
            Logger.appendError("Value of parameter sessionType <%d> Invalid.", sessionType);
            throw new TAException("Value of parameter sessionType <%d> Invalid.", sessionType);
        }

        if(sessionType == 1 || sessionType == 2)
        {
            if(sessionFactor.length() != 4)
            {
                Logger.appendError("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
                throw new TAException("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
            }
        }

        if( (padFlag > 5 && padFlag < 10) && padFlag > 11)
        {
            Logger.appendError("Value of parameter padFlag <%d> Invalid.", padFlag);
            throw new TAException("Value of parameter padFlag <%d> Invalid.", padFlag);
        }

        if(inData.length() == 0)
        {
            Logger.appendError("Value of parameter inData <null> Invalid.", inData);
            throw new TAException("Value of parameter inData <null> Invalid.", inData);
        }

        if(IV.length() != 16 && IV.length() != 32)
        {
            Logger.appendError("Value of parameter IV <%s> Invalid.", IV);
            throw new TAException("Value of parameter IV <%s> Invalid.", IV);
        }

        if(MAC.length() == 0)
        {
            Logger.appendError("Value of parameter MAC <null> Invalid.", MAC);
            throw new TAException("Value of parameter MAC <null> Invalid.", MAC);
        }

        Bytes bytes = null;

        if(sessionType != 1 && sessionType != 2)
        {
            // Same layout as the encrypt command, with the value type inserted after the algorithm
            // and the MAC appended after the IV.
            bytes = Driver.Commands.CommandD1.packageBuffer("%02d%02d%03X%s%02d%s%02d%02d%04X%s%s%s",
                    algType, valueType, srcKeyType, srcKeyStr, disperFactor.length()/16, disperFactor,sessionType, padFlag, inData.length()/2,inData,IV, MAC);
        }
        else
        {
            bytes = Driver.Commands.CommandD1.packageBuffer("%02d%02d%03X%s%02d%s%02d%s%02d%04X%s%s%s",
                    algType, valueType, srcKeyType, srcKeyStr, disperFactor.length()/16, disperFactor,sessionType,sessionFactor, padFlag, inData.length()/2,inData,IV, MAC);
        }

        byte msg[] = bytes.getBytes();
        byte rsp[] = comm.buffSwap(msg);

      // No checkResponse call is made here. The outcome is read directly from the two characters
      // after the 2-character reply prefix.
      boolean result = false;
        /*
         * 读取数据，获得每一个部分
         */
        String[] ret = new String[2];

        bytes = new Bytes(rsp);
        bytes.setOffset(2);
        ret[0] = bytes.ReadString(2); //Result;

        if(ret[0] == null || ret[0].length() !=2)
        {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }

        // Code "01" raises TAException, and "00" returns true. Any other two-character code
        // returns false.
        if(ret[0].equals("01"))
        {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }
        else if(ret[0].equals("00"))
        {
            /*
             * MAC验证成功.
             */
            result = true;
        }

        return  result;
    }

    /**
     * MAC生成。
     *
     *
     * @param algType 加密算法
     * @param valueType 取值类型，个位为MAC字节长度，为0时取16。
     * @param srcKeyType 密钥类型{Driver.KeyType}
     * @param srcKey 密钥索引(1-2048)或密钥字符串
     * @param disperFactor 分散因子，长度为16的倍数
     * @param sessionType 会话密钥类型(0-5)
     * @param sessionFactor 会话因子，会话类型为1、2或5时长度为16或32
     * @param padFlag 填充标识
     * @param inData MAC加密数据。
     * @param IV 初始向量。
     *
     * @return MAC值。
     * @throws TAException
     */

    @SuppressWarnings("UnnecessaryLocalVariable")
    public String[] GenMAC_S0(int algType, int valueType, int srcKeyType, Object srcKey, String disperFactor, int sessionType, String sessionFactor,
                                              int padFlag, String inData, String IV) throws Exception
    {
        // Null dispersion and session factors are turned into empty strings before their lengths
        // are read below, so null is accepted here and means none.
        if(disperFactor == null)
        {
            disperFactor = "";
        }

        if(sessionFactor == null)
        {
            sessionFactor = "";
        }


        if(!Driver.KeyType.hasValue(srcKeyType))
        {
            Logger.appendError("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
            throw new TAException("Value of parameter srcKeyType <%#X> Invalid.", srcKeyType);
        }

        String srcKeyStr = null;

        if(srcKey instanceof Integer)
        {
            if( (int)srcKey > 2048 || (int)srcKey < 1)
            {
                Logger.appendError("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
                throw new TAException("Value of parameter srcKeyIndex Invalid, between '1' and '2048'");
            }
            srcKeyStr = String.format("K%04d", (int)srcKey);
        }
        else if(srcKey instanceof String)
            srcKeyStr = (String)srcKey;
        else
        {
            Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
        }

        if(disperFactor.length() != 0 && disperFactor.length() % 16 != 0)
        {
            Logger.appendError("Value of parameter disperFactor <null> Invalid.", disperFactor);
            throw new TAException("Value of parameter disperFactor <null> Invalid.", disperFactor);
        }

        // This command allows session types 0..5. Types 1, 2 and 5 need a 16- or 32-character
        // session factor, unlike the 4-character factor used by the other methods.
        if(sessionType < 0 || sessionType > 5)
        {
            Logger.appendError("Value of parameter sessionType <%d> Invalid.", sessionType);
            throw new TAException("Value of parameter sessionType <%d> Invalid.", sessionType);
        }

        if(sessionType == 1 || sessionType == 2 || sessionType ==5)
        {
            if(sessionFactor.length() != 16 && sessionFactor.length() != 32)
            {
                Logger.appendError("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
                throw new TAException("Value of parameter sessionFactor <%s> Invalid.", sessionFactor);
            }

        }


        if( (padFlag > 5 && padFlag < 10) && padFlag > 11)
        {
            Logger.appendError("Value of parameter padFlag <%d> Invalid.", padFlag);
            throw new TAException("Value of parameter padFlag <%d> Invalid.", padFlag);
        }

        if(inData.length() == 0)
        {
            Logger.appendError("Value of parameter inData <null> Invalid.", inData);
            throw new TAException("Value of parameter inData <null> Invalid.", inData);
        }

        // Only algorithms 1 and 3 take an IV here. For other algorithms an empty string is
        // written, so the command ends right after the data.
        if(algType == 1 || algType == 3)
        {
            if (IV.length() != 16 && IV.length() != 32)
            {
                Logger.appendError("Value of parameter IV <%s> Invalid.", IV);
                throw new TAException("Value of parameter IV <%s> Invalid.", IV);
            }
        }
        else
        {
            IV  = new String();
        }

        // The data is sent as raw bytes rather than hex text, and the length field counts those
        // bytes. For example, "0011AABB" becomes 4 bytes, sent with length "0004".
        byte[] newData = Forms.hexStringToByte(inData);

        Bytes bytes = null;

        if(sessionType != 1 && sessionType != 2 && sessionType !=5)
        {
            // The dispersion count here is length/32, so 32 hex characters give 01. The data and
            // IV are appended after the formatted header, in that order.
            bytes = Driver.Commands.CommandS0.packageBuffer("%02d%02d%03X%s%02d%s%02d%02d%04X",
                    algType, valueType, srcKeyType, srcKeyStr, disperFactor.length() / 32, disperFactor,
                    sessionType, padFlag, newData.length);
            bytes.writeBytes( newData);
            bytes.writeString(IV);
        }
        else
        {
            bytes = Driver.Commands.CommandS0.packageBuffer("%02d%02d%03X%s%02d%s%02d%s%02d%04X",
                    algType, valueType,srcKeyType, srcKeyStr, disperFactor.length()/32,
                    disperFactor,sessionType,sessionFactor, padFlag, newData.length);
            bytes.writeBytes( newData);
            bytes.writeString(IV);
        }

        byte msg[] = bytes.getBytes();
        byte rsp[] = comm.buffSwap(msg);

        int rc = Driver.Commands.CommandS0.checkResponse(rsp);

        if(rc != 0)
        {
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }

        /*
         * 读取数据，获得每一个部分
         */

        String[] ret = new String[2];

        bytes = new Bytes(rsp);
        // After the 4-character header, the MAC is macLen bytes as hex. The low decimal digit of
        // valueType sets macLen, and 0 means 16. For example, valueType 8 reads 16 characters, and
        // valueType 10 reads 32.
        bytes.setOffset(4);

        //MAC
        int macLen = valueType%10 == 0? 16 : valueType%10;
        ret[0] = bytes.ReadString(macLen * 2);

        if(ret[0] == null )
        {
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        }

        // Any characters left after the MAC are returned in ret[1]. When nothing remains, ret[1]
        // stays null.
        if(bytes.remainLength() > 0)
        {
            ret[1] = bytes.ReadString();
            if (ret[0] == null )
            {
                Logger.appendError("Response Buffer abnormal.");
                throw new TAException("Response Buffer abnormal.");
            }
        }

        return  ret;

    }
}
