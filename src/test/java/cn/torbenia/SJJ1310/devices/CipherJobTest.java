/*
 * Tests HardLib's symmetric commands against a StandInHsm device. roundTrips encrypts with one
 * command and decrypts with its partner under the same key and IV, including transforms from one
 * key to another. refusesBadArgumentsBeforeSending changes one argument of a working call and
 * expects a refusal code. deviceStatusSurfaces checks that status 12 comes through for each
 * command, and that a failed check comes back as MISMATCH.
 */
package cn.torbenia.SJJ1310.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.kits.Forms;
import standin.StandInHsm;

/** Symmetric encryption, through HardLib against the in-process stand-in. */
public class CipherJobTest {
	static final int ZEK = 0x0A, AES = 0x109;
	static final String KEY = "X00112233445566778899AABBCCDDEEFF", IV = "0011223344556677",
			IV32 = "00112233445566778899AABBCCDDEEFF", F32 = "0123456789ABCDEF0123456789ABCDEF";
	/**
	 * The text is 32 bytes, a multiple of both 8 and 16, and HEX is its 64-character form.
	 */
	static final byte[] DATA = "symmetric data, thirty-two bytes".getBytes();
	static final String HEX = Forms.byteToHexString(DATA);

	@Test
	public void roundTrips() throws Exception {
		HardLib h = Fixture.hardLib();
		// S3 in each form, with and without an IV, back through S4 and Q4 under the same key.
		byte[] c0 = h.symmEncryptData(0, ZEK, 1, null, 0, null, 0, null, DATA);
		// Mode 1 with KEY as text, F32, and IVs, against mode 0 with key index 1 and no IV in the
		// call above.
		byte[] c1 = h.symmEncryptData(1, ZEK, KEY, F32, 1, IV, 1, IV, DATA);
		byte[] c2 = h.S3_symmEncryptData(0, ZEK, 1, null, 0, null, 0, null, DATA);
		// The 11-argument S3 takes an offset and a length into DATA. Here they are 0 and
		// DATA.length, which is the whole array.
		byte[] c3 = h.S3_symmEncryptData(1, ZEK, KEY, F32, 2, F32, 1, IV32, DATA, 0, DATA.length);
		assertFalse(Arrays.equals(DATA, c0));
		assertArrayEquals(DATA, h.symmDecryptData(0, ZEK, 1, null, 0, null, 0, null, c0));
		assertArrayEquals(DATA, h.S4_symmDecryptData(1, ZEK, KEY, F32, 1, IV, 1, IV, c1));
		// Q4 takes the type as the text "00A" rather than the int ZEK, and it decrypts what S3
		// made.
		assertArrayEquals(DATA, h.Q4_symmDecryptData(0, "00A", 1, null, 0, null, 0, null, c2));
		assertArrayEquals(DATA, h.Q4_symmDecryptData(1, "00A", KEY, F32, 2, F32, 1, IV32, c3));
		// S5 carries the data from key 1 (with and without a source IV) to another key.
		byte[] t = h.S5_symmTransformCipher(0, ZEK, 1, null, 0, null, 0, null, 1, ZEK, 2, null, 0, null, 0, IV, c0);
		assertArrayEquals(DATA, h.S4_symmDecryptData(1, ZEK, 2, null, 0, null, 0, IV, t));
		// The source is KEY as text with F32 and IV32, and the target is index 3 with no IV.
		t = h.S5_symmTransformCipher(1, ZEK, KEY, null, 5, F32, 0, IV32, 0, ZEK, 3, null, 0, null, 0, null, c1);
		assertArrayEquals(DATA, h.S4_symmDecryptData(0, ZEK, 3, null, 0, null, 0, null, t));
		// SW blocks.
		ArrayList<byte[]> blocks = new ArrayList<byte[]>(Arrays.asList(DATA, "second".getBytes()));
		ArrayList<byte[]> enc = h.SW_blocksEncrypt(1, ZEK, 1, null, 0, null, 0, IV, blocks);
		ArrayList<byte[]> dec = h.SW_blocksDecrypt(1, ZEK, 1, null, 0, null, 0, IV, enc);
		assertArrayEquals(DATA, dec.get(0));
		assertArrayEquals("second".getBytes(), dec.get(1));
		// I3 then I4 with the key version I3 returned.
		assertTrue(h.isSupportI3I4());
		ArrayList<byte[]> i3 = h.I3_SymmEncryptData(1, ZEK, 3, null, 0, null, 0, IV, DATA);
		// Element 1 of I3's list holds the key version as its first byte, which I4 must be given
		// with the cipher in element 0.
		assertArrayEquals(DATA, h.I4_SymmDecryptData(1, ZEK, 3, i3.get(1)[0], null, 0, null, 0, IV, i3.get(0), "20261215"));
		i3 = h.I3_SymmEncryptData(1, ZEK, KEY, null, 0, null, 0, IV, DATA);
		assertArrayEquals(DATA, h.I4_SymmDecryptData(1, ZEK, KEY, i3.get(1)[0], null, 0, null, 0, IV, i3.get(0), "20261215"));
		// D3 then D4.
		String d3 = h.DataEnc_D3(1, ZEK, 1, "", 1, "ABCD", 0, HEX, IV)[0];
		assertNotEquals(HEX, d3);
		assertEquals(HEX, h.DataDec_D4(1, ZEK, 1, "", 1, "ABCD", 0, d3, IV)[0]);
		// T2 then T3 with the tag T2 returned.
		List<Object> t2 = h.T2_encAESGCM256(21, 0x20, KEY, "", 0, null, DATA, "00112233445566778899AABB", "AA55", 16);
		assertArrayEquals(DATA, h.T3_decAESGCM256(22, 0x20, KEY, "", 0, null, (byte[]) t2.get(0),
				"00112233445566778899AABB", "AA55", (String) t2.get(1)));
		// LA then LB, with an IV given and with one the stand-in generates.
		ArrayList<Object> la = h.AES_GCM_ENC_LA("00A", 1, "", 0, null, DATA, 1, 0, 12, "00112233445566778899AABB", 1,
				"aad".getBytes(), 16);
		// LA returns the tag as bytes, so it is turned into hex text for LB.
		assertArrayEquals(DATA, h.AES_GCM_DEC_LB(1, "", 0, null, (byte[]) la.get(0), 1, "00112233445566778899AABB", 1,
				"aad".getBytes(), Forms.byteToHexString((byte[]) la.get(1))));
		la = h.AES_GCM_ENC_LA("00A", KEY, "", 1, "ABCD", DATA, 1, 1, 12, null, 0, null, 12);
		// When LA makes the IV, it returns three items: element 1 is the IV as bytes read back
		// with new String, and element 2 is the tag.
		assertArrayEquals(DATA, h.AES_GCM_DEC_LB(KEY, "", 1, "ABCD", (byte[]) la.get(0), 1, new String((byte[]) la.get(1)), 0,
				null, Forms.byteToHexString((byte[]) la.get(2))));
		// XC then XF; XA then XD; XB and XE.
		String xc = h.gcmEnc_XC(6, AES, KEY, "1122", "3344", IV32, HEX, "5566")[0];
		assertEquals(HEX, h.gcmDec_XF(6, AES, KEY, "1122", "3344", IV32, xc, "5566")[0]);
		// A VD made by XA under index 7 checks as "00" with XD. XB and XE give output the same
		// length as the hex input.
		String vd = h.genVD_XA(6, AES, 7, "1122", HEX)[0];
		assertEquals("00", h.testVD_XD(6, AES, 7, "1122", HEX, vd)[0]);
		assertEquals(HEX.length(), h.serverEncData_XB(6, AES, KEY, "1122", "3344", IV32, HEX, "5566")[0].length());
		assertEquals(HEX.length(), h.XE_XE(6, AES, 7, "1122", "3344", IV32, HEX, "5566")[0].length());
		// E0 twice under one key gives the data back; chained CBC also returns the next IV.
		byte[] e0 = h.E0_generalData(0, 0, 1, 1, 0, 0, 2, null, DATA).get(0);
		assertArrayEquals(DATA, h.E0_generalData(0, 1, 1, 1, 0, 0, 2, null, e0).get(0));
		// Chained CBC over the 64 bytes of HEX returns output of that length plus a 32-byte next
		// IV.
		ArrayList<byte[]> cbc = h.E0_generalData(1, 0, 2, KEY, 1, 1, 1, IV32, HEX.getBytes());
		assertEquals(HEX.length(), cbc.get(0).length);
		assertEquals(32, cbc.get(1).length);
	}

	@Test
	public void refusesBadArgumentsBeforeSending() throws Exception {
		HardLib h = Fixture.hardLib();
		// Each call changes one argument of a working call: mode 4, mode 1 with no IV, a
		// 2-character key check, type 0x777, an IV "short", null data, and so on. The expected
		// code shows which refusal applies.
		assertEquals(0, Fixture.code(() -> h.symmEncryptData(4, ZEK, 1, null, 0, null, 0, null, DATA)));
		assertEquals(ErrorCodes.FRMERR_PARAMETER_NULL.getCode(),
				Fixture.code(() -> h.S3_symmEncryptData(1, ZEK, 1, null, 0, null, 0, null, DATA)));
		assertEquals(ErrorCodes.FRMERR_PARAMETER_LENGTH.getCode(),
				Fixture.code(() -> h.S3_symmEncryptData(0, ZEK, 1, "12", 0, null, 0, null, DATA, 0, 4)));
		assertEquals(0, Fixture.code(() -> h.symmDecryptData(0, 0x777, 1, null, 0, null, 0, null, DATA)));
		assertEquals(0, Fixture.code(() -> h.S4_symmDecryptData(0, ZEK, 1, null, 1, "short", 0, null, DATA)));
		assertEquals(0, Fixture.code(() -> h.Q4_symmDecryptData(0, "00A", 1, null, 0, null, 0, null, null)));
		assertEquals(ErrorCodes.FRMERR_PARAMETER_VALUE.getCode(),
				Fixture.code(() -> h.S5_symmTransformCipher(0, ZEK, 1, null, 0, null, 0, null, 9, ZEK, 2, null, 0, null, 0, null, DATA)));
		// An empty block list is refused with code 0.
		assertEquals(0, Fixture.code(() -> h.SW_blocksEncrypt(0, ZEK, 0, null, 0, null, 0, null, new ArrayList<byte[]>())));
		assertEquals(0, Fixture.code(() -> h.SW_blocksDecrypt(0, ZEK, 1, null, 9, null, 0, null, new ArrayList<byte[]>())));
		// Key index 4000 gives PARAMETER_VALUE.
		assertEquals(ErrorCodes.FRMERR_PARAMETER_VALUE.getCode(),
				Fixture.code(() -> h.I3_SymmEncryptData(0, ZEK, 4000, null, 0, null, 0, null, DATA)));
		assertEquals(0, Fixture.code(() -> h.I4_SymmDecryptData(0, ZEK, 3, 32, null, 0, null, 0, null, DATA, "")));
		assertEquals(0, Fixture.code(() -> h.DataEnc_D3(1, ZEK, 1, "", 0, "", 0, HEX, "12345")));
		assertEquals(0, Fixture.code(() -> h.DataDec_D4(0, ZEK, 1, "123", 0, "", 0, HEX, "")));
		assertEquals(0, Fixture.code(() -> h.T2_encAESGCM256(21, 0x20, 0, "", 0, null, DATA, "", "", 16)));
		// A key argument that is neither an index nor key text, such as 2.5 or 1.0, is refused
		// with code 0.
		assertEquals(0, Fixture.code(() -> h.T3_decAESGCM256(22, 0x20, 2.5, "", 0, null, DATA, "", "", "")));
		assertEquals(0, Fixture.code(() -> h.AES_GCM_ENC_LA("00A", 1, "", 0, null, DATA, 3, 0, 12, "00", 0, null, 16)));
		assertEquals(0, Fixture.code(() -> h.AES_GCM_DEC_LB(1, "", 0, null, DATA, 1, "", 0, null, "")));
		assertEquals(0, Fixture.code(() -> h.AES_GCM_DEC_LB(1, "", 0, null, DATA, 1, "00", 0, null, "")));
		assertEquals(0, Fixture.code(() -> h.genVD_XA(6, ZEK, 1, "11", HEX)));
		assertEquals(0, Fixture.code(() -> h.serverEncData_XB(6, AES, 1, "11", "22", IV, HEX, "33")));
		assertEquals(0, Fixture.code(() -> h.gcmEnc_XC(6, AES, 0, "11", "22", IV, HEX, "33")));
		assertEquals(0, Fixture.code(() -> h.testVD_XD(6, AES, 1, "11", HEX, "")));
		assertEquals(0, Fixture.code(() -> h.XE_XE(6, AES, 1, "11", "22", IV, HEX, "33")));
		assertEquals(0, Fixture.code(() -> h.gcmDec_XF(6, AES, 1.0, "11", "22", IV, HEX, "33")));
		// E0 with 7 in the place where the round trip used 2 gives FRMERR_PARAMETER.
		assertEquals(ErrorCodes.FRMERR_PARAMETER.getCode(),
				Fixture.code(() -> h.E0_generalData(0, 0, 1, 1, 0, 0, 7, null, DATA)));
	}

	@Test
	public void deviceStatusSurfaces() throws Exception {
		HardLib h = Fixture.hardLib();
		// symmEncryptData and both S3 overloads all surface status 12 set on S3, and
		// symmDecryptData does the same through S4. The wrappers therefore send those commands.
		Fixture.assertStatus("S3", 12, () -> h.symmEncryptData(0, ZEK, 1, null, 0, null, 0, null, DATA));
		Fixture.assertStatus("S3", 12, () -> h.S3_symmEncryptData(0, ZEK, 1, null, 0, null, 0, null, DATA));
		Fixture.assertStatus("S3", 12, () -> h.S3_symmEncryptData(0, ZEK, 1, null, 0, null, 0, null, DATA, 0, 4));
		Fixture.assertStatus("S4", 12, () -> h.symmDecryptData(0, ZEK, 1, null, 0, null, 0, null, DATA));
		Fixture.assertStatus("S4", 12, () -> h.S4_symmDecryptData(0, ZEK, 1, null, 0, null, 0, null, DATA));
		Fixture.assertStatus("Q4", 12, () -> h.Q4_symmDecryptData(0, "00A", 1, null, 0, null, 0, null, DATA));
		Fixture.assertStatus("S5", 12, () -> h.S5_symmTransformCipher(0, ZEK, 1, null, 0, null, 0, null, 0, ZEK, 2, null, 0, null, 0, null, DATA));
		ArrayList<byte[]> blocks = new ArrayList<byte[]>(Arrays.asList(DATA));
		Fixture.assertStatus("SW", 12, () -> h.SW_blocksEncrypt(0, ZEK, 1, null, 0, null, 0, null, blocks));
		Fixture.assertStatus("SW", 12, () -> h.SW_blocksDecrypt(0, ZEK, 1, null, 0, null, 0, null, blocks));
		Fixture.assertStatus("I3", 12, () -> h.I3_SymmEncryptData(0, ZEK, 1, null, 0, null, 0, null, DATA));
		Fixture.assertStatus("I4", 12, () -> h.I4_SymmDecryptData(0, ZEK, 1, 0, null, 0, null, 0, null, DATA, ""));
		Fixture.assertStatus("D3", 12, () -> h.DataEnc_D3(0, ZEK, 1, "", 0, "", 0, HEX, ""));
		Fixture.assertStatus("D4", 12, () -> h.DataDec_D4(0, ZEK, 1, "", 0, "", 0, HEX, ""));
		Fixture.assertStatus("T2", 12, () -> h.T2_encAESGCM256(21, 0x20, 1, "", 0, null, DATA, "", "", 16));
		Fixture.assertStatus("LA", 12, () -> h.AES_GCM_ENC_LA("00A", 1, "", 0, null, DATA, 1, 0, 1, "00", 0, null, 16));
		Fixture.assertStatus("XA", 12, () -> h.genVD_XA(6, AES, 1, "11", HEX));
		Fixture.assertStatus("XB", 12, () -> h.serverEncData_XB(6, AES, 1, "11", "22", IV32, HEX, "33"));
		Fixture.assertStatus("XC", 12, () -> h.gcmEnc_XC(6, AES, 1, "11", "22", IV, HEX, "33"));
		Fixture.assertStatus("XE", 12, () -> h.XE_XE(6, AES, 1, "11", "22", IV32, HEX, "33"));
		Fixture.assertStatus("XF", 12, () -> h.gcmDec_XF(6, AES, 1, "11", "22", IV, HEX, "33"));
		Fixture.assertStatus("E0", 12, () -> h.E0_generalData(0, 0, 1, 1, 0, 0, 2, null, DATA));
		// A check that differs answers 01: T3 and LB with another tag, XD with another VD.
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> h.T3_decAESGCM256(22, 0x20, 1, "", 0, null, DATA, "", "", "0000")));
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> h.AES_GCM_DEC_LB(1, "", 0, null, DATA, 1, "00", 0, null, "0000")));
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> h.testVD_XD(6, AES, 1, "11", HEX, "00")));
		// isSupportI3I4 answers false for a device without I3 (29).
		assertFalse(Fixture.whileStatus("I3", 29, () -> h.isSupportI3I4()));
	}
}
