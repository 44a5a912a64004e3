/*
 * Static predicates that tell whether parameter text is missing, all decimal digits, or all hex
 * digits. null and "" fail every digit check.
 */
package cn.torbenia.kits;

/**
 * Checks on the text of parameters.
 */
public class Validator {

	public static boolean isNullOrEmpty(String str) {
		// Only a zero length counts as empty, so " " passes.
		return str == null || str.length() == 0;
	}

	/** Decimal digits only, at least one. */
	public static boolean isNumStr(String str) {
		return !isNullOrEmpty(str) && str.matches("[0-9]+");
	}

	/** Hex digits only, at least one. */
	public static boolean isHexStr(String str) {
		// String.matches must match the whole text, so "0x1F" fails. Both letter cases pass.
		return !isNullOrEmpty(str) && str.matches("[0-9A-Fa-f]+");
	}
}
