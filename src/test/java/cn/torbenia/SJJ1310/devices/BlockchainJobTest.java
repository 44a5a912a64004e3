/*
 * Tests random numbers and blockchain key commands through blockChainApi and HardLib. Both are
 * built once for the class against the device that Fixture provides. randomNumbers checks lengths,
 * that two results differ, argument refusals, and how a large request is split into CR calls.
 * demoSequence chains B1 through B6, each feeding on the outputs of earlier calls, then checks
 * length refusals.
 */
package cn.torbenia.SJJ1310.devices;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.hsmApi.blockChainApi.blockChainApi;
import cn.torbenia.kits.Forms;
import standin.Rep;
import standin.StandInHsm;

/** Random numbers and blockchain keys, through blockChainApi as demo.java calls it. */
public class BlockchainJobTest {
	/**
	 * The code that the over-length calls at the end of demoSequence must give.
	 */
	private static final int LENGTH = ErrorCodes.FRMERR_PARAMETER_LENGTH.getCode();
	private static blockChainApi api;
	private static HardLib hsm;

	@BeforeClass
	public static void connect() throws Exception {
		hsm = Fixture.hardLib();
		api = blockChainApi.getInstance(Fixture.ini("", Fixture.hsm.port()));
	}

	@Test
	public void randomNumbers() throws Exception {
		// The result is hex text, so 20 bytes give 40 characters.
		assertEquals(40, api.genRandom(20).length());
		assertNotEquals(api.genRandom(20), api.genRandom(20));
		assertEquals(64, hsm.genRandom_CR(32)[0].length());
		assertFalse(Arrays.equals(hsm.generateRandom(16), hsm.generateRandom(16)));
		assertEquals(ErrorCodes.FRMERR_PARAMETER_VALUE.getCode(), Fixture.code(() -> api.genRandom(-1)));
		// HardLib refuses a negative length and a length of 2049 with code 0, while the api
		// reports FRMERR_PARAMETER_VALUE for the same negative length.
		assertEquals(0, Fixture.code(() -> hsm.generateRandom(-1)));
		assertEquals(0, Fixture.code(() -> hsm.genRandom_CR(2049)));

		// 5000 bytes come in chunks of 2048, 2048 and 904
		ArrayList<String> asked = new ArrayList<String>();
		// cr keeps the handler that on returns for CR. The wrapper sends each request on to it,
		// and the last step of the test puts it back so later checks see the normal handler.
		standin.StandInHsm.Handler cr = Fixture.hsm.on("CR", null);
		Fixture.hsm.on("CR", r -> {
			// Records the first four characters of each CR request, the length asked for.
			asked.add(r.peek(4));
			return cr.handle(r);
		});
		byte[] random = new byte[5000];
		api.genRandom(random);
		assertEquals(Arrays.asList("2048", "2048", "0904"), asked);
		// The last 904 bytes, from offset 4096 to 4999, are not all zero, so the third chunk
		// landed at the end of the array.
		assertFalse(Arrays.equals(new byte[904], Arrays.copyOfRange(random, 4096, 5000)));
		Fixture.hsm.on("CR", cr);
		Fixture.assertStatus("CR", 12, () -> hsm.generateRandom(8));
	}

	@Test
	public void demoSequence() throws Exception {
		ArrayList<String> b1 = api.B1_generateRootKey(16, "12345678123456781234567812345678", Forms.hexStringToByte("1234567890"));
		assertEquals(4, b1.size());
		ArrayList<String> b2 = api.B2_deriveKeyWithBlockchain(1, b1.get(0), "m/4");
		assertEquals(4, b2.size());
		// Passing 0 instead of 1 as the first argument gives 3 items instead of 4.
		assertEquals(3, api.B2_deriveKeyWithBlockchain(0, b1.get(0), "m/4").size());
		byte[] data = Forms.hexStringToByte("abcdef1234");
		byte[] sig = api.B3_signatureWithBlockchain(b2.get(1), data, 1);
		assertTrue(api.B4_verifyWithBlockchain(b1.get(1), data, 1, sig));
		// Changing the last data byte from 0x34 to 0x35 makes the check end in MISMATCH.
		assertEquals(StandInHsm.MISMATCH, Fixture.code(() -> api.B4_verifyWithBlockchain(b1.get(1), Forms.hexStringToByte("abcdef1235"), 1, sig)));
		byte[] h = new byte[32];
		assertNotNull(api.B5_signatureWithBlockchain(b2.get(0), h, h, h, h));
		ArrayList<String> b6 = api.B6_deriveKeyWithBlockchain(1, b1.get(1).substring(0, 111), "m/4");
		assertEquals(5, b6.size());
		assertEquals(4, api.B6_deriveKeyWithBlockchain(2, b1.get(1).substring(0, 111), "m/4").size());

		// Each call gives a last or second array of the wrong size (129 bytes or 31 bytes) and
		// expects LENGTH.
		assertEquals(LENGTH, Fixture.code(() -> api.B1_generateRootKey(16, "00", new byte[129])));
		assertEquals(LENGTH, Fixture.code(() -> api.B5_signatureWithBlockchain("k", new byte[31], h, h, h)));
		assertEquals(LENGTH, Fixture.code(() -> api.B4_verifyWithBlockchain("k", data, 1, new byte[129])));
		Fixture.assertStatus("B1", 15, () -> api.B1_generateRootKey(16, "00", new byte[1]));
	}
}
