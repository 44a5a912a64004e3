/*
 * Runs HardLib's RSA commands against the in-process device. Key pairs are made or loaded at key
 * indexes and read back. Data and symmetric keys go out under one half of a pair and return under
 * the other, with the key given by index or inline. Every signature form is checked against its
 * verifier. Bad arguments and device statuses are checked as in the other device tests, and the
 * tests share one HardLib set up before the class.
 */
package cn.torbenia.SJJ1310.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.kits.Forms;
import standin.StandInHsm;

/** RSA through HardLib against the stand-in. */
public class RsaJobTest {
	static HardLib lib;
	static final String KEY = "X0123456789ABCDEF0123456789ABCDEF";
	static final String IV = "00112233445566778899AABBCCDDEEFF";
	static final byte[] DATA = "pay 100 to alice".getBytes(), OTHER = "pay 900 to alice".getBytes();
	static final byte[] OAEP = "label".getBytes(), NONE = new byte[0];
	/**
	 * Key-type numbers taken from Driver.KeyType for the symmetric-key exports and transfers.
	 */
	static final int KEK = Driver.KeyType.KEK.getValue(), ZEK = Driver.KeyType.ZEK.getValue();

	@BeforeClass
	public static void start() throws Exception {
		lib = Fixture.hardLib();
	}

	@Test
	public void rsaRoundTrips() throws Exception {
		// A pair stored at index 5 is what ER, GS and TP read back.
		ArrayList<byte[]> pair = lib.EI_genRSAKeyPair(0, 2048, 1, 65537, 5, "rsa5");
		byte[] pub = pair.get(0), prv = pair.get(1);
		assertEquals(0x30, pub[0]);
		assertArrayEquals(pub, lib.ER_getRsaPublicKey(5));
		// Mode 0 gives the private key at [0] and the public key at [1]; mode 1 puts the public
		// key at [2].
		ArrayList<byte[]> gs = lib.GS_getAsymmKeyPubAndPrv(0, 5);
		assertArrayEquals(prv, gs.get(0));
		assertArrayEquals(pub, gs.get(1));
		assertArrayEquals(pub, lib.GS_getAsymmKeyPubAndPrv(1, 5).get(2));
		assertEquals(8, lib.EH_genRSAKeyPair(1024, 65537).size());
		// AQ's [0] is what TP later reports as the public key, and [1] is the cipher EJ loads.
		List<byte[]> aq = lib.AQ_getrsaprivateKeyCipher(1024, new byte[128], new byte[] { 1, 0, 1 }, new byte[128],
				new byte[64], new byte[64], new byte[64], new byte[64], new byte[64]);
		// EJ and EK load private keys that TP then reports with their public keys.
		assertEquals("aq7", lib.lodingRsaKey_EJ('L', 0, null, aq.get(1), 7, "aq7"));
		// TP gives the bit length at [0], the label at [2] and the public key as hex at [3].
		ArrayList<String> tp = lib.TP_getPublickeyInfo(0, 7);
		assertEquals("aq7", tp.get(2));
		assertEquals(Forms.byteToHexString(aq.get(0)), tp.get(3));
		// EK loads EI's private key at index 8, and TP then reports EI's public key and 2048 bits.
		lib.lodingRsaKeyOld_EK(8, prv);
		assertEquals(Forms.byteToHexString(pub), lib.TP_getPublickeyInfo(0, 8).get(3));
		assertEquals("2048", lib.TP_getPublickeyInfo(0, 8).get(0));
		// AQ sends a short qInv with its value kept, and one of the field's length as it is.
		byte[] inv = new byte[128];
		inv[1] = 1;
		// inv is 128 bytes with a leading zero, and dropping it leaves 127. AQ pads that back to
		// the 128 bytes of a 2048-bit half, so both ciphers match.
		assertArrayEquals(aqCipher(2048, inv), aqCipher(2048, Arrays.copyOfRange(inv, 1, 128)));
		// 1032 bits give 65-byte halves. Two qInv values of that length differing in their first
		// byte give different ciphers, so a full-length qInv is sent as it is.
		assertFalse(Arrays.equals(aqCipher(1032, Arrays.copyOf(new byte[] { 1 }, 65)), aqCipher(1032, Arrays.copyOf(new byte[] { 2 }, 65))));

		// Encrypt under the public key, decrypt under the private key, plain and OAEP.
		assertArrayEquals(DATA, lib.rsaDecryptData(5, 1, lib.rsaEncryptData(pub, 1, DATA)));
		assertArrayEquals(DATA, lib.rsaDecryptData_3B(2, OAEP, prv, lib.rsaEncryptData_3A(2, OAEP, DATA, 5)));

		// Every signing form is accepted by its verify and refused for altered data.
		byte[] sig = lib.rsaGenerateSignature(5, 1, 2, DATA);
		assertTrue(lib.rsaVerifySignature(pub, 1, 2, DATA, sig));
		assertFalse(lib.rsaVerifySignature(5, 1, 2, OTHER, sig));
		sig = lib.EW_rsaGenerateSignature(2, 2, 2, OAEP, DATA, 'K', 5);
		assertTrue(lib.EY_rsaVerifySignature(2, 2, 2, OAEP, sig, DATA, 'K', pub));
		assertFalse(lib.EY_rsaVerifySignature(2, 2, 2, OAEP, sig, OTHER, 'K', 5));
		// For PSS with salt length 32, EY throws MISMATCH on altered data instead of answering
		// false.
		byte[] pss = lib.EW_rsaPssGenerateSignature(2, 3, 2, 32, DATA, 'K', 5);
		assertTrue(lib.EY(2, 3, 2, null, 32, DATA, pss, 'K', pub));
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> lib.EY(2, 3, 2, null, 32, OTHER, pss, 'K', pub)));
		// A signature made with the inline private key verifies through both EY forms using index
		// 5.
		sig = lib.EW(2, 1, 0, 0, DATA, ' ', prv);
		assertTrue(lib.EY(2, 1, 0, null, 0, DATA, sig, ' ', 5));
		assertTrue(lib.EY_rsaVerifySignature(2, 1, 1, NONE, sig, DATA, 'K', 5));

		// A symmetric key exported under the public key comes back under the private key.
		Object[] out = lib.rsaExportSymmKey(5, null, null, 1, KEK, KEY, null);
		assertArrayEquals(new String[] { KEY, (String) out[1] }, lib.rsaImportSymmKey(prv, 1, KEK, 'X', 0, null, (String) out[1], (byte[]) out[0]));
		out = lib.rsaExportSymmKey_TV(5, 2, 2, OAEP, null, null, KEK, KEY, null);
		assertEquals(KEY, lib.rsaImportSymmKey_TW(5, 2, 2, OAEP, KEK, 'X', 9, "kek9", (String) out[1], (byte[]) out[0])[0]);
		// EO with the public key inline or by index 5 gives the same MAC.
		byte[] mac = lib.EO_produceRSAMAC(1, pub, DATA);
		assertArrayEquals(mac, lib.EO(1, pub, DATA));
		assertArrayEquals(mac, lib.EO(0, 5, DATA));
		out = lib.TV(pub, DATA, mac, 1, KEK, KEY, null);
		assertEquals(KEY, lib.rsaImportSymmKey_TW(prv, 1, 0, null, KEK, 'X', 0, null, null, (byte[]) out[0])[0]);
		byte[] cipher = (byte[]) out[0];
		// A String other than the one export gave makes import fail with MISMATCH.
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> lib.rsaImportSymmKey(5, 1, KEK, 'X', 0, null, "FFFF", cipher)));
		// GK's [1] is the exported key as hex. GI under index 5 returns the clear key at [0] and
		// GK's [0] at [2].
		String[] gk = lib.rsaExportSymKey_GK(1, 0, 0, 0, null, 0x801, 1, "0123456789ABCDEF", "", "0".getBytes(), pub, "");
		String[] gi = lib.rsaImportSymKey_GI(1, 0, null, null, null, 0x801, Forms.hexStringToByte(gk[1]), 5, null, 'X', 'X', '0');
		assertEquals("0123456789ABCDEF", gi[0]);
		assertEquals(gk[0], gi[2]);

		// Envelopes, key export under a protection key, and transfers.
		byte[] env = lib.PC_GenerateEnvelope(1, 1, KEY, 5, pub, "cert".getBytes());
		assertArrayEquals(new String[] { "01", KEY }, lib.PD_SeparateEnvelope(1, 5, null, env));
		assertEquals(DATA.length, lib.Pkcs7Envelope_C7(1, 1, DATA, "cert".getBytes()).length);
		// With ' ' TR gives seven entries: the public key, then the six parts TS takes back in
		// order. With 'P' the public key still comes first, and 'P' with 1, 1 gives only two
		// entries.
		ArrayList<byte[]> tr = lib.TR_encExportRSAKey(0, 0, KEY, "", 'K', 5, null, ' ', 0, 0, null);
		assertEquals(7, tr.size());
		assertArrayEquals(pub, tr.get(0));
		assertArrayEquals(pub, lib.TR_encExportRSAKey(0, 0, KEY, "", 'K', prv, null, 'P', 1, 2, null).get(0));
		assertEquals(2, lib.TR_encExportRSAKey(0, 0, KEY, "", 'K', 5, null, 'P', 1, 1, null).size());
		assertTrue(lib.TS_encImportRSAKey(0, 0, KEY, "", 'K', 9, "lbl", pub, tr.get(1), tr.get(2), tr.get(3),
				tr.get(4), tr.get(5), tr.get(6)).length > 0);
		// S8 and ZK give output as long as DATA. ZJ returns DATA itself at [0], with 24- and
		// 32-character fields.
		assertEquals(DATA.length, lib.S8_TransferEnc(1, 5, 1, 0, ZEK, KEY, "", 0, null, 0, null, DATA).length);
		assertEquals(DATA.length, lib.symmTransferRSAEnc_ZK(ZEK, KEY, "", DATA, 2, IV, 0, null, null, 5, 1, 0, null).length);
		ArrayList<Object> zj = lib.symmTransferAsymm_ZJ(ZEK, KEY, "", DATA, 2, IV, 0, null, null, ZEK, KEY, "", 1, 1, 12, null, 0, null, 16);
		assertArrayEquals(DATA, (byte[]) zj.get(0));
		assertEquals(24, ((String) zj.get(1)).length());
		assertEquals(32, ((String) zj.get(2)).length());
	}

	/** The private key cipher that AQ gives for a modulus of bits with every other part set to 1s. */
	private static byte[] aqCipher(int bits, byte[] qInv) throws Exception {
		// half rounds up: 2048 bits give 256 modulus bytes and 128 per half, while 1032 bits give
		// 129 and 65.
		byte[] n = new byte[bits / 8], half = new byte[(bits / 8 + 1) / 2];
		Arrays.fill(n, (byte) 1);
		Arrays.fill(half, (byte) 1);
		return lib.AQ_getrsaprivateKeyCipher(bits, n, new byte[] { 1, 0, 1 }, n, half, half, half, half, qInv).get(1);
	}

	@Test
	public void importedAndInlineKeysMeetTheIndexForms() throws Exception {
		// A pair out with TR comes back with TS at an index of either width, read by ER, GS and TP.
		ArrayList<byte[]> pair = lib.EI_genRSAKeyPair(0, 1024, 1, 65537, 10, "rsa10");
		byte[] pub = pair.get(0), prv = pair.get(1);
		ArrayList<byte[]> tr = lib.TR_encExportRSAKey(0, 0, KEY, "", 'K', 10, null, ' ', 0, 0, null);
		assertArrayEquals(prv, lib.TS_encImportRSAKey(0, 0, KEY, "", 'K', 11, "ts11", pub, tr.get(1), tr.get(2),
				tr.get(3), tr.get(4), tr.get(5), tr.get(6)));
		assertArrayEquals(pub, lib.ER_getRsaPublicKey(11));
		assertArrayEquals(prv, lib.GS_getAsymmKeyPubAndPrv(0, 11).get(0));
		assertEquals("ts11", lib.TP_getPublickeyInfo(0, 11).get(2));
		// ' ' instead of 'K' still stores the pair where ER finds it.
		lib.TS_encImportRSAKey(0, 0, KEY, "", ' ', 12, "ts12", pub, tr.get(1), tr.get(2), tr.get(3), tr.get(4),
				tr.get(5), tr.get(6));
		assertArrayEquals(pub, lib.ER_getRsaPublicKey(12));
		// S8 with the private key inline (its hex text) answers as with its index.
		assertArrayEquals(lib.S8_TransferEnc(1, 10, 1, 0, ZEK, KEY, "", 0, null, 0, null, DATA),
				lib.S8_TransferEnc(1, Forms.byteToHexString(prv), 1, 0, ZEK, KEY, "", 0, null, 0, null, DATA));
	}

	@Test
	public void badArgumentsAreRefusedBeforeSending() throws Exception {
		// Each call strays from a working one above, as in algorithm 2 for 3A, 2047 bits, index
		// 65, 'X' for EW, 3 for EY, 512 bits for AQ, a ZPK type for TW, or 0 where ZK takes 2.
		// Most give code 0, and EH with exponent 5 and EO with 129-byte data give the length code.
		assertEquals(0, Fixture.code(() -> lib.rsaEncryptData(5, 2, DATA)));
		assertEquals(0, Fixture.code(() -> lib.rsaDecryptData_3B(3, OAEP, 5, DATA)));
		assertEquals(0, Fixture.code(() -> lib.EI_genRSAKeyPair(0, 2047, 1, 65537, 0, null)));
		assertEquals(0, Fixture.code(() -> lib.ER_getRsaPublicKey(65)));
		assertEquals(0, Fixture.code(() -> lib.EW_rsaGenerateSignature(2, 1, 0, null, DATA, 'X', 5)));
		assertEquals(0, Fixture.code(() -> lib.EY_rsaVerifySignature(2, 1, 3, NONE, DATA, DATA, 'K', 5)));
		assertEquals(ErrorCodes.FRMERR_PARAMETER_LENGTH.getCode(), Fixture.code(() -> lib.EH_genRSAKeyPair(1024, 5)));
		assertEquals(ErrorCodes.FRMERR_PARAMETER_LENGTH.getCode(), Fixture.code(() -> lib.EO_produceRSAMAC(1, DATA, new byte[129])));
		assertEquals(0, Fixture.code(() -> lib.AQ_getrsaprivateKeyCipher(512, DATA, DATA, DATA, DATA, DATA, DATA, DATA, DATA)));
		assertEquals(0, Fixture.code(() -> lib.rsaExportSymmKey(5, null, null, 2, KEK, KEY, null)));
		assertEquals(0, Fixture.code(() -> lib.rsaImportSymmKey_TW(5, 1, 0, null, Driver.KeyType.ZPK.getValue(), 'X', 0, null, null, DATA)));
		assertEquals(0, Fixture.code(() -> lib.TR_encExportRSAKey(0, 1, KEY, "", 'K', 5, null, ' ', 0, 0, null)));
		assertEquals(0, Fixture.code(() -> lib.Pkcs7Envelope_C7(3, 1, DATA, NONE)));
		assertEquals(0, Fixture.code(() -> lib.S8_TransferEnc(2, 5, 1, 0, ZEK, KEY, "", 0, null, 0, null, DATA)));
		assertEquals(0, Fixture.code(() -> lib.symmTransferRSAEnc_ZK(ZEK, KEY, "", DATA, 0, IV, 0, null, null, 5, 1, 0, null)));
	}

	@Test
	public void deviceStatusSurfacesAsTAExceptionOrFalse() throws Exception {
		// A 1024-bit pair with exponent 3 at index 6 gives the status checks a stored key.
		lib.EI_genRSAKeyPair(0, 1024, 1, 3, 6, null);
		Fixture.assertStatus("3A", 12, () -> lib.rsaEncryptData(6, 1, DATA));
		Fixture.assertStatus("3B", 12, () -> lib.rsaDecryptData(6, 1, DATA));
		Fixture.assertStatus("EI", 12, () -> lib.EI_genRSAKeyPair(0, 1024, 1, 3, 0, null));
		Fixture.assertStatus("ER", 12, () -> lib.ER_getRsaPublicKey(6));
		Fixture.assertStatus("GS", 12, () -> lib.GS_getAsymmKeyPubAndPrv(0, 6));
		Fixture.assertStatus("TP", 12, () -> lib.TP_getPublickeyInfo(0, 6));
		Fixture.assertStatus("EJ", 12, () -> lib.lodingRsaKey_EJ('L', 0, null, DATA, 7, ""));
		Fixture.assertStatus("EK", 12, () -> lib.lodingRsaKeyOld_EK(7, DATA));
		Fixture.assertStatus("EW", 12, () -> lib.rsaGenerateSignature(6, 1, 2, DATA));
		Fixture.assertStatus("EY", 12, () -> lib.rsaVerifySignature(6, 1, 2, DATA, DATA));
		Fixture.assertStatus("TV", 12, () -> lib.rsaExportSymmKey(6, null, null, 1, KEK, KEY, null));
		Fixture.assertStatus("TW", 12, () -> lib.rsaImportSymmKey(6, 1, KEK, 'X', 0, null, null, DATA));
		Fixture.assertStatus("PC", 12, () -> lib.PC_GenerateEnvelope(1, 1, KEY, 6, DATA, NONE));
		Fixture.assertStatus("PD", 12, () -> lib.PD_SeparateEnvelope(1, 6, null, DATA));
		Fixture.assertStatus("ZK", 12, () -> lib.symmTransferRSAEnc_ZK(ZEK, KEY, "", DATA, 2, IV, 0, null, null, 6, 1, 0, null));
		// Verify methods answer false for a signature that does not match (status 01).
		Fixture.assertStatus("EY", 12, () -> lib.EY_rsaVerifySignature(2, 1, 1, NONE, DATA, DATA, 'K', 6));
		assertFalse(lib.rsaVerifySignature(6, 1, 2, DATA, DATA));
		assertFalse(lib.EY_rsaVerifySignature(2, 1, 1, NONE, DATA, DATA, 'K', 6));
	}
}
