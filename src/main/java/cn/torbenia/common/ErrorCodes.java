/*
 * Defines the framework's error codes, each pairing a Chinese description with an integer code.
 * Zero means no error, and failures are grouped by hundreds: -1xx general, -2xx queue, -3xx
 * configuration, -4xx logging, -5xx socket, -6xx parameters and checks, and -999 unknown.
 * getInstance turns a raw code back into a constant, and toString renders a constant for messages.
 */
package cn.torbenia.common;

import cn.torbenia.common.inf.ErrorCodesInf;

public enum ErrorCodes implements ErrorCodesInf{
	/*--------------------------- 公用错误 ---------------------------------*/
	FRMERR_OK("没有错误", 0), 
	FRMERR_FAILED("操作失败", -100), 
	FRMERR_THREAD_FAILED("线程创建失败", -101), 
	FRMERR_MEM_NULL("异常的空数据", -102), 
	FRMERR_UNINITIALIZED("接口初始化异常", -103), 
	
	/*--------------------------- 任务队列错误 ---------------------------------*/
	FRMERR_QUEUE("队列操作失败", -200), FRMERR_QUEUE_EMPTY("当前操作队列为空", -201), FRMERR_QUEUE_FIND("查找队列失败", -202),

	/*--------------------------- 配置信息相关错误 ---------------------------------*/
	FRMERR_CONFIG("配置信息处理失败", -300), FRMERR_CONFIG_HANDLE("配置信息对象错误", -301),
	FRMERR_CONFIG_INFO_NULL("无法获取配置信息", -302), FRMERR_CONFIG_FILE_READ("读取配置文件失败", -303), FRMERR_CONFIG_FILE_NAME("配置文件名称无效", -304),
	FRMERR_DEVMODEL_INVALID("不支持的设备型号", -305), FRMERR_CONFIG_PARAMETER("配置参数无效", -306),

	/*--------------------------- LOG 操作错误 ---------------------------------*/
	FRMERR_LOG("日志处理失败", -400), FRMERR_LOG_INFO_NULL("日志信息为空", -401), FRMERR_LOG_INFO_FAILED("记录日志信息失败", -402),
	FRMERR_LOG_LEVEL("无法识别的日志类别",-403),
	
	/*--------------------------- Socket错误 ---------------------------------*/
	FRMERR_SOCKET("Socket操作失败", -500), FRMERR_SOCKET_CREATE("创建Socket失败", -501), FRMERR_SOCKET_CONNECT("Socket连接失败", -502),
	FRMERR_SOCKET_TIMEOUT("Socket连接超时",-503),	FRMERR_SOCKET_CONFIGERR("读取配置信息出错",-504),
	FRMERR_SOCKET_SET("Socket连接未就绪", -505),FRMERR_SOCKET_SEND("Socket写出错",-506),
	FRMERR_SOCKET_RECEIVE("Socket读出错",-507),FRMERR_SOCKET_NODEVICE("没有合适的可用设备",-508),
	FRMERR_SOCKET_SERVERPORT("指定主机端口不可达",-509),FRMERR_SOCKET_OVERTHRESHOLD("连接数量超出配置的阈值",-510),
	FRMERR_SOCKET_RETRY("Socket发送报文返回错误，重新尝试发送",-511), FRMERR_SOCKET_RETRY_FAIL("Socket发送报文返回错误，重新尝试发送后，返回异常",-512),
	
	/*--------------------------- 参数错误 ---------------------------------*/
	FRMERR_PARAMETER("参数异常", -600),FRMERR_PARAMETER_NULL("不合理的空参",-601), 
	FRMERR_PARAMETER_VALUE("参数取值不允许",-602), FRMERR_PARAMETER_LENGTH("参数数据长度不允许",-603),
	FRMERR_ALGORITHM_INVALID("不支持的算法标识",-604), FRMERR_RESPONSE_ABNORMAL("响应数据异常",-605),	
	/*--------------------------- 数据校验错误 ---------------------------------*/
	FRMERR_CHECK("数据校验失败",-610), 
	
	/*--------------------------- 其他未知错误 ---------------------------------*/
	FRMERR_UNKNOWN("未知错误", -999);
	
	private int errorCode;
	private String describe;
	
	/**
	 * The description comes first and the code second, which is the reverse of the order the
	 * getters are usually read in.
	 */
	ErrorCodes(String describe, int errorCode) {
		this.describe = describe;
		this.errorCode = errorCode;
	}

	/**
	 * Scans values() in declaration order and returns the first constant whose code matches. Every
	 * code in the list is distinct, so at most one constant can match. An unlisted code such as
	 * -700 gives FRMERR_UNKNOWN, never null.
	 */
	public static ErrorCodes getInstance(int errorcode) {
		for (ErrorCodes er : values()) {
			if(er.errorCode == errorcode)return er;
		}
		return FRMERR_UNKNOWN;
	}

	@Override
	public String toString() {
		// For example, FRMERR_QUEUE_EMPTY renders as "<-201> 当前操作队列为空".
		return "<"+errorCode+"> "+describe;
	}

	public int getCode() {
		return errorCode;
	}

	public String getDescribe() {
		return describe;
	}

}
