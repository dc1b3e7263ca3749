package obnotor.util;

/**
 * A character sequence over a <tt>String</tt>, or over its first characters.
 */
public class StringCharSeq implements CharSequence {

	private final String text_;
	private final int length_;

	/**
	 * Wraps the whole string.
	 */
	public StringCharSeq(String text) {
		this(text, text.length());
	}

	/**
	 * Wraps the first <tt>length</tt> characters of the string.
	 */
	public StringCharSeq(String text, int length) {
		text_ = text;
		length_ = length;
	}

	public char charAt(int index) {
		return text_.charAt(index);
	}

	public int length() {
		return length_;
	}
}
