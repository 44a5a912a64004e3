/*
 * Process-wide logger whose state is all static. initialize or resetConfigure reads the LOGGER
 * section of a Configuration (max length in KB, backup count, path, and which of "error" and
 * "debug" the logsw item lists) and opens a NoteQueue into taRecord_Error.log or
 * taRecord_Debug.log for each level listed. Each logging method builds one line with messageFormat
 * and offers it to the matching queue, doing nothing when that queue is not open. getInstance
 * makes the singleton and runs initialize once; later configurations go through resetConfigure.
 */
package cn.torbenia.logger;

import cn.torbenia.common.inf.ErrorCodesInf;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.kits.Forms;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.IllegalFormatException;

import javax.naming.ConfigurationException;

public class Logger {
	/**
	 * Singleton from getInstance; noteProperties goes through it, and finalize clears it.
	 */
	private static Logger log = null;

	/**
	 * Makes initialize one-shot: it is set even when no queue opened and is never cleared, so
	 * reconfiguring needs resetConfigure.
	 */
	private static boolean isInitalized = false;

	private static final String formate = "yyyy-MM-dd HH:mm:ss ";

	/**
	 * Holds the error and debug queues; a null queue field turns that level off.
	 */
	private static LogSW logsw = null;

	private static final String cfgDomain = "LOGGER";
	private static final String cfgItemMaxFileLength = "MaxFileLength";
	private static final String cfgItemLogPath = "logPath";
	private static final String cfgItemLogSW = "logsw";
	private static final String cfgItemBackupNum = "BackupNum";

	private static final String cfgKeyWordError = "error";
	private static final String cfgKeyWordDebug = "debug";

	/**
	 * 160 MiB; a configured MaxFileLength is in KB, so it is multiplied by 1024.
	 */
	private static final int defaultMaxFileLength = 1024 * 1024 * 160;
	private static final int defaultBackupFileNum = 6;

	private static int maxFileLength = defaultMaxFileLength;
	private static int backupFileNum = defaultBackupFileNum;

	private static String filePath = "";
	
	private static final String fileError = "taRecord_Error.log";
	private static final String fileDebug = "taRecord_Debug.log";	
	

	public static synchronized boolean initialize(Configuration conf) {
		if (isInitalized)
			return isInitalized;

		if (logsw == null) {
			logsw = new LogSW();
			
			filePath = null;
		}
		// A null conf keeps the default length and backup count and opens no queue, so logging
		// stays off until resetConfigure.
		if (conf == null) 
			Logger.maxFileLength = Logger.defaultMaxFileLength;
		else { 
			try {
				// On ConfigurationException the default applies; a value of 2048 becomes 2097152
				// bytes.
				Logger.maxFileLength = conf.getValueInt(cfgDomain, cfgItemMaxFileLength) * 1024;
			} catch(ConfigurationException e) {
				Logger.maxFileLength = Logger.defaultMaxFileLength;
			}
			
			Logger.backupFileNum = conf.getValueInt(cfgDomain, cfgItemBackupNum, defaultBackupFileNum);
			
			try {
				Logger.filePath = conf.getValue(cfgDomain, cfgItemLogPath);

			} catch (ConfigurationException e) {
				Logger.filePath = null;
			} 
		}

		// Without a configured path, logs go to the decoded classpath root, or to ./ if resolving
		// or decoding it throws.
		if (Logger.filePath == null || Logger.filePath.equals("")) {
			try {
				Logger.filePath =  URLDecoder.decode(Logger.class.getResource("/").getPath(), "UTF-8");
			} catch(Exception e1) {
				Logger.filePath = "./";
			}			
		}
		Logger.filePath.replace("\\", "/");
		if(Logger.filePath.lastIndexOf("/") < Logger.filePath.length()) {
			Logger.filePath += "/";
		}

		// A queue opens only for a level that the logsw item lists.
		if (conf != null && conf.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordError))
			logsw.errorQ = NoteQueue.getInstance(cfgKeyWordError, Logger.filePath + fileError, Logger.maxFileLength, Logger.backupFileNum);

		if (conf != null && conf.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordDebug))
			logsw.debugQ = NoteQueue.getInstance(cfgKeyWordDebug, Logger.filePath + fileDebug, Logger.maxFileLength, Logger.backupFileNum);

		Logger.isInitalized = true;

		return Logger.isInitalized;
	}

	/**
	 * Only the first call creates the instance and applies its conf; later calls return the same
	 * object and ignore conf.
	 */
	public static synchronized Logger getInstance(Configuration conf) {

		if (Logger.log == null) {
			Logger.log = new Logger();

			Logger.initialize(conf);
			return Logger.log;
		}

		return Logger.log;
	}

	public static synchronized Logger getInstance() {
		return Logger.getInstance(null);
	}

	/**
	 * Writes the JVM system properties to both levels; it goes through log, so getInstance must
	 * have run first or a NullPointerException follows.
	 */
	public static void noteProperties() {
		Properties properties = System.getProperties();

		Logger.log.debug(properties.toString());
		Logger.log.error(properties.toString());
	}

	/**
	 * Reconfigures whatever isInitalized says; conf must not be null. The new settings are
	 * computed in locals and then published together. Each existing queue is detached and
	 * finalized, a new one opens only if its level is still listed, and the system properties are
	 * logged last.
	 */
	public static synchronized void resetConfigure(Configuration conf) {
		if (logsw == null)
			logsw = new LogSW();

		int maxFileLength = 0;
		
		int backupFileNum = 0;
		
		String filePath = null;

		try {
			maxFileLength = conf.getValueInt(cfgDomain, cfgItemMaxFileLength) * 1024;
		} catch(ConfigurationException e) {
			maxFileLength = Logger.defaultMaxFileLength;
		}

		backupFileNum = conf.getValueInt(cfgDomain, cfgItemBackupNum, defaultBackupFileNum);

		try {
			filePath = conf.getValue(cfgDomain, cfgItemLogPath);
		} catch (ConfigurationException e) {
			filePath = null;
		}		

		if (filePath == null || filePath.equals("")) {
			try {
				filePath =  URLDecoder.decode(Logger.class.getResource("/").getPath(), "UTF-8");
			} catch(Exception e1) {
				filePath = "./";
			}
		}
		
		filePath.replace("\\", "/");
		if(filePath.lastIndexOf("/") < filePath.length() - 1) {
			filePath += "/";
		}


		boolean b = false;
		Logger.maxFileLength = maxFileLength;
		Logger.backupFileNum = backupFileNum;
		Logger.filePath = filePath;

		b = conf.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordError);
		if (logsw.errorQ != null) {
			NoteQueue tmpQ = logsw.errorQ;

			// The field is nulled before finalize, so logging calls that test it afterwards skip
			// the level.
			logsw.errorQ = null;

			tmpQ.finalize();
		}
		if (b)
			logsw.errorQ = NoteQueue.getInstance(cfgKeyWordError, Logger.filePath + fileError,
					Logger.maxFileLength, Logger.backupFileNum);

		b = conf.existValue(cfgDomain, cfgItemLogSW, cfgKeyWordDebug);
		if (logsw.debugQ != null) {

			NoteQueue tmpQ = logsw.debugQ;

			logsw.debugQ = null;

			tmpQ.finalize();
		}
		if (b)
			logsw.debugQ = NoteQueue.getInstance(cfgKeyWordDebug, Logger.filePath + fileDebug,
					Logger.maxFileLength, Logger.backupFileNum);

		Logger.noteProperties();
	}

	public synchronized void updateConfigure(Configuration conf) {
		if (logsw == null) {
			logsw = new LogSW();
		}

		Logger.resetConfigure(conf);
	}

	/**
	 * Clears the singleton so the next getInstance builds a new one; its initialize returns at
	 * once because isInitalized stays true, so the existing queues carry on.
	 */
	@Override
	public void finalize() {
		Logger.log = null;
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}

	/**
	 * stack[0] is this method, so stack[1] is the caller whose class and method name are printed.
	 */
	public static void printMethodInfo() {
		StackTraceElement[] stack = (new Throwable()).getStackTrace();

		System.out.println(stack[1].getClassName());
		System.out.println(stack[1].getMethodName());
	}

	/**
	 * The class and method come from stack[1], so the line names whoever called this method
	 * directly; a wrapper around it would name the wrapper.
	 */
	public void error(int errorCode, String formater, Object... args) {
		if (Logger.logsw != null && Logger.logsw != null
				&& Logger.logsw.errorQ != null) {
			StackTraceElement[] stack = (new Throwable()).getStackTrace();

			Logger.logsw.errorQ.offer(messageFormat("ERROR[" + errorCode + "] ",
					stack[1].getClassName(), stack[1].getMethodName(),
					formater, args));
		}
	}

	public static void appendError(int errorCode, String formater,
			Object... args) {
		if (Logger.logsw != null && Logger.logsw != null
				&& Logger.logsw.errorQ != null) {
			StackTraceElement[] stack = (new Throwable()).getStackTrace();

			Logger.logsw.errorQ.offer(messageFormat("ERROR[" + errorCode + "] ",
					stack[1].getClassName(), stack[1].getMethodName(),
					formater, args));
		}
	}

	/**
	 * A null errorCode throws NullPointerException when the error level is on.
	 */
	public void error(ErrorCodesInf errorCode, String formater, Object... args) {
		if (Logger.logsw != null && Logger.logsw != null
				&& Logger.logsw.errorQ != null) {
			StackTraceElement[] stack = (new Throwable()).getStackTrace();

			Logger.logsw.errorQ
					.offer(messageFormat("ERROR[" + errorCode.toString()
							+ "] ", stack[1].getClassName(),
							stack[1].getMethodName(), formater, args));
		}
	}

	public static void appendError(ErrorCodesInf errorCode, String formater,
			Object... args) {
		if (Logger.logsw != null && Logger.logsw != null
				&& Logger.logsw.errorQ != null) {
			StackTraceElement[] stack = (new Throwable()).getStackTrace();

			Logger.logsw.errorQ
					.offer(messageFormat("ERROR[" + errorCode.toString()
							+ "] ", stack[1].getClassName(),
							stack[1].getMethodName(), formater, args));
		}
	}

	public void error(String formater, Object... args) {
		if (Logger.logsw != null && Logger.logsw.errorQ != null) {

			StackTraceElement[] stack = (new Throwable()).getStackTrace();

			Logger.logsw.errorQ.offer(messageFormat("ERROR ",
					stack[1].getClassName(), stack[1].getMethodName(), formater,
					args));
		}
	}

	public static void appendError(String formater, Object... args) {
		if (Logger.logsw != null && Logger.logsw.errorQ != null) {

			StackTraceElement[] stack = (new Throwable()).getStackTrace();

			Logger.logsw.errorQ.offer(messageFormat("ERROR ",
					stack[1].getClassName(), stack[1].getMethodName(), formater,
					args));
		}
	}

	/**
	 * With an empty tag, class and method, the prefix reads time, then <thread>, then ":, "; the
	 * same line goes to both queues.
	 */
	public static void appendProperties(String formater, Object... args) {
		String msg = messageFormat("", "", "", formater, args);

		if (Logger.logsw != null && Logger.logsw.errorQ != null)
			Logger.logsw.errorQ.offer(msg);

		if (Logger.logsw != null && Logger.logsw.debugQ != null)
			Logger.logsw.debugQ.offer(msg);
	}

	/**
	 * After the formatted line, cause and every nested getCause follow, one toString per line,
	 * outermost first; cause must not be null.
	 */
	public void error(Throwable cause, String formater, Object... args) {
		if (Logger.logsw != null && Logger.logsw.errorQ != null) {
			StackTraceElement[] stack = (new Throwable()).getStackTrace();
			Throwable basecause = null;

			String msg = messageFormat("ERROR ", stack[1].getClassName(),
					stack[1].getMethodName(), formater, args);

			msg += cause.toString() + "\n";

			basecause = cause;
			while (basecause.getCause() != null) {
				basecause = basecause.getCause();
				msg += basecause.toString() + "\n";
			}

			Logger.logsw.errorQ.offer(msg);
		}

	}

	public static void appendError(Throwable cause, String formater,
			Object... args) {
		if (Logger.logsw != null && Logger.logsw.errorQ != null) {
			StackTraceElement[] stack = (new Throwable()).getStackTrace();
			Throwable basecause = null;

			String msg = messageFormat("ERROR ", stack[1].getClassName(),
					stack[1].getMethodName(), formater, args);

			msg += cause.toString() + "\n";

			basecause = cause;
			while (basecause.getCause() != null) {
				basecause = basecause.getCause();
				msg += basecause.toString() + "\n";
			}

			Logger.logsw.errorQ.offer(msg);
		}

	}

	public void debug(String formater, Object... args) {
		if (Logger.logsw != null && Logger.logsw.debugQ != null) {

			StackTraceElement[] stack = (new Throwable()).getStackTrace();

			Logger.logsw.debugQ.offer(messageFormat("DEBUG  ",
					stack[1].getClassName(), stack[1].getMethodName(), formater,
					args));
		}

	}

	public static void appendDebug(String formater, Object... args) {
		if (Logger.logsw != null && Logger.logsw.debugQ != null) {

			StackTraceElement[] stack = (new Throwable()).getStackTrace();

			Logger.logsw.debugQ.offer(messageFormat("DEBUG  ",
					stack[1].getClassName(), stack[1].getMethodName(), formater,
					args));
		}

	}

	/**
	 * Builds "date <thread> genre class:method, ", appends formater, and rewrites the text so that
	 * its specifiers and args line up before String.format. If String.format still raises
	 * IllegalFormatException, the unformatted text is returned.
	 */
	private static String messageFormat(String genre, String className,
			String method, String formater, Object... args) {

		StringBuilder sbMessage = new StringBuilder(256);

		String newForm = null;

		int idx = 0;
		int offset = 0;

		sbMessage.append(Logger.getDate());

		sbMessage.append("<");
		sbMessage.append(Thread.currentThread().getName());
		sbMessage.append("> ");

		sbMessage.append(genre);

		sbMessage.append(className);
		sbMessage.append(":");
		sbMessage.append(method);
		sbMessage.append(", ");

		// escape '%' in the prefix so it is not taken as a format specifier
		idx = 0;
		while ((idx = sbMessage.indexOf("%", idx)) >= 0) {
			// A % followed by another is an escaped pair and is skipped whole; the prefix always
			// ends in ", ", so idx + 1 stays in range.
			if (sbMessage.charAt(idx + 1) == '%') {
				idx += 2;

				continue;
			}
			sbMessage.insert(idx, '%');
			idx += 2;
		}

		sbMessage.append(formater);

		// idx is -1 after the first loop and indexOf treats that as 0, so this scan restarts at
		// the beginning, passing over the prefix pairs as %%. Each lone % takes the next argument
		// in order.
		while ((idx = sbMessage.indexOf("%", idx)) >= 0) {

			if (sbMessage.length() > idx + 1
					&& sbMessage.charAt(idx + 1) == '%') {
				idx += 2;

				continue;
			}
			// A specifier with no argument left, or a trailing %, is doubled into %%, so it prints
			// literally instead of making format throw.
			if (offset >= args.length || sbMessage.length() <= idx + 1) {
				sbMessage.insert(idx, '%');
				idx += 2;

				continue;
			}
			// Stepping idx past the % only makes the next search start at the conversion
			// character. Any character after % other than s, a flag or width included, still uses
			// up one argument. Example: "id=%s n=%d" with one byte[] argument turns that argument
			// into hex text, and %d, left without an argument, prints literally.
			switch (sbMessage.charAt(idx + 1)) {
			case 's':
				// This replaces the element in args itself, so an array the caller passed as
				// varargs changes too.
				if (args[offset] instanceof byte[])
					args[offset] = "[HEX:"
							+ Forms.byteToHexString((byte[]) args[offset]) + "]";
				offset++;
				idx++;
				break;
			default:
				offset++;
				idx++;
				break;
			}

		}

		// Every entry ends in CRLF before a queue sees it.
		sbMessage.append("\r\n");

		newForm = sbMessage.toString();

		try {

			return String.format(newForm, args);

		} catch (IllegalFormatException e) {
			return newForm;
		}
	}

	private static SimpleDateFormat dateFormat = new SimpleDateFormat(formate);

	static String getDate() {

		// SimpleDateFormat is not thread-safe, so the shared instance is used only under its own
		// lock.
		synchronized (dateFormat) {
			return dateFormat.format(new Date());
		}
	}
}
