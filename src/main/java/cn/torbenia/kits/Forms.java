/*
 * Converts between text and binary forms for device messages: hex text to bytes and back, and
 * unsigned big-endian integers to bytes and back. All methods are static and share only the HEX
 * digit table. Hex input is parsed two digits per byte and output is always upper case. The
 * integer helpers read or write the most significant byte first.
 */
package cn.torbenia.kits;

/**
 * Conversions between hex text, byte arrays and big-endian integers.
 */
public class Forms {

	/**
	 * Maps a nibble from 0 to 15 to its upper-case hex digit.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Hex text to bytes, two digits a byte. An odd count is read as if led by a '0'. null gives
	 * null.
	 */
	public static byte[] hexStringToByte(String hex) {
		if (hex == null)
			return null;
		// A leading zero keeps the value and evens the length, so "ABC" is read as "0ABC" and
		// gives {0x0A, 0xBC}.
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Integer.parseInt throws NumberFormatException on a non-hex digit. The cast to byte
			// turns values above 0x7F negative, so "FF" is stored as -1.
			out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return out;
	}

	public static byte[] hexStringToByteArray(String hex) {
		return hexStringToByte(hex);
	}

	/**
	 * Bytes to upper-case hex text. null gives null.
	 */
	public static String byteToHexString(byte[] data) {
		if (data == null)
			return null;
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The shift of a negative byte brings in sign bits, and the mask drops them. For
			// example 0xAB (-85) shifted right by 4 gives 0xFFFFFFFA, masked to 0xA.
			out[i * 2] = HEX[(data[i] >> 4) & 0x0F];
			out[i * 2 + 1] = HEX[data[i] & 0x0F];
		}
		return new String(out);
	}

	/**
	 * Reads length bytes from offset as a big-endian unsigned integer.
	 */
	public static int bytes2int(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = 0; i < length; i++) {
			// Each step moves the value up one byte and ORs in the next unsigned byte. {0x01,
			// 0x02} gives 0x0102 = 258. A length over 4 keeps only the last four bytes, and an
			// offset plus length past the array end throws ArrayIndexOutOfBoundsException.
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	/**
	 * Big-endian bytes of value without leading zero bytes; at least one byte.
	 */
	public static byte[] int2bytes(int value) {
		int n = 4;
		// Drops high zero bytes but always leaves at least one. For 258 the top two bytes are
		// zero, so n ends at 2. Zero gives {0}, and any negative value keeps all 4 bytes.
		while (n > 1 && ((value >>> ((n - 1) * 8)) & 0xFF) == 0)
			n--;
		byte[] out = new byte[n];
		for (int i = 0; i < n; i++) {
			out[i] = (byte) (value >>> ((n - 1 - i) * 8));
		}
		return out;
	}
}
