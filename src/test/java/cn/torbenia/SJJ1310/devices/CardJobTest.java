/*
 * Exercises HardLib's card, EMV and OTP commands against a StandInHsm device. Round-trip tests
 * feed one command's output to its checking command and then change one input to make the check
 * fail. Error tests expect refusals before sending and device statuses after. Each test gets its
 * HardLib from Fixture.hardLib.
 */
package cn.torbenia.SJJ1310.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.kits.Forms;
import standin.StandInHsm;

/** Card and EMV, OTP: HardLib against the in-process stand-in. */
public class CardJobTest {
	static final String X = "X0123456789ABCDEF0123456789ABCDEF", Z = "Z0123456789ABCDEF";
	static final String PAN = "6225880112345678", ATC = "0012", ARC = "3030", KD = "112233445566", CTR = "0001";
	static final String TX = "0000000010000000000000000156000000000001561912270000000000";
	static final String H16 = "0011223344556677", H32 = "00112233445566778899AABBCCDDEEFF";

	@Test
	public void cardAndEmvRoundTrips() throws Exception {
		HardLib h = Fixture.hardLib();
		// Element 0 of the result is the generated value, and it is checked back with the same key
		// and inputs.
		String cvv = h.genCVV_CW(X, PAN, "", "2612", "101")[0];
		assertEquals("00", h.checkCVV_CY(X, cvv, PAN, "", "2612", "101")[0]);
		// Adds one modulo 1000 and pads to three digits, so "999" becomes "000". The result always
		// differs but keeps the length.
		String other = String.format("%03d", (Integer.parseInt(cvv) + 1) % 1000);
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> h.checkCVV_CY(X, other, PAN, "", "2612", "101")));

		// Mode 3 returns an int array whose items 1 to 3 are formatted here as 5, 4 and 3 digit
		// text for the mode 4 check.
		int[] csc = h.produceOrCheckCsc_RY(3, 0, X, "622588011234", "2612", null, null, null);
		String c5 = String.format("%05d", csc[1]), c4 = String.format("%04d", csc[2]), c3 = String.format("%03d", csc[3]);
		// Mode 4 answers {4, 0, 0, 0} when all three match. Changing only the 4-digit value sets
		// item 2 to 1.
		assertArrayEquals(new int[] { 4, 0, 0, 0 }, h.produceOrCheckCsc_RY(4, 0, X, "622588011234", "2612", c5, c4, c3));
		String w4 = String.format("%04d", (csc[2] + 1) % 10000);
		assertArrayEquals(new int[] { 4, 0, 1, 0 }, h.produceOrCheckCsc_RY(4, 0, X, "622588011234", "2612", c5, w4, c3));

		// A wrong ARQC is answered 01 with the ARQC the device derives; that one is accepted.
		String[] miss = h.checkCipherAndGenARPC_K6(0, X, PAN, ATC, TX, "", "0000000000000000", ARC);
		assertEquals("01", miss[0]);
		String arqc = miss[2];
		assertTrue(h.checkARQC_K6(0, X, PAN, ATC, TX, "", arqc));
		// Replacing every '1' in TX changes the transaction data, so the same ARQC no longer
		// checks.
		assertFalse(h.checkARQC_K6(0, X, PAN, ATC, TX.replace('1', '2'), "", arqc));
		String[] hit = h.checkCipherAndGenARPC_K6(0, X, PAN, ATC, TX, "", arqc, ARC);
		assertEquals("00", hit[0]);
		// K6 with the right ARQC gives the same value as the first 16 characters of genARPC_K6's
		// element 1.
		assertEquals(hit[1], h.genARPC_K6(0, X, PAN, ATC, arqc, ARC)[1].substring(0, 16));
		assertEquals(16, h.genARPC_K6(0, Z, PAN, ATC, arqc, ARC)[1].length());
		String[] kw = h.KW_EMVchackingARQC(1, 1, X, H32, PAN, "0A", ATC, TX, arqc, ARC, "", "");
		assertEquals(16, kw[0].length());
		assertEquals(16, kw[1].length());
		// Passing H16 where arqc went makes the KW check end in MISMATCH.
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> h.KW_EMVchackingARQC(1, 1, X, H32, PAN, "0A", ATC, TX, H16, ARC, "", "")));
		// With the first arguments 2 and 0 and an empty TX, KW returns no second value.
		String[] kw2 = h.KW_EMVchackingARQC(2, 0, X, H32, PAN, "0A", ATC, "", arqc, "", "", "");
		assertEquals(16, kw2[0].length());
		assertNull(kw2[1]);
		// Here element 1 comes back as "0008". Calling again with mode 0 and null key arguments
		// leaves element 1 null.
		String[] ky = h.KY_EMVchackingPIN(2, 0, X, H32, PAN, "0A", ATC, "", "1122", X, H32, X, 0, H16, 0, null, 0, 0, "", null);
		assertEquals(16, ky[0].length());
		assertEquals("0008", ky[1]);
		assertEquals(16, ky[2].length());
		assertNull(h.KY_EMVchackingPIN(0, 0, X, H32, PAN, "0A", ATC, "", "1122", null, null, null, 0, null, 0, null, 0, 0, "", null)[1]);

		byte[] pan = Forms.hexStringToByte(PAN), un = Forms.hexStringToByte("01020304"), atc = Forms.hexStringToByte(ATC);
		// The first call's result is cast to byte[] and passed back as the last argument of the
		// second call, which returns true.
		byte[] idn = (byte[]) h.KS(1, 1, X, pan, un, atc, new byte[0]);
		assertEquals(true, h.KS(2, 1, X, pan, un, atc, idn));
		// Flipping the low bit of idn's first byte makes the same call end in MISMATCH.
		idn[0] ^= 1;
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> h.KS(2, 1, X, pan, un, atc, idn)));

		assertEquals(8, h.scriptEnc_K2(X, PAN, ATC, "11223344")[0].length());
		assertEquals(16, h.calScriptMAC_K4(X, PAN, ATC, "11223344")[0].length());
		// Each udk row gives a number as text, a key, and data. G2 with two rows returns three
		// strings.
		List<List<Object>> udk = new ArrayList<List<Object>>();
		udk.add(Arrays.<Object>asList("1", X, H32));
		udk.add(Arrays.<Object>asList("109", Z, H32));
		String[] g2 = h.G2_encExportKey(0, X, KD, CTR, 16, 2, H32 + H32, udk);
		assertEquals(3, g2.length);
		assertEquals(64, g2[0].length());
		assertEquals(16, g2[2].length());
		assertEquals(32, h.G3_encConfidentialData(0, X, KD, CTR, H32, 0).length());
		assertEquals(32, h.G4_encData(0, X, KD, CTR, H32, 0).length());
		String mac = h.G5_encDataMAC(0, X, KD, CTR, H32, 0, 0, H16);
		assertEquals("00", h.G6_testDataMAC(0, X, KD, CTR, H32, 0, 0, H16, mac)[0]);
		// Appending "00" to the data makes the MAC from G5 fail, and G6 answers "01" instead of
		// "00".
		assertEquals("01", h.G6_testDataMAC(0, X, KD, CTR, H32 + "00", 0, 0, H16, mac)[0]);
		assertEquals(16, h.G7_externalAuthentication(X, KD, H16, H16, H16).length());
		String[] g8 = h.G8_proEncKMCSessionKey(0, 0x109, X, H32, 1, H16, X, KD, CTR);
		assertEquals(16, g8[5].length());
		// GF returns seven byte arrays. Element 1 is 128 bytes with arguments 1 and null, and 256
		// bytes with 9999 and H32.
		List<byte[]> gf = h.GF_proRSAKey(0, X, KD, CTR, '0', 1, null);
		assertEquals(7, gf.size());
		assertEquals(128, gf.get(1).length);
		assertEquals(256, h.GF_proRSAKey(0, X, KD, CTR, '0', 9999, H32).get(1).length);
		List<byte[]> g0 = h.G0_proSM2Key(0, X, KD, CTR, 7, 0, null, null);
		assertEquals(0x30, g0.get(0)[0]);
		assertEquals(32, g0.get(1).length);
	}

	@Test
	public void storedKeysCheckValuesAndOtpCiphersMeet() throws Exception {
		HardLib h = Fixture.hardLib();
		// A key given by index is the key stored there: its flag sets the lengths, its cipher the values.
		String[] cvk = h.KR_genRandomKey(0x402, 'X', 'K', 1201, "cvk"), mdk = h.KR_genRandomKey(0x109, 'Z', 'K', 1202, "mdk");
		// The CVV made with index 1201 checks with the key text that KR returned, so the index and
		// the text select the same key.
		String cvv = h.genCVV_CW(1201, PAN, "", "2612", "101")[0];
		assertEquals("00", h.checkCVV_CY(cvk[0], cvv, PAN, "", "2612", "101")[0]);
		assertEquals(16, h.genARPC_K6(0, 1202, PAN, ATC, H16, ARC)[1].length());
		h.KR_genRandomKey(0x11, 'P', 'K', 1203, "otp");
		// A stored key given by index works for F3 as well, returning 32-character hex.
		assertEquals(32, h.F3_generateOtpSeed(0x11, 1203, H32, 1, null, 0, H32, 16, 0).get(0).length());
		// G2 reports the check values KR gave.
		List<List<Object>> udk = new ArrayList<List<Object>>();
		// One row names its key by index and the other by key text, and both rows report their KR
		// check value.
		udk.add(Arrays.<Object>asList("402", 1201, H32));
		udk.add(Arrays.<Object>asList("109", mdk[0], H32));
		String[] g2 = h.G2_encExportKey(0, X, KD, CTR, 16, 1, "", udk);
		assertArrayEquals(new String[] { cvk[1], mdk[1] }, Arrays.copyOfRange(g2, 1, 3));
		// An OTP made through one cipher of a seed checks through the other.
		ArrayList<String> seed = h.F3_generateOtpSeed(0x11, X, H32, 0, H32.replace('0', 'F'), 0, null, 16, 0);
		String otp = h.F7_generateOtp(0x11, X, H32, 9, null, null, 1, 0x03, 0, H16, 0, "00000001", null, 0, null, null,
				seed.get(1), 0, 6).get(0);
		assertEquals(Arrays.asList(0, 0), h.F8_verifyOtp(0x11, X, H32.replace('0', 'F'), 9, null, null, 1, 0x03, 5, 0,
				H16, 0, 0, 3, "00000001", null, 0, null, null, seed.get(3), 0, otp));
	}

	@Test
	public void cardAndEmvErrors() throws Exception {
		HardLib h = Fixture.hardLib();
		// refused before anything is sent
		assertEquals(0, Fixture.code(() -> h.genCVV_CW(X, PAN, "", "26", "101")));
		assertEquals(0, Fixture.code(() -> h.checkARQC_K6(0, X, PAN, ATC, TX, "", "00")));
		assertEquals(0, Fixture.code(() -> h.calScriptMAC_K4(0, PAN, ATC, "11")));
		assertEquals(0, Fixture.code(() -> h.G2_encExportKey(2, X, KD, CTR, 16, 1, "", null)));
		List<List<Object>> udk = new ArrayList<List<Object>>();
		udk.add(Arrays.<Object>asList("1", X, H16));
		assertEquals(0, Fixture.code(() -> h.G2_encExportKey(0, X, KD, CTR, 16, 2, H32 + H32, udk)));
		assertEquals(0, Fixture.code(() -> h.G5_encDataMAC(0, X, KD, CTR, H32, 0, 0, H32)));
		assertEquals(0, Fixture.code(() -> h.G6_testDataMAC(0, X, KD, CTR, H32, 0, 0, H32, H16)));
		assertEquals(0, Fixture.code(() -> h.G8_proEncKMCSessionKey(0, 1, X, "", 0, "", X, KD, CTR)));
		// a device status other than 00
		Fixture.assertStatus("CW", 12, () -> h.genCVV_CW(X, PAN, "", "2612", "101"));
		Fixture.assertStatus("K6", 12, () -> h.checkARQC_K6(0, X, PAN, ATC, TX, "", H16));
		Fixture.assertStatus("K6", 12, () -> h.checkCipherAndGenARPC_K6(0, X, PAN, ATC, TX, "", H16, ARC));
		Fixture.assertStatus("G6", 12, () -> h.G6_testDataMAC(0, X, KD, CTR, H32, 0, 0, H16, H16));
		Fixture.assertStatus("RY", 12, () -> h.produceOrCheckCsc_RY(3, 0, X, "622588011234", "2612", null, null, null));
		Fixture.assertStatus("GF", 12, () -> h.GF_proRSAKey(0, X, KD, CTR, '0', 1, null));
	}

	@Test
	public void otpRoundTrips() throws Exception {
		HardLib h = Fixture.hardLib();
		String f2 = H32.replace('0', 'F');
		// The five items come back with element 0 matching F4's plain output, and elements 1 to 3
		// used as the seed under the two keys.
		ArrayList<String> seed = h.F3_generateOtpSeed(0x11, X, H32, 1, f2, 0, H32, 16, 0);
		assertEquals(5, seed.size());
		ArrayList<String> plain = h.F4_decryptOtpSeed(0x11, X, H32, 1, H32, seed.get(1), seed.get(2), 1, H32, 0);
		assertEquals(32, plain.get(0).length());
		assertEquals(seed.get(0), plain.get(1));
		// Decrypting seed.get(3) under f2 gives the same plain seed as seed.get(1) under H32.
		assertEquals(plain.get(0), h.F4_decryptOtpSeed(0x11, X, f2, 0, null, seed.get(3), null, 0, null, 0).get(0));
		// H16 where seed.get(2) went makes the check end in MISMATCH.
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> h.F4_decryptOtpSeed(0x11, X, H32, 1, H32, seed.get(1), H16, 0, null, 0)));

		String otp = h.F7_generateOtp(0x11, X, H32, 9, null, null, 1, 0x03, 0, H16, 0, "00000001", null, 0, null, null,
				seed.get(1), 0, 6).get(0);
		assertEquals(6, otp.length());
		assertEquals(Arrays.asList(0, 0), h.F8_verifyOtp(0x11, X, H32, 9, null, null, 1, 0x03, 5, 0, H16, 0, 0, 3,
				"00000001", null, 0, null, null, seed.get(1), 0, otp));
		// Adds one modulo a million and pads to six digits, so "999999" becomes "000000". The
		// value always differs and keeps its length.
		String bad = String.format("%06d", (Integer.parseInt(otp) + 1) % 1000000);
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> h.F8_verifyOtp(0x11, X, H32, 9, null, null, 1, 0x03, 5, 0, H16, 0, 0, 3,
				"00000001", null, 0, null, null, seed.get(1), 0, bad)));
	}

	@Test
	public void otpErrors() throws Exception {
		HardLib h = Fixture.hardLib();
		int value = ErrorCodes.FRMERR_PARAMETER_VALUE.getCode();
		// A length of 8 where the round trip used 16 is refused with code 0.
		assertEquals(0, Fixture.code(() -> h.F3_generateOtpSeed(0x11, X, null, 0, null, 0, null, 8, 0)));
		assertEquals(value, Fixture.code(() -> h.F4_decryptOtpSeed(0x11, X, null, 2, null, H32, null, 0, null, 0)));
		assertEquals(value, Fixture.code(() -> h.F7_generateOtp(0x11, X, null, 9, null, null, 1, 0x04, 0, null, 0,
				null, "1234", 0, null, null, H32, 0, 6)));
		// A 3-character OTP where six digits are expected gives LENGTH.
		assertEquals(ErrorCodes.FRMERR_PARAMETER_LENGTH.getCode(), Fixture.code(() -> h.F8_verifyOtp(0x11, X, null, 9,
				null, null, 1, 0x02, 0, 0, null, 0, 0, 3, "00000001", null, 0, null, null, H32, 0, "123")));
		Fixture.assertStatus("F3", 12, () -> h.F3_generateOtpSeed(0x11, X, null, 0, null, 0, null, 16, 0));
		Fixture.assertStatus("F7", 12, () -> h.F7_generateOtp(0x11, X, null, 9, null, null, 1, 0x02, 0, null, 0,
				"00000001", null, 0, null, null, H32, 0, 6));
	}
}
