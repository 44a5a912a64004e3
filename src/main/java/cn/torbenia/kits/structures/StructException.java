/*
 * Checked exception that carries only a message for a rejected list insert.
 */
package cn.torbenia.kits.structures;

/**
 * Thrown by SLList when a value cannot be added.
 */
public class StructException extends Exception {

	/**
	 * Fixed serial version for the serializable Exception type.
	 */
	private static final long serialVersionUID = 1L;

	public StructException(String message) {
		super(message);
	}
}
