/*
 * Holds one reply to a device command: an int status code and the raw bytes that came after it.
 * The setters store the given array itself and getResult hands back that same array, so a caller
 * that changes it changes the response.
 */
package cn.torbenia.common;

/**
 * What Driver.sendCommand got back: the response status and the data after it.
 */
public class HsmCommonResponse {
	private int code;
	private byte[] result;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public byte[] getResult() {
		return result;
	}

	public void setResult(byte[] result) {
		this.result = result;
	}
}
