/*
 * Declares a device command: building its request buffer from byte arrays or a format string,
 * checking a response, and exposing its codes and name.
 */
package cn.torbenia.common.inf;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;

public interface CommandsInf {
	public Bytes packageBuffer(byte[]...iPara);

	public Bytes packageBuffer(String formatString, Object ... args);
	
	public int checkResponse(byte[] response) throws TAException;
	
	public byte[] getCmdCode();

	public byte[] getRCmdCode();

	public String getCmdName();
}
