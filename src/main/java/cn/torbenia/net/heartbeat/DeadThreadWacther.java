/*
 * Lazily builds one shared uncaught-exception handler that logs a dying thread's throwable and
 * name through a Logger.
 */
package cn.torbenia.net.heartbeat;

import java.lang.Thread.UncaughtExceptionHandler;

import cn.torbenia.logger.Logger;

public class DeadThreadWacther implements UncaughtExceptionHandler {

	private static DeadThreadWacther instance = null;
	private Logger loggerInstance = null;
	
	/**
	 * Synchronized so only one instance exists; a null logger can be filled by a later non-null
	 * one, but a set logger is never replaced.
	 */
	public static synchronized DeadThreadWacther getInstance(Logger logger) {
		if (DeadThreadWacther.instance == null) {
			DeadThreadWacther.instance = new DeadThreadWacther();
			DeadThreadWacther.instance.loggerInstance = logger;
		}
		if (instance.loggerInstance == null) {
			if (logger != null) {
				instance.loggerInstance = logger;
			}
		}
		return DeadThreadWacther.instance;
	}

	public void uncaughtException(Thread t, Throwable e) {
		// Without a logger the exception is silently dropped.
		if (this.loggerInstance != null) {
			this.loggerInstance.error(e, "UncaughtException found in Thread<%s>, restarting...", new Object[]{t.getName()});
		}
	}

}
