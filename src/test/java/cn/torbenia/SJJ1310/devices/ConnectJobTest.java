/*
 * Tests that HardLib and the lower network classes reach a device from several kinds of
 * configuration: ini text, a brace-delimited inline string, a properties file, TLS with a
 * keystore, and HTTPS. They also cover framed socket replies, failing over when a host stops,
 * swapping hosts with updateConfigure, and parameter checks in Driver.sendCommand.
 * HardLib.instance is static state shared by the tests, and getInstance returns it once it is set.
 * So it is reset after every test, and inside a test before each new build.
 */
package cn.torbenia.SJJ1310.devices;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Test;

import cn.torbenia.common.HsmCommonCmdParam;
import cn.torbenia.common.HsmCommonCmdParam.ValueType;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.net.Communication;
import cn.torbenia.net.Session;
import cn.torbenia.net.TSocket;
import cn.torbenia.common.HsmCommonResponse;
import standin.StandInHsm;

/** Configure and connect. Each test clears the shared instance to build its own. */
public class ConnectJobTest {

	/**
	 * Without this reset, the next test's getInstance would return the previous test's object and
	 * never read its own configuration.
	 */
	@After
	public void clear() {
		HardLib.instance = null;
	}

	/**
	 * Checks the device two ways: the info string must end with the serial, and the first entry of
	 * getDeviceSerial must equal it.
	 */
	private static void assertReaches(HardLib h, String serial) throws Exception {
		assertTrue(h.getDeviceInfo().endsWith(serial));
		assertEquals(serial, h.getDeviceSerial()[0]);
	}

	@Test
	public void iniInlineAndPropertiesReachTheDevice() throws Exception {
		StandInHsm a = new StandInHsm(0, 0, 0, "SERIAL000001", null, null).start();
		HardLib h = HardLib.getInstance(Fixture.ini("", a.port()));
		assertReaches(h, "SERIAL000001");
		// The instance is already set, so getInstance hands it back as the same object and the
		// text "ignored" is never parsed.
		assertSame(h, HardLib.getInstance("ignored"));
		Session session = h.openSession();
		// The length 8 is formatted with "%04d" as "0008" before being sent; checkResponse must
		// then give 0 and the whole reply must be 12 bytes.
		byte[] reply = session.bufferSwap(Driver.Commands.CommandCR.packageBuffer("%04d", 8).getBytes());
		assertEquals(0, Driver.Commands.CommandCR.checkResponse(reply));
		assertEquals(12, reply.length);
		h.closeSession(session);

		HardLib.instance = null;
		// The same host written inline: braces enclose semicolon-separated key=value pairs, with
		// [HOST1] opening the section.
		assertReaches(HardLib.getInstance("{[HOST1];hsmModel=SJJ1310;host=127.0.0.1;port=" + a.port() + "}"), "SERIAL000001");

		HardLib.instance = null;
		// Writes the file into the test classpath root so the path "/hsm.properties" resolves
		// there; each key is prefixed with its section name, as in HOST1.port.
		File root = new File(getClass().getResource("/").toURI());
		Files.write(new File(root, "hsm.properties").toPath(),
				("HOST1.hsmModel=SJJ1310\nHOST1.host=127.0.0.1\nHOST1.port=" + a.port() + "\n").getBytes("UTF-8"));
		assertReaches(HardLib.getInstance_properties("/hsm.properties"), "SERIAL000001");
	}

	/** A keystore with one key pair, password "secret". */
	private static File keystore() throws Exception {
		File ks = new File(Files.createTempDirectory("tls").toFile(), "hsm.jks");
		// Runs the JDK's own keytool from java.home; inheritIO sends its output to the test
		// console.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
				ks.getPath(), "-storepass", "secret", "-keypass", "secret", "-alias", "hsm", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-validity", "2").inheritIO().start();
		// A non-zero exit code from keytool fails the test here, before any TLS setup is tried.
		assertEquals(0, p.waitFor());
		return ks;
	}

	@Test
	public void tlsWithKeystoreAndMessageHeadTail() throws Exception {
		File ks = keystore();
		StandInHsm tls = new StandInHsm(0, 4, 2, "TLS000000001", ks.getPath(), "secret").start();
		String ini = Fixture.ini("[TLS]\nkeystorefile=" + ks.getPath() + "\n",
				"socketProtocol=TLSv1.2\nmsgHead=HEAD\nmsgTail=TL\nifHeart=yes\n", tls.port());
		// The second argument supplies the keystore password "secret".
		HardLib h = HardLib.getInstance(ini, "secret");
		assertReaches(h, "TLS000000001");
		assertEquals(32, h.generateRandom(32).length);
	}

	@Test
	public void signServiceOverHttpsLeavesTheJvmDefaultsAlone() throws Exception {
		StandInHsm a = Fixture.start();
		Communication comm = new Communication("SJJ1310", Configuration.getInstance(Fixture.ini("[TLS]\nkeystorefile="
				+ keystore().getPath() + "\n", "timeout=5\nifHeart=no\nsocketProtocol=HTTPS\n", a.port())));
		// without a password no keystore is opened
		assertEquals(1, comm.loadSignServiceinfoBBB("SJJ1310", null).size());
		// Captures the JVM-wide HTTPS defaults before the call that opens the keystore; assertSame
		// then requires the very same objects afterwards, so that call must not replace them.
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		assertEquals(1, comm.loadSignServiceinfoBBB("SJJ1310", "secret").size());
		assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
		assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
	}

	@Test
	public void heartbeatSwapReadsTheWholeFrame() throws Exception {
		// Port 0 lets the system choose a free port, which is later read back with getLocalPort.
		ServerSocket server = new ServerSocket(0);
		byte[] full = new byte[2048];
		full[0] = 0x07;
		full[1] = (byte) 0xFE;
		// The server answers the first 4-byte request in two writes 200 ms apart: 0,6,'C','S' and
		// then "00AB", which are six bytes after the two leading ones. The second reply has 0x07FE
		// = 2046 as its first two bytes, and 2046 plus those two bytes gives 2048. The last read
		// keeps the connection open until the client closes it.
		new Thread(() -> {
			try (Socket c = server.accept()) {
				OutputStream out = c.getOutputStream();
				c.getInputStream().read(new byte[4]);
				out.write(new byte[] { 0, 6, 'C', 'S' });
				out.flush();
				Thread.sleep(200);
				out.write("00AB".getBytes());
				c.getInputStream().read(new byte[4]);
				out.write(full);
				c.getInputStream().read();
			} catch (Exception e) {
			}
		}).start();
		TSocket s = new TSocket("TCP", null, "127.0.0.1", server.getLocalPort(), 1000, 1000, null, null);
		// the reply in two segments, then one of exactly 2048 bytes
		assertEquals("\0\6CS00AB", new String(s.bufferSwap(new byte[] { 0, 2, 'C', 'R' }), "ISO-8859-1"));
		// assertArrayEquals needs all 2048 bytes, so stopping early at a read boundary would fail
		// here.
		assertArrayEquals(full, s.bufferSwap(new byte[] { 0, 2, 'C', 'R' }));
		s.close();
		server.close();
	}

	@Test
	public void secondHostCarriesOnAndUpdateConfigureMoves() throws Exception {
		StandInHsm a = new StandInHsm(0, 0, 0, "HOSTA0000001", null, null).start();
		StandInHsm b = new StandInHsm(0, 0, 0, "HOSTB0000001", null, null).start();
		// Both hosts have a one-second timeout and the heartbeat on; after a.stop() the same
		// instance must answer from host B.
		HardLib h = HardLib.getInstance(Fixture.ini("[GLOBAL]\nworkType=1\n", "timeout=1\nifHeart=yes\n", a.port(), b.port()));
		assertTrue(h.getDeviceInfo().endsWith("HOSTA0000001"));
		a.stop();
		assertTrue(h.getDeviceInfo().endsWith("HOSTB0000001"));
		assertEquals(16, h.generateRandom(16).length);

		StandInHsm c = new StandInHsm(0, 0, 0, "HOSTC0000001", null, null).start();
		// updateConfigure returns true and replaces the host list on the existing instance, so the
		// next call reaches C.
		assertTrue(h.updateConfigure(Fixture.ini("", c.port())));
		assertTrue(h.getDeviceInfo().endsWith("HOSTC0000001"));
	}

	@Test
	public void balancedHostsTakeTurnsThenUpdateToFewerHosts() throws Exception {
		StandInHsm a = Fixture.start();
		StandInHsm b = Fixture.start();
		HardLib h = HardLib.getInstance(Fixture.ini("", a.port(), b.port()));
		assertEquals(8, h.generateRandom(8).length);
		// the turn had passed to the second host, which the new configuration no longer has
		assertTrue(h.updateConfigure(Fixture.ini("", a.port())));
		// This must still succeed with only host A configured, so the turn cannot stay on the
		// removed host.
		assertEquals(8, h.generateRandom(8).length);
	}

	@Test
	public void fixedPoolFailsOverRightAfterTheHostStops() throws Exception {
		StandInHsm a = new StandInHsm(0, 0, 0, "HOSTA0000002", null, null).start();
		StandInHsm b = new StandInHsm(0, 0, 0, "HOSTB0000002", null, null).start();
		// Common settings for both hosts; each host adds its own port at the end.
		String host = ";hsmModel=SJJ1310;host=127.0.0.1;timeout=1;ifHeart=yes;port=";
		HardLib h = HardLib.getInstance("{[GLOBAL];workType=1;[HOST1]" + host + a.port() + ";[HOST2]" + host + b.port() + "}");
		assertTrue(h.getDeviceInfo().endsWith("HOSTA0000002"));
		a.stop();
		assertTrue(h.getDeviceInfo().endsWith("HOSTB0000002"));
	}

	@Test
	public void sendCommandSendsCheckedParams() throws Exception {
		StandInHsm a = Fixture.start();
		Communication comm = new Communication("SJJ1310", Configuration.getInstance(Fixture.ini("", a.port())));
		List<HsmCommonCmdParam> params = new ArrayList<HsmCommonCmdParam>();
		// Asks CR for 24 bytes; the result array is checked to be exactly that long.
		params.add(new HsmCommonCmdParam("length", ValueType.VALUE_TYPE_N, 4, "24", false));
		HsmCommonResponse r = Driver.sendCommand(comm, Driver.Commands.CommandCR, params);
		assertEquals(0, r.getCode());
		assertEquals(24, r.getResult().length);

		// "2x" is not numeric for VALUE_TYPE_N, so sendCommand must throw TAException; fail()
		// catches the case where it returns instead.
		params.set(0, new HsmCommonCmdParam("length", ValueType.VALUE_TYPE_N, 4, "2x", false));
		try {
			Driver.sendCommand(comm, Driver.Commands.CommandCR, params);
			fail();
		} catch (TAException e) {
			assertTrue(e.getMessage().startsWith("Parameter format error"));
		}
	}
}
