/*
 * Drives every HardLib PIN command against the in-process device from Fixture. The round-trip
 * tests carry one PIN through LMK, ZPK, TPK and public-key encryptions. Each stage is checked by
 * bringing it back to the LMK block from encPIN_BA, or by decrypting with decPin_NG. The refusal
 * tests run each bad call while the device would answer INVALID, so a code of 0 can only come from
 * HardLib refusing before sending. The status tests expect a device status of 12 to surface.
 */
package cn.torbenia.SJJ1310.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.kits.Forms;
import standin.StandInHsm;

/** PIN: every PIN method against the in-process stand-in. */
public class PinJobTest {
	/**
	 * ACCT is the 12-digit account most calls take, and the refusal cases use 3, 5, 11 or 25
	 * digits instead. TABLE and CHECK go unchanged to every IBM offset call.
	 */
	static final String ACCT = "123456789012", PIN = "123456", TABLE = "0123456789012345",
			CHECK = "1234567890123456";
	/**
	 * Zero-filled arrays of the lengths N5 and N7 accept; a 3-byte MAC instead of 4 is refused.
	 */
	static final byte[] PUB = new byte[64], KCV = new byte[8], MAC = new byte[4];
	/**
	 * A 16-hex block used only where a refusal or status is tested, so it is never decrypted.
	 */
	static final String BLK = "0123456789ABCDEF";

	/** call throws TAException code while cmd would answer 15 if it were sent. */
	static void refused(String cmd, int code, Callable<?> call) throws Exception {
		// Had the call reached the device, the code would be the INVALID status; getting code
		// instead shows HardLib stopped it first.
		assertEquals(code, (int) Fixture.whileStatus(cmd, StandInHsm.INVALID, () -> Fixture.code(call)));
	}

	@Test
	public void pinJobRoundTrips() throws Exception {
		HardLib h = Fixture.hardLib();
		// LMK form and the ZPK/TPK moves: every step still decrypts to the same PIN.
		String lmk = h.encPIN_BA(PIN, ACCT)[0];
		assertEquals(PIN, h.decPin_NG(lmk, ACCT));
		// A PIN generated with length 6 decrypts to six digits.
		assertEquals(6, h.decPin_NG(h.genPIN_JA(ACCT, 6)[0], ACCT).length());
		// JG moves the LMK block under ZPK index 1 in format 1, and JE with the same index and
		// format brings it back.
		String zb = h.LmkToZpkTransferEncPIN_JG(1, 1, ACCT, lmk)[0];
		assertEquals(lmk, h.ZpkToLmkTransferEncPIN_JE(1, zb, 1, ACCT)[0]);
		assertEquals(lmk, h.JJ_transferZpkToLmk(2, h.JI_transferLmkToZpk(2, 0, ACCT, lmk), 0, ACCT));
		// CC moves the block from ZPK 1 to ZPK 2 with a maximum length of 12. [0] carries "06",
		// matching the six digits of PIN, and [1] is the moved block.
		String[] cc = h.Zpk1ToZpk2TransferEncPIN_CC(1, 2, 12, zb, 1, 1, ACCT);
		assertEquals("06", cc[0]);
		// TI reads the ZPK 2 block and moves it under index 3, which CA and JC then read as the
		// TPK.
		String tpk = h.ZTToZTTransferEncPIN_TI(2, 2, 1, 3, 12, cc[1], 1, ACCT, 1, ACCT)[0];
		// CA moves the TPK 3 block to ZPK 4, so JJ must read ca[1] with index 4.
		String[] ca = h.transferPinTpkToZpk_CA(3, 4, 12, tpk, 1, 1, ACCT);
		assertEquals(lmk, h.JJ_transferZpkToLmk(4, ca[1], 0, ACCT));
		assertEquals(lmk, h.transferPinTpkToLmk_JC(3, tpk, 1, ACCT));
		// P6 encrypts the clear PIN under ZPK 5 and P7 moves it to ZPK 6; [0] is "6", the PIN's
		// length.
		String[] p7 = h.P7_TransferZpkPIN(5, 0x001, 6, h.P6_ZPKEncryptPIN(5, PIN, 1, ACCT), 1, ACCT, 1, ACCT);
		assertEquals("6", p7[0]);
		assertEquals(lmk, h.JJ_transferZpkToLmk(6, p7[1], 0, ACCT));
		// P0 and P1 make a block under ZPK 1 of the asked length, traced through JJ and NG: 8
		// digits and 5 digits.
		assertEquals(8, h.decPin_NG(h.JJ_transferZpkToLmk(1, h.P0_generateLengthPIN(8, 1, 0, ACCT), 0, ACCT), ACCT).length());
		assertEquals(5, h.decPin_NG(h.JJ_transferZpkToLmk(1, h.P1_generateLengthPIN(5, 1, 0, ACCT), 0, ACCT), ACCT).length());

		// IBM offset and VISA PVV; another PIN is refused with status 01.
		String other = h.P6_ZPKEncryptPIN(1, "654321", 1, ACCT);
		// DE derives an offset from the LMK block with index 7 and length 6, and EE turns that
		// offset back into the same block.
		String off = h.produceIbmPinOffset_DE(7, lmk, 6, ACCT, TABLE, CHECK);
		assertEquals(lmk, h.ibmGetPin_EE(7, off, 6, ACCT, TABLE, CHECK));
		// DA checks the TPK block and EA the ZPK block; both answer "00" on a match and throw
		// MISMATCH for the other PIN.
		assertEquals("00", h.checkIbmTerminalPin_DA(3, 7, 12, tpk, 1, 6, ACCT, TABLE, CHECK, off));
		assertEquals("00", h.checkIbmExchangePin_EA(1, 7, 12, zb, 1, 6, ACCT, TABLE, CHECK, off));
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> h.checkIbmExchangePin_EA(1, 7, 12, other, 1, 6, ACCT, TABLE, CHECK, off)));
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> h.checkIbmTerminalPin_DA(1, 7, 12, other, 1, 6, ACCT, TABLE, CHECK, off)));
		// DG gives the PVV as digit text, parsed because EC takes it as an int.
		int pvv = Integer.parseInt(h.produceproduceVisaPvv_DG(8, lmk, ACCT, 1));
		assertEquals("00", h.pvvCheckZpkPinBlock_EC(1, 8, zb, 1, ACCT, 1, pvv));
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> h.pvvCheckZpkPinBlock_EC(1, 8, other, 1, ACCT, 1, pvv)));

		// Weak PINs: both forms answer false for a PIN in the list (status 99), true for another.
		assertTrue(h.SP_setWeakPin(new ArrayList<String>(Arrays.asList(PIN, "111111"))));
		// With no list given, CP uses what SP stored: PIN is in it, so zb is weak and other is
		// not.
		assertFalse(h.CP_checkWeakPin(1, 1, 1, zb, ACCT, null));
		assertTrue(h.CP_checkWeakPin(1, 1, 1, other, ACCT, null));
		// A list given to CP also counts: 654321 is only in that list and is answered false.
		assertFalse(h.CP_checkWeakPin(1, 1, 1, other, ACCT, new ArrayList<String>(Arrays.asList("654321"))));
		// The byte[] overload takes the block without an account.
		assertFalse(h.CP_checkWeakPin(1, 1, 1, Forms.hexStringToByte(zb), null));
		assertTrue(h.CP_checkWeakPin(1, 1, 1, Forms.hexStringToByte(other), null));
		assertFalse(h.CP_checkWeakPin(1, 1, 1, Forms.hexStringToByte(other), new String[] { "654321" }));

		// Public-key forms: N7/N5 move a TPK PIN under RSA/SM2, N8/N6 bring it to a ZPK.
		byte[] rsa = h.N7_TransferPinCipherTpk2PublicKey(3, tpk, 1, ACCT, 1, PUB, KCV, MAC, 1, null, 0, 1);
		String[] n8 = h.N8_TransferPinCipherAsymm2Zpk(1, 1, 0, 1, 2, 1, ACCT, rsa);
		assertEquals(lmk, h.JJ_transferZpkToLmk(2, n8[0], 0, ACCT));
		assertEquals(16, n8[1].length());
		// N6 with 7 reads what N5 produced with 7 and 9999, and returns the ZPK block at [0] and a
		// 16-character field at [2].
		byte[] sm2 = h.N5_TransferPinCipherTpk2PublicKey(3, tpk, 1, ACCT, 7, 9999, PUB, KCV, MAC, 1, "", 0, 1);
		String[] n6 = h.N6_TransferPinCipherAsymm2Zpk(7, 1, 0, 0, 2, 1, ACCT, sm2, 'T', 1, 1);
		assertEquals(lmk, h.JJ_transferZpkToLmk(2, n6[0], 0, ACCT));
		assertEquals(16, n6[2].length());
		// With a third argument of 1 and no second ZPK, N6 returns only one field.
		assertEquals(1, h.N6_TransferPinCipherAsymm2Zpk(7, 1, 1, 0, null, 1, ACCT, sm2, ' ', 0, 0).length);

		// Commands that only return their fields.
		assertEquals(16, h.D7_numberPINBLOCKEnc(1, 0, "", 0, "", 2, 0, "", 0, "", 12, zb, 1, ACCT, 1, ACCT).length());
		assertEquals(16, h.S7_numberPINBLOCKEnc(1, 1, 0, "", 0, "", 1, 2, 0, "", 0, "", 12, zb, 1, ACCT, 1, ACCT).length());
		assertEquals(64, h.CB_numberPINPriEnc(1, 1, 2, 12, zb, 1, ACCT, 0, "").length);
		assertEquals(16, h.KX_PBOCchackingPIN(1, 0x109, 1, "1234567890123456", "0001", 41, 1, PIN, "", 2, 1, "", "", ACCT).length());
		assertEquals(16, h.GD_TKEncPINChangeKMC(1, 1, 2, ACCT, "0001", zb, 1, ACCT, 1, ACCT).length());
	}

	@Test
	public void longPinsAndNumberedMovesMeetJE() throws Exception {
		HardLib h = Fixture.hardLib();
		// A 16-digit PIN goes to the LMK as a 12-digit one does.
		assertEquals(16, h.decPin_NG(h.ZpkToLmkTransferEncPIN_JE(1, h.P0_generateLengthPIN(16, 1, 0, ACCT), 1, ACCT)[0], ACCT).length());
		assertEquals(16, h.decPin_NG(h.ZpkToLmkTransferEncPIN_JE(1, h.P1_generateLengthPIN(16, 1, 0, ACCT), 1, ACCT)[0], ACCT).length());
		// D7 and S7 move the block to the target key, where JE reads the same PIN; the target id
		// follows the target format (18 digits for format 4).
		String lmk = h.encPIN_BA(PIN, ACCT)[0], zb = h.LmkToZpkTransferEncPIN_JG(1, 1, ACCT, lmk)[0];
		// Format 4 takes an 18-digit id, ACCT plus six digits; D7 targets ZPK 2 and S7 targets ZPK
		// 3, the indexes JE reads them with.
		String d7 = h.D7_numberPINBLOCKEnc(1, 0, "", 0, "", 2, 0, "", 0, "", 12, zb, 1, ACCT, 4, ACCT + "345678");
		assertEquals(lmk, h.ZpkToLmkTransferEncPIN_JE(2, d7, 1, ACCT)[0]);
		String s7 = h.S7_numberPINBLOCKEnc(1, 1, 0, "", 0, "", 1, 3, 0, "", 0, "", 12, zb, 1, ACCT, 4, ACCT + "345678");
		assertEquals(lmk, h.ZpkToLmkTransferEncPIN_JE(3, s7, 1, ACCT)[0]);
	}

	@Test
	public void lmkAndKeyMovesRefuseBadArgumentsAndSurfaceStatus() throws Exception {
		// Each refusal changes a call that works in the status block below, mostly in one
		// argument. The changes are accounts of 3, 5, 11 or 25 digits or null, a 10-character
		// block, a maximum length of 6, index 0 or 3 where 2 or 3 work, lengths 3 for P0 and 3 for
		// P1's third argument, and key type 0x777.
		HardLib h = Fixture.hardLib();
		refused("JA", 0, () -> h.genPIN_JA("123", 6));
		refused("BA", 0, () -> h.encPIN_BA(PIN, "12345"));
		refused("NG", 0, () -> h.decPin_NG(BLK, null));
		refused("JG", 0, () -> h.LmkToZpkTransferEncPIN_JG(1, 1, "12345678901", BLK));
		refused("JE", 0, () -> h.ZpkToLmkTransferEncPIN_JE(1, "0123456789", 1, ACCT));
		refused("CC", 0, () -> h.Zpk1ToZpk2TransferEncPIN_CC(1, 2, 6, BLK, 1, 1, ACCT));
		refused("TI", 0, () -> h.ZTToZTTransferEncPIN_TI(3, 2, 1, 3, 12, BLK, 1, ACCT, 1, ACCT));
		refused("CA", 0, () -> h.transferPinTpkToZpk_CA(0, 4, 12, BLK, 1, 1, ACCT));
		refused("JC", 0, () -> h.transferPinTpkToLmk_JC(0, BLK, 1, ACCT));
		// JI alone is refused with the parameter-value code instead of 0.
		refused("JI", ErrorCodes.FRMERR_PARAMETER_VALUE.getCode(), () -> h.JI_transferLmkToZpk(0, 0, ACCT, BLK));
		refused("JJ", 0, () -> h.JJ_transferZpkToLmk(1, BLK, 1, ACCT));
		refused("P0", 0, () -> h.P0_generateLengthPIN(3, 1, 0, ACCT));
		refused("P1", 0, () -> h.P1_generateLengthPIN(6, 1, 3, ACCT));
		refused("P6", 0, () -> h.P6_ZPKEncryptPIN(1, PIN, 1, "1234567890123456789012345"));
		refused("P7", 0, () -> h.P7_TransferZpkPIN(1, 0x777, 2, BLK, 1, ACCT, 1, ACCT));

		Fixture.assertStatus("JA", 12, () -> h.genPIN_JA(ACCT, 6));
		Fixture.assertStatus("BA", 12, () -> h.encPIN_BA(PIN, ACCT));
		Fixture.assertStatus("NG", 12, () -> h.decPin_NG(BLK, ACCT));
		Fixture.assertStatus("JG", 12, () -> h.LmkToZpkTransferEncPIN_JG(1, 1, ACCT, BLK));
		Fixture.assertStatus("JE", 12, () -> h.ZpkToLmkTransferEncPIN_JE(1, BLK, 1, ACCT));
		Fixture.assertStatus("CC", 12, () -> h.Zpk1ToZpk2TransferEncPIN_CC(1, 2, 12, BLK, 1, 1, ACCT));
		Fixture.assertStatus("TI", 12, () -> h.ZTToZTTransferEncPIN_TI(2, 2, 1, 3, 12, BLK, 1, ACCT, 1, ACCT));
		Fixture.assertStatus("CA", 12, () -> h.transferPinTpkToZpk_CA(3, 4, 12, BLK, 1, 1, ACCT));
		Fixture.assertStatus("JC", 12, () -> h.transferPinTpkToLmk_JC(3, BLK, 1, ACCT));
		Fixture.assertStatus("JI", 12, () -> h.JI_transferLmkToZpk(2, 0, ACCT, BLK));
		Fixture.assertStatus("JJ", 12, () -> h.JJ_transferZpkToLmk(2, BLK, 0, ACCT));
		Fixture.assertStatus("P0", 12, () -> h.P0_generateLengthPIN(6, 1, 0, ACCT));
		Fixture.assertStatus("P1", 12, () -> h.P1_generateLengthPIN(6, 1, 0, ACCT));
		Fixture.assertStatus("P6", 12, () -> h.P6_ZPKEncryptPIN(1, PIN, 1, ACCT));
		Fixture.assertStatus("P7", 12, () -> h.P7_TransferZpkPIN(1, 0x001, 2, BLK, 1, ACCT, 1, ACCT));
	}

	@Test
	public void checksAndWeakPinsRefuseBadArgumentsAndSurfaceStatus() throws Exception {
		HardLib h = Fixture.hardLib();
		// Index 0 where 7, 8 or 1 work, a DA check index of 0, SP with 4- and 5-digit entries, and
		// a null block in each CP overload.
		refused("DE", 0, () -> h.produceIbmPinOffset_DE(0, BLK, 6, ACCT, TABLE, CHECK));
		refused("EE", 0, () -> h.ibmGetPin_EE(0, BLK, 6, ACCT, TABLE, CHECK));
		refused("DA", 0, () -> h.checkIbmTerminalPin_DA(3, 0, 12, BLK, 1, 6, ACCT, TABLE, CHECK, BLK));
		refused("EA", 0, () -> h.checkIbmExchangePin_EA(0, 7, 12, BLK, 1, 6, ACCT, TABLE, CHECK, BLK));
		refused("DG", 0, () -> h.produceproduceVisaPvv_DG(0, BLK, ACCT, 1));
		refused("EC", 0, () -> h.pvvCheckZpkPinBlock_EC(0, 8, BLK, 1, ACCT, 1, 1234));
		refused("SP", 0, () -> h.SP_setWeakPin(new ArrayList<String>(Arrays.asList("1234", "12345"))));
		// The casts pick the String and byte[] overloads of CP_checkWeakPin, which a bare null
		// could not.
		refused("CP", 0, () -> h.CP_checkWeakPin(1, 1, 1, (String) null, ACCT, null));
		refused("CP", 0, () -> h.CP_checkWeakPin(1, 1, 1, (byte[]) null, null));

		Fixture.assertStatus("DE", 12, () -> h.produceIbmPinOffset_DE(7, BLK, 6, ACCT, TABLE, CHECK));
		Fixture.assertStatus("EE", 12, () -> h.ibmGetPin_EE(7, BLK, 6, ACCT, TABLE, CHECK));
		Fixture.assertStatus("DA", 12, () -> h.checkIbmTerminalPin_DA(3, 7, 12, BLK, 1, 6, ACCT, TABLE, CHECK, BLK));
		Fixture.assertStatus("EA", 12, () -> h.checkIbmExchangePin_EA(1, 7, 12, BLK, 1, 6, ACCT, TABLE, CHECK, BLK));
		Fixture.assertStatus("DG", 12, () -> h.produceproduceVisaPvv_DG(8, BLK, ACCT, 1));
		Fixture.assertStatus("EC", 12, () -> h.pvvCheckZpkPinBlock_EC(1, 8, BLK, 1, ACCT, 1, 1234));
		Fixture.assertStatus("CP", 12, () -> h.CP_checkWeakPin(1, 1, 1, BLK, ACCT, null));
		Fixture.assertStatus("CP", 12, () -> h.CP_checkWeakPin(1, 1, 1, new byte[8], null));
		// SP answers false under status 12 instead of throwing.
		assertFalse(Fixture.whileStatus("SP", 12, () -> h.SP_setWeakPin(new ArrayList<String>(Arrays.asList(PIN)))));
	}

	@Test
	public void publicKeyAndFieldCommandsRefuseBadArgumentsAndSurfaceStatus() throws Exception {
		HardLib h = Fixture.hardLib();
		byte[] c = new byte[16];
		// N5 with an empty TPK block, 5 as the third argument of N6 and N8, a 3-byte MAC for N7, 9
		// for D7, 0x777 for S7, another last pair for CB, 40 where KX takes 41, and a 5-digit
		// account for GD.
		refused("N5", 0, () -> h.N5_TransferPinCipherTpk2PublicKey(3, "", 1, ACCT, 7, 9999, PUB, KCV, MAC, 1, "", 0, 1));
		refused("N6", 0, () -> h.N6_TransferPinCipherAsymm2Zpk(7, 1, 5, 0, 2, 1, ACCT, c, ' ', 0, 0));
		refused("N7", 0, () -> h.N7_TransferPinCipherTpk2PublicKey(3, BLK, 1, ACCT, 1, PUB, KCV, new byte[3], 1, null, 0, 1));
		refused("N8", 0, () -> h.N8_TransferPinCipherAsymm2Zpk(1, 1, 5, 1, 2, 1, ACCT, c));
		refused("D7", 0, () -> h.D7_numberPINBLOCKEnc(1, 9, "", 0, "", 2, 0, "", 0, "", 12, BLK, 1, ACCT, 1, ACCT));
		refused("S7", 0, () -> h.S7_numberPINBLOCKEnc(0x777, 1, 0, "", 0, "", 1, 2, 0, "", 0, "", 12, BLK, 1, ACCT, 1, ACCT));
		refused("CB", 0, () -> h.CB_numberPINPriEnc(1, 1, 2, 12, BLK, 1, ACCT, 1, "2026"));
		refused("KX", 0, () -> h.KX_PBOCchackingPIN(1, 0x109, 1, "1234567890123456", "0001", 40, 1, PIN, "", 2, 1, "", "", ACCT));
		refused("GD", 0, () -> h.GD_TKEncPINChangeKMC(1, 1, 2, "12345", "0001", BLK, 1, ACCT, 1, ACCT));

		Fixture.assertStatus("N5", 12, () -> h.N5_TransferPinCipherTpk2PublicKey(3, BLK, 1, ACCT, 7, 9999, PUB, KCV, MAC, 1, "", 0, 1));
		Fixture.assertStatus("N6", 12, () -> h.N6_TransferPinCipherAsymm2Zpk(7, 1, 0, 0, 2, 1, ACCT, c, ' ', 0, 0));
		Fixture.assertStatus("N7", 12, () -> h.N7_TransferPinCipherTpk2PublicKey(3, BLK, 1, ACCT, 1, PUB, KCV, MAC, 1, null, 0, 1));
		Fixture.assertStatus("N8", 12, () -> h.N8_TransferPinCipherAsymm2Zpk(1, 1, 0, 1, 2, 1, ACCT, c));
		Fixture.assertStatus("D7", 12, () -> h.D7_numberPINBLOCKEnc(1, 0, "", 0, "", 2, 0, "", 0, "", 12, BLK, 1, ACCT, 1, ACCT));
		Fixture.assertStatus("S7", 12, () -> h.S7_numberPINBLOCKEnc(1, 1, 0, "", 0, "", 1, 2, 0, "", 0, "", 12, BLK, 1, ACCT, 1, ACCT));
		Fixture.assertStatus("CB", 12, () -> h.CB_numberPINPriEnc(1, 1, 2, 12, BLK, 1, ACCT, 0, ""));
		Fixture.assertStatus("KX", 12, () -> h.KX_PBOCchackingPIN(1, 0x109, 1, "1234567890123456", "0001", 41, 1, PIN, "", 2, 1, "", "", ACCT));
		Fixture.assertStatus("GD", 12, () -> h.GD_TKEncPINChangeKMC(1, 1, 2, ACCT, "0001", BLK, 1, ACCT, 1, ACCT));
	}
}
