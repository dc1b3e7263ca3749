package obnotor.engine;

import obnotor.util.StringCharSeq;

/**
 * A dictionary (lexicon) with its character rules. Words are looked up without regard to case;
 * the dictionary's own spelling of a word tells the least capitalization the word needs.
 */
public abstract class TLex extends TLexRules {

	/**
	 * Where the dictionary comes from: a name such as "&lt;personal&gt;", a file path or a URL.
	 */
	protected String location_;

	/**
	 * The copyright notice of the dictionary, or <tt>null</tt>.
	 */
	protected String copyright_;

	/**
	 * Returns the capitalization type (one of the CAP_ constants) that a word found with the
	 * given search flags needs at least.
	 */
	public static int getWordType(int flags) {
		return flags & 3;
	}

	public String getCopyright() {
		return copyright_;
	}

	public String getLocation() {
		return location_;
	}

	public void setLocation(String location) {
		location_ = location;
	}

	/**
	 * Returns this dictionary's spelling of a valid word, or <tt>null</tt> if the word is not a
	 * valid word here.
	 *
	 * @param key the word in lower case, see {@link #key}
	 */
	abstract String spelling(String key);

	/**
	 * Whether this dictionary forbids the word, whatever the other dictionaries say.
	 */
	boolean bans(String key) {
		return false;
	}

	/**
	 * Returns the search flags of a word spelt as given: its capitalization type, where a mixed
	 * one ("iPod") counts as all capitals, so the word may also be written in capitals.
	 */
	static int flagsOf(String spelling) {
		return Math.min(capType(new StringCharSeq(spelling), 0, spelling.length()), CAP_UP);
	}

	/**
	 * Returns the lower-case form of the word, under which words are stored.
	 */
	static String key(String word) {
		return key(new StringCharSeq(word), 0, word.length());
	}

	/**
	 * Returns the lower-case form of the word in <tt>text</tt>.
	 */
	static String key(obnotor.util.CharSequence text, int start, int length) {
		char[] k = new char[length];
		for(int i = 0; i < length; ++i) {
			k[i] = Character.toLowerCase(text.charAt(start + i));
		}
		return new String(k);
	}
}
