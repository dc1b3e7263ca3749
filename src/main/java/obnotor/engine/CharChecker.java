package obnotor.engine;

/**
 * Tells which characters make up words, so that a text can be split into words.
 */
public interface CharChecker {

	/**
	 * Whether the character may start a word.
	 */
	boolean isWordStart(char c);

	/**
	 * Whether the character may be part of a word.
	 */
	boolean isWordChar(char c);

	/**
	 * Whether the character may end a word.
	 */
	boolean isWordEnd(char c);
}
