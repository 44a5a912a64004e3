/*
 * STAND-IN for the SJJ1310 device (see StandInHsm): builds one reply body.
 */
package standin;

import java.io.ByteArrayOutputStream;

public class Rep {
	private final int status;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/** A second reply sent on the same connection after this one (NF, A2, PE, JK). */
	Rep then;
	String thenCode;

	private Rep(int status) {
		this.status = status;
	}

	public static Rep ok() {
		return new Rep(StandInHsm.DONE);
	}

	public static Rep status(int status) {
		return new Rep(status);
	}

	public Rep b(byte[] data) {
		out.write(data, 0, data.length);
		return this;
	}

	public Rep s(String text) {
		return b(text.getBytes(Values.LATIN1));
	}

	/** A decimal number of the given width. */
	public Rep n(int width, long value) {
		return s(String.format("%0" + width + "d", value));
	}

	/** An upper-case hex number of the given width. */
	public Rep x(int width, long value) {
		return s(String.format("%0" + width + "X", value));
	}

	/** Upper-case hex text of the bytes. */
	public Rep hex(byte[] data) {
		return s(Values.hex(data));
	}

	/** A 4-digit decimal length of the text, then the text. */
	public Rep lv(String text) {
		return n(4, text.length()).s(text);
	}

	/** A 4-digit decimal length of the bytes, then the bytes. */
	public Rep lvBytes(byte[] data) {
		return n(4, data.length).b(data);
	}

	/** Sends next after this reply, as the response to completion code thenCode (e.g. "NZ"). */
	public Rep then(String code, Rep next) {
		this.then = next;
		this.thenCode = code;
		return this;
	}

	byte[] frame(String rcode) {
		byte[] fields = out.toByteArray();
		byte[] head = (rcode + String.format("%02d", status)).getBytes(Values.LATIN1);
		byte[] all = new byte[head.length + fields.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(fields, 0, all, head.length, fields.length);
		return all;
	}
}
