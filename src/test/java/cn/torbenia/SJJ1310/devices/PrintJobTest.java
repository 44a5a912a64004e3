/*
 * Checks HardLib's print commands PA, NF, A2, PE and JK, each of which reads a first reply and
 * then a completion reply. One HardLib is shared by both tests. The NF handler is wrapped for a
 * while to record request bodies. Each command's completion reply is made to carry status 16,
 * which must surface.
 */
package cn.torbenia.SJJ1310.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Rep;
import standin.StandInHsm;

/** Key and PIN printing against the stand-in: each printing command reads both replies. */
public class PrintJobTest {
	static HardLib h;

	@BeforeClass
	public static void start() throws Exception {
		h = Fixture.hardLib();
	}

	@Test
	public void printKeyLettersAndPins() throws Exception {
		assertEquals("00", h.loadPrintFormat_PA("Format00>Format01")[0]);
		assertEquals("00", h.loadPrintFormat_PA("UTF-8", "Format02")[0]);
		String[] k = h.A0_GenWorkKey(0x000, 'X', 0, null);
		// NF answers with the first 8 characters of the check value A0 returned at [1].
		String cv8 = k[1].substring(0, 8);
		assertEquals(cv8, h.NF_printKeyLetter(0x000, k[0], "Li", "2026-12-15", "3"));
		// A2 gives the first status at [0], a 33-character key at [1], its 8-character check at
		// [2] and the completion status at [3].
		String[] a2 = h.printKey_A2(0x001, '2', "Li", "2026-12-15", "2");
		assertEquals("00", a2[0]);
		assertEquals(33, a2[1].length());
		assertEquals("00", a2[3]);
		assertEquals(a2[2], h.CL_keyCheck(0x001, a2[1], 0).substring(0, 8));
		// the fields of every NF form reach the device; each form leaves the connection clean
		final StringBuilder seen = new StringBuilder();
		// on installs a handler and returns the one it replaces. The wrapper records each body,
		// then defers to the old handler, and the finally block restores it for later tests.
		StandInHsm.Handler nf = Fixture.hsm.on("NF", null);
		Fixture.hsm.on("NF", r -> {
			seen.append(new String(r.body, "UTF-8")).append('|');
			return nf.handle(r);
		});
		try {
			assertEquals(cv8, h.NF_printKeyLetterWithInData(0x000, "UTF-8", k[0], "Wang", "2026-12-15", "3"));
			assertEquals(cv8, h.NF_printKeyLetter_WithCarset(0x000, "UTF-8", k[0], "Zhao", "2026-12-15", "3"));
		} finally {
			Fixture.hsm.on("NF", nf);
		}
		// Each body ends with the last three arguments joined by ';'.
		assertTrue(seen.toString(), seen.toString().contains("Wang;2026-12-15;3|"));
		assertTrue(seen.toString(), seen.toString().contains("Zhao;2026-12-15;3|"));
		// CL must still give A0's check value three times running, which it could not if a reply
		// were left unread.
		for (int i = 0; i < 3; i++)
			assertEquals(k[1], h.CL_keyCheck(0x000, k[0], 0));
		String[] pe = h.PE_printPINDate("A", "110101199001", "123456", "Li", "6222");
		assertEquals("00", pe[0]);
		assertEquals(16, pe[1].length());
		assertEquals("00", pe[2]);
		assertEquals("00", h.PE_printPINDate("B", "110101199001", 'T', "A11A8242A972E442", "Li")[2]);
		String[] jk = h.JK_printPINDate("C", "6222020000000001", "A11A8242A972E442", "Li", "x");
		assertEquals("00", jk[2]);
		assertTrue(jk[1].length() > 0);
	}

	@Test
	public void badArgumentsAndDeviceStatus() throws Exception {
		String[] k = h.A0_GenWorkKey(0x000, 'X', 0, null);
		assertEquals(0, Fixture.code(() -> h.loadPrintFormat_PA("")));
		assertEquals(0, Fixture.code(() -> h.NF_printKeyLetter(0x000, null, "Li")));
		assertEquals(0, Fixture.code(() -> h.printKey_A2(0x777, '2', "Li")));
		assertEquals(0, Fixture.code(() -> h.PE_printPINDate("D", "110101199001", "1234", "Li")));
		assertEquals(0, Fixture.code(() -> h.JK_printPINDate("A", "", "1234", "Li")));
		Fixture.assertStatus("PA", 18, () -> h.loadPrintFormat_PA("Format00"));
		Fixture.assertStatus("NF", 16, () -> h.NF_printKeyLetterWithInData(0x000, "UTF-8", k[0], "Li"));
		// a completion reply other than 00 surfaces too
		for (String[] c : new String[][] { { "NF", "NZ" }, { "A2", "AZ" }, { "PE", "PZ" }, { "JK", "JZ" } }) {
			StandInHsm.Handler old = Fixture.hsm.on(c[0], null);
			Fixture.hsm.on(c[0], r -> {
				Rep first = old.handle(r);
				return first.then(c[1], Rep.status(16));
			});
			try {
				assertEquals(16, Fixture.code(() -> c[0].equals("NF") ? h.NF_printKeyLetter(0x000, k[0], "Li")
						: c[0].equals("A2") ? h.printKey_A2(0x001, '2', "Li")
								: c[0].equals("PE") ? h.PE_printPINDate("A", "110101199001", "1234", "Li")
										: h.JK_printPINDate("A", "1", "1234", "Li")));
			} finally {
				Fixture.hsm.on(c[0], old);
			}
		}
	}
}
