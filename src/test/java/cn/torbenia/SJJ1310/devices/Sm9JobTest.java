package cn.torbenia.SJJ1310.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInHsm;

/** SM9 through HardLib against the stand-in. */
public class Sm9JobTest {
	static final byte[] ID = "alice@example".getBytes(), DATA = "stand-in data".getBytes();
	/**
	 * Set once in start and shared by both test methods; JUnit runs them in no guaranteed order.
	 */
	static HardLib lib;

	@BeforeClass
	public static void start() throws Exception {
		lib = Fixture.hardLib();
	}

	@Test
	public void roundTrips() throws Exception {
		List<byte[]> main = lib.M0_generateMainKey(1, 3, 256, "kgc");
		List<byte[]> exported = lib.M3_exportMainPublicKey(1, 3);
		// Type 3 exports both public parts in the order M0 made them; type 2 gives only the second
		// part, as the first list entry.
		assertArrayEquals(main.get(0), exported.get(0));
		assertArrayEquals(main.get(1), exported.get(1));
		assertArrayEquals(main.get(1), lib.M3_exportMainPublicKey(1, 2).get(0));

		List<byte[]> user = lib.M1_generateUserPrivateKey(3, 1, 0, null, 0, null, 1, 1, ID, 9999, null);
		assertEquals(2, user.size());
		// The user key goes to index 7, which the unpack, sign and decrypt steps below read.
		assertEquals(0, lib.M2_importUserPrivatKey(3, 1, user.get(0), user.get(1), 7, "u", 1, "kgc"));
		// The two returned parts are passed in swapped order here, so the device must refuse the
		// import with MISMATCH rather than store it.
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> lib.M2_importUserPrivatKey(1, 1, user.get(1), null, 8, "", 9999, null)));

		// 9999 passes the key in the call itself rather than naming a stored index. The result
		// carries the key cipher first and then two strings, which unpacking under index 7 must
		// give back.
		List<Object> pack = lib.M4_packageKey(9999, main.get(1).length, main.get(1), ID, 'X');
		String[] unpacked = lib.M5_disassemblyKey(7, ID, (byte[]) pack.get(0), 'X');
		assertEquals(pack.get(1), unpacked[0]);
		assertEquals(33, unpacked[0].length());
		assertEquals(pack.get(2), unpacked[1]);

		byte[] sig = lib.M6_signPrivateKey(1, 0, null, 7, DATA);
		// The signature made with the user key at index 7 must verify against the main key's first
		// public part, given inline with 9999. Changing the data must then give MISMATCH.
		assertEquals(0, lib.M7_verifySignPublicKey(9999, main.get(0).length, main.get(0), ID, DATA, sig));
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> lib.M7_verifySignPublicKey(1, 0, null, ID, "altered".getBytes(), sig)));

		byte[] cipher = lib.M8_encPublicKey(1, 1, 0, null, ID, DATA);
		// Encrypting under stored main key 1 for ID and decrypting with user key 7 must return
		// DATA unchanged.
		assertArrayEquals(DATA, lib.M9_decPrivsteKey(1, 7, ID, cipher));
	}

	@Test
	public void badArgumentsAndDeviceStatus() throws Exception {
		// Each call takes one value just past those roundTrips uses: index 65, export type 4, an
		// empty key or ID, flag 'A', index 257, a first argument of 3 for M8, or raw DATA as a
		// ciphertext.
		assertEquals(0, Fixture.code(() -> lib.M0_generateMainKey(65, 3, 256, "")));
		assertEquals(0, Fixture.code(() -> lib.M1_generateUserPrivateKey(3, 65, 0, null, 0, null, 1, 1, ID, 9999, null)));
		assertEquals(0, Fixture.code(() -> lib.M2_importUserPrivatKey(1, 65, DATA, null, 7, "", 1, "")));
		assertEquals(0, Fixture.code(() -> lib.M2_importUserPrivatKey(1, 1, new byte[0], null, 7, "", 1, "")));
		assertEquals(0, Fixture.code(() -> lib.M3_exportMainPublicKey(1, 4)));
		assertEquals(0, Fixture.code(() -> lib.M4_packageKey(1, 0, null, ID, 'A')));
		assertEquals(0, Fixture.code(() -> lib.M5_disassemblyKey(65, ID, DATA, 'X')));
		assertEquals(0, Fixture.code(() -> lib.M6_signPrivateKey(1, 0, null, 257, DATA)));
		assertEquals(0, Fixture.code(() -> lib.M7_verifySignPublicKey(1, 0, null, new byte[0], DATA, DATA)));
		assertEquals(0, Fixture.code(() -> lib.M8_encPublicKey(3, 1, 0, null, ID, DATA)));
		assertEquals(0, Fixture.code(() -> lib.M9_decPrivsteKey(1, 7, ID, DATA)));

		Fixture.assertStatus("M0", 12, () -> lib.M0_generateMainKey(2, 1, 256, ""));
		Fixture.assertStatus("M1", 12, () -> lib.M1_generateUserPrivateKey(1, 1, 0, null, 0, null, 1, 1, ID, 9999, null));
		Fixture.assertStatus("M2", 12, () -> lib.M2_importUserPrivatKey(1, 1, DATA, null, 7, "", 1, ""));
		Fixture.assertStatus("M3", 12, () -> lib.M3_exportMainPublicKey(1, 1));
		Fixture.assertStatus("M4", 12, () -> lib.M4_packageKey(1, 0, null, ID, 'X'));
		Fixture.assertStatus("M5", 12, () -> lib.M5_disassemblyKey(7, ID, DATA, 'X'));
		Fixture.assertStatus("M6", 12, () -> lib.M6_signPrivateKey(1, 0, null, 7, DATA));
		Fixture.assertStatus("M7", 12, () -> lib.M7_verifySignPublicKey(1, 0, null, ID, DATA, DATA));
		Fixture.assertStatus("M8", 12, () -> lib.M8_encPublicKey(1, 1, 0, null, ID, DATA));
		// A 96-byte zero cipher is used here instead of the DATA that gives code 0 above.
		Fixture.assertStatus("M9", 12, () -> lib.M9_decPrivsteKey(1, 7, ID, new byte[96]));
	}
}
