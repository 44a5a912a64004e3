/*
 * Checks how Configuration parses ini text, whether read from a file or given inline in braces
 * with ';' between lines. Section names are stored upper-case. Inside a value, spaces are dropped,
 * and a value is split only at its first '='. The tests cover lookups with and without defaults, a
 * check for one item in a comma list, and when getInstance reloads a file.
 */
package cn.torbenia.configuration;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.naming.ConfigurationException;

import org.junit.Test;

public class ConfigurationTest {

	@Test
	public void readsFileWithUpperSectionsAndLowerKeys() throws Exception {
		File f = File.createTempFile("conf", ".ini");
		Files.write(f.toPath(), "# comment\nlead=x\n[host1]\nPort = 80 18\nName=a=b\n[Host1]\nport=9\n".getBytes("UTF-8"));
		Configuration c = new Configuration(f.getPath());
		// getValueInt finds the section from a lower-case name, unlike getValue, which gives null
		// for "global" below.
		assertEquals(8018, c.getValueInt("host1", "PORT"));
		assertEquals("a=b", c.getValue("HOST1", "name"));
		// the first [HOST1] wins over the later one
		assertEquals("8018", c.getValue("HOST1", "port", "0"));
		// A key written before any section header belongs to no node.
		assertNull(c.getNode("LEAD"));
	}

	@Test
	public void getInstanceLoadsAnOlderSecondFileAndKeepsIt() throws Exception {
		File a = File.createTempFile("conf", ".ini");
		File b = File.createTempFile("conf", ".ini");
		Files.write(a.toPath(), "[HOST1]\nport=1\n".getBytes("UTF-8"));
		Files.write(b.toPath(), "[HOST1]\nport=2\n".getBytes("UTF-8"));
		// File b is dated one minute before file a, so getInstance sees a different and older
		// file. It must still load b instead of keeping a's values.
		b.setLastModified(a.lastModified() - 60000);
		Configuration first = Configuration.getInstance(a.getPath());
		Configuration second = Configuration.getInstance(b.getPath());
		assertEquals(2, second.getValueInt("HOST1", "port"));
		// the replaced instance, once finalized, leaves the held one for an unchanged file
		first.finalize();
		assertSame(second, Configuration.getInstance(b.getPath()));
	}

	@Test
	public void inlineTextAndMissingValues() throws Exception {
		Configuration c = new Configuration("{[GLOBAL];workType=1;[LOGGER];logsw=error,debug}");
		assertEquals(1, c.getValueInt("GLOBAL", "worktype"));
		// a missing or lower-case section gives null, a missing key throws
		assertNull(c.getValue("NONE", "x"));
		assertNull(c.getValue("global", "worktype"));
		try {
			c.getValue("GLOBAL", "none");
			fail();
		} catch (ConfigurationException e) {
		}
		try {
			// "error,debug" is not a number, so this throws instead of falling back to a default.
			c.getValueInt("LOGGER", "logsw");
			fail();
		} catch (ConfigurationException e) {
		}
		assertEquals("d", c.getValue("GLOBAL", "none", "d"));
		assertEquals(7, c.getValueInt("LOGGER", "logsw", 7));
		assertEquals(7, c.getValueInt("NONE", "x", 7));
		// existValue matches one item of a comma-separated value, ignoring case in section, key
		// and item. It gives false, rather than throwing, for a missing key.
		assertTrue(c.existValue("logger", "LOGSW", "DEBUG"));
		assertFalse(c.existValue("LOGGER", "logsw", "info"));
		assertFalse(c.existValue("LOGGER", "none", "error"));
	}
}
