/*
 * STAND-IN for the SJJ1310 device (see StandInHsm): the SM2/ECC handlers and the SM9
 * handlers. Nothing here is real cryptography. A public key follows from its private key
 * (pubOf), so both sides of a key agreement reach the same key; public-key encryption uses a
 * keystream from the algorithm name alone; a signature is a digest over the data that the verify
 * recomputes. Key pairs kept by index live in state under "E1:", SM9 main keys under "M0:" and
 * the identity of an imported SM9 user key under "M2:".
 */
package standin;

import java.util.Arrays;

/**
 * Registers the SM2/ECC and SM9 handlers on the device object. Each handler reads its request
 * fields in order and builds a reply. The state map links the commands: E2, TT, F2, T4, PT and TQ
 * find pairs that E7, E1, TU or DS stored, the KGC fields and M3 find M0's main keys, and M6 finds
 * the ID that M1 or M2 stored.
 */
public class EccCommands {

	static void register(StandInHsm hsm) {
		// Key pairs: E7 makes one (DER public key, private key cipher) and keeps it at an index if
		// asked, E8 gives X, Y and d, E1 loads one, E2 reads the public key back.
		hsm.on("E7", r -> {
			r.num(2);
			byte[] prv = newPrivate(r), pub = derPub(pubOf(prv));
			if (r.more() && r.str(1).equals("K"))
				store(r, r.num(4), pub, prv);
			return Rep.ok().b(pub).lvBytes(prv);
		});
		hsm.on("E8", r -> {
			byte[] d = newPrivate(r);
			return Rep.ok().b(pubOf(d)).b(d);
		});
		hsm.on("E1", r -> {
			r.str(2);
			byte[] pub = inline(r), prv = r.lv();
			store(r, r.num(4), pub, prv);
			return Rep.ok();
		});
		hsm.on("E2", r -> {
			r.str(1);
			return Rep.ok().b(pair(r, r.num(4))[0]);
		});
		// TT exports a pair with the private key under the protection key, TU imports it back.
		hsm.on("TT", r -> {
			String pro = protection(r, false);
			r.num(2);
			int idx = r.num(4);
			byte[][] kp = idx == 9999 ? new byte[][] { inline(r), r.lv() } : pair(r, idx);
			return Rep.ok().b(asDer(kp[0])).lvBytes(Values.xor(pro, kp[1]));
		});
		hsm.on("TU", r -> {
			String pro = protection(r, true);
			r.num(2);
			int idx = r.num(4);
			boolean keep = idx >= 1 && idx <= 64;
			if (keep)
				r.str(r.num(2));
			byte[] pub = inline(r), prv = Values.xor(pro, r.lv());
			if (keep)
				store(r, idx, pub, prv);
			return Rep.ok().lvBytes(prv);
		});
		// DS: the private key comes out of cbEncryptedPriKey under the symmetric key in cipherBlob.
		hsm.on("DS", r -> {
			r.str(2);
			String alg = alg(r.num(2));
			int idx = r.num(4);
			if (idx != 9999)
				r.str(r.num(2));
			boolean keep = r.num(1) == 1 && idx != 9999;
			byte[] pub = asDer(inline(r)), cb = r.lv();
			r.str(1);
			byte[] prv = Values.xor(Values.xor(alg, r.bytes(r.hexNum(4))), cb);
			if (keep)
				store(r, idx, pub, prv);
			return Rep.ok().b(pub).lvBytes(prv);
		});
		// E3 / E4: curve 07 is SM2, any other curve ECC.
		hsm.on("E3", r -> {
			String alg = alg(r.num(2));
			return Rep.ok().lvBytes(seal(alg, r.lv(), ""));
		});
		hsm.on("E4", r -> {
			String alg = alg(r.num(2));
			r.str(1);
			return unseal(alg, r.lv(), "");
		});
		// E5 / E6: hash and curve, the ID, the data; format 0 is DER, 1 raw.
		hsm.on("E5", r -> {
			// E5 takes no private key into the signature and E6 no public key, so a signature
			// depends only on the header, ID and data; SM2 signing uses the signer's private key
			// and a fresh random value each time.
			String head = r.str(4);
			byte[] id = r.lv();
			r.str(1);
			byte[] data = r.lv(), rest = r.rest();
			return Rep.ok().lvBytes(form(Values.sign("E5", head, id, data), rest[rest.length - 1] == '0'));
		});
		hsm.on("E6", r -> {
			String head = r.str(4);
			byte[] id = r.lv();
			r.str(1);
			boolean der = r.str(1).equals("0");
			byte[] sig = r.lv();
			r.str(1);
			return Values.verify(form(Values.sign("E5", head, id, r.lv()), der), sig);
		});
		// ED / EF: the header ([ADD hash] curve) and the data, which has no length: the key field
		// at the end delimits it. Format 1 is DER.
		hsm.on("ED", r -> {
			byte[] rest = r.rest();
			byte[] signed = Arrays.copyOf(rest, keyAt(rest, true));
			return Rep.ok().lvBytes(form(Values.sign("ED", signed), rest[rest.length - 1] == '1'));
		});
		hsm.on("EF", r -> {
			// EF_verifyEccSignature: curve, format, a 4-digit length of 64..80; the _1 form leads
			// with ADD and the hash.
			String head = r.str(r.peek(7).substring(3).matches("00(6[4-9]|7[0-9]|80)") ? 2 : 5);
			boolean der = r.str(1).equals("1");
			byte[] sig = r.lv();
			r.str(1);
			byte[] rest = r.rest();
			return Values.verify(form(Values.sign("ED", head, Arrays.copyOf(rest, keyAt(rest, false))), der), sig);
		});
		// FS / FV: hash and curve, the data; format 1 is DER.
		hsm.on("FS", r -> {
			String head = r.str(4);
			byte[] data = r.lv(), rest = r.rest();
			return Rep.ok().lvBytes(form(Values.sign("FS", head, data), rest[rest.length - 1] == '1'));
		});
		hsm.on("FV", r -> {
			String head = r.str(4);
			boolean der = r.str(1).equals("1");
			byte[] sig = r.lv();
			r.str(1);
			return Values.verify(form(Values.sign("FS", head, r.lv()), der), sig);
		});
		// Key agreement: F1 makes the asking side's key pair, F2, T4 and PT use an own private key;
		// every side reaches agree(own public key, other public key).
		hsm.on("F1", r -> {
			r.str(4);
			byte[] other = inline(r), mine = derPub(pubOf(Values.random(32)));
			r.str(3);
			String key = keyText(r.str(1).charAt(0), "KA", agree(mine, other));
			return Rep.ok().b(mine).s(key).s(Values.checkValue(key));
		});
		hsm.on("F2", r -> {
			r.str(4);
			byte[] other = inline(r), mine = ownPub(r, false);
			r.str(3);
			char alg = r.str(1).charAt(0);
			String secret = agree(mine, other);
			if (alg < 'A' || alg > 'Z') // ';' or '%': the key alone, without flag and check value
				return Rep.ok().s(Values.hex(32, "KA", secret));
			String key = keyText(alg, "KA", secret);
			return Rep.ok().s(key).s(Values.checkValue(key));
		});
		hsm.on("T4", r -> {
			r.str(4);
			byte[] mine = ownPub(r, true), rest = r.rest();
			byte[] other = Arrays.copyOf(rest, rest.length - 4);
			return Rep.ok().lv(keyText((char) rest[rest.length - 1], "KA", agree(mine, other)));
		});
		hsm.on("PT", r -> {
			r.str(1);
			byte[] mine = ownPub(r, false), other = r.lv();
			String hkdf = r.str(r.num(4));
			r.str(1);
			return Rep.ok().lvBytes(Values.xor(Values.concat("PT", agree(mine, other), hkdf), r.rest()));
		});
		// E9: both sides give the two IDs, static and temporary public keys (the own temporary one
		// through its private key).
		hsm.on("E9", r -> {
			r.str(1);
			byte[] otherId = r.lv(), otherPub = inline(r), otherTmp = inline(r);
			if (r.str(5).equals("K9999")) {
				inline(r);
				r.lv();
			}
			byte[] ownId = r.lv(), ownPub = inline(r), ownTmp = pubOf(r.lv());
			return Rep.ok().b(Values.cut(r.num(4), "E9", agree(otherId, ownId), agree(otherPub, ownPub),
					agree(otherTmp, ownTmp)));
		});
		// TQ: a 4-byte MAC over the public key (by index or inline) and the authentication data.
		hsm.on("TQ", r -> {
			byte[] pub = r.peek(1).equals("K") ? pair(r, Integer.parseInt(r.str(5).substring(1)))[0] : new byte[0];
			r.num(2);
			return Rep.ok().b(Values.cut(4, "TQ", pub, r.rest()));
		});
		// TX exports a symmetric key under the SM2 key (hex length, cipher, check value), TY and
		// HI import one (key, check value), HT exports one (C1, C2).
		hsm.on("TX", r -> {
			String alg = alg(r.num(2));
			r.str(3);
			String key = r.key();
			byte[] c = Values.xor(alg, key.getBytes(Values.LATIN1));
			return Rep.ok().x(4, c.length).b(c).s(Values.checkValue(key));
		});
		hsm.on("TY", r -> {
			String alg = alg(r.num(2));
			r.str(4);
			if (r.peek(1).equals("K")) {
				r.str(5);
				r.str(r.num(2));
			}
			r.str(16);
			String key = new String(Values.xor(alg, r.bytes(r.hexNum(4))), Values.LATIN1);
			return Rep.ok().s(key).s(Values.checkValue(key));
		});
		hsm.on("HT", r -> {
			r.str(24);
			byte[] key = r.key().getBytes(Values.LATIN1);
			return Rep.ok().lvBytes(derPub(pubOf(Values.random(32)))).lvBytes(Values.xor("SM2", key));
		});
		hsm.on("HI", r -> {
			r.str(21);
			if (r.str(5).equals("K9999"))
				r.lv();
			r.lv();
			String key = new String(Values.xor("SM2", r.lv()), Values.LATIN1);
			return Rep.ok().s(key).s(Values.checkValue(key));
		});
		hsm.on("EL", r -> ecies(r, false));
		hsm.on("EM", r -> ecies(r, true));
		hsm.on("MB", r -> Rep.ok().lvBytes(Values.der(64, "MBs", r.body)).lvBytes(Values.der(64, "MBe", r.body)));

		// SM9. M0 makes the sign and enc main public keys (type 1 sign, 2 enc, 3 both), M3 reads
		// them back.
		hsm.on("M0", r -> {
			int idx = r.num(4), type = r.num(1);
			byte[] salt = Values.random(16);
			byte[][] kp = { type != 2 ? Values.cut(128, "M0s", r.body, salt) : new byte[0],
					type != 1 ? Values.cut(64, "M0e", r.body, salt) : new byte[0] };
			r.hsm.state.put("M0:" + idx, kp);
			return Rep.ok().lvBytes(kp[0]).lvBytes(kp[1]);
		});
		hsm.on("M3", r -> {
			byte[][] kp = main(r, r.num(4));
			int type = r.num(1);
			Rep rep = Rep.ok();
			if (type != 2)
				rep.lvBytes(kp[0]);
			return type != 1 ? rep.lvBytes(kp[1]) : rep;
		});
		// M1 makes the user's protection structures (sign, enc), which carry the user ID; M2
		// imports them to an index, where M6 finds the signer's ID.
		hsm.on("M1", r -> {
			int type = r.num(1);
			if (r.num(4) == 9999) {
				r.lv();
				r.lv();
			}
			r.str(5);
			byte[] id = r.lv();
			int idx = r.num(4);
			if (idx != 9999) {
				r.str(r.num(2));
				r.hsm.state.put("M2:" + idx, id);
			}
			Rep rep = Rep.ok();
			if (type != 2)
				rep.lvBytes(seal9("S", id));
			return type != 1 ? rep.lvBytes(seal9("E", id)) : rep;
		});
		hsm.on("M2", r -> {
			int type = r.num(1);
			r.num(4);
			byte[] s = type == 3 ? r.lv() : type == 1 ? inline(r) : null;
			byte[] e = type == 3 ? r.lv() : type == 2 ? inline(r) : null;
			byte[] id = s != null ? open9("S", s) : open9("E", e);
			if (id == null || (e != null && !Arrays.equals(id, open9("E", e))))
				return Rep.status(StandInHsm.MISMATCH);
			r.hsm.state.put("M2:" + r.num(4), id);
			return Rep.ok();
		});
		// M4 packs a random secret for the receiver, M5 unpacks it: session key, then a 16-character
		// value of the secret.
		hsm.on("M4", r -> {
			kgc(r, 1);
			// The encapsulated secret is only XORed with a fixed keystream, so it depends on
			// neither the receiver's ID nor the main key that kgc reads, unlike SM9 encapsulation,
			// which uses both.
			byte[] id = r.lv(), s = Values.random(32);
			return session(Rep.ok().lvBytes(Values.der(Values.xor("SM9", s))), r.str(1).charAt(0), id, s);
		});
		hsm.on("M5", r -> {
			r.num(4);
			byte[] id = r.lv(), p = r.lv();
			return session(Rep.ok(), r.str(1).charAt(0), id, Values.xor("SM9", content(p)));
		});
		hsm.on("M6", r -> {
			// M6 signs with the KGC main key and the stored ID but no user private key, unlike SM9
			// signing, which needs the user's signing private key.
			byte[] kgc = kgc(r, 0), id = (byte[]) r.hsm.state.get("M2:" + r.num(4));
			if (id == null)
				throw new IllegalArgumentException("no user key");
			return Rep.ok().lvBytes(Values.sign("M6", kgc, id, r.lv()));
		});
		hsm.on("M7", r -> {
			byte[] kgc = kgc(r, 0), id = r.lv(), data = r.lv();
			return Values.verify(Values.sign("M6", kgc, id, data), r.lv());
		});
		hsm.on("M8", r -> {
			r.num(1);
			kgc(r, 1);
			byte[] id = r.lv();
			return Rep.ok().lvBytes(seal("SM9", r.lv(), id));
		});
		hsm.on("M9", r -> {
			r.str(5);
			byte[] id = r.lv();
			return unseal("SM9", r.lv(), id);
		});
	}

	static String alg(int curve) {
		return curve == 7 ? "SM2" : "ECC";
	}

	static byte[] newPrivate(Req r) {
		return Values.cut(32, r.body, Values.random(16));
	}

	/** The X || Y public key of a private key; X leads with a high bit, so it never reads as DER or 04. */
	static byte[] pubOf(byte[] prv) {
		// SM2 and ECDSA get the public point by multiplying the base point by the private key;
		// here the 64 bytes are cut from the private key bytes with no curve arithmetic.
		byte[] xy = Values.cut(64, "PUB", prv);
		xy[0] |= 0x80;
		return xy;
	}

	static byte[] derPub(byte[] xy) {
		return Values.der(Values.concat(new byte[] { 4 }, xy));
	}

	static byte[] asDer(byte[] pub) {
		return pub.length > 0 && pub[0] == 0x30 ? pub : derPub(Values.unhex(core(pub)));
	}

	/** The point of a public key, raw or DER: its last 64 bytes. */
	static String core(byte[] pub) {
		return Values.hex(Arrays.copyOfRange(pub, Math.max(0, pub.length - 64), pub.length));
	}

	/** What both sides of an agreement share: the two public keys in a fixed order. */
	static String agree(byte[] a, byte[] b) {
		// In ECDH or SM2 agreement each side combines its own private key with the other's public
		// key; here only the two public points enter, sorted so that both sides get the same
		// string.
		String x = core(a), y = core(b);
		return x.compareTo(y) < 0 ? x + y : y + x;
	}

	static String keyText(char flag, Object... parts) {
		return Values.flagLength(flag) > 0 ? Values.keyCipher(flag, parts) : flag + Values.hex(32, parts);
	}

	static byte[] form(byte[] sig, boolean der) {
		return der ? Values.der(sig) : sig;
	}

	static void store(Req r, int idx, byte[] pub, byte[] prv) {
		r.hsm.state.put("E1:" + idx, new byte[][] { pub, prv });
	}

	static byte[][] pair(Req r, int idx) {
		byte[][] kp = (byte[][]) r.hsm.state.get("E1:" + idx);
		if (kp == null)
			throw new IllegalArgumentException("no key pair at " + idx);
		return kp;
	}

	static byte[][] main(Req r, int idx) {
		byte[][] kp = (byte[][]) r.hsm.state.get("M0:" + idx);
		if (kp == null)
			throw new IllegalArgumentException("no main key at " + idx);
		return kp;
	}

	/** A KGC main public key: an index, or 9999, a 4-digit length and the key. */
	static byte[] kgc(Req r, int part) {
		int k = r.num(4);
		return k == 9999 ? r.lv() : main(r, k)[part];
	}

	/** The public key of an own private key field: [K] index, or 9999, 4-digit length, key. */
	static byte[] ownPub(Req r, boolean k) {
		if (k)
			r.str(1);
		int idx = r.num(4);
		return idx == 9999 ? pubOf(r.lv()) : pair(r, idx)[0];
	}

	/** Model, protection key, dispersion factors (count in decimal for TT, hex for TU). */
	static String protection(Req r, boolean hexCount) {
		r.str(5);
		String key = r.key();
		return key + r.str(32 * (hexCount ? r.hexNum(2) : r.num(2)));
	}

	/** Length of a public key or DER element at off: DER by its header, 04||X||Y, else X||Y. */
	static int inlineLength(byte[] b, int off) {
		if (off >= b.length)
			return -1;
		if (b[off] != 0x30)
			return b[off] == 4 ? 65 : 64;
		int l = off + 1 < b.length ? b[off + 1] & 0xFF : 0, n = l - 0x80, v = 0;
		if (l <= 0x80)
			return l + 2;
		for (int i = 0; i < n && off + 2 + i < b.length; i++)
			v = v << 8 | (b[off + 2 + i] & 0xFF);
		return v + 2 + n;
	}

	/** A public key or DER element written with no length before it. */
	static byte[] inline(Req r) {
		return r.bytes(inlineLength(r.peek(4).getBytes(Values.LATIN1), 0));
	}

	/** The content of a DER element. */
	static byte[] content(byte[] der) {
		int l = der[1] & 0xFF;
		return Arrays.copyOfRange(der, l <= 0x80 ? 2 : 2 + l - 0x80, der.length);
	}

	/**
	 * Where the key field at the end of b starts: "K9999" and an inline key (a 4-digit length
	 * and the private key before the format digit when signing, a public key when verifying),
	 * else "Knnnn".
	 */
	static int keyAt(byte[] b, boolean sign) {
		int end = b.length - (sign ? 1 : 0);
		for (int p = 0; p + 9 <= end; p++) {
			if (!new String(b, p, 5, Values.LATIN1).equals("K9999"))
				continue;
			String n = new String(b, p + 5, 4, Values.LATIN1);
			if (sign ? n.matches("[0-9]{4}") && p + 9 + Integer.parseInt(n) == end
					: p + 5 + inlineLength(b, p + 5) == end)
				return p;
		}
		return end - 5;
	}

	/** Public-key encryption: C1 (random), C3 (digest of ID and data), C2 (data XOR keystream). */
	static byte[] seal(String alg, byte[] data, Object id) {
		// Unlike SM2 encryption, neither C1 nor C2 involves the receiver's public key, and unseal
		// ignores C1, so any private key opens what any public key sealed.
		return Values.concat(Values.random(64), Values.cut(32, alg, id, data), Values.xor(alg, data));
	}

	static Rep unseal(String alg, byte[] c, Object id) {
		byte[] data = Values.xor(alg, Arrays.copyOfRange(c, 96, c.length));
		return Arrays.equals(Values.cut(32, alg, id, data), Arrays.copyOfRange(c, 64, 96)) ? Rep.ok().lvBytes(data)
				: Rep.status(StandInHsm.MISMATCH);
	}

	/** An SM9 user key protection structure: DER of the ID under the keystream and a check. */
	static byte[] seal9(String part, byte[] id) {
		return Values.der(Values.concat(Values.xor("SM9" + part, id), Values.cut(16, "M1", part, id)));
	}

	static byte[] open9(String part, byte[] s) {
		byte[] c = content(s);
		byte[] id = Values.xor("SM9" + part, Arrays.copyOf(c, c.length - 16));
		return Arrays.equals(Values.cut(16, "M1", part, id), Arrays.copyOfRange(c, c.length - 16, c.length)) ? id : null;
	}

	static Rep session(Rep rep, char alg, byte[] id, byte[] s) {
		return rep.s(keyText(alg, "M4", id, s)).s(Values.hex(16, "M4X", s));
	}

	/**
	 * EL (dec false) and EM (dec true). The fields that change the reply: the GCM TAG (32 hex)
	 * and the HMAC D (2-digit byte count, hex) that EM checks, and the data. EL answers the
	 * ephemeral public key, the cipher, D when the HMAC flag is 1 and the TAG in modes 5 and 6.
	 */
	static Rep ecies(Req r, boolean dec) {
		r.num(2);
		if (r.peek(1).equals("K") && r.str(5).equals("K9999"))
			inline(r);
		if (dec && r.str(4).equals("9999"))
			r.lv();
		if (!dec && r.peek(2).equals("00"))
			r.str(1);
		r.str(2);
		int symm = r.num(2);
		boolean gcm = symm == 5 || symm == 6;
		r.str(symm == 2 || symm == 4 ? 32 : symm == 8 || symm == 10 ? 16 : 0);
		String tag = null, d = null;
		if (gcm) {
			r.str(2 * r.num(4));
			r.str(2 * r.num(4));
			tag = dec ? r.str(32) : null;
		}
		r.lv();
		boolean hmac = r.num(1) == 1;
		if (hmac) {
			r.str(2);
			r.lv();
			d = dec ? r.str(2 * r.num(2)) : null;
		}
		r.str(2);
		byte[] in = r.lv(), out = Values.xor("ECC", in), c = dec ? in : out;
		String expD = Values.hex(Values.cut(16, "ELD", c)), expT = Values.hex(Values.cut(16, "ELT", c));
		if (dec)
			return hmac && !expD.equalsIgnoreCase(d) || gcm && !expT.equalsIgnoreCase(tag)
					? Rep.status(StandInHsm.MISMATCH) : Rep.ok().lvBytes(out);
		// The ephemeral public key in EL's reply is random and takes no part in the cipher, which
		// XORs the data with a fixed keystream whatever key or symmetric mode was sent; ECIES
		// derives the data key from an agreement with the receiver's key.
		Rep rep = Rep.ok().lvBytes(derPub(pubOf(Values.random(32)))).lvBytes(out);
		if (hmac)
			rep.n(2, 16).s(expD);
		return gcm ? rep.s(expT) : rep;
	}
}
