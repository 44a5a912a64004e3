/*
 * Checks that Logger writes each level to its own file, taRecord_Error.log and taRecord_Debug.log,
 * under logPath. logsw selects which levels are written, and byte arrays are shown as [HEX:...].
 * resetConfigure moves the same Logger to a new folder and switch set.
 */
package cn.torbenia.logger;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import cn.torbenia.configuration.Configuration;

public class LoggerTest {

	/**
	 * Polls for up to 100 × 50 ms, that is 5 s, until the file exists and is not empty. It then
	 * pauses 100 ms more, so later lines reach the file before the whole file is read.
	 */
	private static String read(File f) throws Exception {
		for (int i = 0; i < 100 && (!f.exists() || f.length() == 0); i++)
			Thread.sleep(50);
		Thread.sleep(100);
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void writesErrorAndDebugFilesNamedByLogger() throws Exception {
		File dir = Files.createTempDirectory("log").toFile();
		assertNotNull(Logger.getInstance(new Configuration("{[LOGGER];logsw=error,debug;logPath=" + dir.getPath() + "}")));
		Logger.appendError("bad <%s>", "one");
		Logger.appendDebug("data %s", new byte[] { 0x1A, 0x2B });
		assertTrue(read(new File(dir, "taRecord_Error.log")).contains("bad <one>"));
		assertTrue(read(new File(dir, "taRecord_Debug.log")).contains("[HEX:1A2B]"));

		// logsw without debug: only the error file gets new lines
		File dir2 = Files.createTempDirectory("log").toFile();
		Logger.resetConfigure(new Configuration("{[LOGGER];logsw=error;logPath=" + dir2.getPath() + "}"));
		Logger.appendError("second");
		Logger.appendDebug("hidden");
		assertTrue(read(new File(dir2, "taRecord_Error.log")).contains("second"));
		// With debug missing from logsw, the debug file is never created in the new folder.
		assertFalse(new File(dir2, "taRecord_Debug.log").exists());

		// a longer path with no trailing slash still names a folder; odd formats log as they are
		File dir3 = new File(dir2, "deeper/logs");
		assertTrue(dir3.mkdirs());
		Logger.resetConfigure(new Configuration("{[LOGGER];logsw=error;logPath=" + dir3.getPath() + "}"));
		// "100%" with a spare argument, and %d given a String, cannot be formatted. Each message
		// must still be logged with its text unchanged.
		Logger.appendError("rate 100%", "x");
		Logger.appendError("length <%d>", "abc");
		String text = read(new File(dir3, "taRecord_Error.log"));
		assertTrue(text, text.contains("rate 100%") && text.contains("length <%d>"));
	}
}
