package obnotor.util;

/**
 * A read-only sequence of characters: the text handed to the spelling checker.
 */
public interface CharSequence {

	/**
	 * Returns the character at the given index.
	 */
	char charAt(int index);

	/**
	 * Returns the number of characters.
	 */
	int length();
}
