/*
 * Abstract base that wires together a Configuration, the static Logger module and a Communication
 * object, and hands out sessions from it. Each constructor loads or takes the configuration,
 * initializes Logger from it, and then asks the subclass to set driverModel. Only after that does
 * it build Communication, which needs the driver model. updateConfigure later swaps the
 * configuration and pushes it to Logger and comm. openSession and closeSession pass straight
 * through to comm.
 */
package cn.torbenia.common.hsm;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Communication;
import cn.torbenia.net.Session;

import javax.naming.ConfigurationException;

public abstract class BaseHardLib {
	/**驱动类型*/
	protected String driverModel;

	/** 通信模块 */
	protected Communication comm;

	/** 日志管理模块 */
	public Logger log;

	/** 硬件加密机 管理配置信息 */
	protected Configuration conf;

	/**
	 * Leaves conf and comm unset. initialize(Configuration) has to run before any session call, or
	 * comm is still null.
	 */
	protected BaseHardLib(){}

	/**
	 * A ConfigurationException from Communication is thrown as a TAException, so the object is not
	 * built with comm still null.
	 */
	protected BaseHardLib(String conf) throws TAException{
		// A load failure is reported with the file name in the message.
		try {
			this.conf = Configuration.getInstance(conf);
		} catch (ConfigurationException e) {
			throw new TAException(e,"Failed to Create configure by file<%s>",conf);
		}

		if(!Logger.initialize(this.conf)){
			throw new TAException("Failed to initialize Logger module.");
		}
		Logger.appendProperties("TassHsmBaseLib-1.3.7");
		// Must come before the Communication constructor, which receives driverModel. It runs
		// inside the base constructor, so the subclass override sees its own fields before their
		// initializers have run.
		setDriverModel();
		try {
			comm = new Communication(driverModel, this.conf);
		} catch (ConfigurationException e1) {
			throw new TAException(e1, ErrorCodes.FRMERR_CONFIG, "Failed by ConfigurationException.");
		}

	}

	protected BaseHardLib(Configuration conf) throws TAException {
		// A null argument leaves conf null, and that null is still handed to Logger.initialize and
		// Communication.
		if (conf != null) {
			this.conf = conf;
		}
		if(!Logger.initialize(this.conf)){
			throw new TAException("Failed to initialize Logger module.");
		}
		Logger.appendProperties("TassHsmBaseLib-1.3.7");
		setDriverModel();
		try {
			comm = new Communication(driverModel, this.conf);
		} catch (ConfigurationException e) {
			throw new TAException(e, ErrorCodes.FRMERR_CONFIG, "Failed by ConfigurationException.");
		}
	}

	protected BaseHardLib(String conf,String password) throws TAException{
		try {
			this.conf = Configuration.getInstance(conf);
		} catch (ConfigurationException e) {
			throw new TAException(e,"Failed to Create configure by file<%s>",conf);
		}

		if(!Logger.initialize(this.conf)){
			throw new TAException("Failed to initialize Logger module.");
		}
		Logger.appendProperties("TassHsmBaseLib-1.3.7");
		setDriverModel();
		try {
			// The password variant reports failure as FRMERR_SOCKET_CREATE, passing on the
			// exception's cause, and logs it first.
			comm = new Communication(driverModel, this.conf,password);
		} catch (ConfigurationException e1) {
			Logger.appendError(e1.getCause(),"Communication Failed.");
			throw new TAException(e1.getCause(), ErrorCodes.FRMERR_SOCKET_CREATE, "Communication Failed.");
		}

	}

	protected BaseHardLib(Configuration conf,String password) throws TAException {
		if (conf != null) {
			this.conf = conf;
		}
		if(!Logger.initialize(this.conf)){
			throw new TAException("Failed to initialize Logger module.");
		}
		Logger.appendProperties("TassHsmBaseLib-1.3.7");
		setDriverModel();
		try {
			comm = new Communication(driverModel, this.conf,password);
		} catch (ConfigurationException e) {
			Logger.appendError(e.getCause(),"Communication Failed.");
			throw new TAException(e.getCause(), ErrorCodes.FRMERR_SOCKET_CREATE, "Communication Failed.");
		}
	}

	/**
	 * Repeats the constructor sequence for objects built with no arguments, but does not call
	 * Logger.appendProperties.
	 */
	public void initialize(Configuration conf) throws TAException {
		this.conf = conf;
		if(!Logger.initialize(this.conf)){
			throw new TAException("Failed to initialize Logger module.");
		}
		setDriverModel();
		try {
			comm = new Communication(driverModel, this.conf);
		} catch (ConfigurationException e) {
			throw new TAException(e.getCause(), ErrorCodes.FRMERR_SOCKET_CREATE, "");
		}
	}
	/**
	 * 更新配置信息
	 * 配置文件名称不能为空
	 * @param configure
	 * @return
	 * @throws TAException
	 */
	public synchronized boolean updateConfigure(String configure)throws TAException {
		// On a load failure it returns false and keeps the previous configuration. Once loading
		// succeeds, conf is replaced before comm is updated, so a comm failure throws with the new
		// configuration already stored.
		try {
			this.conf = Configuration.getInstance(configure);
		} catch (ConfigurationException e) {
			Logger.appendError(e, "Failed to load config info.");
			return false;
		}

		Logger.resetConfigure(conf);
		try {
			comm.updateConfigure(driverModel, conf);
		} catch (ConfigurationException e) {
			Logger.appendError("comm.updateConfigure Faild.");
			throw new TAException("comm.updateConfigure Faild.");
		}
		return true;
	}
	/**
	 * 更新配置信息
	 * 可以为空
	 * 若同时使用配置文件和日志，建议两者一起更新
	 * @param configure
	 * @param log
	 * @return
	 * @throws TAException
	 */
	public synchronized boolean updateConfigure(Configuration configure,Logger log) throws TAException {
		// Null arguments keep the current values. The Logger given here is only stored in the
		// field and is not passed to comm.
		if(configure != null){
			this.conf = configure;
		}
		if(log != null){
			this.log = log;
		}
		try {
			comm.updateConfigure(driverModel, conf);
		} catch (ConfigurationException e) {
			Logger.appendError("comm.updateConfigure Faild.");
			return false;
		}
		return true;
	}

	public Logger getLogInstance(){
		return log;
	}

	public boolean hasMethod(String methodName, Class... prameterTypes){
		try {
			// getMethod sees only public methods, inherited ones included, of the runtime
			// subclass. A SecurityException is reported as absent.
			this.getClass().getMethod(methodName,prameterTypes);
			return true;
		} catch (SecurityException e) {
			return false;
		} catch (NoSuchMethodException e) {
			return false;
		}
		
	}

	/**
	 * 建立连接， 获取连接对象
	 * 
	 * @return
	 */
	public Session openSession() throws TAException{
		// Each session opened here should be handed back through closeSession.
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
		// Shuts down comm first and then the log field.
		comm.finalize();
		log.finalize();
	}

}
