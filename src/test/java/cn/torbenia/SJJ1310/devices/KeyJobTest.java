/*
 * Covers HardLib's symmetric key commands against the device from Fixture. Keys are generated,
 * stored at indexes, exported under a ZMK or transport key, imported back, and compared by cipher
 * and check value. KG_readKeyInfo is read as a list where element 2 is the check value, 3 the
 * label and 4 the cipher. Tests use separate index ranges (10s, 20s, 30s, 40s) so keys made in one
 * test do not collide with another's. The last two tests expect argument refusals, forced device
 * statuses and device-side check failures as TAException codes.
 */
package cn.torbenia.SJJ1310.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.torbenia.common.ErrorCodes;
import standin.StandInHsm;

/** Symmetric key management against the stand-in. */
public class KeyJobTest {
	static HardLib h;
	/**
	 * F16 is 16 hex characters and F32 is 32; used as factors, clear components and IV values.
	 */
	static final String F16 = "0011223344556677", F32 = F16 + "8899AABBCCDDEEFF", IV = "0000000000000000";

	@BeforeClass
	public static void start() throws Exception {
		h = Fixture.hardLib();
	}

	@Test
	public void keysStoreExportImportAndCheck() throws Exception {
		String[] zmk = h.A0_GenWorkKey(0x000, 'X', 10, "zmk");
		// Returns the cipher under the LMK in element 0 and the check value in element 1, and
		// stores the key at index 11 with label "zek".
		String[] k = h.genWorkKey_A0(0, 0x00A, 'X', 'K', 11, "zek");
		ArrayList<String> info = h.KG_readKeyInfo(11);
		assertEquals("zek", info.get(3));
		assertEquals(k[0], info.get(4));
		assertEquals(k[1], info.get(2));
		// KG_getKeyInfo returns the same list as KG_readKeyInfo; it differs only for a missing
		// key, where it returns null and the other throws.
		assertEquals(info, h.KG_getKeyInfo(11));
		assertEquals(k[1], h.CL_keyCheck(0x00A, k[0], 0));
		assertEquals(k[1], h.CL_keyCheck(0x00A, 11, 0));
		// A0 / KR -> A8 under the ZMK -> A6 back gives the same LMK cipher
		String[] ex = h.exportWorkKey_A8(0x00A, 10, k[0], '2');
		// The ZMK is given here as a cipher, while A8 used index 10; both must name the same key
		// for the LMK cipher to come back unchanged.
		String[] im = h.importWorkKey_A6(0x00A, zmk[0], ex[0], '2', 'K', 12, "imp");
		assertEquals(k[0], im[0]);
		assertEquals(k[1], im[1]);
		String[] kr = h.KR_genRandomKey(0x001, 'U', 'K', 13, "kr");
		assertEquals(kr[0], h.KG_readKeyInfo(13).get(4));
		assertEquals(kr[0], h.importWorkKey_A6(0x001, 10, h.exportWorkKey_A8(0x001, zmk[0], 13, '2')[0], '2', 'N', 0, null)[0]);
		// A0 under LMK and ZMK: the ZMK half imports back to the LMK half
		String[] two = h.A0_GenWorkKey(0x001, zmk[0], 'X', 0, null);
		assertEquals(two[0], h.importWorkKey_A6(0x001, 10, two[1], '2', 'N', 0, null)[0]);
		String[] enc = h.genWorkKeyEnc_A0(1, 0x001, 'X', 10, 'X', 'K', 16, "enc");
		assertEquals(enc[0], h.importWorkKey_A6(0x001, 10, enc[1], '2', 'N', 0, null)[0]);
		assertEquals(enc[2], h.KG_getKeyInfo(16).get(2));
		// KA stores, KG reads, KF deletes and KG then refuses
		assertEquals(k[1], h.KA_importSymKey(0x00A, k[0], k[1], 14, "ka")[0]);
		assertEquals(k[0], h.KG_readKeyInfo(14).get(4));
		assertEquals("00", h.KF_deleteKey(0, 14)[0]);
		assertNull(h.KG_getKeyInfo(14));
		assertEquals(StandInHsm.INVALID, Fixture.code(() -> h.KG_readKeyInfo(14)));
		// AN re-types the key; AM composes one from clear components
		assertEquals(k[1], h.AN_keyTypeTransfer(0x00A, k[0], 0x001, 'U')[1]);
		// The second component is F32 rotated left by 8 characters; the composed cipher's check
		// value must match CL's.
		String[] am = h.AM_SessionKey(0x00A, 'X', new String[] { F32, F32.substring(8) + F32.substring(0, 8) });
		assertEquals(am[1], h.CL_keyCheck(0x00A, am[0], 0));
	}

	@Test
	public void transportKeysGiveTheKeyBack() throws Exception {
		String[] zmk = h.A0_GenWorkKey(0x000, 'X', 20, "pro");
		String[] k = h.A0_GenWorkKey(0x109, 'X', 21, "mdk");
		// KH export, KI import (with and without the MAC over head, random and cipher)
		String[] kh = h.KH_exportKeyByTranserKey(1, 1, 0, 0x000, 20, F16, 0x109, k[0], "", 0x999, null, "", "",
				"AABB", "1122", IV);
		// Storage flag 'N' with index 0 returns the cipher without storing; the next call with 'K'
		// stores it at 22.
		assertEquals(k[0], h.KI_importKeyByTranserKey(0, 1, 0, 0, 0x000, 20, F16, 0x109, 'X', 'N', 0, "", 0x999,
				null, "", "", "", "", null, kh[0], "")[0]);
		String[] ki = h.KI_importKeyByTranserKey(1, 1, 1, 0, 0x000, zmk[0], F16, 0x109, 'X', 'K', 22, "ki", 0x999,
				null, "", "", "AABB", "1122", IV, kh[0], kh[2]);
		assertEquals(k[0], ki[0]);
		assertEquals(k[0], h.KG_readKeyInfo(22).get(4));
		// KH sends its MAC key and factor: KI checks the MAC under the same key and factor and
		// refuses it under another key or another factor
		String[] khm = h.KH_exportKeyByTranserKey(1, 1, 0, 0x000, 20, F16, 0x109, k[0], "", 0x109, 21, F16, "",
				"AABB", "1122", IV);
		assertEquals(k[0], h.KI_importKeyByTranserKey(1, 1, 1, 0, 0x000, zmk[0], F16, 0x109, 'X', 'N', 0, "", 0x109,
				21, F16, "", "AABB", "1122", IV, khm[0], khm[2])[0]);
		// The MAC is checked with index 20 instead of 21, and below with a different factor; both
		// must be MISMATCH.
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> h.KI_importKeyByTranserKey(1, 1, 1, 0, 0x000, zmk[0], F16, 0x109, 'X', 'N',
				0, "", 0x109, 20, F16, "", "AABB", "1122", IV, khm[0], khm[2])));
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> h.KI_importKeyByTranserKey(1, 1, 1, 0, 0x000, zmk[0], F16, 0x109, 'X', 'N',
				0, "", 0x109, 21, F32.substring(16), "", "AABB", "1122", IV, khm[0], khm[2])));
		// SH export, SI import, both forms; the 'P' form checks the key check value
		String[] sh = h.SH_encExportKeyByProKey(0, 0x000, 20, F32, 1, F16, 0x109, 21, "", "", 'N', 0, null);
		assertEquals(k[0], h.SI_encImportKeyByProKey(0, 0x000, 20, F32, 1, F16, 0x109, 'X', sh[0], 'N', 0, "", "",
				'N', 0, null, null)[0]);
		String[] sp = h.SH_protectExportKeyByProKey(1, 0x000, zmk[0], null, 2, F32, 0x109, k[0], null, "", 'P', 1, IV);
		// The 'P' form passes sp[1] back as the check value and stores the key at index 1.
		assertEquals(k[0], h.SI_protectImportKeyByProKey(1, 0x000, 20, null, 2, F32, 0x109, 'X', sp[0], 1, "si",
				"", 'P', 1, IV, sp[1])[0]);
		assertEquals(k[0], h.KG_readKeyInfo(1).get(4));
		// derivations: deriveSymmKey and KJ send one layout; KD stores; KE components compose by A4
		String[] ds = h.deriveSymmKey(0x109, 21, 0x00A, 'X', 0, null, F16, 0, null);
		assertEquals(ds[0], h.KJ_disGenNewKey(0x109, k[0], 0x00A, 'X', 0, null, 1, F16, 'N', 0, null)[0]);
		String[] kd = h.disperGenKey_KD(0x109, 21, 0x00A, 'N', 1, null, F32, 24, "kd");
		assertEquals(kd[0], h.KG_readKeyInfo(24).get(4));
		String[][] ke = h.KE_disperKeyOutputComponentCipher(0x109, 21, 0x00A, 'X', 0, 1, F16, 3);
		// The three component ciphers from KE compose through A4 to the same cipher as KE's
		// element 0.
		String[] a4 = h.A4_cipherCompositionSynKey(3, 0x00A, 'X', new String[] { ke[1][0], ke[2][0], ke[3][0] });
		assertEquals(ke[0][0], a4[1]);
		String[][] g1 = h.G1_exportThreeKey(0, 20, 21, "112233445566", "0001");
		assertEquals(16, g1[2][1].length());
		assertTrue(h.SD_transferPPK(0, 0x00A, 21, null, 0, null, 0, null, F16, k[0], k[0]).length > 0);
		assertEquals(3, h.NR(0).length);
	}

	@Test
	public void zpkZekTakCarryTheKeyBetweenZmkAndLmk() throws Exception {
		String[] zmk = h.A0_GenWorkKey(0x000, 'X', 30, "zmk");
		// Element 0 is the ZPK under the ZMK, element 1 under the LMK, and element 2 its check
		// value; FA and GC must convert each form into the other.
		String[] zpk = h.IA_makeOneZPK(30, 'X', 'X', 0);
		assertEquals(zpk[1], h.FA_zpkSynZMKToLMK(zmk[0], zpk[0], 'X', 'X', 0)[0]);
		assertEquals(zpk[0], h.GC_zpkSynLMKToZMK(30, zpk[1], 'X', 'X', 0)[0]);
		assertEquals(zpk[2], h.CL_keyCheck(0x001, zpk[1], 0));
		String[] zek = h.FI_makeOneZEK(0, 30, 'U', 'U', 1);
		// With the last argument 1 the ZEK check value is 6 characters.
		assertEquals(6, zek[2].length());
		assertEquals(zek[1], h.FK_zekSynZMKToLMK(0, 30, zek[0], 'U', 'U', 1)[0]);
		assertEquals(zek[0], h.FM_zekSynLMKToZMK(0, zmk[0], zek[1], 'U', 'U', 1)[0]);
		String[] tmk = h.HC_makeOneTMK(30, 'X', 'X', 0);
		// The TAK is made under the TMK's LMK cipher, and MI must turn its element 0 back into
		// element 1.
		String[] tak = h.HA_makeOneTAK(tmk[1], 'X', 'X', 0);
		assertEquals(tak[1], h.MI_takSynZMKToLMK(tmk[1], tak[0], 'X', 'X', 0)[0]);
	}

	@Test
	public void badArgumentsAreRefusedBeforeSending() throws Exception {
		// Each refusal below throws before anything is sent, here with code 0: for example flag 2,
		// index 0, a short cipher "X0011", a 4-character factor or a tag longer than 16.
		assertEquals(0, Fixture.code(() -> h.genWorkKey_A0(2, 0x00A, 'X', 'N', 0, null)));
		assertEquals(ErrorCodes.FRMERR_PARAMETER_VALUE.getCode(), Fixture.code(() -> h.A0_GenWorkKey(0x777, 'X', 0, null)));
		assertEquals(0, Fixture.code(() -> h.KG_readKeyInfo(0)));
		assertEquals(0, Fixture.code(() -> h.KA_importSymKey(0x00A, "X0011", F16, 1, "")));
		assertEquals(0, Fixture.code(() -> h.deriveSymmKey(0x109, 1, 0x00A, 'X', 0, null, "0011", 0, null)));
		assertEquals(0, Fixture.code(() -> h.deriveSymmKey(0x109, 1, 0x00A, 'X', 0, null, F16, 9, "tag longer than 16")));
		assertEquals(0, Fixture.code(() -> h.IA_makeOneZPK(1, 'X', 'X', 2)));
		// Three components are announced but two given, so the call is refused.
		assertEquals(0, Fixture.code(() -> h.A4_cipherCompositionSynKey(3, 0x00A, 'X', new String[] { F32, F32 })));
		assertEquals(0, Fixture.code(() -> h.KH_exportKeyByTranserKey(1, 1, 0, 0x000, 1, F16, 0x109, 1, "", 0x999,
				null, "", "", "", "", "00")));
		assertEquals(ErrorCodes.FRMERR_PARAMETER_LENGTH.getCode(), Fixture.code(() -> h.SH_protectExportKeyByProKey(1,
				0x000, 1, null, 1, F32, 0x109, 1, null, "", 'N', 0, null)));
		// A single component makes AM return null instead of throwing.
		assertNull(h.AM_SessionKey(0x00A, 'X', new String[] { F32 }));
	}

	@Test
	public void deviceStatusSurfacesAsItsCode() throws Exception {
		String[] k = h.A0_GenWorkKey(0x00A, 'X', 40, "st");
		Fixture.assertStatus("A0", 12, () -> h.genWorkKey_A0(0, 0x00A, 'X', 'N', 0, null));
		// Statuses 36 and 45 must come back unchanged, just as 12 does.
		Fixture.assertStatus("KJ", 36, () -> h.KJ_disGenNewKey(0x109, k[0], 0x00A, 'X', 0, null, 1, F16, 'N', 0, null));
		Fixture.assertStatus("AM", 12, () -> h.AM_SessionKey(0x00A, 'X', new String[] { F32, F32 }));
		Fixture.assertStatus("IA", 12, () -> h.IA_makeOneZPK(40, 'X', 'X', 0));
		Fixture.assertStatus("SH", 45, () -> h.SH_encExportKeyByProKey(0, 0x000, 40, "", 0, "", 0x00A, 40, "", "", 'N', 0, null));
		// KG_getKeyInfo turns status 45 into a null result instead of an exception.
		assertNull(Fixture.whileStatus("KG", 45, () -> h.KG_getKeyInfo(40)));
		// checks the stand-in makes: the key check value on KA, the MAC on KI
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> h.KA_importSymKey(0x00A, k[0], "0000000000000000", 41, "")));
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> h.KI_importKeyByTranserKey(1, 1, 1, 0, 0x000, 40, "", 0x00A, 'X', 'N', 0,
				"", 0x999, null, "", "", "AABB", "1122", IV, k[0].substring(1), "0000000000000000")));
	}
}
