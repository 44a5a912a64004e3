/*
 * STAND-IN for the SJJ1310 device (see StandInHsm): a cursor over one request's fields.
 */
package standin;

import java.util.Arrays;

public class Req {
	public final StandInHsm hsm;
	/** The whole request body, command code included. */
	public final byte[] body;
	public final String code;
	private int pos = 2;

	Req(StandInHsm hsm, byte[] body) {
		this.hsm = hsm;
		this.body = body;
		this.code = new String(body, 0, 2, Values.LATIN1);
	}

	public int left() {
		return body.length - pos;
	}

	public boolean more() {
		return pos < body.length;
	}

	public byte[] bytes(int n) {
		if (n < 0 || n > left())
			throw new IllegalArgumentException("short request");
		byte[] out = Arrays.copyOfRange(body, pos, pos + n);
		pos += n;
		return out;
	}

	public String str(int n) {
		return new String(bytes(n), Values.LATIN1);
	}

	/** The next n characters without moving on. */
	public String peek(int n) {
		return new String(body, pos, Math.min(n, left()), Values.LATIN1);
	}

	/** n decimal digits. */
	public int num(int n) {
		return Integer.parseInt(str(n).trim());
	}

	/** n hex digits. */
	public int hexNum(int n) {
		return Integer.parseInt(str(n).trim(), 16);
	}

	/** A 4-digit decimal length, then that many bytes. */
	public byte[] lv() {
		return bytes(num(4));
	}

	/** Hex text of n characters, as bytes. */
	public byte[] hex(int n) {
		return Values.unhex(str(n));
	}

	public byte[] rest() {
		return bytes(left());
	}

	public String restStr() {
		return new String(rest(), Values.LATIN1);
	}

	/**
	 * A key field as KeyUtil.getKey writes it: "K" and 4 digits for an index, or a cipher led by
	 * its flag letter (KeyUtil.keyAlg gives the byte length), or plain hex of the given length in
	 * characters when no flag leads it.
	 */
	public String key(int plainHexLength) {
		char c = peek(1).charAt(0);
		if (c == 'K' && peek(5).substring(1).matches("[0-9]{4}"))
			return str(5);
		int len = Values.flagLength(c);
		if (len > 0)
			return str(1 + len * 2);
		return str(plainHexLength);
	}

	/** A key field whose plain form is 32 hex characters. */
	public String key() {
		return key(32);
	}

	/** A key field, "K" and an index standing for the cipher stored there (KeyCommands). */
	public String storedKey() {
		return KeyCommands.lmkCipher(this, key());
	}
}
