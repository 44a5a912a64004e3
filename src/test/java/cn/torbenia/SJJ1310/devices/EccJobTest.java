/*
 * Covers HardLib's SM2 and ECC commands over a connection from Fixture: key-pair creation and
 * storage, export and import, encryption, every signing form, key agreement, symmetric-key
 * transport under SM2/ECC, and ECIES. roundTrips threads one key set through everything. Pair B
 * comes from E7 at index 3, and pair A plus two temporary pairs come from E8. Each operation is
 * done once with a stored index and once with explicit key bytes, so results must cross between
 * the two forms. The other two tests expect argument refusals and forced device statuses to
 * surface as TAException codes.
 */
package cn.torbenia.SJJ1310.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.kits.Forms;
import standin.StandInHsm;

/** SM2 and ECC through HardLib against the stand-in. */
public class EccJobTest {
	/**
	 * H32 is exactly 32 bytes and is used wherever a 32-byte hash or an arbitrary key blob is
	 * needed; DATA is 13 bytes, which ED refuses as a hash.
	 */
	static final byte[] ID = "1234567812345678".getBytes(), DATA = "stand-in data".getBytes(),
			H32 = "0123456789abcdef0123456789abcdef".getBytes(), IV8 = new byte[8], S1 = "s1".getBytes(),
			S2 = "s2".getBytes();
	static final String KEK = "X0123456789ABCDEF0123456789ABCDEF", IV = "000102030405060708090A0B";
	static HardLib lib;

	@BeforeClass
	public static void start() throws Exception {
		lib = Fixture.hardLib();
	}

	/**
	 * Copies b and flips the low bit of its last byte, leaving the caller's array untouched; for
	 * example a last byte of 0x61 becomes 0x60.
	 */
	static byte[] alter(byte[] b) {
		byte[] c = b.clone();
		c[c.length - 1] ^= 1;
		return c;
	}

	/**
	 * Joins a then b into a new array, used to build a 64-byte public key from E8's separate X and
	 * Y halves.
	 */
	static byte[] cat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	@Test
	public void roundTrips() throws Exception {
		// Pairs: B made by E7 at index 3, A and the temporary ones made by E8 (X, Y, d).
		List<byte[]> b = lib.E7_generateSm2KeyPair(7, 3, "b");
		byte[] pubB = b.get(0), prvB = b.get(1);
		assertArrayEquals(pubB, lib.E2_getSM2PublicKey(3));
		assertEquals(Forms.byteToHexString(pubB), lib.TP_getPublickeyInfo(1, 3).get(2));
		List<byte[]> a = lib.E8_genSM2KeyPair(), ta = lib.E8_genSM2KeyPair(), tb = lib.E8_genSM2KeyPair();
		// E8 returns X, Y and the private d as three arrays; E1 and E2 take the public key as X
		// followed by Y.
		byte[] pubA = cat(a.get(0), a.get(1)), prvA = a.get(2);
		assertEquals(0, lib.E1_loadSM2KeyPair(pubA, prvA, 4, "a"));
		assertArrayEquals(pubA, lib.E2_getSM2PublicKey(4));

		// TT export then TU import, SM2 and ECC forms; DS keeps the pair it composes.
		List<byte[]> tt = lib.TT_encExportSM2Key(1, 0, KEK, "", 3, null, null);
		assertArrayEquals(pubB, tt.get(0));
		// What TT exported from index 3 is imported into index 5, and E2 must then read back B's
		// public key there.
		assertArrayEquals(prvB, lib.TU_imortSm2KeyPair(1, 0, KEK, "", 5, "tu", tt.get(0), tt.get(1)));
		assertArrayEquals(pubB, lib.E2_getSM2PublicKey(5));
		tt = lib.TT_encExportECCKey(1, 0, 7, "", 30, 9999, pubB, prvB);
		assertArrayEquals(prvB, lib.TU_imortECCKeyPair(1, 0, 7, "", 30, 0, null, tt.get(0), tt.get(1)));
		List<byte[]> ds = lib.DS_compSM2Keypair(1, 7, 6, "ds", 1, pubB, H32, 'X', DATA, 9999, prvB);
		assertArrayEquals(ds.get(0), lib.E2_getSM2PublicKey(6));

		// E3 then E4, SM2 and ECC forms; an altered cipher is refused.
		byte[] c = lib.E3_encDataBySM2PublicKey(DATA, 3);
		// The cipher is made with B's stored index 3 and opened with B's raw private key, so the
		// index and byte forms must hold the same pair.
		assertArrayEquals(DATA, lib.E4_decDataBySM2privateKey(c, prvB));
		// c is effectively final, so the lambda can capture it; s1 and s2 below copy s for the
		// same reason.
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> lib.E4_decDataBySM2privateKey(alter(c), 3)));
		assertArrayEquals(DATA, lib.E4_decDataByECCprivateKey(lib.E3_encDataByECCPublicKey(DATA, 30, pubB), 30, prvB));
		assertArrayEquals(DATA, lib.E4_decDataByECCprivateKey(lib.E3_encDataByECCPublicKey(DATA, 30, 3), 30, 3));

		// Every signing form is accepted by its verify and refused for altered data.
		byte[] s = lib.E5_genSM2Signature_1(ID, DATA, 3, null, null, 0);
		assertEquals(0, lib.E6_verifySM2Signature_1(ID, 0, s, DATA, 9999, pubB));
		byte[] s1 = s;
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> lib.E6_verifySM2Signature_1(ID, 0, s1, alter(DATA), 3, null)));
		s = lib.E5_genSM2Signature(ID, DATA, 9999, pubB, prvB, 1);
		assertEquals(0, lib.E6_verifySM2Signature(ID, 1, s, DATA, 3, null));
		byte[] s2 = s;
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> lib.E6_verifySM2Signature(ID, 1, s2, alter(DATA), 3, null)));
		s = lib.E5_genEccSignature_1(20, 7, ID, DATA, 3, null, 0);
		assertTrue(lib.E6_verifyEccSignature_1(20, 7, ID, 0, s, DATA, pubB));
		assertFalse(lib.E6_verifyEccSignature_1(20, 7, ID, 0, s, alter(DATA), 3));
		s = lib.E5_genEccSignature(1, 30, ID, DATA, prvB, pubB, 1);
		assertTrue(lib.E6_verifyEccSignature(1, 30, ID, 1, s, DATA, 3));
		assertFalse(lib.E6_verifyEccSignature(1, 30, ID, 1, s, alter(DATA), pubB));
		s = lib.ED_genEccSignature_1('A', 20, 7, DATA, 3, 1);
		assertTrue(lib.EF_verifyEccSignature_1('A', 20, 7, 1, s, DATA, pubB));
		assertFalse(lib.EF_verifyEccSignature_1('A', 20, 7, 1, s, alter(DATA), 3));
		s = lib.ED_genEccSignature(7, H32, prvB, 0);
		assertTrue(lib.EF_verifyEccSignature(7, 0, s, H32, 3));
		assertFalse(lib.EF_verifyEccSignature(7, 0, s, alter(H32), pubB));
		s = lib.FS_genEccSignature(20, 7, DATA, 3, 1);
		assertTrue(lib.FV_verifyEccSignature(20, 7, 1, s, DATA, pubB));
		assertFalse(lib.FV_verifyEccSignature(20, 7, 1, s, alter(DATA), 3));
		s = lib.EccPrivateSign_FS(1, 30, DATA, 9999, prvB, 0);
		assertTrue(lib.EccVerify_FV(1, 30, 0, s, DATA, 3, null));
		assertFalse(lib.EccVerify_FV(1, 30, 0, s, alter(DATA), 9999, pubB));

		// Key agreement: F1 with F2 (both forms), T4 from each side, E9 from each side, PT.
		List<Object> f1 = lib.F1_EckaEgConsultASK(20, 7, pubB, 0x00A, 'X');
		// F2 answers at index 3 with the blob F1 made against pubB; both sides must agree on the
		// two returned strings.
		List<String> f2 = lib.F2_EckaEgConsultANS(20, 7, (byte[]) f1.get(0), 3, 0x00A, 'X');
		assertEquals(f1.get(1), f2.get(0));
		assertEquals(f1.get(2), f2.get(1));
		// The prvB overload returns one string, equal to F1's first key without its leading
		// character.
		assertEquals(((String) f1.get(1)).substring(1), lib.F2_EckaEgConsultANS(20, 7, (byte[]) f1.get(0), prvB, 0x00A));
		// Each side combines its own private key with the other side's public key: prvA with pubB
		// here, and index 3 (B) with pubA next, so both must give the same 33-character key.
		String t4 = lib.KeyAgreement_T4(7, 1, 9999, prvA, pubB, 'X');
		assertEquals(33, t4.length());
		assertEquals(t4, lib.T4_sessionKey(7, 1, 3, pubA, 'X'));
		byte[] idA = "alice".getBytes(), idB = "bob".getBytes();
		// Side 0 uses A's private key with temporary pair ta; side 1 uses index 3 with temporary
		// pair tb, and roles and ids are swapped. Both must give the same 16 bytes.
		byte[] e9 = lib.E9_sessionKey(0, idB, pubB, cat(tb.get(0), tb.get(1)), pubA, prvA, idA, pubA, ta.get(2), 16);
		assertEquals(16, e9.length);
		assertArrayEquals(e9, lib.E9_sessionKey(1, idA, pubA, cat(ta.get(0), ta.get(1)), 3, null, idB, pubB, tb.get(2), 16));
		assertArrayEquals(lib.DecPEPKAlg(4, pubB, "hkdf", 0, DATA), lib.DecPEPKAlg(prvB, pubA, "hkdf", 0, DATA));

		// Symmetric keys under SM2/ECC: TX then TY (MAC from TQ), HT then HI; MB gives two blocks.
		byte[] mac = lib.TQ_produceSM2MAC(7, pubB, "auth");
		assertArrayEquals(mac, lib.TQ(7, 3, "auth".getBytes()));
		// TX wraps KEK under pubB with a MAC from TQ; TY unwraps it with prvB into index 9 and
		// must return KEK with TX's second value.
		String[] tx = lib.TX_sm2ExportSymmKey(7, 0x000, KEK, null, pubB, "auth", mac);
		String[] ty = lib.TY_sm2ImportSymmKey(7, 0x000, 'X', 9, "ty", tx[1], Forms.hexStringToByte(tx[0]), prvB);
		assertArrayEquals(new String[] { KEK, tx[1] }, ty);
		// ECC form: the second value from this TX must equal the one from the SM2 form, since
		// TY_EccImportSymmKey must return the same ty array.
		tx = lib.TX(30, 0x00A, KEK, null, 3, "auth".getBytes(), lib.TQ(30, pubB, "auth".getBytes()));
		assertArrayEquals(ty, lib.TY_EccImportSymmKey(3, 30, 0x00A, 'X', 0, null, tx[1], Forms.hexStringToByte(tx[0])));
		String lkey = "L00112233445566778899AABBCCDDEEFF";
		List<byte[]> ht = lib.HT_ExportSymmKey(1, 'L', 16, IV8, 0x00A, lkey, pubB);
		List<String> hi = lib.HI_ImportSymmKey(1, 'L', 16, IV8, prvB, ht.get(0), ht.get(1), 0x00A, 'L', 7);
		assertEquals(lkey, hi.get(0));
		assertEquals(16, hi.get(1).length());
		List<byte[]> mb = lib.MB_ImportUserPrivateKey(0, 0x0000, KEK, "", 0, null, null, 1, ID, 1);
		assertTrue(mb.get(0).length > 0 && mb.get(1).length > 0);

		// ECIES: EL then EM in both forms (GCM with HMAC, then CBC with HMAC); altered is refused.
		List<byte[]> el = lib.EL_ecies_ENC(7, pubB, 0, 1, 5, ID, IV, S1, 1, 20, S2, 0, DATA);
		assertEquals(4, el.size());
		assertArrayEquals(DATA, lib.EM_ECIES_DEC(7, pubB, 3, 1, 5, ID, IV, el.get(3), S1, 1, 20, S2, el.get(2), 0, el.get(1)));
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> lib.EM_ECIES_DEC(7, pubB, 3, 1, 5, ID, IV, el.get(3), S1, 1, 20, S2,
				el.get(2), 0, alter(el.get(1)))));
		List<byte[]> el2 = lib.EL(7, 3, 1, 1, 6, "A1B2", IV, S1, 1, 20, S2, 0, DATA);
		assertArrayEquals(DATA, lib.EM(7, 3, prvB, 1, 6, "A1B2", IV, el2.get(3), S1, 1, 20, S2,
				Forms.byteToHexString(el2.get(2)), 0, el2.get(1)));
		// This EL form omits the tag, IV and shared data and returns only two blocks; EM takes
		// block 1 as the cipher.
		el2 = lib.EL(7, pubB, 0, 5, 2, null, null, null, 0, 0, null, 0, DATA);
		assertEquals(2, el2.size());
		assertArrayEquals(DATA, lib.EM(7, pubB, 3, 5, 2, null, null, null, null, 0, 0, null, null, 0, el2.get(1)));
	}

	@Test
	public void badArgumentsAreRefusedBeforeSending() throws Exception {
		assertEquals(0, Fixture.code(() -> lib.TT_encExportSM2Key(1, 5, KEK, "", 3, null, null)));
		assertEquals(ErrorCodes.FRMERR_PARAMETER_VALUE.getCode(),
				Fixture.code(() -> lib.TU_imortECCKeyPair(-1, 0, KEK, "", 7, 1, "", H32, H32)));
		assertEquals(0, Fixture.code(() -> lib.E3_encDataBySM2PublicKey(new byte[0], 3)));
		assertEquals(0, Fixture.code(() -> lib.E4_decDataByECCprivateKey(DATA, 7, 3)));
		assertEquals(ErrorCodes.FRMERR_PARAMETER.getCode(),
				Fixture.code(() -> lib.E5_genEccSignature_1(2, 7, ID, DATA, 3, null, 0)));
		assertEquals(0, Fixture.code(() -> lib.E6_verifySM2Signature_1(ID, 2, DATA, DATA, 3, null)));
		assertEquals(ErrorCodes.FRMERR_PARAMETER_LENGTH.getCode(),
				Fixture.code(() -> lib.ED_genEccSignature(7, DATA, 3, 0)));
		assertEquals(0, Fixture.code(() -> lib.EF_verifyEccSignature_1('A', 20, 7, 0, DATA, DATA, 3)));
		assertEquals(0, Fixture.code(() -> lib.EccVerify_FV(1, 7, 2, H32, DATA, 3, null)));
		// Index 65 with a 32-byte blob is refused with code 0.
		assertEquals(0, Fixture.code(() -> lib.F2_EckaEgConsultANS(20, 7, H32, 65, 0, 'X')));
		assertEquals(0, Fixture.code(() -> lib.KeyAgreement_T4(7, 1, 3, null, H32, '1')));
		assertEquals(ErrorCodes.FRMERR_PARAMETER_LENGTH.getCode(),
				Fixture.code(() -> lib.E9_sessionKey(0, new byte[129], H32, H32, 3, null, ID, H32, H32, 16)));
		assertEquals(ErrorCodes.FRMERR_PARAMETER_VALUE.getCode(),
				Fixture.code(() -> lib.TX_sm2ExportSymmKey(7, 0x777, KEK, null, 3, "", null)));
		assertEquals(0, Fixture.code(() -> lib.TY_EccImportSymmKey(3, 7, 0x001, 'X', 0, null, null, H32)));
		assertEquals(ErrorCodes.FRMERR_PARAMETER_VALUE.getCode(),
				Fixture.code(() -> lib.HI_ImportSymmKey(1, 'L', 16, H32, 3, H32, H32, 0x00A, 'L', 7)));
		assertEquals(0, Fixture.code(() -> lib.EL(7, 3, 1, 2, 0, null, null, null, 0, 0, null, 0, DATA)));
		assertEquals(0, Fixture.code(() -> lib.DecPEPKAlg(3, H32, null, 2, DATA)));
		assertEquals(0, Fixture.code(() -> lib.MB_ImportUserPrivateKey(2, 0, KEK, "", 0, null, null, 1, ID, 1)));
	}

	@Test
	public void deviceStatusSurfacesAsTAException() throws Exception {
		// Each command below is forced to answer status 12, and the call must throw a TAException
		// with that code, whatever its arguments.
		Fixture.assertStatus("E7", 12, () -> lib.E7_generateSm2KeyPair(7, 0, null));
		Fixture.assertStatus("E1", 12, () -> lib.E1_loadSM2KeyPair(H32, H32, 8, null));
		Fixture.assertStatus("E2", 12, () -> lib.E2_getSM2PublicKey(3));
		Fixture.assertStatus("TU", 12, () -> lib.TU_imortSm2KeyPair(1, 0, KEK, "", 0, null, H32, H32));
		Fixture.assertStatus("E3", 12, () -> lib.E3_encDataByECCPublicKey(DATA, 7, 3));
		Fixture.assertStatus("E5", 12, () -> lib.E5_genSM2Signature(ID, DATA, 3, null, null, 0));
		Fixture.assertStatus("E6", 12, () -> lib.E6_verifyEccSignature(1, 7, ID, 0, H32, DATA, 3));
		Fixture.assertStatus("EF", 12, () -> lib.EF_verifyEccSignature(7, 0, new byte[64], H32, 3));
		Fixture.assertStatus("FV", 12, () -> lib.FV_verifyEccSignature(1, 7, 0, H32, DATA, 3));
		Fixture.assertStatus("F1", 12, () -> lib.F1_EckaEgConsultASK(20, 7, H32, 0, 'X'));
		Fixture.assertStatus("T4", 12, () -> lib.T4_sessionKey(7, 1, 3, H32, 'X'));
		Fixture.assertStatus("E9", 12, () -> lib.E9_sessionKey(0, ID, H32, H32, 3, null, ID, H32, H32, 16));
		Fixture.assertStatus("TY", 12, () -> lib.TY_sm2ImportSymmKey(7, 0, 'X', 0, null, "", H32, 3));
		Fixture.assertStatus("HT", 12, () -> lib.HT_ExportSymmKey(1, 'L', 16, IV8, 0, KEK, H32));
		Fixture.assertStatus("EM", 12, () -> lib.EM(7, 3, 3, 1, 0, null, null, null, null, 0, 0, null, null, 0, H32));
		Fixture.assertStatus("PT", 12, () -> lib.DecPEPKAlg(3, H32, "", 0, DATA));
	}
}
