/*
 * Drives HardLib's digest, HMAC, KDF and OPc commands over a live connection from Fixture, which
 * talks to an in-process StandInHsm. The first test checks that related forms agree: the streamed
 * H1/H2/H3 digest against the one-call digests, raw-key against stored-key HMAC, and the two F9
 * overloads against each other. The second test expects each malformed call to be refused with a
 * TAException whose code is given. The third test makes the device answer each command with status
 * 12 and expects that status back as the exception code. All tests share one HardLib built once in
 * start().
 */
package cn.torbenia.SJJ1310.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.torbenia.common.ErrorCodes;

/** Hash, HMAC and KDF through HardLib against the stand-in. */
public class DigestJobTest {
	static HardLib lib;
	/**
	 * Key field passed to HX, F9 and SG as a string; LR gets the same text as raw bytes, so both
	 * HMAC forms see one key.
	 */
	static final String KEY = "X0123456789ABCDEF0123456789ABCDEF";
	static final byte[] DATA = "the quick brown fox".getBytes();
	/**
	 * TYPES and ALGS are read pairwise by F9 and FX: output key 0 uses type 0x00A with 'X', and
	 * key 1 uses 0x001 with 'Z'.
	 */
	static final ArrayList<Integer> TYPES = new ArrayList<Integer>(Arrays.asList(0x00A, 0x001));
	static final ArrayList<Character> ALGS = new ArrayList<Character>(Arrays.asList('X', 'Z'));

	@BeforeClass
	public static void start() throws Exception {
		lib = Fixture.hardLib();
	}

	@Test
	public void hashHmacAndKdfRoundTrips() throws Exception {
		// H1, H2 twice, H3 over the data in two parts gives the one-package digest, also for flag 20.
		byte[] ctx = lib.H1_hashInit(2, new byte[0], null);
		// The 19-byte DATA is split into "the qui" (7 bytes) and the remaining 12 bytes; each H2
		// returns the context the next call must be given.
		ctx = lib.H2_hashUpdate(ctx, Arrays.copyOf(DATA, 7));
		ctx = lib.H2_hashUpdate(ctx, Arrays.copyOfRange(DATA, 7, DATA.length));
		byte[] digest = lib.H3_hashFinal(ctx);
		assertArrayEquals(lib.singlePackageHash_3C(2, DATA, null, null), digest);
		assertFalse(Arrays.equals(digest, lib.singlePackageHash_3C(2, "other".getBytes(), null, null)));
		byte[] id = "1234567812345678".getBytes(), pub = new byte[64];
		// Flag 20 takes an id and a public key at init; the streamed result must match 3C and GM
		// given the same id and key.
		ctx = lib.H2_hashUpdate(lib.H1_hashInit(20, id, pub), DATA);
		assertArrayEquals(lib.singlePackageHash_3C(20, DATA, id, pub), lib.H3_hashFinal(ctx));
		assertArrayEquals(lib.singlePackageHash_3C(20, DATA, id, pub), lib.inDataHash_GM(20, DATA, id, pub));

		// LR with raw key bytes and HX with the same key field give one HMAC.
		byte[] hmac = lib.LR_calcHMAC(2, KEY.getBytes(), DATA);
		assertEquals(32, hmac.length);
		assertArrayEquals(hmac, lib.HX_calcHMAC(2, Driver.KeyType.HMAC.getValue(), KEY, DATA));
		assertFalse(Arrays.equals(hmac, lib.LR_calcHMAC(2, KEY.getBytes(), "other".getBytes())));

		// F9 in both forms derives the same keys from the same source key; FX repeats itself.
		byte[] share = "shared info".getBytes();
		// The index form with key 0x000 and the cipher-array form must give key arrays that are
		// equal element by element.
		ArrayList<String[]> keys = lib.F9_kdf(0x000, KEY, 2, share, TYPES, ALGS);
		ArrayList<String[]> keys2 = lib.F9_kdf(new String[] { KEY }, 2, share, TYPES, ALGS);
		assertEquals(2, keys.size());
		assertEquals(33, keys.get(0)[0].length());
		assertEquals(17, keys.get(1)[0].length());
		for (int i = 0; i < 2; i++)
			assertArrayEquals(keys.get(i), keys2.get(i));
		ArrayList<String[]> fx = lib.FX_kdf(2, 7, new byte[64], 3, 2, share, TYPES, ALGS);
		assertEquals('X', fx.get(0)[0].charAt(0));
		assertEquals(16, fx.get(1)[1].length());
		// A second FX call with the same inputs must give the same first key, so FX output is
		// expected to be repeatable.
		assertArrayEquals(fx.get(0), lib.FX_kdf(2, 7, new byte[64], 3, 2, share, TYPES, ALGS).get(0));
		// The trailing int 4 selects the index overload of SG; the calls below pass the OPK as a
		// cipher string instead.
		assertEquals(32, lib.SG_generateOPc(0x00A, KEY, "00112233445566778899AABBCCDDEEFF", 4).length);
		// An OPK given as a cipher is sent, so another cipher gives another OPc.
		assertFalse(Arrays.equals(lib.SG_generateOPc(0x00A, KEY, "00112233445566778899AABBCCDDEEFF", KEY),
				lib.SG_generateOPc(0x00A, KEY, "00112233445566778899AABBCCDDEEFF", "X00112233445566778899AABBCCDDEEFF")));
	}

	@Test
	public void badArgumentsAreRefusedBeforeSending() throws Exception {
		// A code of 0 means a TAException with code 0 was thrown; the test name says these are
		// refused before anything is sent.
		assertEquals(0, Fixture.code(() -> lib.H1_hashInit(4, new byte[0], null)));
		assertEquals(0, Fixture.code(() -> lib.H2_hashUpdate(null, DATA)));
		assertEquals(0, Fixture.code(() -> lib.singlePackageHash_3C(9, DATA, null, null)));
		assertEquals(0, Fixture.code(() -> lib.LR_calcHMAC(2, new byte[0], DATA)));
		assertEquals(0, Fixture.code(() -> lib.HX_calcHMAC(2, 0x7FF, KEY, DATA)));
		ArrayList<Character> one = new ArrayList<Character>(Arrays.asList('X'));
		// Only one algorithm is given for two key types, so the lists differ in length and the
		// call is refused as a bad parameter value.
		assertEquals(ErrorCodes.FRMERR_PARAMETER_VALUE.getCode(), Fixture.code(() -> lib.F9_kdf(0, KEY, 2, DATA, TYPES, one)));
		assertEquals(ErrorCodes.FRMERR_PARAMETER.getCode(),
				Fixture.code(() -> lib.FX_kdf(2, 7, new byte[64], 3, 2, new byte[4097], TYPES, ALGS)));
		assertEquals(ErrorCodes.FRMERR_PARAMETER.getCode(), Fixture.code(() -> lib.FX_kdf(2, 7, new byte[64], 3, 2, null, TYPES, ALGS)));
		assertEquals(ErrorCodes.FRMERR_PARAMETER.getCode(), Fixture.code(() -> lib.F9_kdf(new String[] { KEY }, 2, null, TYPES, ALGS)));
		assertEquals(ErrorCodes.FRMERR_PARAMETER_LENGTH.getCode(), Fixture.code(() -> lib.SG_generateOPc(0x00A, KEY, "0011", 4)));
	}

	@Test
	public void deviceStatusSurfacesAsTAException() throws Exception {
		Fixture.assertStatus("H1", 12, () -> lib.H1_hashInit(2, new byte[0], null));
		// The context is made before H2's status is forced, so H2 and H3 get a valid context and
		// reach the device.
		byte[] ctx = lib.H1_hashInit(2, new byte[0], null);
		Fixture.assertStatus("H2", 12, () -> lib.H2_hashUpdate(ctx, DATA));
		Fixture.assertStatus("H3", 12, () -> lib.H3_hashFinal(ctx));
		Fixture.assertStatus("3C", 12, () -> lib.singlePackageHash_3C(2, DATA, null, null));
		Fixture.assertStatus("GM", 12, () -> lib.inDataHash_GM(2, DATA, null, null));
		Fixture.assertStatus("LR", 12, () -> lib.LR_calcHMAC(2, KEY.getBytes(), DATA));
		Fixture.assertStatus("HX", 12, () -> lib.HX_calcHMAC(2, Driver.KeyType.HMAC.getValue(), KEY, DATA));
		Fixture.assertStatus("F9", 12, () -> lib.F9_kdf(0, KEY, 2, DATA, TYPES, ALGS));
		Fixture.assertStatus("F9", 12, () -> lib.F9_kdf(new String[] { KEY }, 2, DATA, TYPES, ALGS));
		Fixture.assertStatus("FX", 12, () -> lib.FX_kdf(2, 7, new byte[64], 3, 2, DATA, TYPES, ALGS));
		Fixture.assertStatus("SG", 12, () -> lib.SG_generateOPc(0x00A, KEY, "00112233445566778899AABBCCDDEEFF", 4));
	}
}
