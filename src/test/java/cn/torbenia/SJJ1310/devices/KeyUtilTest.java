/*
 * Checks KeyUtil's two formatters. getKey turns an int index into K plus four digits and passes an
 * X-led cipher through. getKeyType turns a name into three lowercase hex digits. Any other input
 * fails with the parameter-value code.
 */
package cn.torbenia.SJJ1310.devices;

import static org.junit.Assert.*;

import org.junit.Test;

import cn.torbenia.common.ErrorCodes;

public class KeyUtilTest {
	private static final int PARAM = ErrorCodes.FRMERR_PARAMETER_VALUE.getCode();

	@Test
	public void getKeyTakesIndexOrCipherAndRefusesOthers() throws Exception {
		assertEquals("K0005", KeyUtil.getKey(5));
		assertEquals("X0123456789ABCDEF0123456789ABCDEF", KeyUtil.getKey("X0123456789ABCDEF0123456789ABCDEF"));
		// Negatives, short or non-cipher text, null and a Long all fail alike.
		for (Object bad : new Object[] { -1, "XYZ", "0123", null, 5L })
			assertEquals(PARAM, Fixture.code(() -> KeyUtil.getKey(bad)));
	}

	@Test
	public void getKeyTypeGivesThreeHexDigits() throws Exception {
		assertEquals("001", KeyUtil.getKeyType("ZPK"));
		assertEquals("00a", KeyUtil.getKeyType("a"));
		assertEquals("10c", KeyUtil.getKeyType("HMAC"));
		assertEquals(PARAM, Fixture.code(() -> KeyUtil.getKeyType("")));
		assertEquals(PARAM, Fixture.code(() -> KeyUtil.getKeyType("NOPE")));
	}
}
