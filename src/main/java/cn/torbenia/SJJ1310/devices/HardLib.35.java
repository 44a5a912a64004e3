package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

/**
 * Device commands for this HSM. Each method checks its arguments, writes the request fields in
 * order, exchanges the buffer through the inherited comm, checks the response code and then reads
 * the result.
 */
public class HardLib 
extends BaseHardLib
{
    /**
     * 兼容计算PIN密文（S7命令）
     * 
     * @param
     * 
     * srcKeyType						int
     * 		简明序列号格式中的密钥类型
     * 
     * srcKey							Integer|String		
     * 		key_tpk_index i		密钥索引号
     * 			1-2048
     * 		key_tpk s			密钥简明格式字符串
     * 
     * srcKeyDisperSeries				int				02
     * 		密钥分散系列号
     * 		in						不大于8
     * 
     * srcKeyDisperFactor				string				16
     * 		密钥分散因子
     * 		in						长度为16或为空
     * 						
     * srcKeySessionAlg				int				02
     * 		密钥会话密钥生成算法选择
     * 		in						0-4
     * 						
     * srcKeySessionFactor				string				4
     * 		当密钥会话密钥生成算法选择为01、02时，密钥会话密钥生成因子，否则不输
     * 		in						
     * 
     * tarKeyType						int
     * 		简明序列号格式中的密钥类型
     * 		
     * tarKey							Integer|String		
     * 		key_tpk_index i		密钥索引号
     * 			1-2048
     * 		key_tpk s			密钥简明格式字符串
     * 
     * tarKeyDisperSeries				int				02
     * 		密钥分散系列号
     * 		in						不大于3
     * 
     * tarKeyDisperFactor				string				16
     * 		密钥分散因子
     * 		in						长度为16或为空
     * 
     * tarKeySessionAlg				int				02
     * 		密钥会话密钥生成算法选择
     * 		in						0-4
     * 
     * tarKeySessionFactor				string				4
     * 		当密钥会话密钥生成算法选择为01、02时，密钥会话密钥生成因子，否则不输
     * 		in	
     * 
     * maxPINLength					12
     * 		PIN最大长度
     * 		in							固定为12
     * 
     * srcPINBLOCKCipher				string				16的倍数	
     * 		要转换的原PINBLOCK密文
     * 		in
     * 
     * srcPINBLOCKFormat				int				02
     * 		原PIN Block密文格式
     * 		in						不大于99
     * 						
     * srcId							12/18
     * 		原卡号
     * 		in					srcPINBLOCKFormat为04时不超过18位，不足右补F；否则为12位
     * 						
     * tarPINBLOCKFormat				int				02
     * 		目的PIN Block密文格式
     * 		in						不大于99
     * 						
     * tarId							12/18
     * 		目的卡号
     * 		in					srcPINBLOCKFormat为04时不超过18位，不足右补F；否则为12位
     * 						
    * @return
    * 	tarPINBLOCKCipher		string
    * 		目的PIN BLOCK密文
    *
    * @throws TAException
    *
     */	
    public String S7_numberPINBLOCKEnc(int srcKeyType, Object srcKey,	int srcKeyDisperSeries, String srcKeyDisperFactor,	
    		int srcKeySessionAlg, String srcKeySessionFactor, int tarKeyType, Object tarKey,	int tarKeyDisperSeries,
    		String tarKeyDisperFactor, int tarKeySessionAlg,String tarKeySessionFactor, int maxPINLength, String srcPINBLOCKCipher,	
    		int srcPINBLOCKFormat,	String srcId, int tarPINBLOCKFormat, String tarId) throws TAException
    {
        String result = null;
        
        //*******************************************************
        //*检查各参数是否符合要求开始
        //*******************************************************
        
        //参数srcKeyType，原密钥类型检查
        if (Driver.KeyType.hasValue(srcKeyType) == false)
        {
        	// Every rejected argument is logged and then thrown with the same message, so the log
        	// and the exception always agree.
        	Logger.appendError("Value of parameter srcKeyType <%#X> Invalid.",srcKeyType);
            throw new TAException("Value of parameter srcKeyType <%#X> Invalid.",srcKeyType);
        }
        
        //参数srcKey，原密钥检查
        String srcKeyStr = null;
        if(srcKey instanceof Integer){
	        if ((int)srcKey > 2048 || (int)srcKey < 1) {
	        	Logger.appendError("Value of parameter srcKey Invalid, between '1' and '2048'");
	            throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
	        }
	        // A numeric index becomes "K" plus four zero-padded digits. 7 gives "K0007" and 2048
	        // gives "K2048". A String is passed through as a key's short-form text without further
	        // checks.
	        srcKeyStr = String.format("K%04d", (Integer)srcKey);
        }else if (srcKey instanceof String){
        	srcKeyStr =  (String)srcKey;
        }else{
            // Any type other than Integer or String is rejected. A null key also ends here,
            // because instanceof is false for null.
            Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
        }
        
        //参数srcKeyDisperSeries，原密钥分散系列号检查
        if (srcKeyDisperSeries > 8)
        {
        	Logger.appendError("Value of parameter srcKeyDisperSeries <%d> Invalid.",srcKeyDisperSeries);
            throw new TAException("Value of parameter srcKeyDisperSeries <%d> Invalid.",srcKeyDisperSeries);
        }
        
        //参数srcKeyDisperFactor，原密钥分散因子检查
        if (srcKeyDisperFactor.length()!=16 && srcKeyDisperFactor.length() != 0)
        {
        	Logger.appendError("Length of parameter srcKeyDisperFactor <%d> Invalid.",srcKeyDisperFactor.length());
            throw new TAException("Length of parameter srcKeyDisperFactor <%d> Invalid.",srcKeyDisperFactor.length());
        }
        
        //参数srcKeySessionAlg，原密钥会话密钥生成算法选择/检查
        if (srcKeySessionAlg > 4)
        {
        	Logger.appendError("Value of parameter srcKeySessionAlg <%d> Invalid.",srcKeySessionAlg);
            throw new TAException("Value of parameter srcKeySessionAlg <%d> Invalid.",srcKeySessionAlg);
        }
        
        // The request is built in the same order as the checks below, and each field is written
        // right after its check, so the write order is the message layout. Moving a write or
        // skipping an optional one shifts every later field.
        Bytes bytes = Driver.Commands.CommandS7.packageBuffer("%03x%s%02x%s%02x", srcKeyType, srcKeyStr, srcKeyDisperSeries
        		, srcKeyDisperFactor, srcKeySessionAlg);
        
        //参数srcKeySessionFactor，原密钥会话密钥生成因子
        if (srcKeySessionAlg == 1 
        	|| srcKeySessionAlg == 2)
        {
        	// Integer division means this accepts a factor length of 4 or 5.
        	if (srcKeySessionFactor.length() / 2 != 2)
            {
            	Logger.appendError("Length of parameter srcKeySessionFactor <%d> Invalid.",srcKeySessionFactor.length());
                throw new TAException("Length of parameter srcKeySessionFactor <%d> Invalid.",srcKeySessionFactor.length());
            }
        	
        	bytes.writeString(srcKeySessionFactor);
        }
        
        //参数tarKeyType，目的密钥类型检查
        if (Driver.KeyType.hasValue(tarKeyType) == false)
        {
        	Logger.appendError("Value of parameter tarKeyType <%#X> Invalid.",tarKeyType);
            throw new TAException("Value of parameter tarKeyType <%#X> Invalid.",tarKeyType);
        }
        
        //参数tarKey，目的密钥检查
        String tarKeyStr = null;
        if(tarKey instanceof Integer){
	        if ((int)tarKey > 2048 || (int)tarKey < 1) {
	        	Logger.appendError("Value of parameter tarKey Invalid, between '1' and '2048'");
	            throw new TAException("Value of parameter tarKey Invalid, between '1' and '2048'");
	        }
	        tarKeyStr = String.format("K%04d", (Integer)tarKey);
        }else if (tarKey instanceof String){
        	tarKeyStr =  (String)tarKey;
        }else{
            Logger.appendError("Type of parameter tarKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter tarKey Invalid, 'int' or 'String'.");
        }
        // Target key fields start right after the source fields, or after the source session
        // factor when one was written.
        bytes.writeString("%03x%s",tarKeyType,tarKeyStr);
        
        //参数tarKeyDisperSeries，目的密钥分散系列号
        if (tarKeyDisperSeries > 3)
        {
        	Logger.appendError("Value of parameter tarKeyDisperSeries <%d> Invalid.",tarKeyDisperSeries);
            throw new TAException("Value of parameter tarKeyDisperSeries <%d> Invalid.",tarKeyDisperSeries);
        }
        // Two hex digits. With the limit of 3, this is "00" to "03".
        bytes.writeString("%02x",tarKeyDisperSeries);
        
        //参数tarKeyDisperFactor，目的密钥分散因子检查
        if (tarKeyDisperFactor.length()!=16 && tarKeyDisperFactor.length() != 0)
        {
        	Logger.appendError("Length of parameter tarKeyDisperFactor <%d> Invalid.",
        			tarKeyDisperFactor.length());
            throw new TAException("Length of parameter tarKeyDisperFactor <%d> Invalid.",
            		tarKeyDisperFactor.length());
        }
        bytes.writeString(tarKeyDisperFactor);
        
        //参数tarKeySessionAlg，目的密钥会话密钥生成算法选择/检查
        if (tarKeySessionAlg > 4)
        {
        	Logger.appendError("Value of parameter tarKeySessionAlg <%d> Invalid.",tarKeySessionAlg);
            throw new TAException("Value of parameter tarKeySessionAlg <%d> Invalid.",tarKeySessionAlg);
        }
        // Written as two hex digits, like the source algorithm. Values 0 to 4 read the same in
        // decimal.
        bytes.writeString("%02x",tarKeySessionAlg);
        
        //参数tarKeySessionFactor，目的密钥会话密钥生成因子
        if (tarKeySessionAlg == 1 
                	|| tarKeySessionAlg == 2)
            {
                if (tarKeySessionFactor.length() / 2 != 2)
                {
                    Logger.appendError("Length of parameter tarKeySessionFactor <%d> Invalid.",tarKeySessionFactor.length());
                    throw new TAException("Length of parameter tarKeySessionFactor <%d> Invalid.",tarKeySessionFactor.length());
                }
                
                bytes.writeString(tarKeySessionFactor);
            }
        
        //参数maxPINLength，PIN最大长度检查
        if (maxPINLength != 12)
        {
        	Logger.appendError("Value of parameter maxPINLength <%d> Invalid.",maxPINLength);
            throw new TAException("Value of parameter maxPINLength <%d> Invalid.",maxPINLength);
        }
        // Only 12 is accepted, so this field is always "12".
        bytes.writeString("%02d",maxPINLength);
        
        //参数srcPINBLOCKCipher，要转换的原PINBLOCK密文的长度
        if (srcPINBLOCKCipher.length() % 16 != 0)
        {
        	Logger.appendError("Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
            throw new TAException("Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
        }
        // The cipher length must be a multiple of 16. An empty string passes this check and is
        // written as nothing.
        bytes.writeString(srcPINBLOCKCipher);
        
        //参数srcPINBLOCKFormat，原PIN block密文格式/检查
        if (srcPINBLOCKFormat > 99)
        {
        	Logger.appendError("Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
            throw new TAException("Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
        }
        // Format and maxPINLength are two decimal digits, unlike the hex key fields above. Format
        // 4 gives "04".
        bytes.writeString("%02d",srcPINBLOCKFormat);
        
        //参数srcId，原卡号
        String srcstr = null;
        if (srcPINBLOCKFormat == 4){
        	if (srcId.length() == 18)
        		srcstr = srcId;
        	else if(srcId.length() < 18)
        	{
        		// Right-pads the card number with 'F' up to 18 characters. A 16-digit id gets
        		// "FF", and an empty id becomes 18 'F's. Lengths over 18 are rejected below.
        		String cs ="";
        		for(int i = 0;i<18-srcId.length();i++)
        		{	cs += 'F';
        			srcstr =srcId+cs;
        		}
        			
        	}else {
        		Logger.appendError("Length of parameter srcId <%d> Invalid.", srcId.length());
                throw new TAException("Length of parameter srcId <%d> Invalid.", srcId.length());
        	}
        }else{
        	// For any format other than 4, the card number must be exactly 12 characters and is
        	// sent unchanged.
        	if (srcId.length() != 12)
        	{
        		Logger.appendError("Length of parameter srcId <%d> Invalid.", srcId.length());
                throw new TAException("Length of parameter srcId <%d> Invalid.", srcId.length());
        	}
        	srcstr = srcId;
        }
        bytes.writeString(srcstr);
        
        //参数tarPINBLOCKFormat，目的PIN block密文格式/检查
        if (tarPINBLOCKFormat > 99)
        {
        	Logger.appendError("Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat);
            throw new TAException("Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat);
        }
        bytes.writeString("%02d",tarPINBLOCKFormat);
        
        //参数tarId，目的卡号
        String tarstr = null;
        if (srcPINBLOCKFormat == 4){
        	if (tarId.length() == 18)
        		tarstr = tarId;
        	else if(tarId.length() < 18)
        	{
        		String cs ="";
        		for(int i = 0;i<18-tarId.length();i++)
        		{	cs += 'F';
        			tarstr =tarId+cs;
        		}
        			
        	}else {
        		Logger.appendError("Length of parameter tarId <%d> Invalid.", tarId.length());
                throw new TAException("Length of parameter tarId <%d> Invalid.", tarId.length());
        	}
        }else{
        	if (tarId.length() != 12)
        	{
        		Logger.appendError("Length of parameter tarId <%d> Invalid.", tarId.length());
                throw new TAException("Length of parameter tarId <%d> Invalid.", tarId.length());
        	}
        	tarstr = tarId;
        }
        bytes.writeString(tarstr);
        byte[] msg =bytes.getBytes();
        
        byte[] rsp = comm.buffSwap(msg);
        // The response is checked by the same command's checkResponse before any field is read. A
        // non-zero code is turned into a TAException through Driver.ErrorCodes.
        int rc = Driver.Commands.CommandS7.checkResponse(rsp);
        if (rc != 0){
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        
        //解析返回数据
        bytes = new Bytes(rsp);
        // Result data starts after the first 4 bytes of the response.
        bytes.setOffset(4);
        result = bytes.ReadString();  
        // 正常处理 end
        
        return result;
    }
        /*
     * N5命令，将TPK加密的PIN密文转换为公钥加密，参数说明如下。
     * 
     * @param 
     * 
     *tpkKey     int || string
     *       密钥索引号(1-2048)||密钥简明格式字符串
     *        
     *tpkPIN     string
     *       TPK加密的PIN密文，不能为空
     *       
     *pinblock    int         2
     *  PIN Block密文格式
        
     *pan     string             12/18
     *  卡号，长度为12或18
     *  
     *publicKeyFlag     int     2
     *  公钥长度值：
     *  01--公钥为1024位
     *  07--公钥为2048位
     *  
     *publicindex     int     4
     *  为9999时随后输入公钥明文
     *  
     *publickey   byte[]      
     *  当publicindex=9999时，为公钥值
     *  
     *keyCheck    byte[]
     *  当publicindex=9999时，随公钥写入
     *  
     *publicKeyMAC    byte[]     4
     *  公钥MAC
     *      
     *PINFlag     int         2
     *  00--国密标准(PBOC2.0 3D DES)
     *  01--非国密标准(DES)
     *  10--国密改进型(SM)
     *  
     *ID      string      1-20
     *  PINFlag为00时所需指定的标识
     *  
     * publicKeyPINBLOCK int
     *  未使用
     *  
     *publicKeyPadding  int
     *  公钥填充模式 (publicKeyFlag为1时生效)
     *   
     *@return
     * 响应中的数据，长度须与响应给出的长度一致
     *
     *@throws TAException
     *
     */ 
    public byte[] N5_TransferPinCipherTpk2PublicKey(Object tpkKey, String tpkPIN,	int PINBLOCK,	String pan, int publicKeyFlag, int publicindex, 
    		byte[] publicKey, byte[] keyCheck, byte[] publicKeyMAC, int PINflag ,String ID, int publicKeyPINBLOCK, int publicKeyPadding)
           throws TAException
    {
        byte[] result = null;
    
        //*******************************************************
        //*检查各参数是否符合要求开始
        //*******************************************************
        //参数TPKPIN
        if (tpkPIN.length() == 0){
        	// Only an empty tpkPIN is rejected. Its contents and length parity are not checked
        	// here.
        	Logger.appendError("Length of tpkPIN Faild.<%d>", tpkPIN.length());
            throw new TAException("Length of tpkPIN Faild.<%d>", tpkPIN.length());
        }
            
        //参数pan检查
        if (pan.length() != 12 && pan.length() != 18){
        	// The card number must be 12 or 18 characters. It is sent with its length as a
        	// two-digit prefix.
        	Logger.appendError("Length of pan Faild.<%s> must be 12N/18N", pan);
            throw new TAException("Length of pan Faild.<%s> must be 12N/18N", pan);
        }
        
        //参数publicKeyFlag检查
        if (publicKeyFlag != 1
        &&	publicKeyFlag != 7)
        {
        	Logger.appendError("Value of Parameter publicKeyFlag Faild. <%d>", publicKeyFlag);
            throw new TAException("Value of Parameter publicKeyFlag Faild. <%d>", publicKeyFlag);
        }
        
        //参数publicKeyMAC检查
        if (publicKeyMAC.length != 4){
        	Logger.appendError("Length of  publicKeyMAC Faild. <%d>", publicKeyMAC.length);
            throw new TAException("Length of  publicKeyMAC Faild. <%d>", publicKeyMAC.length);
        }
        
        //参数PINFlag检查
        if (PINflag != 0
        	&& PINflag != 1
        	&& PINflag != 10){
        	Logger.appendError("Value of Parameter PINflag Faild.<%d>", PINflag);
            throw new TAException("Value of Parameter PINflag Faild.<%d>", PINflag);
        }else if (PINflag == 0 || PINflag == 2){
        	// PINflag 0 needs an ID of 1 to 20 characters. The other accepted flags skip this
        	// check.
        	if (ID.length() > 20 || ID.length() < 1){
        		Logger.appendError("Length of  ID Faild. <%d>", ID.length());
                throw new TAException("Length of  ID Faild. <%d>", ID.length());
        	}
        }
        
        // All parameter checks above run before the buffer is created, so a bad value fails before
        // anything is built.
        Bytes bytes = Driver.Commands.CommandN5.packageBuffer();
        String tmp = null;
        
        //参数TPK
        if (tpkKey instanceof Integer){
	        if ((int)tpkKey > 2048 || (int)tpkKey < 1) {
	        	Logger.appendError("Value of parameter tpkKey Invalid, between '1' and '2048'");
	            throw new TAException("Value of parameter tpkKey Invalid, between '1' and '2048'");
	        }
	        tmp = String.format("K%04d", (Integer)tpkKey);
        }else if (tpkKey instanceof String){
        	tmp =  (String)tpkKey;
        }else{
            Logger.appendError("Type of parameter tpkKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter tpkKey Invalid, 'int' or 'String'.");
        }
        // The TPK key goes first. N5 carries no key type, only the index form or the short-form
        // string.
        bytes.writeString(tmp);
        
        //参数TPKLENTH,TPKPIN,PINBLOCK,PANLENGTH,pan,publicKeyFlag
        bytes.writeString("%02d%s%02d%02d%s%02d", tpkPIN.length()/2, tpkPIN, PINBLOCK, 
        					pan.length(), pan, publicKeyFlag);
              
        // Only the value 9999 is written here. publicKey, keyCheck, the ";" separator,
        // publicKeyMAC, PINflag and ID go into the message only in this branch.
        if(publicindex == 9999){
	        bytes.writeString("9999");		
	        //参数publicKey,publicKeyCheck
	        bytes.writeBytes(publicKey);
	        bytes.writeBytes(keyCheck);
	       
	        //参数;,publicKeyMAC
	        bytes.writeString(";");
	        bytes.writeBytes(publicKeyMAC);
	        
	        //参数PINFlag
	        bytes.writeString("%02d", PINflag);
	        
	        //参数IDLenth,ID
	        if(PINflag == 0 || PINflag == 2){
	        	// The ID is written after a two-digit count taken from its length halved.
	        	bytes.writeString("%02d%s", ID.length()/2,ID);
	        }
        } 
        
        // Padding mode is the last field and is sent only for publicKeyFlag 1, whatever
        // publicindex is.
        if(publicKeyFlag == 1){
        bytes.writeString("%02d",publicKeyPadding);
        }
        byte[] msg =bytes.getBytes();
        
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandN5.checkResponse(rsp);
        if (rc != 0){
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        
        //解析返回数据
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // The length read before the data must equal the returned array's length. A null array or
        // any mismatch is raised as TAException.
        int len = bytes.ReadInteger(4,10);
        result = bytes.ReadByteArray();
        if (result == null ||result.length != len){
        	Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        } 
        //正常处理 end
        return result;
    }
    /**兼容计算PIN密文（CB命令）
     * 
     * @param
     * srcKey       Integer|String
     * 		i	1-2048
     * 		s	密钥简明格式字符串
     * 
     * tarKeyType          3
     * 		目的密钥类型
     * 
     * tarKey       Integer|String
     * 		i	1-2048
     * 		s	密钥简明格式字符串
     * 
     * maxPINLength        2
     * 		12
     * 
     * srcPINBLOCKCipher    16的倍数
     * 	
     * 
     * srcPINBLOCKFormat    2
     * 		不大于99
     * 
     * srcId          pan
     * 		srcPINBLOCKFormat为04时不超过18位，不足右补F；否则为12位
     * 
     * priPINEncAlg         2
     * 		不大于99
     * 		
     * date                 8
     * 		priPINEncAlg为01时输入
     * 
    *@return
    *    	响应中的数据，长度须与响应给出的长度一致
    *
    * @throws TAException
    *
     */ 
    public byte[] CB_numberPINPriEnc(Object srcKey, int tarKeyType, Object tarKey, int maxPINLength,
           String srcPINBLOCKCipher,int srcPINBLOCKFormat,String srcId,int priPINEncAlg,String date) throws TAException
    {
        byte[] result = null;
        
        
        // 参数srcKey, 原密钥
        String srcKeyStr = null;
        if(srcKey instanceof Integer){
	        if ((int)srcKey > 2048 || (int)srcKey < 1) {
	        	Logger.appendError("Value of parameter srcKey Invalid, between '1' and '2048'");
	            throw new TAException("Value of parameter srcKey Invalid, between '1' and '2048'");
	        }
	        srcKeyStr = String.format("K%04d", (Integer)srcKey);
        }else if (srcKey instanceof String){
        	srcKeyStr =  (String)srcKey;
        }else{
            Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
        }
        
        //参数tarKeyType， 目的密钥类型检查
        if (Driver.KeyType.hasValue(tarKeyType) == false)
        {
        	Logger.appendError("Value of parameter tarKeyType <%#X> Invalid.",tarKeyType);
            throw new TAException("Value of parameter tarKeyType <%#X> Invalid.",tarKeyType);
        }
        
        // 参数tarKey，目的密钥
        String tarKeyStr = null;
        if(tarKey instanceof Integer){
	        if ((int)tarKey > 2048 || (int)tarKey < 1) {
	        	Logger.appendError("Value of parameter tarKey Invalid, between '1' and '2048'");
	            throw new TAException("Value of parameter tarKey Invalid, between '1' and '2048'");
	        }
	        tarKeyStr = String.format("K%04d", (Integer)tarKey);
        }else if (tarKey instanceof String){
        	tarKeyStr =  (String)tarKey;
        }else{
            Logger.appendError("Type of parameter tarKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter tarKey Invalid, 'int' or 'String'.");
        }
        
        // Unlike S7, this request has no source key type. It starts with the source key, then the
        // target type as three hex digits, then the target key.
        Bytes bytes = Driver.Commands.CommandCB.packageBuffer("%s%03x%s", srcKeyStr, tarKeyType, tarKeyStr);
        
        //参数maxPINLength，PIN最大长度检查
        if (maxPINLength != 12)
        {
        	Logger.appendError("Value of parameter maxPINLength <%d> Invalid.",maxPINLength);
            throw new TAException("Value of parameter maxPINLength <%d> Invalid.",maxPINLength);
        }
        bytes.writeString("%02d",maxPINLength);
        
        //参数srcPINBLOCKCipher，要转换的原PINBLOCK密文的长度
        if (srcPINBLOCKCipher.length() % 16 != 0)
        {
        	Logger.appendError("Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
            throw new TAException("Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
        }
        bytes.writeString(srcPINBLOCKCipher);
        
        //参数srcPINBLOCKFormat，原PIN block密文格式/检查
        if (srcPINBLOCKFormat > 99)
        {
        	Logger.appendError("Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
            throw new TAException("Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
        }
        bytes.writeString("%02d",srcPINBLOCKFormat);
        
        //参数srcId，原卡号
        String srcstr = null;
        if (srcPINBLOCKFormat == 4){
        	if (srcId.length() == 18)
        		srcstr = srcId;
        	else if(srcId.length() < 18)
        	{
        		String cs ="";
        		for(int i = 0;i<18-srcId.length();i++)
        		{	cs += 'F';
        			srcstr =srcId+cs;
        		}
        			
        	}else {
        		Logger.appendError("Length of parameter srcId <%d> Invalid.", srcId.length());
                throw new TAException("Length of parameter srcId <%d> Invalid.", srcId.length());
        	}
        }else{
        	if (srcId.length() != 12)
        	{
        		Logger.appendError("Length of parameter srcId <%d> Invalid.", srcId.length());
                throw new TAException("Length of parameter srcId <%d> Invalid.", srcId.length());
        	}
        	srcstr = srcId;
        }
        bytes.writeString(srcstr);
        
        //参数priPINEncAlg ，私钥加密算法检查
        if (priPINEncAlg > 99)
        {
            Logger.appendError("Value of parameter priPINEncAlg <%d> Invalid.", priPINEncAlg);
            throw new TAException("Value of parameter priPINEncAlg <%d> Invalid.", priPINEncAlg);
        }
        // Written as two decimal digits. Values up to 99 fit the field exactly.
        bytes.writeString("%02d",priPINEncAlg);
        
        //参数date，日期
        if(priPINEncAlg == 1){
            if (date.length() != 8)
            {
                Logger.appendError("Date of format date <%d> Invalid.", date);
                throw new TAException("Date of format date <%d> Invalid.", date);
            }
            bytes.writeString(date);
        }
        
        byte[] msg =bytes.getBytes();
        
        byte[] rsp = comm.buffSwap(msg);
        int rc = Driver.Commands.CommandCB.checkResponse(rsp);
        if (rc != 0){
            Logger.appendError(Driver.ErrorCodes.getInstance(rc), "Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
        }
        //解析返回数据
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        
        // This command's response carries its data length in a two-character field ahead of the
        // data. The data must match it, or TAException is raised.
        int len = bytes.ReadInteger(2);
        result = bytes.ReadByteArray();
        if (result == null ||result.length != len){
            Logger.appendError("Response Buffer abnormal.");
            throw new TAException("Response Buffer abnormal.");
        } 
        return result;
    }
    
}
