/*
 * Keeps values in insertion order as a chain of nodes with head and tail pointers. Adding at the
 * tail never walks the list, while get scans from the head.
 */
package cn.torbenia.kits.structures;

/**
 * Singly linked list of values kept in the order they were added, each under a key. A key may
 * stand more than once; get returns the first value added under it.
 */
public class SLList<T> {

	private static class Node<T> {
		String key;
		T value;
		Node<T> next;
	}

	/**
	 * Both pointers are null only while the list is empty. The tail lets addToTail append without
	 * a scan.
	 */
	private Node<T> head = null;
	private Node<T> tail = null;

	/**
	 * @throws StructException
	 *             when key is null
	 */
	public void addToTail(String key, T value) throws StructException {
		// Refusing null keys means get can call equals on every stored key without a
		// NullPointerException.
		if (key == null)
			throw new StructException("Key cannot be null.");
		Node<T> node = new Node<T>();
		node.key = key;
		node.value = value;
		// When the list is empty the new node is both head and tail.
		if (tail == null)
			head = node;
		else
			tail.next = node;
		tail = node;
	}

	/**
	 * The first value added under key, or null when there is none.
	 */
	public T get(String key) {
		for (Node<T> node = head; node != null; node = node.next) {
			// Searching from the head makes the earliest duplicate win. A null key matches
			// nothing, and a value stored as null looks the same as a missing key.
			if (node.key.equals(key))
				return node.value;
		}
		return null;
	}
}
