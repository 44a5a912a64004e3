/*
 * Shared test setup for the device tests: starts one StandInHsm per JVM, writes ini files pointing
 * HardLib at it, and turns thrown TAExceptions into codes the tests can compare. hardLib() starts
 * the device on first use, then writes an ini naming its port and asks HardLib.getInstance for a
 * library over it. whileStatus swaps in a handler that answers one command with a fixed status,
 * then restores the previous handler. assertStatus combines whileStatus with code(). The static
 * hsm and dir are shared by every test class in the JVM.
 */
package cn.torbenia.SJJ1310.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import cn.torbenia.exceptions.TAException;
import standin.Rep;
import standin.StandInHsm;

/**
 * Starts the stand-in device in-process on a free port and hands out the HardLib that reaches
 * it. Surefire forks a JVM per test class, so each class gets its own instance.
 */
public final class Fixture {
	/**
	 * Set once by hardLib(); whileStatus and assertStatus need it to be non-null, so hardLib()
	 * must run first.
	 */
	public static StandInHsm hsm;
	/**
	 * Temp directory made on the first ini() call; it holds the log path and every ini file
	 * written afterwards.
	 */
	public static File dir;

	private Fixture() {
	}

	public static StandInHsm start() throws Exception {
		return new StandInHsm(0, 0, 0, null, null, null).start();
	}

	/** Writes an ini with [LOGGER] under dir, the given extra text and one [HOSTn] per port. */
	public static String ini(String extra, int... ports) throws Exception {
		return ini(extra, "timeout=5\nifHeart=no\n", ports);
	}

	/** As ini(extra, ports), with hostExtra lines in every [HOSTn]. */
	public static String ini(String extra, String hostExtra, int... ports) throws Exception {
		// For example ports {5000} gives [LOGGER] with logPath set to dir, then extra, then
		// [HOST1] with port=5000, linkNum=2 and hostExtra; with two ports they become [HOST1] and
		// [HOST2].
		if (dir == null)
			dir = Files.createTempDirectory("hardlib").toFile();
		StringBuilder sb = new StringBuilder("[LOGGER]\nlogsw=error,debug\nlogPath=" + dir.getPath() + "\n" + extra);
		for (int i = 0; i < ports.length; i++)
			sb.append("\n[HOST" + (i + 1) + "]\nhsmModel=SJJ1310\nhost=127.0.0.1\nport=" + ports[i]
					+ "\nlinkNum=2\n" + hostExtra);
		// Each call writes a new uniquely named file, so earlier ini paths stay valid.
		File f = File.createTempFile("cacipher", ".ini", dir);
		Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
		return f.getPath();
	}

	/** HardLib over one stand-in started for this JVM. */
	public static synchronized HardLib hardLib() throws Exception {
		if (hsm == null)
			hsm = start();
		return HardLib.getInstance(ini("", hsm.port()));
	}

	/** Runs call and returns the error code of the TAException it throws. */
	public static int code(Callable<?> call) throws Exception {
		try {
			call.call();
		} catch (TAException e) {
			return e.getErrorCode();
		}
		// fail throws AssertionError, so the return below is never reached; the method still needs
		// a return statement to compile.
		fail("no TAException");
		return -1;
	}

	/** Runs call while the stand-in answers command cmd with status, and returns its result. */
	public static <T> T whileStatus(String cmd, int status, Callable<T> call) throws Exception {
		// on() returns the handler it replaces, and the finally restores it even if call throws,
		// so later tests see normal replies.
		StandInHsm.Handler old = hsm.on(cmd, r -> Rep.status(status));
		try {
			return call.call();
		} finally {
			hsm.on(cmd, old);
		}
	}

	/** Checks that a stand-in status on command cmd surfaces as a TAException with that code. */
	public static void assertStatus(String cmd, int status, Callable<?> call) throws Exception {
		// Runs code(call) while cmd is forced to status; a return of 0 or another code shows the
		// status was not carried through.
		assertEquals(status, (int) whileStatus(cmd, status, () -> code(call)));
	}
}
