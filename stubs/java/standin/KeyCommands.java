/*
 * STAND-IN for the SJJ1310 device (see StandInHsm): the handlers of one command group.
 *
 * Symmetric key management and key/PIN printing. A key cipher under the LMK is its flag
 * letter and the clear key XOR the keystream of "LMK"; a cipher under another key (ZMK, TMK,
 * protection key) is the clear key XOR the keystream of that key's clear value. So an export
 * followed by the matching import gives the same LMK cipher back, and the check value of a key is
 * the same whichever command reports it. Keys stored by index live in state under "KG" + index.
 */
package standin;

public class KeyCommands {

	static final String LMK = "LMK";

	static void register(StandInHsm hsm) {
		// A0: mode 0 the key under the LMK; mode 1 also under the ZMK; then the check value.
		hsm.on("A0", r -> {
			int mode = r.num(1);
			String type = r.str(3), f = r.str(1), k = Values.hex(hexLen(f), "A0", r.body), lmk = lmk(f, k);
			Rep rep = Rep.ok().s(lmk);
			if (mode == 1)
				rep.s(under(clear(r, r.key()), r.str(1), k));
			store(r, slot(r), type, lmk, cv(k));
			return rep.s(cv(k));
		});
		hsm.on("KR", r -> {
			String type = r.str(3), f = r.str(1), k = Values.hex(hexLen(f), "KR", r.body);
			store(r, slot(r), type, lmk(f, k), cv(k));
			return Rep.ok().s(lmk(f, k)).s(cv(k));
		});
		// A8: LMK cipher to ZMK cipher; A6: back again, optionally stored.
		hsm.on("A8", r -> {
			r.str(3);
			String z = clear(r, r.key()), c = r.key();
			return Rep.ok().s(under(z, flagOf(lmkCipher(r, c)), clear(r, c))).s(cv(clear(r, c)));
		});
		hsm.on("A6", r -> {
			String type = r.str(3), z = clear(r, r.key()), c = r.key(), k = Values.xorHex(z, body(c));
			r.str(1);
			store(r, slot(r), type, lmk(flagOf(c), k), cv(k));
			return Rep.ok().s(lmk(flagOf(c), k)).s(cv(k));
		});
		hsm.on("KD", KeyCommands::derive);
		hsm.on("KJ", KeyCommands::derive);
		// KE: the derived key's check value, then components (XOR to the key) with 8-char values.
		hsm.on("KE", r -> {
			r.str(3);
			String src = clear(r, r.key());
			r.str(3);
			String f = r.str(1), factor = r.str(3) + r.str(r.left() - 1), k = Values.hex(hexLen(f), "KE", src, factor);
			int n = r.num(1);
			Rep rep = Rep.ok().s(cv(k));
			for (int i = 1; i < n; i++) {
				String c = Values.hex(k.length(), "KEc", i, src, factor);
				k = mix(k, c);
				rep.s(lmk(f, c)).s(cv(c).substring(0, 8));
			}
			return rep.s(lmk(f, k)).s(cv(k).substring(0, 8));
		});
		// A4: the key from its LMK-encrypted components; AM: from clear components.
		hsm.on("A4", r -> {
			int n = r.num(1);
			r.str(3);
			String f = r.str(1), k = clear(r, r.key());
			for (int i = 1; i < n; i++)
				k = mix(k, clear(r, r.key()));
			return Rep.ok().s(lmk(f, k)).s(cv(k));
		});
		hsm.on("AM", r -> {
			r.str(3);
			String f = r.str(1);
			r.str(2);
			int n = r.num(2), w = r.left() / n;
			String k = r.str(w);
			for (int i = 1; i < n; i++)
				k = mix(k, r.str(w));
			return Rep.ok().s(lmk(f, k)).s(cv(k));
		});
		hsm.on("AN", r -> {
			r.str(3);
			String k = clear(r, r.key());
			r.str(3);
			return Rep.ok().s(lmk(r.str(1), k)).s(cv(k));
		});
		// KA stores a cipher whose check value must match; KG reads it back; KF deletes it.
		hsm.on("KA", r -> {
			String type = r.str(3), c = r.key(16), given = r.str(16);
			if (!given.equals(cv(clear(r, c))))
				return Rep.status(StandInHsm.MISMATCH);
			store(r, slot(r), type, c, given);
			return Rep.ok().s(given);
		});
		hsm.on("KG", r -> {
			String[] k = stored(r, r.str(4));
			String f = flagOf(k[3]);
			return Rep.ok().s(k[0]).s(f.isEmpty() ? "Z" : f).s(k[1]).n(2, k[2].length()).s(k[2])
					.n(2, k[3].length()).s(k[3]);
		});
		hsm.on("KF", r -> {
			r.str(3);
			if (r.hsm.state.remove("KG" + r.str(4)) == null)
				throw new IllegalArgumentException("no key there");
			return Rep.ok();
		});
		hsm.on("CL", r -> {
			r.str(3);
			return Rep.ok().s(cv(clear(r, r.key())));
		});
		hsm.on("NR", r -> Rep.ok().s(Values.hex(16, "NRwif", r.body)).s(Values.hex(16, "NRadr", r.body))
				.s(Values.hex(64, "NRchain", r.body)));
		// G1: three keys derived from the export key, each under the protection key, with check values.
		hsm.on("G1", r -> {
			r.str(2);
			String p = clear(r, r.key()), e = clear(r, r.key()), data = r.restStr();
			Rep rep = Rep.ok();
			for (int i = 0; i < 3; i++) {
				String k = Values.hex(32, "G1", i, e, data);
				rep.s(Values.xorHex(p + i, k)).s(cv(k));
			}
			return rep;
		});
		hsm.on("SD", r -> {
			r.str(5);
			byte[] out = Values.xor(clear(r, r.key()), Values.cut(32, r.rest()));
			return Rep.ok().x(4, out.length).b(out);
		});
		// KH: the key under the protection key (and its factor), the key head, a MAC of the
		// command head, random and cipher. KI: the reverse, checking that MAC when inputType is 1.
		// The MAC takes the MAC key (dispersed by its factor) in, unless its type is 999.
		hsm.on("KH", r -> {
			r.str(9);
			String p = clear(r, r.key()) + r.str(r.num(2) * 16);
			r.str(3);
			String k = derived(clear(r, r.key()), r.str(r.num(2) * 16));
			String mk = r.str(3).equals("999") ? "" : derived(clear(r, r.key()), r.str(r.num(2) * 16));
			String head = r.str(r.hexNum(2) * 2), cmd = r.str(r.hexNum(2) * 2), rnd = r.str(r.hexNum(2) * 2);
			String c = Values.xorHex(p, k);
			return Rep.ok().x(4, c.length() / 2).s(c).s(head).s(Values.hex(16, "KH", mk, cmd, rnd, c));
		});
		hsm.on("KI", r -> {
			int in = r.hexNum(1);
			r.str(in == 1 ? 9 : 5);
			String p = clear(r, r.key()) + r.str(r.hexNum(2) * 16), type = r.str(3), f = r.str(1), cmd = "", rnd = "";
			String[] slot = slot(r);
			String mk = in == 1 && !r.str(3).equals("999") ? derived(clear(r, r.key()), r.str(r.hexNum(2) * 16)) : "";
			// KI writes the key head, command head and random lengths in characters (KH: bytes)
			r.str(r.hexNum(2));
			if (in == 1) {
				cmd = r.str(r.hexNum(2));
				rnd = r.str(r.hexNum(2));
				// the IV is 16 or 32: whichever leaves the cipher length, cipher and 16-char MAC
				r.str(r.left() == 36 + 2 * Integer.parseInt(r.peek(20).substring(16), 16) ? 16 : 32);
			}
			String c = r.str(r.hexNum(4) * 2), k = Values.xorHex(p, c);
			if (in == 1 && !r.restStr().equals(Values.hex(16, "KH", mk, cmd, rnd, c)))
				return Rep.status(StandInHsm.MISMATCH);
			store(r, slot, type, lmk(f, k), cv(k));
			return Rep.ok().s(lmk(f, k)).s(cv(k));
		});
		// SH: the key under the protection key (factor, session factor); SI: the reverse, with the
		// key check value compared in the 'P' form.
		hsm.on("SH", r -> {
			r.str(5);
			String p = protection(r);
			r.str(3);
			String k = derived(clear(r, r.key()), r.str(r.hexNum(2) * 32)), c = Values.xorHex(p, k);
			return Rep.ok().x(4, c.length() / 2).s(c).s(cv(k));
		});
		hsm.on("SI", r -> {
			r.str(5);
			String p = protection(r), type = r.str(3), f = r.str(1), k = Values.xorHex(p, r.str(r.hexNum(4) * 2));
			String[] slot = slot(r);
			r.str(r.hexNum(2) * 2);
			if (r.more() && r.str(1).equals("P") && !r.restStr().endsWith(cv(k)))
				return Rep.status(StandInHsm.MISMATCH);
			store(r, slot, type, lmk(f, k), cv(k));
			return Rep.ok().s(lmk(f, k)).s(cv(k));
		});
		// IA FI HC HA make a key under the ZMK (TMK) and under the LMK; FA FK MI bring a ZMK cipher
		// to the LMK, GC FM an LMK cipher to the ZMK. FI FK FM lead with a one-digit algorithm.
		hsm.on("IA", r -> make(r, false));
		hsm.on("FI", r -> make(r, true));
		hsm.on("HC", r -> make(r, false));
		hsm.on("HA", r -> make(r, false));
		hsm.on("FA", r -> sync(r, false, true));
		hsm.on("FK", r -> sync(r, true, true));
		hsm.on("MI", r -> sync(r, false, true));
		hsm.on("GC", r -> sync(r, false, false));
		hsm.on("FM", r -> sync(r, true, false));
		// Printing: PA answers its status alone (HardLib reads the two characters after the
		// response code); NF, A2, PE and JK answer, then send the completion reply.
		hsm.on("PA", r -> {
			r.hsm.state.put("PA", r.restStr());
			return Rep.ok();
		});
		hsm.on("NF", r -> {
			r.str(3);
			return Rep.ok().s(cv(clear(r, r.key())).substring(0, 8)).then("NZ", Rep.ok());
		});
		hsm.on("A2", r -> {
			r.str(3);
			String f = letter(r.str(1).charAt(0)), k = Values.hex(hexLen(f), "A2", r.body);
			return Rep.ok().s(lmk(f, k)).s(cv(k).substring(0, 8)).then("AZ", Rep.ok());
		});
		hsm.on("PE", r -> Rep.ok().s(Values.hex(16, "PE", r.body)).then("PZ", Rep.ok()));
		hsm.on("JK", r -> Rep.ok().s(Values.hex(16, "JK", r.body)).then("JZ", Rep.ok()));
	}

	/** KD and KJ: key type, source key, target type and letter, flag, [iv], count, factor, [slot]. */
	static Rep derive(Req r) {
		r.str(3);
		String src = clear(r, r.key()), type = r.str(3), f = r.str(1), flag = r.str(1);
		StringBuilder factor = new StringBuilder(flag.equals("5") ? r.str(32) : "");
		while (r.more() && r.peek(1).charAt(0) != 'K')
			factor.append(r.str(1));
		String k = Values.hex(hexLen(f), r.code, src, factor), lmk = lmk(f, k);
		store(r, slot(r), type, lmk, cv(k));
		return Rep.ok().s(lmk).s(cv(k));
	}

	/** [algorithm digit], ZMK, ';', ZMK letter, LMK letter, sync mode. */
	static Rep make(Req r, boolean lead) {
		r.str(lead ? 1 : 0);
		String z = clear(r, r.key()), fz = r.str(2).substring(1), fl = r.str(1);
		String k = Values.hex(hexLen(fl), r.code, r.body);
		return Rep.ok().s(under(z, fz, k)).s(lmk(fl, k)).s(check(k, r.num(1)));
	}

	/** [algorithm digit], ZMK, the key cipher, ';', ZMK letter, LMK letter, sync mode. */
	static Rep sync(Req r, boolean lead, boolean toLmk) {
		r.str(lead ? 1 : 0);
		String z = clear(r, r.key()), c = r.key(), fz = r.str(2).substring(1), fl = r.str(1);
		String k = toLmk ? Values.xorHex(z, body(c)) : clear(r, c);
		return Rep.ok().s(toLmk ? lmk(fl, k) : under(z, fz, k)).s(check(k, r.num(1)));
	}

	/** SH and SI: protection key, its factor count (32 each) and factor, session type and factor. */
	static String protection(Req r) {
		String p = clear(r, r.key()) + r.str(r.num(2) * 32);
		int s = r.hexNum(2);
		return p + s + r.str(s == 1 ? 16 : s == 2 || s == 5 ? 32 : 0);
	}

	/** The check value: 16 characters in sync mode 0, 6 in mode 1. */
	static String check(String k, int mode) {
		return mode == 0 ? cv(k) : cv(k).substring(0, 6);
	}

	static String cv(String clear) {
		return Values.checkValue(clear);
	}

	/** The cipher under the LMK behind a key field: the stored one for "K" and an index. */
	static String lmkCipher(Req r, String field) {
		return field.matches("K[0-9]{4}") ? stored(r, field.substring(1))[3] : field;
	}

	/** The clear key (hex) behind a key field under the LMK. */
	static String clear(Req r, String field) {
		return Values.xorHex(LMK, body(lmkCipher(r, field)));
	}

	static String lmk(String flag, String clear) {
		// A device encrypts a key under its LMK with a block cipher; here lmk only prefixes the
		// flag to the xorHex of "LMK" and the clear key, and clear reads a cipher back with that
		// same xorHex.
		return flag + Values.xorHex(LMK, clear);
	}

	/** The clear key under another key whose clear value is key, led by flag. */
	static String under(String key, String flag, String clear) {
		return flag + Values.xorHex(key, clear);
	}

	static String flagOf(String cipher) {
		return Values.flagLength(cipher.charAt(0)) > 0 ? cipher.substring(0, 1) : "";
	}

	static String body(String cipher) {
		return cipher.substring(flagOf(cipher).length());
	}

	/** The cipher letter for a flag: component flags '0' '1' give none, '2' X, '3' Y. */
	static String letter(char f) {
		return f == '0' || f == '1' ? "" : f == '2' ? "X" : f == '3' ? "Y" : String.valueOf(f);
	}

	/** Hex length of a clear key for a cipher letter (16 for none). */
	static int hexLen(String letter) {
		return letter.isEmpty() ? 16 : Values.flagLength(letter.charAt(0)) * 2;
	}

	/** XOR of two hex strings of one length. */
	static String mix(String a, String b) {
		byte[] x = Values.unhex(a), y = Values.unhex(b);
		for (int i = 0; i < x.length; i++)
			x[i] ^= y[i];
		return Values.hex(x);
	}

	/** A key derived by a factor; an empty factor leaves it. */
	static String derived(String clear, String factor) {
		return factor.isEmpty() ? clear : Values.hex(clear.length(), "derive", clear, factor);
	}

	/** The storage field "K", four-digit index, two-digit label length and label, if it comes next. */
	static String[] slot(Req r) {
		if (!r.more() || r.peek(1).charAt(0) != 'K')
			return null;
		r.str(1);
		return new String[] { r.str(4), r.str(r.num(2)) };
	}

	static void store(Req r, String[] slot, String type, String cipher, String cv) {
		if (slot != null)
			r.hsm.state.put("KG" + slot[0], new String[] { type, cv, slot[1], cipher });
	}

	/** A stored key: type, check value, label, cipher under the LMK. */
	static String[] stored(Req r, String index) {
		String[] k = (String[]) r.hsm.state.get("KG" + index);
		if (k == null)
			throw new IllegalArgumentException("no key at " + index);
		return k;
	}
}
