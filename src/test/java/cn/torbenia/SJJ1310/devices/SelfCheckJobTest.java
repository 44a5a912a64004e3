package cn.torbenia.SJJ1310.devices;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import standin.StandInHsm;

/** Device state over two configured hosts, each a stand-in answering for itself. */
public class SelfCheckJobTest {

	@Test
	public void functionStateOfEveryHost() throws Exception {
		StandInHsm a = Fixture.start(), b = Fixture.start();
		Fixture.hsm = a;
		HardLib h = HardLib.getInstance(Fixture.ini("", a.port(), b.port()));
		ArrayList<String> state = h.getHsmFunctionState();
		assertEquals(16, state.size());
		// Both pairs are compared as sets, so this test does not fix which host's group of eight
		// comes first. Index 5 of each group must hold the host's port as six zero-padded digits,
		// for example port 4711 gives 004711. Index 0 of each group must hold the "host:...
		// port:..." label.
		assertEquals(new HashSet<String>(Arrays.asList(String.format("%06d", a.port()), String.format("%06d", b.port()))),
				new HashSet<String>(Arrays.asList(state.get(5), state.get(13))));
		assertEquals(new HashSet<String>(Arrays.asList("host:127.0.0.1 port:" + a.port(), "host:127.0.0.1 port:" + b.port())),
				new HashSet<String>(Arrays.asList(state.get(0), state.get(8))));
		Fixture.assertStatus("NP", 12, () -> h.getHsmFunctionState());
	}
}
