/*
 * STAND-IN for the SJJ1310 device (see StandInHsm): the handlers of one command group, the PIN
 * commands. The model, nothing of it real cryptography:
 * - a clear PIN block is the PIN length as two hex digits, the PIN, then F up to 16 characters
 *   (32 for a PIN longer than 14);
 * - a PIN block under a ZPK/TPK/TMK is that block XOR the keystream of the key field;
 * - a PIN "under LMK" is the clear block XOR the keystream of "LMK" + account (an 18-digit account
 *   counts by its 12 digits before the check digit);
 * - a translate is decrypt under the source key, then encrypt under the target key;
 * - a PIN under a public key is the PIN's digits XOR the keystream of "RSA" or "SM2";
 * - IBM offsets and PVVs are digits cut from the digest of the PVK and the PIN's data;
 * - SP keeps the weak-PIN list in state under "SP.weak".
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PinCommands {

	static void register(StandInHsm hsm) {
		hsm.on("JA", r -> {
			String acct = r.str(12);
			return Rep.ok().s(lmk(acct, Values.digits(r.num(2), "JA", r.body)));
		});
		hsm.on("BA", r -> {
			String s = r.restStr();
			return Rep.ok().s(lmk(s.substring(s.length() - 12), s.substring(0, s.length() - 13)));
		});
		hsm.on("NG", r -> {
			String acct = r.str(12);
			return Rep.ok().s(lmkPin(acct, r.restStr()));
		});
		hsm.on("JG", r -> {
			String zpk = r.key();
			r.str(2);
			// account (12 or 18) + LMK PIN (16 or 32): only an 18-digit account leaves 2 over 16s
			String acct = r.str(r.left() % 16 == 2 ? 18 : 12);
			return Rep.ok().s(block(zpk, lmkPin(acct, r.restStr())));
		});
		hsm.on("JE", r -> {
			String zpk = r.key(), pin = pinOf(zpk, blk(r, 14));
			r.str(2);
			return Rep.ok().s(lmk(r.restStr(), pin));
		});
		hsm.on("JC", r -> {
			String tpk = r.key(), pin = pinOf(tpk, blk(r, 14));
			r.str(2);
			return Rep.ok().s(lmk(r.restStr(), pin));
		});
		hsm.on("CC", r -> {
			String src = r.key(), dst = r.key();
			r.str(2);
			String b = blk(r, 16), pin = pinOf(src, b);
			r.str(2);
			return Rep.ok().n(2, pin.length()).s(move(src, dst, b)).s(r.str(2));
		});
		hsm.on("TI", r -> {
			r.str(1);
			String src = r.key();
			r.str(1);
			String dst = r.key();
			r.str(2);
			return Rep.ok().s(move(src, dst, blk(r, 28)));
		});
		hsm.on("CA", r -> {
			String src = r.key(), dst = keyOrNull(r);
			r.str(2);
			String b = blk(r, 16), pin = pinOf(src, b);
			r.str(2);
			return Rep.ok().n(2, pin.length()).s(move(src, dst, b)).s(r.str(2));
		});
		hsm.on("JI", r -> {
			String zpk = r.key();
			r.str(2);
			String id = r.str(r.num(2));
			return Rep.ok().s(block(zpk, lmkPin(id, r.restStr())));
		});
		hsm.on("JJ", r -> {
			String zpk = r.key(), b = r.str(r.num(4) * 2);
			r.str(2);
			return Rep.ok().s(lmk(r.str(r.num(2)), pinOf(zpk, b)));
		});
		StandInHsm.Handler genLengthPin = r -> {
			int n = r.num(2);
			return hexField(Rep.ok(), block(r.key(), Values.digits(n, r.code, r.body)));
		};
		hsm.on("P0", genLengthPin);
		hsm.on("P1", genLengthPin);
		hsm.on("P6", r -> {
			String zpk = r.key();
			return hexField(Rep.ok(), block(zpk, r.str(r.num(2))));
		});
		hsm.on("P7", r -> {
			String zpk = r.key();
			r.str(3);
			String dst = r.key(), b = r.str(r.num(2) * 2);
			return hexField(Rep.ok().n(2, pinOf(zpk, b).length()), move(zpk, dst, b));
		});
		hsm.on("DE", r -> {
			String pvk = r.key(), c = blk(r, 46);
			r.str(2);
			String uid = r.str(12);
			return Rep.ok().s(offset(pvk, r.restStr(), lmkPin(uid, c)));
		});
		hsm.on("EE", r -> {
			String pvk = r.key(), off = r.str(16);
			r.str(2);
			String uid = r.str(12);
			return Rep.ok().s(lmk(uid, fromOffset(pvk, r.restStr(), off)));
		});
		StandInHsm.Handler checkOffset = r -> {
			String pk = keyOrNull(r), pvk = r.key();
			r.str(2);
			String pin = pinOf(pk, blk(r, 64));
			r.str(16);
			String tail = r.str(r.left() - 16);
			return Values.verify(offset(pvk, tail, pin).getBytes(Values.LATIN1), r.rest());
		};
		hsm.on("DA", checkOffset);
		hsm.on("EA", checkOffset);
		hsm.on("DG", r -> {
			String pvk = r.key(), s = r.restStr(), c = s.substring(0, s.length() - 13);
			String uid = s.substring(c.length(), c.length() + 12);
			return Rep.ok().s(pvv(pvk, uid, s.substring(c.length() + 12), lmkPin(uid, c)));
		});
		hsm.on("EC", r -> {
			String zpk = keyOrNull(r), pvk = r.key(), pin = pinOf(zpk, blk(r, 19));
			r.str(2);
			String uid = r.str(12), pvki = r.str(r.left() - 4);
			return Values.verify(pvv(pvk, uid, pvki, pin).getBytes(Values.LATIN1), r.rest());
		});
		hsm.on("N5", r -> {
			String tpk = r.key(), pin = pinOf(tpk, r.str(r.num(2) * 2));
			r.str(2);
			r.str(r.num(2));
			return Rep.ok().lvBytes(Values.xor(asym(r.num(2)), pin.getBytes(Values.LATIN1)));
		});
		hsm.on("N7", r -> {
			String tpk = r.key(), pin = pinOf(tpk, r.str(r.num(2) * 2));
			r.str(2);
			String s = r.peek(18);
			r.str(s.endsWith("9999") && s.substring(12, 14).matches("0[17]") ? 12 : 18);
			return Rep.ok().lvBytes(Values.xor(asym(r.num(2)), pin.getBytes(Values.LATIN1)));
		});
		hsm.on("N8", r -> asymToZpk(r, false));
		hsm.on("N6", r -> asymToZpk(r, true));
		hsm.on("SP", r -> {
			int count = r.hexNum(2), len = r.num(2);
			List<String> weak = new ArrayList<String>();
			for (int i = 0; i < count; i++)
				weak.add(r.str(len));
			r.hsm.state.put("SP.weak", weak);
			return Rep.ok();
		});
		hsm.on("CP", r -> {
			r.str(3);
			String key = r.key();
			r.str(3);
			byte[] s = r.rest();
			String all = new String(s, Values.LATIN1);
			// The byte[] form sends a 2-digit length and the raw block, the String form the hex
			// block and the PAN. 00: not a weak PIN; 99: found in the weak-PIN list.
			int n = all.matches("[0-9]{2}[\\s\\S]*") ? Integer.parseInt(all.substring(0, 2)) : s.length;
			boolean raw = 2 + n <= s.length && (2 + n == s.length || s[2 + n] == 'Y')
					&& !all.substring(2, 2 + n).matches("[0-9A-Fa-f]*");
			int y = raw ? 2 + n : all.indexOf('Y') < 0 ? s.length : all.indexOf('Y');
			String b = raw ? Values.hex(Arrays.copyOfRange(s, 2, y)) : all.substring(0, y >= 44 ? 32 : 16);
			return weak(r.hsm, all, y).contains(pinOf(key, b)) ? Rep.status(99) : Rep.ok();
		});
		StandInHsm.Handler hashed = r -> Rep.ok().s(Values.hex(16, r.body));
		hsm.on("GD", hashed);
		// D7 and S7: source side, target side, the maximum length, then the block (ids follow).
		StandInHsm.Handler numbered = r -> {
			String src = side(r), dst = side(r);
			r.str(2);
			return Rep.ok().s(move(src, dst, blk(r, 28)));
		};
		hsm.on("D7", numbered);
		hsm.on("S7", numbered);
		hsm.on("KX", r -> Rep.ok().s("0008").s(Values.hex(16, r.body)));
		hsm.on("CB", r -> Rep.ok().n(2, 64).b(Values.cut(64, "CB", r.body)));
	}

	/** The weak PINs SP stored, with the CP request's own "Y" list (count, length, entries) at y. */
	@SuppressWarnings("unchecked")
	static List<String> weak(StandInHsm hsm, String cp, int y) {
		List<String> weak = new ArrayList<String>();
		if (hsm.state.get("SP.weak") != null)
			weak.addAll((List<String>) hsm.state.get("SP.weak"));
		int len = y < cp.length() ? Integer.parseInt(cp.substring(y + 3, y + 5)) : 0;
		for (int i = y + 5; len > 0 && i + len <= cp.length(); i += len)
			weak.add(cp.substring(i, i + len));
		return weak;
	}

	/** The clear PIN block of the given width. */
	static String clear(String pin, int width) {
		if (!pin.matches("[0-9]{4,16}"))
			throw new IllegalArgumentException("PIN");
		StringBuilder sb = new StringBuilder(String.format("%02X", pin.length())).append(pin);
		while (sb.length() < width)
			sb.append('F');
		return sb.toString();
	}

	/** The PIN of a clear block; throws (status 15) when the block is not one. */
	static String unclear(String block) {
		String pin = block.substring(2, 2 + Integer.parseInt(block.substring(0, 2), 16));
		if (!clear(pin, block.length()).equals(block))
			throw new IllegalArgumentException("PIN block");
		return pin;
	}

	static String block(String key, String pin) {
		return Values.xorHex(key, clear(pin, pin.length() <= 14 ? 16 : 32));
	}

	static String pinOf(String key, String block) {
		return unclear(Values.xorHex(key, block));
	}

	static String move(String src, String dst, String block) {
		pinOf(src, block);
		return Values.xorHex(dst, Values.xorHex(src, block));
	}

	private static String lmkKey(String acct) {
		return "LMK" + (acct.length() == 18 ? acct.substring(5, 17) : acct);
	}

	static String lmk(String acct, String pin) {
		return block(lmkKey(acct), pin);
	}

	static String lmkPin(String acct, String cipher) {
		return pinOf(lmkKey(acct), cipher);
	}

	/** A PIN block field of 32 characters when that many leave at least after more, else 16. */
	static String blk(Req r, int after) {
		return r.str(r.left() >= 32 + after ? 32 : 16);
	}

	/**
	 * One key side of D7 and S7: [S7's 3-hex key type], key, 2-hex dispersion series, its 16-character
	 * factor when the series is not 0, 2-hex session algorithm, a 4-character factor for 1 and 2.
	 * The key a PIN block is under: the key field and its factors.
	 */
	static String side(Req r) {
		r.str(r.code.equals("S7") ? 3 : 0);
		String k = r.key(), f = r.str(r.hexNum(2) > 0 ? 16 : 0);
		int s = r.hexNum(2);
		return k + f + r.str(s == 1 || s == 2 ? 4 : 0);
	}

	/** A key field, or the text "null" that HardLib writes for an absent optional key. */
	static String keyOrNull(Req r) {
		return r.peek(4).equals("null") ? r.str(4) : r.key();
	}

	/** IBM 3624 offset: PIN minus the natural PIN of the PVK and validation data, F-padded to 16. */
	static String offset(String pvk, String data, String pin) {
		// IBM 3624 gets the natural PIN by encrypting the validation data under the PVK and
		// decimalizing the result; here it is Values.digits of the PVK and data, while the
		// digit-by-digit subtraction modulo 10 below follows IBM 3624, e.g. PIN 1234 over natural
		// PIN 5678 gives 6666FFFFFFFFFFFF.
		String nat = Values.digits(pin.length(), "IBM", pvk, data);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pin.length(); i++)
			sb.append((pin.charAt(i) - nat.charAt(i) + 10) % 10);
		while (sb.length() < 16)
			sb.append('F');
		return sb.toString();
	}

	static String fromOffset(String pvk, String data, String off) {
		String o = off.replace("F", "");
		String nat = Values.digits(o.length(), "IBM", pvk, data);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < o.length(); i++)
			sb.append((o.charAt(i) + nat.charAt(i) - 2 * '0') % 10);
		return sb.toString();
	}

	static String pvv(String pvk, String uid, String pvki, String pin) {
		// A Visa PVV is four digits decimalized from the PVK's encryption of 11 account digits,
		// the PVKI and 4 PIN digits; here it is Values.digits over the PVK, the 12-character uid,
		// the PVKI and the whole PIN.
		return Values.digits(4, "PVV", pvk, uid, pvki, pin);
	}

	static String asym(int flag) {
		return flag == 7 ? "SM2" : "RSA";
	}

	/** A 2-digit byte count, then the hex text. */
	static Rep hexField(Rep rep, String hex) {
		return rep.n(2, hex.length() / 2).s(hex);
	}

	/**
	 * N8 and N6: a PIN under a public key moved to a ZPK (type 0, 2) or to the clear ISO block
	 * (type 1). N6 writes the PAN with its length and may ask for a MAC ('T').
	 */
	static Rep asymToZpk(Req r, boolean n6) {
		int alg = r.num(2);
		if (r.str(4).equals("9999"))
			r.lv();
		int type = r.num(2);
		if (alg == 1)
			r.str(2);
		String zpk = keyOrNull(r);
		r.str(2);
		if (n6)
			r.str(r.num(2));
		else
			for (int p : new int[] { 12, 18, 0 })
				if (r.peek(p + 4).length() == p + 4 && r.peek(p + 4).substring(p).matches("[0-9]{4}")
						&& Integer.parseInt(r.peek(p + 4).substring(p)) == r.left() - p - 4) {
					r.str(p);
					break;
				}
		String pin = new String(Values.xor(asym(alg), r.lv()), Values.LATIN1);
		Rep rep = Rep.ok().n(2, pin.length());
		if (type == 1)
			hexField(rep, clear(pin, 16));
		else
			hexField(hexField(rep, block(zpk, pin)), Values.checkValue(zpk));
		if (r.more() && r.str(1).equals("T"))
			rep.s(Values.hex(16, "MAC", zpk, pin, r.restStr()));
		return rep;
	}
}
