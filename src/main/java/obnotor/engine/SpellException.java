package obnotor.engine;

/**
 * Thrown when spell checking cannot go on, for example when no language is selected or a
 * dictionary is broken.
 */
public class SpellException extends Exception {

	public SpellException(String message) {
		super(message);
	}

	/**
	 * @param value the number the problem is about, such as a count or a line number
	 */
	public SpellException(String message, int value) {
		super(message + " (" + value + ")");
	}
}
