/*
 * Exercises HardLib's on-device file commands and self-check commands against a fresh connection
 * from Fixture in each test. The file test creates, writes, reads (both read forms), changes the
 * password, lists and deletes one file, and checks each step through the next one. Self-check must
 * go init, check, final; once final has run, TB and TC are rejected. Error tests expect long names
 * refused before sending and forced device statuses returned as TAException codes.
 */
package cn.torbenia.SJJ1310.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import standin.StandInHsm;

/** Files on the device, self-check: HardLib against the in-process stand-in. */
public class FileJobTest {

	/**
	 * Decodes each listed name as ISO-8859-1, one char per byte, so a name matches only when its
	 * bytes are exactly the chars of name.
	 */
	static boolean listed(HardLib h, String name) throws Exception {
		for (byte[] n : h.ZX_enumerateFile())
			if (new String(n, "ISO-8859-1").equals(name))
				return true;
		return false;
	}

	@Test
	public void fileRoundTrip() throws Exception {
		HardLib h = Fixture.hardLib();
		// 904 bytes longer than HardLib.fileLength, from a fixed seed, so write and both reads
		// must handle more than fileLength bytes and every run sees the same data.
		byte[] data = new byte[HardLib.fileLength + 904];
		new Random(7).nextBytes(data);
		assertTrue(h.ZS_createFile("card.dat", "pw1"));
		assertEquals(data.length, h.ZU_writeFile("card.dat", "pw1", 0, data));
		assertArrayEquals(data, h.ZT_readFile("card.dat", "pw1"));
		byte[] read = new byte[data.length];
		assertEquals(data.length, h.ZT_readFile("card.dat", "pw1", 0, read));
		assertArrayEquals(data, read);
		assertTrue(h.ZW_updateFile("card.dat", "pw1", "pw2"));
		// After ZW the old password must fail with MISMATCH while the new one reads the same data.
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> h.ZT_readFile("card.dat", "pw1")));
		assertArrayEquals(data, h.ZT_readFile("card.dat", "pw2"));
		assertTrue(listed(h, "card.dat"));
		assertTrue(h.ZV_deleteFile("card.dat", "pw2"));
		// Once deleted, reading reports INVALID rather than MISMATCH, and the name leaves ZX's
		// listing.
		assertEquals(StandInHsm.INVALID, Fixture.code(() -> h.ZT_readFile("card.dat", "pw2")));
		assertFalse(listed(h, "card.dat"));
	}

	@Test
	public void fileErrors() throws Exception {
		HardLib h = Fixture.hardLib();
		char[] longName = new char[129];
		Arrays.fill(longName, 'n');
		// A 129-character name is refused with code 0, both as the file name in ZS and as the
		// third argument to ZW.
		assertEquals(0, Fixture.code(() -> h.ZS_createFile(new String(longName), "pw")));
		assertEquals(0, Fixture.code(() -> h.ZW_updateFile("f", "pw", new String(longName))));
		Fixture.assertStatus("ZS", 12, () -> h.ZS_createFile("f", "pw"));
		Fixture.assertStatus("ZU", 12, () -> h.ZU_writeFile("f", "pw", 0, new byte[3]));
		Fixture.assertStatus("ZX", 12, () -> h.ZX_enumerateFile());
	}

	@Test
	public void selfCheck() throws Exception {
		HardLib h = Fixture.hardLib();
		h.TA_SelfCheckInit(2, 256);
		// TB reports digits, a bar, then two digits; with first argument 0 it must give exactly
		// "0|00".
		assertTrue(h.TB_SelfCheck(1, 3).matches("\\d+\\|\\d\\d"));
		assertEquals("0|00", h.TB_SelfCheck(0, 3));
		h.TC_SelfCheckFinal();
		// Once TC has run, both TB and a second TC are answered INVALID.
		assertEquals(StandInHsm.INVALID, Fixture.code(() -> h.TB_SelfCheck(1, 1)));
		assertEquals(StandInHsm.INVALID, Fixture.code(() -> { h.TC_SelfCheckFinal(); return null; }));
		byte[] even = new byte[256];
		// Every byte is 0x55, 01010101 in bits, so ones and zeros balance; TH must pass it with 0
		// and give 1 for 256 zero bytes.
		Arrays.fill(even, (byte) 0x55);
		assertEquals(0, h.TH_RandomCheck(even));
		assertEquals(1, h.TH_RandomCheck(new byte[256]));
	}

	@Test
	public void selfCheckErrors() throws Exception {
		HardLib h = Fixture.hardLib();
		assertEquals(0, Fixture.code(() -> h.TH_RandomCheck(null)));
		// TA returns nothing, so the lambda returns null to fit Callable.
		Fixture.assertStatus("TA", 12, () -> { h.TA_SelfCheckInit(1, 16); return null; });
		Fixture.assertStatus("TH", 12, () -> h.TH_RandomCheck(new byte[16]));
	}
}
