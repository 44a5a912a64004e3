/*
 * Drives an encryption device over a pool of TCP or TLS client sockets, with a separate HTTP path
 * to a signing service. An initalize overload stores the connection settings and fills the Vector
 * q with TSocket connections. It then queries the device serial, builds the heartbeat frame, runs
 * one heartbeat and may start a daemon monitor thread that runs run(). buffSwap borrows a socket
 * with getSocket, sends a frame built by the subclass hook packageSendMsg, reads a length-prefixed
 * reply and unwraps it with parseRspMsg before putSocket returns the socket. Callers and the
 * monitor thread share q, usedCount and linkNum. putSocket keeps a socket only while pooled plus
 * borrowed stays within linkNum, and repairSockets tops the pool back up to that count.
 */
package cn.torbenia.net;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.heartbeat.DeadThreadWacther;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * 加密机驱动全局接口, 新厂商都需要继承此类
 *
 */
public abstract  class HsmDriver implements Runnable{
	/**
	 * Filled by setSerial from parseGetSerial; it becomes an empty string when the device sends no
	 * reply, and stays null when parsing yields null.
	 */
	public String               serial;
	public String               model;
	private String               host;
	private int                 port;
	protected int                 connTimeout;
	protected int               readTimeout;
	protected int              linkNum;
	protected int				maxParallel;
	protected String protocol;
	protected String cipherSuites;
	/**
	 * In this class it only appears in log text and in the monitor thread name.
	 */
	protected int   hsmNO;

	/**
	 * getSendMsg copies exactly msgHeadLength bytes from msgHead, so both are set together by the
	 * setMsgHead overloads; the tail pair works the same way.
	 */
	public  byte[] msgHead;
	public  byte[] msgTail;

	public  short  msgHeadLength;
	public  short  msgTailLength;

	/**
	 * Number of bytes buffRead reads before calling parseRspLength; it stays 2 unless a
	 * constructor passes another size.
	 */
	protected short lengthHeadSize=2;
	/**
	 * True means fixed pool mode: getSocket never opens a temporary socket when q is empty, and
	 * toString shows linkNum negated.
	 */
	private boolean      ifLockNum = false;
	public  short encodeType = 0;
	/**
	 * Built from packageHeartbeat during initalize; null or empty makes heartBeat mark the socket
	 * valid without any traffic.
	 */
	private byte[] heartbeatPackage;
	public Logger log;
	/**
	 * Set by finalize; the run() loop stops at its next check once this is true.
	 */
	private boolean isExist= false;
	protected String keyStorePWD;

	/* 未使用的计数器 */
	protected class useCount{
		private int cnt = 0;
		public useCount(){}
		public void selfAdd(){cnt++;}
		public void selfSub(){cnt--;}
		public int value(){
			int ret=0;
			synchronized(this){
				ret = this.cnt;
			}
			return ret;
		}
	}

	/**
	 * @param model 加密机型号
	 * @param log 日志对象, 为空时使用默认日志
	 * @param lengthHeadSize 长度头字节数
	 */
	@Deprecated
	public HsmDriver(String model,Logger log,short lengthHeadSize){	
		this.model             = model;
		if( log!=null ){
			this.log = log;
		}else{
			this.log = Logger.getInstance();
		}
		this.lengthHeadSize=lengthHeadSize;	   
	}

	/**
	 * Unlike the deprecated constructors, this one leaves log unassigned, so startStatusCheck
	 * hands a null log to the thread's exception handler.
	 */
	public HsmDriver(String model,short lengthHeadSize){	
		this.model = model;	   
		this.lengthHeadSize=lengthHeadSize;	   
	}

	@Deprecated
	public HsmDriver(String model,Logger log){	
		this.model             = model;
		if( log!=null ){
			this.log = log;
		}else{
			this.log = Logger.getInstance();
		}
		lengthHeadSize=2;	   
	}

	/**
	 * @param host: 加密机IP地址
	 * @param port：端口号
	 * @param socketProtocol: 通讯协议
	 * @param cipherSuites : SSL协议用
	 * @param timeout: 读写超时
	 * @param linkNum：tcp连接加密机的连接数
	 * @param ifHeart：是否启动心跳
	 */
	public void initalize(String host, int port, String socketProtocol, String cipherSuites, int timeout,int linkNum, String ifHeart)
			throws TAException {
		// The host must resolve before any field is stored, so a bad host leaves this driver
		// untouched.
		try {
			InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			throw new TAException(e,ErrorCodes.FRMERR_SOCKET_SERVERPORT, "Cannot find host ["+host+"].");
		}
		this.host = host;
		this.port = port;
		this.protocol= socketProtocol;
		this.cipherSuites = cipherSuites;
		this.connTimeout = timeout;
		this.readTimeout = timeout;
		this.linkNum				 =linkNum;
		this.ifHeart             = ifHeart.equalsIgnoreCase("yes") ;


		// The sign of linkNum picks the mode: 10 gives an elastic pool of ten, where getSocket may
		// add temporary sockets, and -10 gives a fixed pool of ten. Zero leaves q null, so no
		// socket is created and the finally block skips the heartbeat.
		if	  ( linkNum >0 ){
			ifLockNum = false;
			q		  = new Vector<TSocket>(this.linkNum); 
		}else if(linkNum< 0 ){
			this.linkNum *= -1;
			ifLockNum = true;
			q		  = new Vector<TSocket>(this.linkNum); 	
		}

		TSocket  s = null;
		try {
			// 创建socket
			while ( q!=null && q.size()<this.linkNum ) {
				s = new TSocket(protocol, this.cipherSuites, this.host, this.port, connTimeout, readTimeout, KeyManagers, TrustManagers);
				q.addElement(s);
			}
			// The serial query is the first real command sent through the freshly filled pool.
			setSerial();

			this.heartbeatPackage = this.packageHeartbeat();
			isExist =false;
		} catch (TAException e) {
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET, "CreateSocket Failed"); 
		}finally{
			// 打印JVM 提供商信息
			if( TSocket.pvd!=null ) Logger.appendDebug("Using provider <%s>",TSocket.pvd.getInfo());
			// s is the last socket created, so only its TLS suites are logged.
			if ( s!=null && s.tlsSuite!=null ) {
				Logger.appendDebug("SSLSocketFactory suites count=<%d>",s.tlsSuite.length);
				for( String str : s.tlsSuite) {
					Logger.appendDebug(str);
				}
			}

			// Rebuilt here so the heartbeat frame exists even when socket creation failed;
			// heartBeat then lets repairSockets retry filling the pool before the exception leaves
			// this method.
			this.heartbeatPackage = this.packageHeartbeat();
			if( q!=null ){
				heartBeat();
				if( this.ifHeart ){
					startStatusCheck();      // start heartBeat thread;	
				}				
			}
		}
	}

	private URL url                   = null;
	private String httpMethod         = null;
	private String ConnectionType     = null;
	private int timeoutConn           = 0;
	private int timeoutSo             = 0;
	private String charset;
	protected SSLSocketFactory sslSocketFactory = null;
	
	/**
	 * Configures only the HTTP path used by Execute and does not touch the socket pool; a null
	 * charset becomes UTF-8.
	 */
	public void initSignService(URL url ,String method,String ConnectionType,int timeoutConn,int timeoutSo,String charset){
        this.url       = url;
        this.httpMethod= method;
		this.ConnectionType =ConnectionType;
		this.timeoutConn = timeoutConn;
		this.timeoutSo   = timeoutSo;
		this.charset     = charset;
		if(this.charset==null) this.charset  = "UTF-8";
	}
	
	/**
	 * Reads each setting with a type check. A missing or wrongly typed host or port is only logged
	 * and keeps the earlier value. Most other keys fall back to defaults, while cipherSuites and
	 * the key and trust managers change only when present with the right type.
	 */
	private void getArguments( Map<String,Object> arguments){
		Object obj = null;
		obj = arguments.get("host");
		if( !(obj instanceof String) ){
			Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "Cannot find argument [host].");		
		}else{
			this.host = (String) obj;
		}
		
		try {
			InetAddress.getByName(host);
		} catch (UnknownHostException  e) {
			Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "Cannot find host ["+host+"].",e);
		}

		obj = arguments.get("port");
		if( !(obj instanceof Integer) ){
			Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "Cannot find argument [port].");		
		}else{
			this.port = (Integer) obj;
		}
		
		// Absent, or any type other than String or Boolean, enables the heartbeat; a String
		// enables it only when it equals yes, ignoring case.
		obj = arguments.get("ifHeart");
		if( obj==null ){
			this.ifHeart             = true ;
		}
		if( obj instanceof String ){
			this.ifHeart             = ((String)obj).equalsIgnoreCase("yes");
		}else if( obj instanceof Boolean ){
			this.ifHeart             = (Boolean)obj;
		}else{
			this.ifHeart             = true ;
		}
		
		obj = arguments.get("socketProtocol");
		if( !(obj instanceof String) ){
			this.protocol="TCP";
		}else{
			this.protocol = (String) obj;
		}
		
		obj = arguments.get("cipherSuites");
		if( obj instanceof String ){
			this.cipherSuites = (String) obj ;
		}
		
		obj = arguments.get("connTimeout");
		if( !(obj instanceof Integer) ){
			this.connTimeout = Communication.DefaultTimeout;
		}else{
			this.connTimeout = (Integer) obj;
		}
		
		obj = arguments.get("readTimeout");
		if( !(obj instanceof Integer) ){
			this.readTimeout = Communication.DefaultTimeout;
		}else{
			this.readTimeout = (Integer) obj;
		}
		
		obj = arguments.get("linkNum");
		if( !(obj instanceof Integer) ){
			this.linkNum = Communication.DefaultLinkNum;
		}else{
			this.linkNum = (Integer) obj;
		}
		
		// Missing means fixed mode, so getSocket opens no temporary sockets unless the map sets
		// this to false.
		obj = arguments.get("ifStaticLinkNum");
		if( !(obj instanceof Boolean) ){
			ifLockNum = true;
		}else{
			ifLockNum = (Boolean) obj;
		}
		
		obj = arguments.get("maxParallel");
		if( !(obj instanceof Integer) ){
			maxParallel = Communication.DefaultMaxParallel;
		}else{
			maxParallel = (Integer) obj;
		}
		
		obj = arguments.get("argKeyManagers");
		if( obj instanceof KeyManager[] ){
			KeyManagers = (KeyManager[]) obj;
		}
		
		obj = arguments.get("argTrustManagers");
		if( obj instanceof TrustManager[] ){
			TrustManagers = (TrustManager[]) obj;
		}
	}
	
	/**
	 * 初始化 Socket Client模式
	 * @param arguments
	 * @throws TAException 
	 *             {"host":"127.0.0.1"}
	 *             {"port":1111}
	 *             {"socketProtocol":"TCP"}
	 *             {"cipherSuites":""}
	 *             {"connTimeout":6000}
	 *             {"readTimeout":6000}
	 *             {"linkNum":-10}
	 *             {"ifStaticLinkNum":true}
	 *             {"ifHeart":"yes"}
	 *             {"maxParallel":64}
	 *             {"argKeyManagers":KeyManager[]}
	 *             {"argTrustManagers":TrustManagers[]}
	 */
	public void initalize(Map<String,Object> arguments) throws TAException{
		getArguments(arguments);
		
		// Here the mode comes from ifStaticLinkNum rather than the sign, and the pool size is the
		// magnitude of linkNum.
		if( linkNum <0 ) linkNum *= -1;
		// A zero linkNum leaves q null, and the rest of setup then creates no sockets and skips
		// the heartbeat.
		if( linkNum >0 ) q		  = new Vector<TSocket>(linkNum); 

		TSocket s = null;
		try {
			// 创建socket
			while ( q!=null && q.size()<linkNum) {
				s = new TSocket(protocol, cipherSuites, host, port, connTimeout, readTimeout, KeyManagers, TrustManagers);
				q.addElement(s);
			}
			setSerial();

			this.heartbeatPackage = this.packageHeartbeat();
			isExist =false;
		} catch (TAException e) {
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET, "CreateSocket Failed"); 
		}finally{
			// 打印JVM 提供商信息
			if( TSocket.pvd!=null ) Logger.appendDebug("Using provider <%s>",TSocket.pvd.getInfo());
			if ( s!=null && s.tlsSuite!=null ) {
				Logger.appendDebug("SSLSocketFactory suites count=<%d>",s.tlsSuite.length);
				for( String str : s.tlsSuite) {
					Logger.appendDebug(str);
				}
			}

			this.heartbeatPackage = this.packageHeartbeat();
			if( q!=null ){
				heartBeat();
				if( ifHeart ){
					startStatusCheck();      // start heartBeat thread;	
				}				
			}
		}
	}

	private KeyManager[]   KeyManagers=null;
	private TrustManager[] TrustManagers=null;

	/**
	 * SSL连接初始化
	 * @param host
	 * @param port
	 * @param socketProtocol
	 * @param cipherSuites
	 * @param connTimeout
	 * @param readTimeout
	 * @param linkNum
	 * @param KeyManagers
	 * @param TrustManagers
	 * @param ifHeart
	 * @throws TAException
	 */
	public void initalize( String host, int port, 
			String socketProtocol, String cipherSuites,
			int connTimeout, int readTimeout,
			int linkNum, 
			KeyManager[]   KeyManagers,
			TrustManager[] TrustManagers,
			String ifHeart
			)throws TAException{

		// Unlike the first overload, fields are stored before the host lookup, and a failed lookup
		// is only logged, so setup continues and socket creation reports the failure.
		this.host = host;
		this.port = port;
		this.protocol= socketProtocol;
		this.cipherSuites = cipherSuites;
		this.connTimeout = connTimeout;
		this.readTimeout = readTimeout;
		this.linkNum				 = linkNum;
		this.KeyManagers  = KeyManagers;
		this.TrustManagers= TrustManagers;

		try {
			InetAddress.getByName(host);
		} catch (UnknownHostException  e) {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_SERVERPORT, "Cannot find host ["+host+"].",e);
		}

		this.ifHeart             = ifHeart.equalsIgnoreCase("yes") ;

		// Same sign convention as the first overload: a negative count selects the fixed pool of
		// its magnitude.
		if	  ( linkNum >0 ){
			ifLockNum = false;
			q		  = new Vector<TSocket>(this.linkNum); 
		}else if(linkNum< 0 ){
			this.linkNum *= -1;
			ifLockNum = true;
			q		  = new Vector<TSocket>(this.linkNum); 	
		}

		TSocket  s = null;
		try {
			// 创建socket
			while ( q!=null && q.size()<this.linkNum ) {
				s = new TSocket(protocol, this.cipherSuites, this.host, this.port, this.connTimeout, this.readTimeout, this.KeyManagers, this.TrustManagers);
				q.addElement(s);
			}
			setSerial();

			this.heartbeatPackage = this.packageHeartbeat();
			isExist =false;
		} catch (TAException e) {
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET, "CreateSocket Failed"); 
		}finally{
			// 打印JVM 提供商信息
			if( TSocket.pvd!=null ) Logger.appendDebug("Using provider <%s>",TSocket.pvd.getInfo());
			if ( s!=null && s.tlsSuite!=null ) {
				Logger.appendDebug("SSLSocketFactory suites count=<%d>",s.tlsSuite.length);
				for( String str : s.tlsSuite) {
					Logger.appendDebug(str);
				}
			}

			this.heartbeatPackage = this.packageHeartbeat();
			if( q!=null ){
				heartBeat();
				if( this.ifHeart ){
					startStatusCheck();      // start heartBeat thread;	
				}				
			}
		}
	}

	/**
	 * Null clears the head to zero bytes. The length check runs after msgHead is assigned, and
	 * msgHeadLength is updated only when the check passes.
	 */
	public void setMsgHead( String msgHead) throws TAException{
		if( msgHead==null ){
			this.msgHead = new byte[0];
		}else{
			this.msgHead = msgHead.getBytes();
		}
		if( msgHead!=null && msgHead.length()>185) throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "MsgHead ["+msgHead+"] is much too long, MaxLength is 64.") ;
		this.msgHeadLength = (short) (msgHead==null ? 0 : msgHead.length()); 
	}

	public void setMsgTail( String msgTail) throws TAException{
		if( msgTail==null ){
			this.msgTail = new byte[0];
		}else{
			this.msgTail = msgTail.getBytes();	
		}
		if( msgTail!=null && msgTail.length()>64) throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "msgTail ["+msgTail+"] is much too long, MaxLength is 64.") ;
		this.msgTailLength = (short) (msgTail==null ? 0 : msgTail.length()); 
	}

	/**
	 * 64 characters used as the alphabet for random heads and tails.
	 */
	private static final char[] charTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();	

	/**
	 * Fills the head with random characters: each byte is charTable[abs(nextInt) % 64]. A length
	 * of 4 gives four characters from the table. The array is allocated before the range check.
	 */
	public void setMsgHead(int msgHeadLength ) throws TAException{
		this.msgHead = new byte[msgHeadLength];
		Random r = new Random();
		if( msgHeadLength>64) throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "MsgHeadLength ["+msgHeadLength+"] is much too large, MaxLength is 64.") ;
		for(int i=0;i<msgHeadLength;i++){
			this.msgHead[i] = (byte) charTable[Math.abs(r.nextInt())%charTable.length];
		}
		this.msgHeadLength = (short) msgHeadLength;
	}

	/**
	 * Same scheme as the random head, applied to the tail.
	 */
	public void setMsgTail(int msgTailLength ) throws TAException{
		this.msgTail = new byte[msgTailLength];
		Random r = new Random();
		if( msgTailLength>64)  throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "msgTailLength ["+msgTailLength+"] is much too large, MaxLength is 64.") ;
		for(int i=0;i<msgTailLength;i++){
			this.msgTail[i] = (byte) charTable[Math.abs(r.nextInt())%charTable.length];
		}
		this.msgTailLength = (short) msgTailLength;
	}
	/**
	 * Negative values are clamped to 0; the value is stored for subclasses and not read in this
	 * class.
	 */
	public void setEncodeType(int encodeType){
		if (encodeType < 0)
			this.encodeType = (short) 0;
		else
			this.encodeType = (short) encodeType;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	public void finalize(){
		// Raised first so the monitor loop stops. Only sockets sitting in q are closed here, and
		// close errors are ignored; sockets currently borrowed are not reached.
		isExist = true;
		TSocket s = null;

		while ( q.size()!=0 ) {
			try{
				s = q.remove(0);
				s.close();
			}catch(Exception e){
			}
		}
		this.serial                  = null;
		this.model                   = null;
		this.host                    = null;
		this.port                    = 0;
		this.connTimeout             = 0;
		this.readTimeout             = 0;
		this.linkNum                 = 0;
		this.hsmNO                   = 0;

		this.msgHead                 = null;
		this.msgTail                 = null;
		this.msgHeadLength           = 0;
		this.msgTailLength           = 0;
		this.heartbeatPackage        = null;
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}
	/**
	 * 计算长度头
	 * @param dataLength 数据长度
	 * @return
	 */
	protected abstract byte[] calcLengthHead( int dataLength );

	/**
	 * Returns the command that asks the device for its serial; setSerial sends it through
	 * buffSwap.
	 */
	protected abstract byte[] packageGetSerial();

	protected abstract String parseGetSerial(byte[] response);

	/**
	 * buffSwap returns null for a null or empty command, so a subclass without a serial command
	 * ends up with an empty serial and no traffic.
	 */
	protected void setSerial() throws TAException{
		byte[] cmd = packageGetSerial();
		byte[] rsp = buffSwap( cmd );

		if ( rsp==null || rsp.length==0 ) {
			this.serial = new String();
		}else {
			this.serial = parseGetSerial(rsp);
		}

		// A parser that returns null leaves serial null, so getSerial retries later; both buffers
		// are logged to show why.
		if( this.serial ==null ){
			Logger.appendDebug("Message %s",(Object)cmd);
			Logger.appendDebug("Response %s",(Object)rsp);
		}
	}

	/**
	 * 获取加密机序列号
	 * @return 加密机序列号
	 */
	public String getSerial(){
		// Lazily retries the query while serial is null; failures are swallowed, so the result can
		// still be null.
		if( this.serial==null ){
			try {
				setSerial();
			} catch (TAException e) {
			}
		}

		return serial;		  
	}
	/**
	 * 获取加密机型号
	 * @return 加密机型号 
	 */
	public String getModel(){
		return this.model;
	}

	/**
	 * 获取加密机当前状态
	 * @return 心跳检测所记录的hsm当前状态
	 */
	public boolean isHealthy(){
		// Written by heartBeat, so between heartbeats it reflects the last check only.
		return this.status;
	}

	/**
	 * 返回加密机对象的字符串形式，通常用来输出错误信息
	 * @return 加密机信息字符串
	 */
	@Override
	public String toString(){
		return String.format("host=<%s:%d> linkNum=<%d> maxParallel=<%d> connTimeout=<%d> readTimeout=<%d> ifHeart=<%b> monitorThread=<%s>",
				host,port,(ifLockNum?(linkNum*-1):linkNum),maxParallel,connTimeout,readTimeout,ifHeart,(monitorThread==null?"null":monitorThread.getName()));
	}

	/**
	 * Boxed so heartBeat can use it as a lock object.
	 */
	private Boolean status = true;
	private boolean ifHeart = true;

	/**
	 * Tops up the pool, then borrows with timeout 0: one empty poll plus a 1 ms sleep. In elastic
	 * mode getSocket may also open a temporary socket. With no socket available, device health
	 * becomes the result of a second repair attempt.
	 */
	private boolean heartBeat(){
		repairSockets();	
		TSocket s=null;
		try {
			s = getSocket(0);
		} catch (TAException e3) {
		}
		if ( s==null ){
			boolean status = repairSockets();
			synchronized(this.status){
				this.status = status;
				return this.status;
			}
		}

		// With no heartbeat frame configured, a borrowed socket is marked valid without any
		// traffic.
		if ( heartbeatPackage==null || heartbeatPackage.length==0 ){
			s.setValid();
		}else if( s.getStatus() ) {
			byte[] response = null;
			byte[] sendmsg = packageSendMsg(this.heartbeatPackage); 
			try {
				response = s.bufferSwap(sendmsg);
			} catch (Exception e) {
				Logger.appendError(e, "socket <%s> swap failed, cmd<%s>", s.toString(),sendmsg);
				s.setInvalid();
			}
			try {
				// A parse failure turns the response into null, so parseHeartbeat decides on null
				// and the socket is marked invalid if it rejects that.
				if( response !=null ) response = parseRspMsg(response);
			} catch (Exception e) {
				Logger.appendError(e, "socket <%s> is abnormal, response of heartbeat<%s>", s.toString(),response);
				response=null;
			}
			if( !parseHeartbeat(response) ){
				s.setInvalid();
				Logger.appendError("socket <%s> response <%s> abnormal", s.toString(),response);
				putSocket(s);
			}else{
				s.setValid();
				repairSockets();
			}
		}

		// status here is the field again, because the local of the same name exists only in the
		// block above. The socket's status becomes device health, and only a healthy socket is
		// returned here, since the rejected path already called putSocket.
		synchronized(status){
			status = s.getStatus();
			if( status ) putSocket(s);
			return status;
		}
	}

	protected abstract byte[] packageHeartbeat();

	protected abstract boolean parseHeartbeat(byte[] response);

	/**
	 * Lays out length head, msgHead, command and msgTail. For example, a 2-byte length head, a
	 * 4-byte msgHead, a 10-byte command and an empty tail give 16 bytes. calcLengthHead sees only
	 * the command length.
	 */
	protected byte[] getSendMsg(byte[] command){
		if ( command==null ) return null;

		byte[] msg = calcLengthHead(command.length);
		{
			byte[] tmp = new byte[msg.length+msgHeadLength+command.length+msgTailLength];
			int offset=0;
			System.arraycopy(msg, 0, tmp, offset, msg.length);               offset+=msg.length;
			System.arraycopy(msgHead,0, tmp, offset, msgHeadLength)   ;offset+=msgHeadLength;
			System.arraycopy(command,0, tmp, offset, command.length)  ; offset+=command.length;
			System.arraycopy(msgTail,0, tmp, offset, msgTailLength)  ; offset+=msgTailLength;
			msg = tmp;
		}		
		return msg;
	}

	/**
	 * Every outgoing frame in this class goes through this hook, including heartbeat and serial
	 * commands; getSendMsg is a helper it may use.
	 */
	protected abstract byte[] packageSendMsg(byte[] command);

	protected abstract byte[] parseRspMsg(byte[] rsp)throws TAException;

	protected abstract int parseRspLength(byte[] lengthHead)throws TAException;

	private   void buffWrite(TSocket s, byte[] msg)
	throws IOException{
		OutputStream ops =s.getOutputStream();
		if( ops==null )throw new IOException("Faild to get OutputStream.");

		ops.write(msg);
		ops.flush();

	}

	/**
	 * Returns the length head followed by the body. If lengthHeadSize is 2 and parseRspLength
	 * returns 30, the result is 32 bytes. If the stream ends early, the unread part stays
	 * zero-filled.
	 */
	private   byte[] buffRead(TSocket s)
	throws IOException,TAException{
		int rspLength = 0;
		InputStream ips=s.getInputStream();
		byte[] lengthHead = new byte[lengthHeadSize];
		int offset  = 0;
		// Loops because a single read may deliver fewer bytes than asked; end of stream breaks out
		// with a partly filled head.
		while(true){
		    rspLength  = ips.read( lengthHead,offset, lengthHeadSize-offset);
		    if ( rspLength<0 ) break;
		    offset += rspLength;
		    if (offset >= lengthHeadSize) break;
		}
		int cmdLen = parseRspLength(lengthHead);
		byte[] ret = new byte[cmdLen+lengthHeadSize];
		System.arraycopy(lengthHead, 0, ret, 0, lengthHeadSize);
		while( true){
			// offset still equals lengthHeadSize from the first loop, so body bytes land right
			// after the copied head.
			rspLength  = ips.read( ret,offset, ret.length-offset);
			if ( rspLength<0 ) return ret;
			offset += rspLength;
			if (offset >= ret.length) return ret;
		}
	}

	/**
	 * Socket交换信息
	 * @param command 需要发送的数据 客户模式的Socket发送方法
	 * @return
	 */
	public byte[] buffSwap(byte[] command)
	throws TAException{
		// Null or empty commands return null without touching the pool. Otherwise it waits up to
		// readTimeout for a socket.
		if ( command==null || command.length==0 )return null;
		byte[] msg = packageSendMsg( command );
		TSocket s = getSocket( readTimeout);
		if( s==null ) throw new TAException(ErrorCodes.FRMERR_SOCKET_TIMEOUT,"Failed waiting for free socket in HSM<%d %s:%d>",hsmNO,host,port);
		boolean returned = false;
		try {
			buffWrite( s, msg );
			byte[] ret  = buffRead(  s );
			// The socket goes back before parseRspMsg, and returned records that, so a parse
			// failure does not invalidate or return it a second time.
			putSocket(s);
			returned = true;
			return parseRspMsg(ret);
		}catch (IOException e1) {
			String ermsg = String.format("Failed by {%s}",s.toString());
			s.setInvalid();
			putSocket(s);
			Logger.appendError(e1, ermsg);
			throw new TAException( e1,ErrorCodes.FRMERR_SOCKET, ermsg);
		}catch(TAException e){
			String ermsg = String.format("BufferSwap Failed by [%s]",s.toString());
			if( !returned ){
				s.setInvalid();
				putSocket(s);
			}
			Logger.appendError(e, ermsg);
			throw new TAException(e,ermsg) ;
		}
	}

	/**
	 * Server模式的IO均需要超时处理，故提供此接口 ，供给客服端连过来的Socket直接送过来
	 * @param command
	 * @return
	 * @throws TAException
	 */
	public byte[] buffSwap(Socket socket, byte[] command)
	throws TAException{
		// Uses the caller's connected socket once: it is never pooled, counted in usedCount or
		// closed here.
		if ( command==null || command.length==0 ) return null;
		byte[] ret ;
		byte[] msg = packageSendMsg(command);
		TSocket s = null;
		try {
			s  = new TSocket(socket);	
		} catch (SocketException e2) {
			throw new TAException(e2,ErrorCodes.FRMERR_SOCKET,e2.getMessage());
		}
		try {
			buffWrite( s, msg );
			ret  = buffRead(  s );
			return parseRspMsg(ret);
		} catch (IOException e1) {
			String ermsg = String.format("Failed by {%s}",s.toString());
			s.setInvalid();
			Logger.appendError(e1, ermsg);
			throw new TAException( e1,ErrorCodes.FRMERR_SOCKET,ermsg);
		}catch(TAException e){
			String ermsg = String.format("BufferSwap Failed by [%s]",s.toString());
			s.setInvalid();
			Logger.appendError(e, ermsg);
			throw new TAException(e,ermsg);
		}
	}

	/**
	 * 通过HTTP将命令发送到签名服务, 返回应答字符串
	 * @param command
	 * @return
	 * @throws TAException
	 */
	public String Execute(String command) throws TAException{
		// Sends the command as one request body over HttpURLConnection and decodes the whole reply
		// with charset; it does not use the socket pool.
		if( command==null ) return null;
		if( url==null ){
			Logger.appendError("URL create Faild.");
			throw new TAException("URL create Faild.");
		}
		HttpURLConnection httpurlconnection = null;
		// System.setProperty changes these defaults for the whole JVM, not only this connection.
		System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(timeoutConn));
		System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(timeoutSo));
		byte[] cmd = null;
		try {
			cmd = command.getBytes(charset);
		} catch (UnsupportedEncodingException e1) {
			throw new TAException(e1, ErrorCodes.FRMERR_FAILED, "Get cmd buffer Failed.");
		}
		try {
			Logger.appendDebug("value of set RequestMethod Faild.<%s>", "POST");
			httpurlconnection = (HttpURLConnection) url.openConnection();
			if (sslSocketFactory != null && httpurlconnection instanceof HttpsURLConnection)
				((HttpsURLConnection) httpurlconnection).setSSLSocketFactory(sslSocketFactory);
			httpurlconnection.setConnectTimeout(timeoutConn);
			httpurlconnection.setReadTimeout(timeoutSo);
			httpurlconnection.setRequestProperty("Version", " HTTP/1.1");
			httpurlconnection.setRequestProperty("Connection", ConnectionType);
			httpurlconnection.setRequestMethod(httpMethod);
			httpurlconnection.setDoOutput(true);
			httpurlconnection.setUseCaches(false);
			httpurlconnection.connect();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String result = null;
		OutputStream outputstream = null;
		InputStream inputStream = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		Logger.appendDebug("connection with signService <%s>", httpurlconnection.getURL().toString());
		try {
			outputstream = httpurlconnection.getOutputStream();
			outputstream.write(cmd);
			outputstream.flush();
			inputStream = httpurlconnection.getInputStream();
			byte[] content = new byte[1024];
			int length = -1;
			// Reads in 1 KB chunks until read returns 0 or -1, then decodes the collected bytes in
			// one step.
			while( (length = inputStream.read(content)) > 0 ){
				bout.write(content, 0, length);
			}
			content = bout.toByteArray();
			bout.close();
			result = new String(content, charset);
		} catch (IOException e) {
			Logger.appendError(e, "httpURLConnection getOutputStream Faild.");
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET_CONNECT, "httpURLConnection getOutputStream Faild.");
		} finally {
			if( outputstream!=null ){
				try {
					outputstream.close();
				} catch (IOException ioe) {
				}
			}
			if( inputStream!=null ){
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			if( httpurlconnection!=null ){
				httpurlconnection.disconnect();
			}
		}
		return result;
	}

	/**
	 * 从连接池取出一个socket, 建立会话
	 * @return 会话, 取不到socket时返回null
	 */
	public Session openSession(){
		// Borrows with the read timeout; any failure yields null instead of an exception.
		TSocket s = null;
		try {
			s = getSocket(readTimeout);
		} catch (TAException e1) {
		}
		if( s==null ) return null;
		try {
			return new Session(this, s);
		} catch (IOException e) {
			// If Session construction fails, the socket is invalidated and returned, so usedCount
			// stays balanced.
			s.setInvalid();
			putSocket(s);
			return null;
		}
	}

	/**
	 * 归还会话所用socket, 并结束会话
	 * @param s
	 */
	public void closeSession(Session s){
		// Pairs with openSession: putSocket decrements usedCount, so each session must be closed
		// exactly once.
		putSocket(s.socket);
		s.finalize();
	}

	/*
	 * 启动一个检测状态线程，加密机处理
	 */
	private Thread monitorThread=null;
	/**
	 * Creates a new daemon thread running this object's run(), so repeated calls start separate
	 * threads that share monitorThread.
	 */
	private void startStatusCheck(){
		monitorThread = new Thread ( this, "monitorThread-"+hsmNO );
		monitorThread.setUncaughtExceptionHandler(DeadThreadWacther.getInstance(log));
		monitorThread.setDaemon(true);	 
		monitorThread.start();	  
	}

	/**
	 * 维护加密机诊断线程
	 */
	protected void repaireStatusCheck(){

		// A restart happens only when the heartbeat is enabled and the thread is missing or dead.
		if( ifHeart ) {
			if(monitorThread==null || ! monitorThread.isAlive() ){
				startStatusCheck();	
				Logger.appendError("%s Restarted",monitorThread.getName());
			}
		}else{
			Logger.appendError("Device[%d] HeartBeat not setted",hsmNO);
		}
	}

	/**
	 * The timed wait on monitorThread works as a one-second pause; nothing in this class notifies
	 * it. The loop then runs heartBeat about once a second until isExist is set or the thread is
	 * interrupted, logging exceptions and going on.
	 */
	public void run() {
		try { 
			synchronized (monitorThread) {
				monitorThread.wait(1000); 
			}
		} catch (Exception e1) {
			Logger.appendError(e1, "Coutch exception Thread starting...");
		}
		Logger.appendError("HSM[%s UseCount=<%d>]",toString(),usedCount.get());
		while(!isExist&& !monitorThread.isInterrupted() ){
			try { 
				synchronized (monitorThread) {
					monitorThread.wait(1000); 
				}
			} catch (Exception e1) {
				Logger.appendError(e1, "Coutch exception Thread waiting...");
			}
			try{
				heartBeat();
			}catch(Exception e){
				Logger.appendError(e, "Coutch exception in heartBeat.");
			}
		}	
		if( monitorThread.isInterrupted()) {
			Logger.appendDebug("%s Existing by interrupt ...",monitorThread.getName());
			Logger.appendError("%s Existing by interrupt ...",monitorThread.getName());
		}else{
			Logger.appendDebug("%s Existing...",monitorThread.getName());
			Logger.appendError("%s Existing...",monitorThread.getName());
		}
	}

	/**
	 * Vector synchronizes each call, so concurrent remove(0) in getSocket and add in putSocket do
	 * not corrupt the pool.
	 */
	protected Vector<TSocket> q=null;
	/**
	 * Upper bound on the polling pause in getSocket.
	 */
	private final static int maxSleepmillisWhenGetSocket = 10;
	private final String LOCK = "socket_create_lock";
	private AtomicInteger usedCount=new AtomicInteger(0);

	/**
	 * The count check runs before the decrement, so this socket is still counted in usedCount.
	 * With linkNum 10, q holding 3 and usedCount 7, the sum 10 ≤ 10 keeps it. With q holding 4 and
	 * usedCount 8, the sum 12 closes it, which is how temporary sockets are dropped.
	 */
	private void putSocket(TSocket s){		
		if( s==null ) return ;
		if(  null!=q
				&& s.isOK()
				&& q.size()+ ( usedCount.get()) <=linkNum){
			q.add(s);
		}else{
			s.close();
		}

		// Runs even when the socket was closed, since every borrow incremented the count once.
		usedCount.decrementAndGet();

	}

	/**
	 * Polls q until a socket appears or timeout ms pass. Any timeout up to 100 polls every 1 ms.
	 * Above 100 the pause is capped at 10 ms, so 6000 polls every 10 ms.
	 */
	private TSocket getSocket(int timeout) throws TAException{
		// 等待时长与读超时时长成比例关系timeout/10,最短1毫秒，最长10毫秒
		int sleepmillis = 1;
		if(timeout > 100){
			sleepmillis = (timeout / 10) > maxSleepmillisWhenGetSocket ? maxSleepmillisWhenGetSocket : timeout / 10;
		}
		TSocket s = null;
		if ( q != null ) {
			Date d1 = new Date();
			while(null == s) {
				try {
					// Vector.remove(0) on an empty vector throws ArrayIndexOutOfBoundsException,
					// so emptiness is checked and the socket taken in one locked call.
					s = q.remove(0);
				} catch (ArrayIndexOutOfBoundsException aioe) {
					// 无法取到s,即超出数组，说明在此线程竞争过程中取完了q中全部s
					try {
						Thread.sleep(sleepmillis);
					} catch (InterruptedException ex) {
					}
					s = null;
				}
				if(null == s) {
					// With timeout 0, it gives up after the first empty poll and its sleep.
					if(new Date().getTime() - d1.getTime() > timeout) {
						Logger.appendError("Time out when waiting for free socket in HSM[%s UseCount=<%d>]",toString(),usedCount.get());
						break;
					}
				}else{
					break;
				}
			}
		}

		// 即 不等待可用socket（static模式），或 取到socket,或等待超过timeout
		if( s != null ){
			usedCount.addAndGet(1);
			return s;
		}
		else if( !ifLockNum ){
			if( usedCount.get() >= maxParallel && maxParallel > 0 ){//申请的socket数目已超出上限，不再申请
				Logger.appendError(ErrorCodes.FRMERR_SOCKET_OVERTHRESHOLD,"HSM[%s UseCount=<%d>]",toString(),usedCount.get());
				throw new TAException(ErrorCodes.FRMERR_SOCKET_OVERTHRESHOLD,"HSM[%s UseCount=<%d>]",toString(),usedCount.get());
			}
			try {
				s = new TSocket(protocol, cipherSuites, host, port, connTimeout, readTimeout, KeyManagers, TrustManagers);
			} catch (TAException e) {
				Logger.appendError(e, "Create temporary socket Failed.");
			}	
			if( s == null){
			    throw new TAException(ErrorCodes.FRMERR_SOCKET_TIMEOUT,"Failed waiting for free socket in HSM<%d %s:%d>",hsmNO,host,port);
			}else{
				usedCount.addAndGet(1);
			}
		}
		// In fixed mode, a timeout or a null q returns null, which callers treat as no free
		// socket.
		return s;
	}

	private boolean repairSockets(){
		try {
			int count = 0;
			// Creates linkNum minus borrowed minus pooled sockets. For example, 10 - 3 - 5 creates
			// 2. A negative or zero result creates none.
			for(count = linkNum-usedCount.get()-q.size(); count > 0; count--) {
				Logger.appendError("Remain count=%d" ,count);
				TSocket s1 = new TSocket(protocol, cipherSuites, host, port, connTimeout, readTimeout, KeyManagers, TrustManagers);
				q.addElement(s1);
			}
			return true;
		} catch (TAException e) {
			Logger.appendError(e, "CreateSocket Failed: ");			
		}

		return false;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}


}
