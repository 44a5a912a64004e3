/*
 * STAND-IN for the SJJ1310 device (see StandInHsm): the handlers of one command group.
 * Card and EMV (K2 K4 K6 CW CY RY KW KY KS G2-G8 GF G0), OTP (F3 F4 F7 F8), files on the device
 * (ZS-ZX) and self-check and device state (TA TB TC TH NP). Nothing here is real cryptography.
 * A key field of "K" and an index stands for the key cipher stored there (KeyCommands).
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CardCommands {

	static void register(StandInHsm hsm) {
		// K2 script encryption, K4 script MAC: key, serial number and ATC (20), 3-hex length, data.
		hsm.on("K2", r -> {
			String k = r.storedKey(), id = r.str(20);
			r.str(3);
			return Rep.ok().s(Values.xorHex(k + id, r.restStr()));
		});
		hsm.on("K4", r -> Rep.ok().s(Values.hex(16, "K4", r.storedKey(), r.restStr())));
		// K6: mode 0 checks an ARQC, 1 checks it and makes an ARPC, 2 makes an ARPC only. A mode 1
		// ARQC that differs is answered 01 with the 16-character ARQC the stand-in derives.
		hsm.on("K6", r -> {
			int mode = r.num(1);
			String k = r.storedKey();
			r.str(16);
			String atc = r.str(4);
			if (mode == 2)
				return Rep.ok().s(Values.hex(k.charAt(0) == 'Z' ? 16 : 32, "ARPC", k, r.str(16), r.str(4)));
			String data = r.str(r.hexNum(2) * 2), rest = r.restStr();
			int at = rest.length() - (mode == 1 ? 20 : 16);
			String given = rest.substring(at, at + 16), want = arqc(k, atc, data);
			if (!want.equals(given))
				return Rep.status(StandInHsm.MISMATCH).s(mode == 1 ? want : "");
			return mode == 1 ? Rep.ok().s(Values.hex(16, "ARPC", k, given, rest.substring(at + 16))) : Rep.ok();
		});
		// CW makes a CVV, CY checks one: key, [CVV], account, division, validity, service code.
		hsm.on("CW", r -> Rep.ok().s(Values.digits(3, "CVV", r.storedKey(), r.restStr())));
		hsm.on("CY", r -> {
			String k = r.storedKey(), cvv = r.str(3);
			return Values.verify(Values.digits(3, "CVV", k, r.restStr()).getBytes(), cvv.getBytes());
		});
		// RY: mode 3 makes CSCs of 5, 4 and 3 digits; mode 4 answers one flag a CSC (0 matches).
		hsm.on("RY", r -> {
			int mode = r.num(1);
			r.str(1);
			String k = r.storedKey(), acct = r.str(16);
			Rep rep = Rep.ok().n(1, mode);
			for (int n = 5; n >= 3; n--)
				rep.s(mode == 3 ? Values.digits(n, "CSC", k, acct) : Values.digits(n, "CSC", k, acct).equals(r.str(n)) ? "0" : "1");
			return rep;
		});
		hsm.on("KW", CardCommands::kw);
		// KY: an 8-byte MAC; modes 2 and 4 add a 4-hex length and the new PIN cipher.
		hsm.on("KY", r -> {
			int mode = r.hexNum(1);
			Rep rep = Rep.ok().b(Values.cut(8, "KY", r.body));
			return mode == 2 || mode == 4 ? rep.s("0008").b(Values.cut(8, "KYpin", r.body)) : rep;
		});
		// KS: model 1 makes the 8-byte value over the fields; model 2 checks it as the last 8 bytes.
		hsm.on("KS", r -> {
			int model = r.hexNum(1);
			byte[] f = r.rest();
			if (model == 2)
				return Values.verify(Values.cut(8, "KS", Arrays.copyOf(f, f.length - 8)),
						Arrays.copyOfRange(f, f.length - 8, f.length));
			return model == 1 ? Rep.ok().b(Values.cut(8, "KS", f)) : Rep.ok();
		});
		hsm.on("G2", CardCommands::g2);
		// G3 and G4: mode, key, key data (12), counter (4), decimal byte length, data; the cipher back.
		StandInHsm.Handler g34 = r -> {
			r.str(2);
			String k = r.storedKey() + r.str(16);
			byte[] data = r.hex(r.num(4) * 2);
			return Rep.ok().n(4, data.length).hex(Values.xor(k, data));
		};
		hsm.on("G3", g34);
		hsm.on("G4", g34);
		// G5 makes a MAC and G6 checks one; both carry mode, key, key data, counter, hex length, data.
		hsm.on("G5", r -> Rep.ok().s(g56mac(r)));
		hsm.on("G6", r -> {
			String mac = g56mac(r);
			r.str(19);
			return Values.verify(mac.getBytes(), r.rest());
		});
		hsm.on("G7", r -> Rep.ok().s(Values.hex(16, "G7", r.body)));
		hsm.on("G8", r -> Rep.ok().s(Values.hex(144, "G8", r.body)));
		// GF: target 9999 is a 2048-bit key, others 1024: a DER public key, then d, p, q, dp, dq, qinv.
		hsm.on("GF", r -> {
			r.str(2);
			String k = r.storedKey(), rest = r.str(16) + r.restStr();
			int n = rest.startsWith("9999", 16) ? 256 : 128;
			Rep rep = Rep.ok().b(Values.der(n + 10, "GFpub", k, rest)).lvBytes(Values.cut(n, "GFd", k, rest));
			for (String part : new String[] { "p", "q", "dp", "dq", "qinv" })
				rep.lvBytes(Values.cut(n / 2, "GF" + part, k, rest));
			return rep;
		});
		// G0: a DER public key and the private key; target 9999 is 512-bit, others 256-bit.
		hsm.on("G0", r -> {
			r.str(2);
			String k = r.storedKey(), rest = r.str(16) + r.restStr();
			int n = rest.matches(".{16}(07|256)9999.*") ? 64 : 32;
			return Rep.ok().b(Values.der(2 * n + 1, "G0pub", k, rest)).lvBytes(Values.xor(k, Values.cut(n, "G0prv", rest)));
		});
		registerOtp(hsm);
		registerFiles(hsm);
		registerSelfCheck(hsm);
	}

	/** The ARQC the stand-in derives from the key field, the ATC and the transaction data (hex). */
	static String arqc(String key, String atc, String data) {
		return Values.hex(16, "ARQC", key, atc.toUpperCase(), data.toUpperCase());
	}

	/**
	 * KW: mode (hex digit), plan, key, then binary fields; the ARQC is the 8 bytes after the last
	 * ';' (then a 2-byte ARC in plans 1 and 2). Modes 0, 1 and 3 check it over the ATC and the
	 * transaction data found back from the ';' by their 2-hex length; plans 3 and 4 are not
	 * checked (CSU and its data follow the ARQC). Plan 1 answers two 8-byte values, others one.
	 */
	static Rep kw(Req r) {
		int mode = r.hexNum(1), plan = r.num(1);
		String k = r.storedKey();
		byte[] b = r.rest();
		int end = b.length - (plan == 1 || plan == 2 ? 2 : 0), s = end - 9;
		byte[] ac = Arrays.copyOfRange(b, end - 8, end);
		if (plan < 3 && mode != 2) {
			int len = 1;
			while (!String.format("%02X", len).equals(new String(b, s - len - 2, 2, Values.LATIN1)))
				len++;
			String atc = Values.hex(Arrays.copyOfRange(b, s - len - 4, s - len - 2));
			if (!arqc(k, atc, Values.hex(Arrays.copyOfRange(b, s - len, s))).equals(Values.hex(ac)))
				return Rep.status(StandInHsm.MISMATCH);
		}
		Rep rep = Rep.ok().b(Values.cut(8, "ARPC", k, ac, Arrays.copyOfRange(b, end, b.length)));
		return plan == 1 ? rep.b(Values.cut(8, "KWmac", k, b)) : rep;
	}

	/**
	 * G2: mode, key, key data, counter, header length, series, factor (a multiple of 32), entry
	 * count, entries (3-hex type, key, header), ';'. The factor's length is found by walking the
	 * entries to the ';'. Answers a 4-hex byte length and the cipher, then each entry's check value
	 * as KeyCommands gives it.
	 */
	static Rep g2(Req r) throws Exception {
		r.str(2);
		String k = r.storedKey() + r.str(16);
		int head = r.num(2);
		r.str(2);
		String rest = r.restStr();
		for (int at = 0; at + 2 <= rest.length(); at += 32) {
			try {
				Req e = new Req(r.hsm, ("G2" + rest.substring(at)).getBytes(Values.LATIN1));
				List<String> cvs = new ArrayList<String>();
				for (int i = e.num(2); i > 0; i--) {
					e.str(3);
					cvs.add(KeyCommands.cv(KeyCommands.clear(e, e.key())));
					e.str(head * 2);
				}
				if (e.restStr().equals(";")) {
					Rep rep = Rep.ok().x(4, 16 * cvs.size()).hex(Values.cut(16 * cvs.size(), "G2", k, rest));
					for (String cv : cvs)
						rep.s(cv);
					return rep;
				}
			} catch (RuntimeException x) {
				// not the entry list yet
			}
		}
		throw new IllegalArgumentException("no entry list");
	}

	/** G5 and G6: the MAC over key, key data, counter and data; leaves r after the data. */
	static String g56mac(Req r) {
		r.str(2);
		String k = r.storedKey() + r.str(16);
		return Values.hex(16, "MAC", k, r.str(r.hexNum(4) * 2));
	}

	/** The MAC block of an OTP command: 32 hex for keys led by L, M, N, P, R or T, else 16. */
	static String otpMac(String key, String iv, String data) {
		return Values.hex("LMNPRT".indexOf(key.charAt(0)) >= 0 ? 32 : 16, "OTPMAC", key, iv, data);
	}

	static void registerOtp(StandInHsm hsm) {
		// F3: a seed cut from the request, encrypted under key+factor1 and key+factor2; the MAC
		// blocks (plain seed, cipher 1, cipher 2) are always sent, zeros where their flag is off.
		hsm.on("F3", r -> {
			r.str(3);
			String k = r.storedKey(), f1 = r.str(r.hexNum(2) * 32);
			int m1 = r.hexNum(2);
			String f2 = r.str(r.hexNum(2) * 32);
			int m2 = r.hexNum(2);
			String iv = r.num(1) == 0 && m1 + m2 > 0 ? r.str(32) : "";
			String seed = Values.hex(Values.cut(r.num(3), "SEED", r.body));
			String c1 = Values.xorHex(k + f1, seed), c2 = Values.xorHex(k + f2, seed);
			String z = otpMac(k, "", "").replaceAll(".", "0");
			return Rep.ok().s(m1 + m2 > 0 ? otpMac(k, iv, seed) : z).n(3, seed.length() / 2).s(c1)
					.s(m1 > 0 ? otpMac(k, iv, c1) : z).n(3, seed.length() / 2).s(c2).s(m2 > 0 ? otpMac(k, iv, c2) : z);
		});
		// F4: decrypts the seed under key+factor after checking the cipher's MAC when flagged.
		hsm.on("F4", r -> {
			r.str(3);
			String k = r.storedKey(), f = r.str(r.hexNum(2) * 32);
			String iv = r.hexNum(2) == 1 ? r.str(32) : null;
			String c = r.str(r.num(3) * 2), mac = r.str(32);
			if (iv != null && !(otpMac(k, iv, c) + "00000000000000000000000000000000").startsWith(mac))
				return Rep.status(StandInHsm.MISMATCH);
			String seed = Values.xorHex(k + f, c);
			r.str(2);
			return Rep.ok().n(3, seed.length() / 2).s(seed).s(r.hexNum(2) == 1 ? otpMac(k, r.str(32), seed) : "");
		});
		hsm.on("F7", r -> {
			String in = otpInput(r, false);
			r.str(2);
			int n = r.num(2);
			return Rep.ok().n(2, n).s(Values.digits(n, "OTP", in));
		});
		// F8: 00 and no sync needed when the OTP is the one F7 makes from the same fields, else 01.
		hsm.on("F8", r -> {
			// The window fields and the offset are read past and never used, so only the exact OTP
			// of the given factors gives 00. A device verifying with a look-ahead window, as HOTP
			// and TOTP checks do, would also accept an OTP from a nearby counter or time step.
			String in = otpInput(r, true);
			r.str(2);
			String otp = r.str(r.num(2));
			return Values.digits(otp.length(), "OTP", in).equals(otp) ? Rep.ok().s("00") : Rep.status(StandInHsm.MISMATCH);
		});
	}

	/**
	 * F7 and F8 up to the pad flag: the fields an OTP depends on (time, event and challenge
	 * factors, the clear seed, whichever cipher carries it), joined. F8 adds windows and an offset.
	 */
	static String otpInput(Req r, boolean verify) {
		r.str(3);
		String k = r.storedKey(), f = r.str(r.hexNum(2) * 32);
		StringBuilder in = new StringBuilder();
		int ta = r.hexNum(1);
		if (ta != 9) {
			r.lv();
			r.str(ta == 6 ? 32 : 0);
		}
		r.str(1);
		int type = r.hexNum(1);
		if (type == 1 || type == 3 || type == 4 || type == 6) {
			r.str(verify ? 3 : 0);
			int tt = r.num(1);
			in.append(r.str(16));
			r.str((tt == 1 ? 2 : 0) + (verify ? 4 : 0));
		}
		if (type == 2 || type == 3 || type == 5 || type == 6)
			in.append(r.str(verify ? 11 : 8).substring(verify ? 3 : 0));
		if (type >= 4)
			in.append(r.str(r.num(4)));
		r.str(r.hexNum(2) == 1 ? 64 : 0);
		return in.append(Values.xorHex(k + f, r.str(r.num(3) * 2))).toString();
	}

	/** ZS-ZX: a 4-digit length and the name, then the same for the password; files live in state. */
	static void registerFiles(StandInHsm hsm) {
		hsm.on("ZS", r -> {
			String name = "ZS:" + r.str(r.num(4));
			if (r.hsm.state.putIfAbsent(name, new Object[] { r.str(r.num(4)), new byte[0] }) != null)
				return Rep.status(StandInHsm.INVALID);
			return Rep.ok();
		});
		hsm.on("ZT", r -> {
			String key = file(r);
			if (key == null)
				return Rep.status(StandInHsm.MISMATCH);
			Object[] f = (Object[]) r.hsm.state.get(key);
			byte[] data = (byte[]) f[1];
			int at = Math.min(r.hexNum(4), data.length), n = Math.min(r.num(4), data.length - at);
			return Rep.ok().x(4, data.length).n(4, n).b(Arrays.copyOfRange(data, at, at + n));
		});
		hsm.on("ZU", r -> {
			String key = file(r);
			if (key == null)
				return Rep.status(StandInHsm.MISMATCH);
			Object[] f = (Object[]) r.hsm.state.get(key);
			int at = r.hexNum(4);
			byte[] in = r.lv(), data = (byte[]) f[1];
			data = Arrays.copyOf(data, Math.max(data.length, at + in.length));
			System.arraycopy(in, 0, data, at, in.length);
			f[1] = data;
			return Rep.ok().x(4, data.length);
		});
		hsm.on("ZV", r -> {
			String key = file(r);
			return key == null || r.hsm.state.remove(key) == null ? Rep.status(StandInHsm.MISMATCH) : Rep.ok();
		});
		hsm.on("ZW", r -> {
			String key = file(r);
			if (key == null)
				return Rep.status(StandInHsm.MISMATCH);
			((Object[]) r.hsm.state.get(key))[0] = r.str(r.num(4));
			return Rep.ok();
		});
		hsm.on("ZX", r -> {
			List<String> names = new ArrayList<String>();
			for (String key : r.hsm.state.keySet())
				if (key.startsWith("ZS:"))
					names.add(key.substring(3));
			Rep rep = Rep.ok().n(4, names.size());
			for (String name : names)
				rep.lv(name);
			return rep;
		});
	}

	/**
	 * The state key of the file named in the request, whose entry is {password, data}, or null
	 * when the password differs; an unknown file is refused (status 15).
	 */
	static String file(Req r) {
		String key = "ZS:" + r.str(r.num(4));
		Object[] f = (Object[]) r.hsm.state.get(key);
		if (f == null)
			throw new IllegalArgumentException("no such file");
		return f[0].equals(r.str(r.num(4))) ? key : null;
	}

	/** TA opens a self-check run, TB runs one item of it, TC closes it; TH tests random data. */
	static void registerSelfCheck(StandInHsm hsm) {
		hsm.on("TA", r -> {
			r.hsm.state.put("TA:run", new int[] { r.num(2), r.num(8) });
			return Rep.ok();
		});
		// TB: checkItem 1 draws the run's random counts of its size, counts times; 4-byte ms, 2-digit errors.
		hsm.on("TB", r -> {
			int[] run = (int[]) r.hsm.state.get("TA:run");
			int item = r.num(2), counts = r.num(2), errors = 0;
			long t0 = System.nanoTime();
			for (int i = 0; item == 1 && i < counts * run[0]; i++)
				errors += monobit(Values.random(run[1])) ? 0 : 1;
			int ms = (int) ((System.nanoTime() - t0) / 1000000);
			return Rep.ok().b(new byte[] { (byte) (ms >> 24), (byte) (ms >> 16), (byte) (ms >> 8), (byte) ms }).n(2, errors);
		});
		hsm.on("TC", r -> r.hsm.state.remove("TA:run") == null ? Rep.status(StandInHsm.INVALID) : Rep.ok());
		// TH: the 32-bit result is 0 when the data passes a monobit test, else 1.
		hsm.on("TH", r -> {
			r.str(1);
			return Rep.ok().b(new byte[] { 0, 0, 0, (byte) (monobit(r.lv()) ? 0 : 1) });
		});
		// NP: this device's state: two flags, 6 reserved, 4, 4, 6, 6 and 16 characters.
		hsm.on("NP", r -> {
			Map<String, Object> s = r.hsm.state;
			return Rep.ok().s("11000000").n(4, s.size()).n(4, s.containsKey("TA:run") ? 1 : 0).n(6, r.hsm.port())
					.n(6, 0).s(Values.hex(16, "NP", r.hsm.port()));
		});
	}

	/** True when the share of one bits is within 3 sigma of a half. */
	static boolean monobit(byte[] data) {
		int ones = 0;
		for (byte b : data)
			ones += Integer.bitCount(b & 0xFF);
		double n = data.length * 8;
		return n > 0 && Math.abs(ones - n / 2) <= 3 * Math.sqrt(n) / 2;
	}
}
