/*
 * STAND-IN for the SJJ1310 device (see StandInHsm): the handlers of one command group.
 * Symmetric encryption (S3 S4 S5 SW Q4 I3 I4 D3 D4 T2 T3 LA LB XA..XF E0) and MAC (S0 D0 D1 S6
 * MQ MU UQ MS MA MC PH). Encrypt and decrypt are the same keystream XOR under the key field, so
 * they round-trip; MACs, tags and check data are cut from the digest of key and data.
 */
package standin;

public class CipherCommands {

	static void register(StandInHsm hsm) {
		// S3, S4, Q4: encFlag, keyType, key, factors, 4-hex length, data, IV; reply length + data.
		hsm.on("S3", r -> xorData(r, head(r)));
		hsm.on("S4", r -> xorData(r, head(r)));
		hsm.on("Q4", r -> xorData(r, head(r)));
		// I3 adds one key-version byte; an empty I3 (isSupportI3I4) cannot be walked and gets 15.
		hsm.on("I3", r -> {
			String k = head(r);
			return xorData(r, k).b(new byte[] { keyVersion(k) });
		});
		// I4 carries a 2-digit key version after the key, and "P" + outDate after the IV.
		hsm.on("I4", r -> {
			String k = head(r);
			r.num(2);
			return xorData(r, k);
		});
		// SW: "0" encrypt / "1" decrypt, the S3 header, a 2-digit count, then 4-hex-length blocks.
		hsm.on("SW", r -> {
			r.str(1);
			String k = head(r);
			factors(r);
			Rep rep = Rep.ok();
			for (int i = r.num(2); i > 0; i--) {
				byte[] b = r.bytes(r.hexNum(4));
				rep.x(4, b.length).b(Values.xor(k, b));
			}
			return rep;
		});
		// S5: source block with an IV of unstated width, target block, then length and data.
		hsm.on("S5", r -> {
			for (int w : new int[] { 0, 16, 32 }) {
				try {
					Rep rep = transform(copy(r), w);
					if (rep != null)
						return rep;
				} catch (RuntimeException e) {
					// not this IV width
				}
			}
			return Rep.status(StandInHsm.INVALID);
		});
		// D3, D4: hex data with a byte count; reply byte count and hex.
		hsm.on("D3", r -> dCrypt(r));
		hsm.on("D4", r -> dCrypt(r));
		// XA/XD: VD over key, random and data; XB/XE (fixed 32-char IV) and XC/XF: data XOR key.
		hsm.on("XA", r -> {
			r.str(5);
			String k = r.key();
			return Rep.ok().n(4, 16).s(vd(k, xlv(r), xlv(r)));
		});
		hsm.on("XD", r -> {
			r.str(5);
			String k = r.key();
			String vd = vd(k, xlv(r), xlv(r));
			return Values.verify(vd.getBytes(Values.LATIN1), r.str(r.num(4) * 2).toUpperCase().getBytes(Values.LATIN1));
		});
		hsm.on("XB", r -> xCrypt(r, true));
		hsm.on("XE", r -> xCrypt(r, true));
		hsm.on("XC", r -> xCrypt(r, false));
		hsm.on("XF", r -> xCrypt(r, false));
		// E0: one flag digit, 3-hex byte count, data in the writeOunt form, next IV for chained CBC.
		hsm.on("E0", r -> {
			int flag = r.num(1);
			r.str(1);
			int alg = r.num(1);
			r.str(1);
			String k = r.key();
			int in = r.num(1), out = r.num(1);
			skip(r, 3, 16, in + 1, 0);
			int n = r.hexNum(3);
			byte[] d = r.bytes(n * (in + 1));
			byte[] x = Values.xor(k, in == 1 ? Values.unhex(new String(d, Values.LATIN1)) : d);
			Rep rep = Rep.ok().n(1, flag).x(3, n).b(out == 1 ? Values.hex(x).getBytes(Values.LATIN1) : x);
			// This next IV is a digest of the key and the output. In CBC chaining the next IV is
			// the last cipher block, so the value here will not equal one a caller derives from
			// the data itself.
			return alg == 2 && (flag == 1 || flag == 2) ? rep.s(Values.hex(32, "E0iv", k, x)) : rep;
		});
		// T2/T3: 4-digit lengths, iv and aad as hex with byte counts, then tag length (and tag).
		hsm.on("T2", r -> {
			String k = tHead(r);
			byte[] c = Values.xor(k, r.lv());
			String iv = r.str(r.num(4) * 2), aad = r.str(r.num(4) * 2);
			return Rep.ok().n(4, c.length).b(c).hex(tag(r.num(2), k, iv, aad, c));
		});
		hsm.on("T3", r -> {
			String k = tHead(r);
			byte[] c = r.lv();
			String iv = r.str(r.num(4) * 2), aad = r.str(r.num(4) * 2), t = r.str(r.num(2) * 2);
			if (!Values.hex(tag(t.length() / 2, k, iv, aad, c)).equalsIgnoreCase(t))
				return Rep.status(StandInHsm.MISMATCH);
			return Rep.ok().n(4, c.length).b(Values.xor(k, c));
		});
		// LA: cipher (alg 1, 2), generated IV (ivType 1), tag (alg 0 GMAC over the data, 1).
		hsm.on("LA", r -> {
			String k = lHead(r);
			byte[] d = r.bytes(r.hexNum(4));
			int alg = r.num(1), gen = r.num(1), ivLen = r.hexNum(4);
			String iv = gen == 0 ? r.str(ivLen * 2) : Values.hex(Values.random(ivLen));
			byte[] aad = r.num(1) == 1 ? r.lv() : new byte[0], c = Values.xor(k, d);
			Rep rep = alg == 0 ? Rep.ok() : Rep.ok().x(4, c.length).b(c);
			if (gen == 1)
				rep.s(iv);
			return alg == 2 ? rep : rep.hex(tag(r.hexNum(2), k, iv, aad, alg == 0 ? d : c));
		});
		hsm.on("LB", r -> {
			String k = lHead(r);
			byte[] c = r.bytes(r.hexNum(4));
			int alg = r.num(1);
			String iv = r.str(r.hexNum(4) * 2);
			byte[] aad = r.num(1) == 1 ? r.lv() : new byte[0];
			if (alg != 2 && !Values.hex(tag(r.hexNum(2), k, iv, aad, c)).equalsIgnoreCase(r.restStr()))
				return Rep.status(StandInHsm.MISMATCH);
			return alg == 0 ? Rep.ok() : Rep.ok().x(4, c.length).b(Values.xor(k, c));
		});

		// S0 (GenMAC_S0, symmCalculateMac): raw data; the MAC's byte length is set by valueType.
		hsm.on("S0", r -> {
			r.str(2);
			int m = macLen(r.num(2));
			r.str(3);
			String k = r.key();
			skip(r, 4, 16, 1, 0, 16, 32);
			return Rep.ok().hex(mac(m, k, r.bytes(r.hexNum(4))));
		});
		// D0 and D1: hex data; D1 recomputes the MAC that ends the request.
		hsm.on("D0", r -> {
			r.str(2);
			int m = macLen(r.num(2));
			String k = dHead(r);
			return Rep.ok().hex(mac(m, k, r.hex(r.hexNum(4) * 2)));
		});
		hsm.on("D1", r -> {
			r.str(2);
			int m = macLen(r.num(2));
			String k = dHead(r);
			byte[] d = r.hex(r.hexNum(4) * 2);
			String rest = r.restStr();
			return Values.verify(mac(m, k, d), Values.unhex(rest.substring(rest.length() - m * 2)));
		});
		// S6: MAC over key and the rest, then the key's 16-char check value.
		hsm.on("S6", r -> {
			r.str(2);
			int m = macLen(r.num(2));
			r.str(3);
			String k = r.key();
			return Rep.ok().hex(Values.cut(m, "S6", k, r.rest())).s(Values.checkValue(k));
		});
		// MQ: raw MAC bytes, 16 for flags 1 and 2 (chained), else 8. MU, UQ: 16 hex. MS: 64 hex.
		hsm.on("MQ", r -> {
			int f = r.num(1);
			String k = r.key();
			return Rep.ok().b(Values.cut(f == 1 || f == 2 ? 16 : 8, "MQ", k, r.rest()));
		});
		hsm.on("MU", r -> {
			r.str(4);
			String k = r.key();
			return Rep.ok().s(Values.hex(16, "MU", k, r.rest()));
		});
		hsm.on("UQ", r -> {
			r.str(1);
			String k = r.key();
			return Rep.ok().s(Values.hex(16, "UQ", k, r.rest()));
		});
		hsm.on("MS", r -> {
			r.str(4);
			String k = r.key();
			return Rep.ok().s(Values.hex(64, "MS", k, r.rest()));
		});
		// MA: 8-char MAC of key and raw data; MC checks the 8-char MAC that follows the key.
		hsm.on("MA", r -> {
			String k = r.key();
			return Rep.ok().s(Values.hex(8, "MA", k, r.rest()));
		});
		hsm.on("MC", r -> {
			String k = r.key();
			byte[] given = r.str(8).toUpperCase().getBytes(Values.LATIN1);
			return Values.verify(Values.hex(8, "MA", k, r.rest()).getBytes(Values.LATIN1), given);
		});
		// PH: the hash as a key cipher of the trailing key flag (16 hex when the flag has no
		// 16- or 24-byte cipher), then its check value.
		hsm.on("PH", r -> {
			r.str(5);
			String k = r.key();
			byte[] rest = r.rest();
			char flag = (char) rest[rest.length - 1];
			int n = Values.flagLength(flag);
			String ph = n == 16 || n == 24 ? Values.keyCipher(flag, "PH", k, rest) : Values.hex(16, "PH", k, rest);
			return Rep.ok().s(ph).s(Values.checkValue(ph));
		});
	}

	/** A copy of r at r's position. */
	static Req copy(Req r) {
		Req c = new Req(r.hsm, r.body);
		c.bytes(r.body.length - r.left() - 2);
		return c;
	}

	/**
	 * Skips a field of unstated width up to the length field (digits in radix, counting units of
	 * mult bytes) whose data leaves exactly one of tails bytes; returns the skipped text.
	 */
	static String skip(Req r, int digits, int radix, int mult, int... tails) {
		String s = r.peek(r.left());
		for (int w = 0; w + digits <= s.length(); w++) {
			try {
				int n = Integer.parseInt(s.substring(w, w + digits), radix);
				for (int t : tails)
					if (n >= 0 && s.length() == w + digits + n * mult + t)
						return r.str(w);
			} catch (NumberFormatException e) {
				// not a length field here
			}
		}
		throw new IllegalArgumentException("no length field");
	}

	/** encFlag (2 hex) and keyType (3), then the key field. */
	static String head(Req r) {
		r.str(5);
		return r.key();
	}

	/** Derive count (2 hex) and 32-char factors, session flag (2 hex) and factor, padding. */
	static void factors(Req r) {
		r.str(r.hexNum(2) * 32);
		int s = r.hexNum(2);
		r.str(s == 1 ? 16 : s == 2 || s == 5 ? 32 : 0);
		r.str(2);
	}

	/** Factors, then a 4-hex length and the data: reply the length and the data XOR key. */
	static Rep xorData(Req r, String key) {
		factors(r);
		byte[] d = r.bytes(r.hexNum(4));
		return Rep.ok().x(4, d.length).b(Values.xor(key, d));
	}

	static byte keyVersion(String key) {
		return (byte) (Values.cut(1, "KV", key)[0] & 0x1F);
	}

	/** S5 with a source IV of w characters: decrypt under the source key, encrypt under target. */
	static Rep transform(Req r, int w) {
		boolean iv = r.hexNum(2) != 0;
		r.str(3);
		String src = r.key();
		factors(r);
		if (iv != (w > 0))
			return null;
		r.str(w);
		String dst = head(r);
		factors(r);
		skip(r, 4, 16, 1, 0);
		byte[] d = r.bytes(r.hexNum(4));
		return Rep.ok().x(4, d.length).b(Values.xor(dst, Values.xor(src, d)));
	}

	/** After the algorithm (and value type): keyType, key, factors counted per 16 chars, session. */
	static String dHead(Req r) {
		r.str(3);
		String k = r.key();
		r.str(r.num(2) * 16);
		int s = r.num(2);
		r.str(s == 1 || s == 2 ? 4 : 0);
		r.str(2);
		return k;
	}

	static Rep dCrypt(Req r) {
		r.str(2);
		String k = dHead(r);
		byte[] d = Values.xor(k, r.hex(r.hexNum(4) * 2));
		return Rep.ok().x(4, d.length).hex(d);
	}

	/** A hex field led by its 4-digit byte count. */
	static byte[] xlv(Req r) {
		return r.hex(r.num(4) * 2);
	}

	static String vd(String key, byte[] random, byte[] data) {
		return Values.hex(32, "VD", key, random, data);
	}

	/** XB/XE (IV of 32 chars) and XC/XF (IV with its count): reply count and hex data XOR key. */
	static Rep xCrypt(Req r, boolean fixedIv) {
		r.str(5);
		String k = r.key();
		xlv(r);
		xlv(r);
		if (fixedIv)
			r.str(32);
		else
			xlv(r);
		byte[] d = Values.xor(k, xlv(r));
		return Rep.ok().n(4, d.length).hex(d);
	}

	/** T2/T3: algorithm, keyType, key, 32-char factors, session type and protected key. */
	static String tHead(Req r) {
		r.str(5);
		String k = r.key();
		r.str(r.num(2) * 32);
		int s = r.num(2);
		if (s == 2 || s == 5)
			r.key();
		return k;
	}

	/** LA/LB: "00", keyType, key, 32-char factors, session type and 4-char factor. */
	static String lHead(Req r) {
		r.str(5);
		String k = r.key();
		r.str(r.num(2) * 32);
		int s = r.num(2);
		r.str(s == 1 || s == 2 ? 4 : 0);
		return k;
	}

	static byte[] tag(int n, Object... parts) {
		return Values.cut(n, "TAG", Values.concat(parts));
	}

	/** MAC bytes for valueType: its last digit, 0 meaning 16. */
	static int macLen(int valueType) {
		return valueType % 10 == 0 ? 16 : valueType % 10;
	}

	static byte[] mac(int n, String key, byte[] data) {
		return Values.cut(n, "MAC", key, data);
	}
}
