/*
 * Checked exception carrying a message and an integer error code that stays 0 unless a constructor
 * sets it. Constructors given an ErrorCodesInf append its toString to the message and copy its
 * getCode; wrapping constructors can inherit the code from a TAException cause.
 */
package cn.torbenia.exceptions;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.inf.ErrorCodesInf;

public class TAException extends Exception {
	private static final long serialVersionUID = 8653012635371289584L;

	private int errorCode = 0;

	public TAException(String message) {
		super(message);
	}

	public TAException(ErrorCodesInf errorCode, String message) {
		super(message + errorCode.toString());
		this.errorCode = errorCode.getCode();
	}
	
	/**
	 * The message is formatted first, then the error code's text is appended.
	 */
	public TAException(ErrorCodesInf errorCode, String format, Object ... parameters) {
		super(String.format(format, parameters) + errorCode.toString());
		this.errorCode = errorCode.getCode();
	}

	public TAException(String format, Object ... parameters) {
		super(String.format(format, parameters));
	}
	
	public TAException(Throwable cause, String format, Object ... parameters) {
		super(String.format(format, parameters), cause);
	}

	/**
	 * Copies the code only when cause is a TAException; any other cause leaves it 0.
	 */
	public TAException(String message, Throwable cause) {
		super(message, cause);
		
		if(cause instanceof TAException) {
			this.errorCode = ((TAException)cause).getErrorCode();
		}
	}

	public TAException(Throwable cause, ErrorCodes errorCodes, String message) {
		super(message, cause);

		this.errorCode = errorCodes.getCode();
	}

	public TAException(String message, TAException e) {
		super(message, e);
		this.errorCode = e.getErrorCode();
	}

	public int getErrorCode() {
		return this.errorCode;
	}
}
