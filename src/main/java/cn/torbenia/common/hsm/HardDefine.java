package cn.torbenia.common.hsm;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Communication;
import cn.torbenia.net.Session;

import java.util.ArrayList;

import javax.naming.ConfigurationException;

/**
 * Deprecated driver base. It has the same configuration and session handling as BaseHardLib, plus
 * the abstract key, hash, sign and cipher operations. The PADDING_ constants are stored
 * upper-cased (PADDING_PKCS5 is "PKCS5PADDING"), so padding names compared against them must be
 * upper-cased too. The ECB and CBC flags differ only in bit 0x10.
 */
@Deprecated
public abstract class HardDefine {
	/**驱动类型*/
	protected String driverModel;

	/** 通信模块 */
	protected Communication comm;

	/** 日志管理模块 */
	public Logger log;

	/** 硬件加密机 管理配置信息 */
	protected Configuration conf;
	
	/** 加密模式ECB标识 */
	public static final int SYMM_ENCMODE_ECB = 0x00;

	/** 加密模式CBC标识 */
	public static final int SYMM_ENCMODE_CBC = 0x10;

	/** 填充方式标识 */
	/** PBOC 加密填充 */
	public static final String PADDING_PBOCENC = "PBOCEncPadding".toUpperCase();

	/** PBOC MAC 填充 */
	public static final String PADDING_PBOCMAC = "PBOCMacPadding".toUpperCase();

	/** ISO9797 Method2 */
	public static final String PADDING_ISO9797_2 = "ISO9797PaddingMethod2".toUpperCase();

	/** ISO9797 Method1 */
	public static final String PADDING_ISO9797_1 = "ISO9797PaddingMethod1".toUpperCase();

	/** ANSIX923 */
	public static final String PADDING_ANSIX923 = "ANSIX923Padding".toUpperCase();

	/** PKCS5 */
	public static final String PADDING_PKCS5 = "PKCS5Padding".toUpperCase();

	/**
	 * This is an inner class, not a static one, so every SessionKey subclass instance needs an
	 * enclosing HardDefine instance.
	 */
	public abstract class SessionKey {}

	/**
	 * Precondition: log must already be set. This method never assigns it and throws when it is
	 * null. The Logger is initialized before that check and again after it, and only the second
	 * result is tested.
	 */
	public void initialize(Configuration conf) throws TAException {
		this.conf = conf;
		Logger.initialize(this.conf);
		if(log == null){
			throw new TAException("Failed to Create Logger Object.");
		}
		if(!Logger.initialize(this.conf)){
			throw new TAException("Failed to initialize Logger module.");
		}
		Logger.appendProperties("TassHsmBaseLib-1.3.7");
		setDriverModel();
		try {
			comm = new Communication(driverModel, this.conf);
		} catch (ConfigurationException e) {
			// The exception is printed and then reported to the caller as a socket creation error.
			e.printStackTrace();
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET_CREATE, "");
		}
	}
	/**
	 * 设置配置文件
	 * @param configure
	 * @throws TAException
	 */
	public synchronized boolean updateConfigure(String configure)throws TAException {
		// Unlike BaseHardLib, this replaces comm with a new Communication that is given log,
		// instead of updating the existing one. If loading fails, false is returned and the old
		// configuration is kept. After a successful load, conf is already replaced by the time a
		// Communication failure throws FRMERR_SOCKET_CREATE with the cause and an empty message.
		// The result of Logger.initialize is ignored.
		try {
			this.conf = Configuration.getInstance(configure);
		} catch (ConfigurationException e) {
			Logger.appendError(e, "Failed to load config info.");
			return false;
		}
		Logger.initialize(conf);
		try {
			comm = new Communication(driverModel, conf,log);
		} catch (ConfigurationException e) {
			throw new TAException(e.getCause(), ErrorCodes.FRMERR_SOCKET_CREATE, "");
		}
		return true;
	}
	
	public Logger getLogInstance(){
		return log;
	}

	public boolean hasMethod(String methodName, Class... prameterTypes){
		// Stays false when getMethod throws. Only public methods with these exact parameter types
		// count.
		boolean flag = false;
		try {
			this.getClass().getMethod(methodName,prameterTypes);
			flag = true;
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
		return flag;
	}

	/**
	 * 建立连接， 获取连接对象
	 * 
	 * @return
	 */
	public Session openSession() throws TAException{
		// Delegates to comm, so initialize must have built it first.
		return comm.openSession();		
	}

	/**
	 * 关闭连接
	 */
	public void closeSession(Session s){
		comm.closeSession(s);
	}
	/**
	 ************W O R N I N G************
	    极其重要的初始代码， 不能删除或随意修改
	 ************W O R N I N G************
	 * 硬密驱动类型标识
	 * */
	protected abstract void  setDriverModel();
	
	@Override
	public void finalize() {
		// Calls comm first and then log; both must be non-null.
		comm.finalize();
		log.finalize();
	}

	////////////////abstract method///////////////////////////////
	/**
	 * 获取管理员权限
	 * @throws TAException
	 */
	public abstract void getManagerRight(String password)throws TAException;

	/**
	 * 释放管理员权限
	 * @throws TAException
	 */
	public abstract void releaseManaerRight()throws TAException;

	/**
	 * Codes run from 0 to 6, then 9 for no transform. 7 and 8 are unused, so has(7) and has(8) are
	 * false while has(9) is true.
	 */
	protected enum TransformAlg{
		TA_SM3(0),            //国密SM3 HASH算法
        TA_SHA1(1),        //SHA1 HASH算法
        TA_SHA256(2),            //SHA256 HASH算法
        TA_HMAC_SM3(3),
        TA_HMAC_SHA1(4),
        TA_HMAC_SHA256(5),
        TA_SM4_CBC_MAC(6),
        TA_NOTRANSFORM(9);

		int value;
		TransformAlg(int value){
			this.value =value;
		}

		static boolean has(int value){
			for (TransformAlg a : values()) {
		       if(value == a.value)return true; 
		    }
		    return false;
		}
	} ;
	
	/**
	 * Hash计算初始化
	 *
	 * @param nMode	 		HASH算法模式
	 * @param bIV			初始向量
	 * @param bKey			HMAC算法密钥，如果是HASH为空
	 * @return				返回Hash中间状态
	 * @throws TAException
	 */
	public abstract  byte[] hashInit(int nMode,byte[] bIV,byte[] bKey)throws TAException;
	
	/**
	 * HASH运算更新
	 *
	 * @param bTempHashValue 输入前一次的HASH值，如果是第一次则为初始化时的返回值
	 * @param baMsg          需要进行HASH计算的消息数据
	 * @return				   返回Hash中间状态
	 * @throws TAException
	 */
	public abstract byte[] hashUpdate(byte[] bTempHashValue, byte[] baMsg)throws TAException;
	
	/**
	 * HASH运算结束
	 *
	 * @param baMsg          输入前一次的HASH值，如果是第一次则为初始化时的返回值
	 * @return				   返回Hash值
	 * @throws TAException
	 */
	public abstract byte[] hashFinal(byte[] baMsg)throws TAException;

	/**
	 * 产生RSA密钥对
	 *
	 * @param format   导出私钥的加密标识
	 * @param faceNo   接口上的算法标识
	 * @param nIU      导出私钥的档次（IU密钥索引）
	 * @param nUK      导出私钥的档次（UK默认密钥索引）
	 * @param bits     密钥模长
	 * @param initPIK  PIK初始化
	 * @return
	 * @throws TAException
	 */
	public abstract ArrayList<byte[]> genRSAKeyPair(int format,int faceNo,int nIU,int nUK,int bits,String initPIK)throws TAException;

	/**
	 * 枚举内部密钥
	 * @return
	 * @throws TAException
	 */
	public abstract Object[] enumInternalKeys()throws TAException;

	/**
	 * 获取公钥信息
	 * @param faceNo
	 * @return
	 * @throws TAException
	 */
	public abstract byte[] getRsaPublicKey(int faceNo)throws TAException;

	/**
	 * 生成SM2密钥对
	 *
	 * @param faceNo		接口上的算法标识
	 * @param iske		导出单独的DEK
	 * @param initPIK		PIK初始化
	 * @return				返回SM2 密钥对
	 * @throws TAException
	 */
	public abstract ArrayList<byte[]> generateSm2KeyPair(int faceNo,int iske,String initPIK)throws TAException;
	/**
	 * 获取加密机密钥
	 *
	 * @param algorithm	 算法标识
	 * @param keyId		 内部存储密钥ID
	 * @return 			 密钥信息
	 * @throws TAException
	 */
	public abstract ArrayList<byte[]> getKey(int algorithm,int keyId)throws TAException;
	
	/**
	 * 导入密钥到加密机
	 *
	 * @param format		 导入密钥格式
	 * @param keyId		 存储密钥位置
	 * @param pszKeyValue  密钥值
	 * @return
	 * @throws TAException
	 */
	public abstract boolean importKey(int format, int keyId,ArrayList<byte[]> pszKeyValue)throws TAException;
	
	/**
	 * 用加密机的签名密钥加密签名
	 *
	 * @param hRsaKey  加密机内部密钥句柄
	 * @param nRsaMode RSA签名模式
	 * @param bits  标示pInData长度 64、128
	 * @param pInData  需要签名的数据，长度需小于等于模数
	 * @return 			签名数据
	 * @throws TAException
	 */
	public abstract byte[] rsaGenerateSignature(Object hRsaKey, int nRsaMode,int bits, byte[] pInData) throws TAException;
	
	/**
	 * 用加密机的签名密钥加密签名
	 *
	 * @param nFormat		密码硬件提供的密钥包装格式
	 * @param nIU  			密码硬件内部密钥索引
	 * @param nIk  			密码硬件内部密钥的内部长度标识
	 * @param pInData 		需要签名的数据，长度需小于等于模数
	 * @param pDK 			密钥保护密码
	 * @param nRsaMode     	RSA签名模式
	 * @param pDEK			派生密钥索引
	 * @return 			签名数据
	 * @throws TAException
	 */
	public abstract byte[] rsaGenerateSignature( int nFormat,int nIU,int nIk,byte[] pInData,
			 byte[] pDK, char nRsaMode, Object pDEK)throws TAException;	
	
	/**
	 * 使用 加密机调验签密钥验签
	 *
	 * @param hRsaKey	   加密机内部密钥句柄
	 * @param nRsaMode       RSA签名模式
	 * @param bits  		标示pInData长度 64、128
	 * @param pInData        需要验签的数据
	 * @param pSignValue     签名值   
	 * @return 				验签结果
	 * @throws TAException
	 */
	public abstract boolean rsaVerifySignature(Object hRsaKey, int nRsaMode,int bits, byte[] pInData,byte[] pSignValue) throws TAException;
	
	/**
	 * 使用明文密钥验签
	 *
	 * @param nFormat		密码硬件提供的密钥格式
	 * @param nIU			密码硬件中存储私钥密钥的索引
	 * @param nIk           密码硬件内部密钥的内部长度标识
	 * @param pExp          验签公钥指数
	 * @param pMod          验签公钥模数
	 * @param pInData		需要验签的数据
	 * @param nRsaMode      RSA签名模式
	 * @param pSignValue	签名值
	 * @return              验签结果
	 * @throws TAException
	 */
	public abstract boolean rsaVerifySignature(int nFormat,int nIU,int nIk,byte[] pExp,byte[] pMod,byte[] pInData, 
			char nRsaMode, Object pSignValue) throws TAException;
	
	/**
	 * 获取SM2签名公钥
	 *
	 * @param faceNo  接口上的算法标识 950<faceNo<1000
	 * @return 			公钥明文（B+2）
	 * @throws TAException
	 */
	public abstract byte[] getSM2PublicKey(int faceNo)throws TAException;
	
	/**
	 * 用加密机的SM2签名私钥签名
	 *
	 * @param pszSKSignHex				签名私钥（明文密钥HEX 明文为B+32）或者（密文密钥HEX 密文为B+64）
	 * @param pszSKEncryptHex			加密私钥（明文密钥HEX 明文为B+32）或者（密文密钥HEX 密文为B+64），如果此值不为NULL，则签名私钥
											和加密私钥同时使用，此时传入的密钥必须为密文密钥
	 * @param faceNo						接口上的算法标识 950<faceNo<1000
	 * @param buffVer					用户身份ID
	 * @param buffData					待签名的数字信息（SM3摘要值）
	 * @param bufIKS
	 * @return								SM2签名值
	 * @throws TAException
	 */

	public abstract byte[] genSM2Signature(byte[] pszSKSignHex,byte[] pszSKEncryptHex, int faceNo,
			byte[]buffVer,byte[]buffData,int bufIKS)throws TAException;
	
	/**
	 * 获取加密机SM2验签密钥验签 
	 *
	 * @param pubData         公钥明文
	 * @param pubLen          公钥数据长度
	 * @param pszIdHex        用户标识ID，长度不超过16
	 * @param pszDataDigest   原始数据 摘要值 （SM3）
	 * @param faceNo		  接口上的算法标识 950<faceNo<1000
	 * @param siginData       签名值
	 * @return					验签结果
	 * @throws TAException
	 */
	public abstract int verifySM2Signature(byte[] pubData,int pubLen,byte[] pszIdHex, byte[] pszDataDigest, int faceNo,byte[] siginData)throws TAException;
	
	/**
	 * 利用加密机内部ECC私钥签名
	 *
	 * @param faceNo		  	接口上的算法标识 950<faceNo<1000
	 * @param pszSKIHex         签名密钥索引号的HEX
	 * @param pInData           待签名数据
	 * @param nMode             签名模式
	 * @return					签名后的数据（r+s）
	 * @throws TAException
	 */
	public abstract byte[] genEccSignature(int faceNo, byte[] pszSKIHex,Object pInData,int nMode)throws TAException;
	
	/**
	 * 利用加密机内部ECC公钥验签
	 *
	 * @param faceNo		  接口上的算法标识 950<faceNo<1000
	 * @param  bPin        内部PIN密钥索引号
	 *
	 * @param pszSKIHex       签名公钥索引号的HEX
	 * @param pszSize       要签名的数据长度HEX字符串
	 * @param pInData       待验签数据
	 * @return				验签结果
	 * @throws TAException
	 */
	public abstract boolean verifyEccSignature(int faceNo,int bPin,byte[]pszSKIHex, byte[]pszSize,Object pInData)throws TAException;

	/**
	 * 产生SM2 密钥对
	 *
	 * @return				返回SM2 密钥对（公钥与私钥）
	 * @throws TAException
	 */
	public abstract ArrayList<byte[]> genOutSM2KeyPair()throws TAException;
	
	/**
	 * 产生RSA 密钥对
	 * @param faceNo		接口上的算法标识
	 * @param bits		密钥模长
	 * @return				返回RSA 密钥对
	 * @throws TAException
	 */
	public abstract ArrayList<byte[]> genOutRSAKeyPair(int faceNo,int bits)throws TAException;
	
	/**
	 * 产生对称密钥
	 *
	 * @param nKeyType  	密钥类型
	 * @param nKeySize		密钥长度
	 * @param sPikIndex		PIK索引 buffer
	 * @return				密钥句柄
	 * @throws TAException
	 */
	public abstract Object generateSymmKey(int nKeyType,int nKeySize,String sPikIndex)throws TAException;


	/**
	 * 对称加密
	 * @param hAlgKey		密钥句柄
	 * @param sMethod		填充方式
	 * @param baIV			IV向量数据
	 * @param baInData		待加密数据
	 * @return				加密结果
	 * @throws TAException
	 */
	public abstract byte[] symmEncrypt(Object hAlgKey,String sMethod,byte[] baIV,byte[] baInData)throws TAException;
	
	/**
	 * 对称解密
	 * @param hAlgKey		密钥句柄
	 * @param sMethod		填充方式
	 * @param baIV			IV向量数据
	 * @param baInData		待解密数据
	 * @return				解密结果
	 * @throws TAException
	 */
	public abstract byte[] symmDecrypt(Object hAlgKey,String sMethod,byte[] baIV,byte[] baInData)throws TAException;
	

	/**
	 * 非对称加密
	 * @param hAlgKey		加密密钥
	 * @param sMethod		算法
	 * @param baInDatas		待加密数据
	 * @return				加密结果
	 * @throws TAException
	 */
	public abstract byte[] asymmEncrypt(Object hAlgKey,String sMethod,byte[] baInDatas)throws TAException;
	
	/**
	 * 非对称解密
	 *
	 * @param hAlgKey  解密密钥
	 * @param sMethod  算法
	 * @param baInDatas  待解密数据
	 * @return				解密结果
	 * @throws TAException
	 */
	public abstract byte[] asymmDecrypt(Object hAlgKey,String sMethod,byte[] baInDatas)throws TAException;
	
	/**
	 * 生成随机数
	 *
	 * @param nSize 随机数长度
	 * @return 随机数
	 * @throws TAException
	 */
	public abstract byte[] generateRandom(int nSize)throws TAException;
	
	/**
	 * 删除密钥
	 * @param nArea 区域
	 * @param nIndex 索引
	 * @return	true or false
	 * @throws TAException
	 */
	public abstract boolean removeKey(int nArea,int nIndex)throws TAException;
	
	/**
	 * 恢复出厂设置
	 * @return
	 * @throws TAException
	 */
	public abstract boolean ResumeFactory()throws TAException;
	
	/**
	 * 制作Boot管理员
	 *
	 * @param pszPassWord 管理员密码
	 * @return				true or false
	 * @throws TAException
	 */
	public abstract boolean makeBootUp(String pszPassWord)throws TAException;

	/**
	 * 制作Admin保管员
	 * @param pszPassWord   保管员密码
	 * @return		true or false
	 * @throws TAException
	 */
	public abstract boolean makeAdministrators( String pszPassWord)throws TAException;

	/**
	 *  结束制作密码组卡
	 * @return  true or false
	 * @throws TAException
	 */
	public abstract boolean makeAdministratorsFinish()throws TAException;
	
	/**
	 * 修改权限密码
	 * @param eAdminType     权限类型
	 * @param pszNewPassword 新密码
	 * @return					true or false
	 * @throws TAException
	 */
	public abstract boolean modifyPassword(String eAdminType,String pszNewPassword) throws TAException;
	
	/**
	 * 用硬密私钥签名
	 * @param pszKeyIndex  密钥索引号
	 * @param nRsaMode    签名模式
	 * @param hashData  待签名数据
	 * @return
	 * @throws TAException
	 */
	public abstract byte[] rsaSignWithHashResult(Object pszKeyIndex,int nRsaMode,byte[] hashData)throws TAException;
	
	/**
	 * 用硬密私钥验签
	 * @param pszKeyIndex  密钥索引号
	 * @param nRsaMode    签名模式
	 * @param hashData  待验签数据
	 * @param bSignVerData 签名数据
	 * @return					true or false
	 * @throws TAException
	 */
	public abstract boolean rsaVerifyWithHashResult(Object pszKeyIndex,int nRsaMode,byte[] hashData,byte[] bSignVerData)throws TAException;

	/**
	 * These are public static and not final. Any caller can change them, and the change applies to
	 * every instance in the JVM. Both start at 4095.
	 */
	public static int MQ_group = 4095;
	public static int MU_group = 4095;

}
