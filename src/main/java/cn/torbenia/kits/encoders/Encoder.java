/*
 * Contract for a reversible byte codec: each method writes its output to the given stream and
 * returns an int.
 */
package cn.torbenia.kits.encoders;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder {

	public int encode(byte[] plain, int offset, int len, OutputStream output)
			throws IOException;

	public int decode(byte[] encoded, int offset, int len, OutputStream output)
			throws IOException;

	public int decode(String encoded, OutputStream output) throws IOException;

}
