/*
 * Runs every HardLib MAC command against the in-process device from Fixture. Generated MACs must
 * pass their own check and change with the data. Bad arguments must fail before anything is sent,
 * and a device status of 12 must reach the caller. steady is the shared probe for commands that
 * only produce a MAC.
 */
package cn.torbenia.SJJ1310.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.kits.Forms;
import standin.StandInHsm;

/** MAC, through HardLib against the in-process stand-in. */
public class MacJobTest {
	/**
	 * TAK is passed wherever a MAC key type is asked for; ZEK only as the second key type of S6
	 * and PH.
	 */
	static final int TAK = 0x03, ZEK = 0x0A;
	/**
	 * IV is 16 hex digits (8 bytes) and IV32 is 32 (16 bytes); algorithm 3, S6 and MQ take IV32,
	 * and several refusal cases below differ only by an IV of another length.
	 */
	static final String KEY = "X00112233445566778899AABBCCDDEEFF", IV = "0011223344556677",
			IV32 = "00112233445566778899AABBCCDDEEFF";
	/**
	 * The two texts differ only in the case of their last letter, so steady fails for any MAC that
	 * leaves out the final byte.
	 */
	static final byte[] DATA = "data for the message code".getBytes(), OTHER = "data for the message codE".getBytes();
	static final String HEX = Forms.byteToHexString(DATA), OTHER_HEX = Forms.byteToHexString(OTHER);

	/** Calls mac twice on DATA and once on OTHER: the same each time, another for OTHER. */
	static void steady(java.util.function.Function<byte[], Callable<String>> mac) throws Exception {
		// Each apply builds a new Callable, so every call sends the command again instead of
		// reusing a result.
		String m = mac.apply(DATA).call();
		assertTrue(m.length() > 0);
		assertEquals(m, mac.apply(DATA).call());
		assertNotEquals(m, mac.apply(OTHER).call());
	}

	@Test
	public void macsAndChecks() throws Exception {
		HardLib h = Fixture.hardLib();
		// S0 (both GenMAC_S0 forms, symmCalculateMac) and D0: what D1 accepts, and refuses for
		// altered data.
		String s0 = h.GenMAC_S0(1, 8, TAK, 1, "", 0, "", 0, HEX, IV)[0];
		// 16 hex characters is an 8-byte MAC.
		assertEquals(16, s0.length());
		assertTrue(h.CheckMAC_D1(1, 8, TAK, 1, "", 0, "", 0, HEX, IV, s0));
		// Altered data gives Fixture.code 0 here rather than a false answer.
		assertEquals(0, Fixture.code(() -> h.CheckMAC_D1(1, 8, TAK, 1, "", 0, "", 0, OTHER_HEX, IV, s0)));
		// D1 accepts the byte-data form, given the same data as hex, so both encodings MAC the
		// same bytes.
		String mac = h.symmCalculateMac(3, 0, TAK, KEY, null, 0, null, 0, IV32, DATA);
		assertTrue(h.CheckMAC_D1(3, 0, TAK, KEY, "", 0, "", 0, HEX, IV32, mac));
		String[] s0b = h.GenMAC_S0(0, 10, TAK, KEY, "", 0, null, 0, DATA, null);
		assertTrue(h.CheckMAC_D1(0, 10, TAK, KEY, "", 0, "", 0, HEX, IV, s0b[0]));
		// Algorithm 3 with a 16-byte IV gives 32 hex characters, a 16-byte MAC.
		assertEquals(32, h.GenMAC_S0(3, 0, TAK, KEY, "", 1, IV, 0, DATA, IV32)[0].length());
		assertTrue(h.CheckMAC_D1(1, 4, TAK, 2, "", 0, "", 0, HEX, IV, h.GenMAC_D0(1, 4, TAK, 2, "", 0, "", 0, HEX, IV)[0]));
		// MA then MC.
		String ma = h.MA_takCountDataMAC(1, HEX);
		assertEquals("true", h.MC_checkDataMAC(1, ma, HEX));
		// MC reports altered data as StandInHsm.MISMATCH rather than answering "false".
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> h.MC_checkDataMAC(1, ma, OTHER_HEX)));
		// S6, MQ, MU, UQ, MS and PH: the same data and key give the same MAC, other data another.
		steady(d -> () -> h.S6_generateAESMAC(21, 0, TAK, 1, "", 0, "", 0, Forms.byteToHexString(d), IV32, 'X', ZEK)[0]);
		steady(d -> () -> h.S6_generateAESMAC(21, 0, TAK, KEY, null, 2, IV32, 0, d, IV32, 'X', ZEK)[0]);
		assertEquals(16, h.S6_generateAESMAC(21, 0, TAK, 1, "", 0, "", 0, DATA, IV32, 'X', ZEK)[1].length());
		steady(d -> () -> h.MQ_calculateMAC(3, KEY, IV32, d));
		assertEquals(32, h.MQ_calculateMAC(1, 1, null, DATA).length());
		steady(d -> () -> h.calculateMAC_MU(2, 0, 1, 1, 1, IV, d));
		steady(d -> () -> h.calculateMAC_UQ(1, KEY, null, d, 8));
		steady(d -> () -> h.calculateMAC_MS(0, 1, 2, 4, 1, null, d));
		steady(d -> () -> h.PH_generatePhash(1, TAK, 1, d, ZEK, 'X')[0]);
		// With 'Z' PH returns two 16-character fields; steady above only looks at the first.
		String[] ph = h.PH_generatePhash(1, TAK, KEY, DATA, ZEK, 'Z');
		assertEquals(16, ph[0].length());
		assertEquals(16, ph[1].length());
	}

	@Test
	public void refusesBadArgumentsBeforeSending() throws Exception {
		// Each call differs from a working one above in a single argument. Examples are an IV of
		// 1, 2 or 3 hex digits, a 16-hex IV where S6 with byte data takes 32, key type 0x777, a
		// 3-character MAC for MC or 2.5 for MS. Most give code 0, but MQ and MU give their own
		// ErrorCodes.
		HardLib h = Fixture.hardLib();
		assertEquals(0, Fixture.code(() -> h.symmCalculateMac(2, 8, TAK, 1, null, 0, null, 0, IV, DATA)));
		assertEquals(0, Fixture.code(() -> h.CheckMAC_D1(1, 8, TAK, 1, "", 0, "", 0, HEX, "12", "00")));
		assertEquals(0, Fixture.code(() -> h.GenMAC_S0(1, 8, TAK, 1, "", 6, "", 0, HEX, IV)));
		assertEquals(0, Fixture.code(() -> h.GenMAC_S0(1, 8, TAK, 1, "", 0, "", 7, DATA, IV)));
		assertEquals(0, Fixture.code(() -> h.GenMAC_D0(1, 8, TAK, 1, "", 0, "", 0, HEX, "1")));
		assertEquals(ErrorCodes.FRMERR_PARAMETER_LENGTH.getCode(), Fixture.code(() -> h.MQ_calculateMAC(2, 1, "12", DATA)));
		assertEquals(ErrorCodes.FRMERR_PARAMETER.getCode(), Fixture.code(() -> h.calculateMAC_MU(0, 2, 0, 0, 1, null, DATA)));
		assertEquals(0, Fixture.code(() -> h.S6_generateAESMAC(21, 0, TAK, 1, "", 0, "", 0, HEX, "123", 'X', ZEK)));
		assertEquals(0, Fixture.code(() -> h.S6_generateAESMAC(21, 0, TAK, 1, "", 0, "", 0, DATA, IV, 'X', ZEK)));
		assertEquals(0, Fixture.code(() -> h.PH_generatePhash(1, TAK, 1, DATA, 0x777, 'X')));
		assertEquals(0, Fixture.code(() -> h.MA_takCountDataMAC(0, HEX)));
		assertEquals(0, Fixture.code(() -> h.MC_checkDataMAC(1, "123", HEX)));
		assertEquals(0, Fixture.code(() -> h.calculateMAC_UQ(3, 1, "1", DATA, 8)));
		assertEquals(0, Fixture.code(() -> h.calculateMAC_MS(0, 1, 2, 4, 2.5, null, DATA)));
	}

	@Test
	public void deviceStatusSurfaces() throws Exception {
		// assertStatus names the command that answers status 12; symmCalculateMac and both
		// GenMAC_S0 forms all go out as S0.
		HardLib h = Fixture.hardLib();
		Fixture.assertStatus("S0", 12, () -> h.symmCalculateMac(11, 8, TAK, 1, null, 0, null, 0, null, DATA));
		Fixture.assertStatus("S0", 12, () -> h.GenMAC_S0(0, 8, TAK, 1, "", 0, "", 0, HEX, null));
		Fixture.assertStatus("S0", 12, () -> h.GenMAC_S0(0, 8, TAK, 1, "", 0, "", 0, DATA, null));
		Fixture.assertStatus("D0", 12, () -> h.GenMAC_D0(1, 8, TAK, 1, "", 0, "", 0, HEX, IV));
		Fixture.assertStatus("S6", 12, () -> h.S6_generateAESMAC(21, 0, TAK, 1, "", 0, "", 0, HEX, "", 'X', ZEK));
		Fixture.assertStatus("S6", 12, () -> h.S6_generateAESMAC(21, 0, TAK, 1, "", 0, "", 0, DATA, IV32, 'X', ZEK));
		Fixture.assertStatus("MQ", 12, () -> h.MQ_calculateMAC(0, 1, null, DATA));
		Fixture.assertStatus("MU", 12, () -> h.calculateMAC_MU(0, 0, 0, 0, 1, null, DATA));
		Fixture.assertStatus("UQ", 12, () -> h.calculateMAC_UQ(0, 1, null, DATA, 8));
		Fixture.assertStatus("MS", 12, () -> h.calculateMAC_MS(0, 1, 2, 4, 1, null, DATA));
		Fixture.assertStatus("PH", 12, () -> h.PH_generatePhash(1, TAK, 1, DATA, ZEK, 'X'));
		Fixture.assertStatus("MA", 12, () -> h.MA_takCountDataMAC(1, HEX));
		Fixture.assertStatus("MC", 12, () -> h.MC_checkDataMAC(1, "12345678", HEX));
		// CheckMAC_D1 returns false for a status other than 00 and 01.
		assertFalse(Fixture.whileStatus("D1", 12, () -> h.CheckMAC_D1(1, 8, TAK, 1, "", 0, "", 0, HEX, IV, "00")));
	}
}
