/*
 * STAND-IN for the SJJ1310 device (see StandInHsm): the handlers of one command group.
 * Hash, HMAC, KDF and RSA. Hash contexts live in state under "H1"+context, RSA
 * key pairs stored by index under "EI"+index. RSA encrypt/decrypt use the keystream of "RSA"
 * alone and signatures are digests of the data, so the public and private sides meet.
 */
package standin;

import java.util.Date;
import java.util.Objects;

/**
 * Registers the hash, HMAC, key-derivation and RSA handlers on the device object. Each handler
 * reads its request fields in order and builds a reply. The state map carries hash contexts from
 * H1 through H2 to H3, and RSA pairs from EI, EK, EJ or TS to ER, GS, TP, TR and EO.
 */
public class DigestRsaCommands {

	static void register(StandInHsm hsm) {
		// hash: 3C, GM and H1/H2/H3 share one digest over flag, data and (flag 20) ID and key.
		hsm.on("3C", r -> {
			String alg = r.str(2);
			byte[] data = r.lv();
			r.str(1);
			byte[] d = Values.cut(32, "HASH", alg, r.rest(), data);
			return Rep.ok().n(2, d.length).b(d);
		});
		hsm.on("GM", r -> {
			String alg = r.str(2);
			byte[] data = r.bytes(r.num(5));
			return Rep.ok().b(Values.cut(32, "HASH", alg, r.rest(), data));
		});
		hsm.on("H1", r -> {
			byte[] ctx = Values.random(16);
			r.hsm.state.put("H1" + Values.hex(ctx), Values.concat(r.str(2), r.rest()));
			return Rep.ok().lvBytes(ctx);
		});
		hsm.on("H2", r -> {
			byte[] ctx = r.lv();
			r.hsm.state.put("H1" + Values.hex(ctx), Values.concat(context(r, ctx, false), r.lv()));
			return Rep.ok().lvBytes(ctx);
		});
		hsm.on("H3", r -> {
			byte[] d = Values.cut(32, "HASH", context(r, r.lv(), true));
			return Rep.ok().n(2, d.length).b(d);
		});
		// HMAC over the key field as sent: LR carries raw key bytes, HX a key index or cipher.
		hsm.on("LR", r -> {
			String alg = r.str(2);
			byte[] key = r.lv();
			r.str(1);
			byte[] d = Values.cut(32, "HMAC", alg, key, r.lv());
			return Rep.ok().n(4, d.length).b(d);
		});
		hsm.on("HX", r -> {
			String alg = r.str(2);
			r.str(3);
			String key = r.key();
			return Rep.ok().lvBytes(Values.cut(32, "HMAC", alg, key, r.lv()));
		});
		// F9 with one source key, or ";" and a count of keys; FX from an ECC agreement.
		hsm.on("F9", r -> {
			StringBuilder secret = new StringBuilder();
			int n = 1;
			if (r.peek(1).equals(";")) {
				r.str(1);
				n = r.num(4);
			} else {
				r.str(3);
			}
			for (; n > 0; n--)
				secret.append(r.key());
			String hash = r.str(2);
			byte[] share = r.lv();
			return derived(r.str(4 * r.num(2)), secret, hash, share);
		});
		hsm.on("FX", r -> {
			// The public key carries no length, so the key pairs are read from the end.
			String s = r.restStr();
			int n = 0, p = s.length() - 2;
			for (; !s.substring(p, p + 2).equals(String.format("%02d", n)); p -= 4)
				n++;
			return derived(s.substring(p + 2), "FX", s.substring(0, p));
		});
		hsm.on("SG", r -> {
			r.str(3);
			String key = r.key();
			return Rep.ok().s(Values.hex(32, "OPc", key, r.rest()));
		});

		// RSA: public-key encrypt and private-key decrypt are the same keystream.
		StandInHsm.Handler crypt = r -> {
			r.str(2);
			pad(r);
			return Rep.ok().lvBytes(Values.xor("RSA", r.lv()));
		};
		hsm.on("3A", crypt);
		hsm.on("3B", crypt);
		hsm.on("EW", r -> {
			String hash = r.str(2);
			r.str(2);
			pad(r);
			return Rep.ok().lvBytes(Values.sign("RSA", hash, r.lv()));
		});
		// EY reads no public key, so its answer rests only on the hash name, the data and the
		// signature, where RSA verification needs the signer's public key.
		hsm.on("EY", r -> {
			String hash = r.str(2);
			r.str(2);
			pad(r);
			byte[] sig = r.lv();
			r.str(1);
			return Values.verify(Values.sign("RSA", hash, r.lv()), sig);
		});
		// Key pairs: a private key cipher of bits/4 bytes, its public key derived from it.
		hsm.on("EI", r -> {
			r.str(1);
			int bits = r.num(4);
			r.str(2);
			r.lv();
			byte[] prv = Values.cut(bits / 4, "EI", r.body);
			if (r.more())
				store(r, Integer.parseInt(r.str(5).substring(1)), prv, r.str(r.num(2)));
			return Rep.ok().b(pub(prv)).lvBytes(prv);
		});
		hsm.on("AQ", r -> {
			byte[] prv = Values.cut(r.num(4) / 4, "AQ", r.body);
			return Rep.ok().b(pub(prv)).lvBytes(prv);
		});
		hsm.on("EH", r -> {
			int n = r.num(4) / 8;
			byte[] e = r.lv();
			return Rep.ok().b(Values.cut(n, "EHn", r.body)).b(new byte[4 - e.length]).b(e)
					.b(Values.cut(n, "EHd", r.body)).b(Values.cut(n / 2 * 5, "EHcrt", r.body));
		});
		hsm.on("EK", r -> {
			store(r, r.num(2), r.lv(), "");
			return Rep.ok();
		});
		hsm.on("EJ", r -> {
			int len = r.num(4);
			if (r.peek(1).equals("P") && r.str(3).equals("P01"))
				r.str(r.num(2));
			byte[] prv = r.bytes(len);
			int index = r.num(4);
			String tag = r.str(r.num(2));
			store(r, index, prv, tag);
			return Rep.ok().s(tag);
		});
		hsm.on("ER", r -> Rep.ok().b(pub(stored(r, Integer.parseInt(r.str(5).substring(1))))));
		hsm.on("GS", r -> {
			boolean oid = r.num(1) == 1;
			byte[] prv = stored(r, r.num(4));
			return (oid ? Rep.ok().b(Values.cut(2, "OID", "RSA")) : Rep.ok()).lvBytes(prv).b(pub(prv));
		});
		hsm.on("TP", r -> {
			int alg = r.num(1), index = r.num(4);
			// SM (1): the pair E7/E1 keep under "E1:" + index, with curve 07 and no label or time.
			if (alg == 1)
				return Rep.ok().s("0700").lvBytes(((byte[][]) Objects.requireNonNull(r.hsm.state.get("E1:" + index)))[0]).s("00");
			if (alg != 0)
				throw new IllegalArgumentException("RSA or SM pairs only");
			Object[] k = (Object[]) Objects.requireNonNull(r.hsm.state.get("EI" + index));
			byte[] prv = (byte[]) k[0];
			return Rep.ok().n(4, prv.length * 4).b(new byte[] { 0, 0, (byte) (index >> 8), (byte) index })
					.n(2, k[1].toString().length()).s(k[1].toString()).lvBytes(pub(prv))
					.n(2, k[2].toString().length()).s(k[2].toString());
		});
		// TR: the pair of an index (or K9999 and a private key) out under the protection key; d (the
		// whole of format 2) is the private key cipher under it, so TS takes the pair back.
		hsm.on("TR", r -> {
			r.str(5);
			String pro = r.key();
			r.bytes(32 * r.num(2) + 1);
			String index = r.str(4);
			byte[] prv = index.equals("9999") ? r.lv() : stored(r, Integer.parseInt(index));
			int format = r.more() ? Integer.parseInt(r.str(4).substring(3)) : 0;
			if (format == 1)
				return Rep.ok().lvBytes(Values.xor(pro, pub(prv))).lv(index);
			Rep rep = Rep.ok().b(pub(prv)).lvBytes(Values.xor(pro, prv));
			for (String part : "p q dp dq qInv".split(" "))
				if (format == 0)
					rep.lvBytes(Values.xor(pro, Values.cut(prv.length / 4, part, prv)));
			return rep;
		});
		// TS: the pair back from the protection key (factor count in hex), kept at its index.
		hsm.on("TS", r -> {
			r.str(5);
			String pro = r.key();
			r.str(32 * r.hexNum(2));
			return imported(r, pro);
		});
		hsm.on("EO", r -> {
			String head = r.str(r.peek(1).equals("K") ? 5 : 2);
			byte[] pub = head.length() == 5 ? pub(stored(r, Integer.parseInt(head.substring(1)))) : der(r);
			return Rep.ok().b(Values.cut(4, "EO", pub, r.rest()));
		});
		// Symmetric keys out under an RSA public key and back under its private key.
		hsm.on("TV", r -> {
			pad(r);
			r.str(3);
			String key = r.key();
			byte[] c = Values.xor("RSA", key.getBytes(Values.LATIN1));
			return Rep.ok().x(4, c.length).b(c).s(Values.checkValue(key));
		});
		hsm.on("TW", r -> {
			pad(r);
			r.str(4);
			if (r.peek(1).equals("K")) {
				r.str(5);
				r.str(r.num(2));
			}
			String cv = r.str(16);
			String key = new String(Values.xor("RSA", r.bytes(r.hexNum(4))), Values.LATIN1);
			if (!Values.checkValue(key).startsWith(cv.replaceAll("0+$", "")))
				return Rep.status(StandInHsm.MISMATCH);
			return Rep.ok().s(key).s(Values.checkValue(key));
		});
		hsm.on("GK", r -> {
			r.str(2);
			pad(r);
			r.str(5);
			String key = r.key(16);
			return Rep.ok().s(Values.checkValue(key)).lvBytes(Values.xor("RSA", key.getBytes(Values.LATIN1)));
		});
		hsm.on("GI", r -> {
			r.str(2);
			pad(r);
			r.str(4);
			String key = new String(Values.xor("RSA", r.lv()), Values.LATIN1);
			String cv = Values.checkValue(key);
			return Rep.ok().s(key).s(r.restStr().matches(";[^;]*;..0") ? cv : cv.substring(0, 6));
		});
		// Envelopes: C7 and PC seal under the public key, PD opens a PC envelope.
		hsm.on("C7", r -> {
			r.str(4);
			return Rep.ok().lvBytes(Values.xor("RSA", r.lv()));
		});
		hsm.on("PC", r -> {
			r.str(2);
			String key = r.key();
			return Rep.ok().lvBytes(Values.xor("RSA", (r.str(2) + key).getBytes(Values.LATIN1)));
		});
		hsm.on("PD", r -> {
			r.str(7);
			byte[] data = r.lv();
			return Rep.ok().b(Values.xor("RSA", r.more() ? r.lv() : data));
		});
		// Transfers: RSA (or SM2) private key, or a symmetric source key, to a symmetric or RSA key.
		// S8 sends an inline private key (K9999) as its hex text with no length: the fields after it
		// up to the source key are hex digits too, and the source key's letter ends them.
		hsm.on("S8", r -> {
			String alg = r.str(2).equals("01") ? "RSA" : "SM2";
			int skip = alg.equals("RSA") ? 7 : 5;
			if (r.str(5).equals("K9999"))
				r.str(r.peek(r.left()).split("[^0-9A-Fa-f]", 2)[0].length() - skip);
			r.str(skip);
			String key = r.key();
			byte[] rest = r.rest(), data = null;
			for (int n = 0; data == null; n++)
				if (new String(rest, rest.length - n - 4, 4, Values.LATIN1).equals(String.format("%04X", n)))
					data = java.util.Arrays.copyOfRange(rest, rest.length - n, rest.length);
			byte[] c = Values.xor(key, Values.xor(alg, data));
			return Rep.ok().x(4, c.length).b(c);
		});
		// ZK reads no RSA key: its output is the data combined with the source key and then the
		// fixed keystream.
		hsm.on("ZK", r -> {
			r.str(3);
			String key = r.key();
			r.bytes(32 * r.num(2) + 2);
			return Rep.ok().lvBytes(Values.xor("RSA", Values.xor(key, r.lv())));
		});
		hsm.on("ZJ", r -> {
			r.str(3);
			String src = r.key();
			r.bytes(32 * r.num(2) + 2);
			byte[] plain = Values.xor(src, r.lv());
			int alg = r.num(1);
			r.bytes(2 * r.num(4));
			if (r.num(1) == 1)
				r.lv();
			if (alg < 2)
				r.bytes(2 * r.num(2));
			r.str(3);
			String dst = r.key();
			r.bytes(32 * r.num(2) + 2);
			int dstAlg = r.num(1), ivGen = r.num(1), ivLen = r.num(4);
			if (ivGen == 0)
				r.bytes(2 * ivLen);
			if (r.num(1) == 1)
				r.lv();
			Rep rep = dstAlg > 0 ? Rep.ok().lvBytes(Values.xor(dst, plain)) : Rep.ok();
			if (ivGen == 1)
				rep.hex(Values.random(ivLen));
			return dstAlg < 2 ? rep.s(Values.hex(2 * r.num(2), "TAG", dst, plain)) : rep;
		});
	}

	/** The padding block of 3A, 3B, EW, EY, TV, TW, GK, GI: the mode, then OAEP or PSS fields. */
	static void pad(Req r) {
		int mode = r.num(2);
		if (mode == 2) {
			r.str(4);
			r.bytes(r.num(2));
			r.str(1);
		} else if (mode == 3 || mode == 4) {
			r.str(6);
		}
	}

	/** The bytes hashed so far under an H1 context; H3 ends the context. */
	static byte[] context(Req r, byte[] ctx, boolean end) {
		String k = "H1" + Values.hex(ctx);
		return (byte[]) Objects.requireNonNull(end ? r.hsm.state.remove(k) : r.hsm.state.get(k));
	}

	/** One key cipher and its check value for each 3-hex type and algorithm letter in pairs. */
	static Rep derived(String pairs, Object... input) {
		Rep rep = Rep.ok();
		for (int i = 0; i < pairs.length(); i += 4) {
			String k = Values.keyCipher(pairs.charAt(i + 3), "KDF", Values.concat(input), pairs.substring(i, i + 4));
			rep.s(k).s(Values.checkValue(k));
		}
		return rep;
	}

	/** The DER public key of a stand-in RSA private key cipher. */
	static byte[] pub(byte[] prv) {
		return Values.der(prv.length / 2, "RSApub", prv);
	}

	static void store(Req r, int index, byte[] prv, String label) {
		r.hsm.state.put("EI" + index, new Object[] { prv, label, String.format("%tY%<tm%<td%<tH%<tM%<tS", new Date()) });
	}

	/**
	 * TS from the index on: four digits (flag 'K') or two, whichever leaves a label (none for 9999
	 * or 99, which keep nothing), the public key and six 4-digit-length parts; d is the private key
	 * cipher under pro, as TR sends it.
	 */
	static Rep imported(Req r, String pro) {
		byte[] rest = r.rest();
		for (int w = 4; w >= 2; w -= 2)
			try {
				Req t = new Req(r.hsm, Values.concat(r.code, rest));
				String index = t.str(w), label = index.matches("9+") ? null : t.str(t.num(2));
				der(t);
				byte[] prv = Values.xor(pro, t.lv());
				for (int i = 0; i < 5; i++)
					t.lv();
				if (t.more())
					continue;
				if (label != null)
					store(r, Integer.parseInt(index), prv, label);
				return Rep.ok().lvBytes(prv);
			} catch (RuntimeException e) {
				// not this width
			}
		throw new IllegalArgumentException("no index field");
	}

	static byte[] stored(Req r, int index) {
		return (byte[]) ((Object[]) Objects.requireNonNull(r.hsm.state.get("EI" + index)))[0];
	}

	/** A DER element at the cursor, sized as Bytes.calcDerBuffLength sizes it. */
	static byte[] der(Req r) {
		String h = r.peek(6);
		int b = h.charAt(1), n = b <= 128 ? 0 : b - 128, len = b <= 128 ? b : 0;
		for (int i = 0; i < n; i++)
			len = len << 8 | h.charAt(2 + i);
		return r.bytes(2 + n + len);
	}
}
