package obnotor.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A read-only dictionary compiled from a plain word list, one word a line, into a table
 * searched without regard to case. Its words are read through {@link #setReader}, which the
 * {@link DictionaryManager} calls when it loads or reloads the dictionary.
 */
public class CompiledTLex extends TLex {

	/**
	 * The encoding of the word list, or <tt>null</tt> for UTF-8.
	 */
	String encoding;

	/**
	 * The spelling of each word by its lower-case form.
	 */
	private HashMap words_ = new HashMap();

	/**
	 * @param location the URL of the word list
	 * @param base the dictionary whose character rules are shared, or <tt>null</tt> for the
	 *   default rules
	 */
	public CompiledTLex(String location, String encoding, String copyright, TLex base) {
		location_ = location;
		this.encoding = encoding;
		copyright_ = copyright;
		shareRules(base);
		// Hyphens, dots and apostrophes join words but neither start nor end one, so "end." is
		// looked up as "end" and 'quoted' as quoted.
		char[] inner = { '-', '.', '\'' };
		for(int i = 0; i < inner.length; ++i) {
			findChar(inner[i], false).flags |= NON_INITIAL | NON_FINAL;
		}
		// Digits are word characters, so "abc123" is one word, which the option to ignore words
		// with digits then accepts.
		for(char c = '0'; c <= '9'; ++c) {
			findChar(c, true);
		}
	}

	/**
	 * The words dropped by <tt>setReader(null)</tt>, kept until memory runs short.
	 */
	private SoftReference released_;

	/**
	 * Replaces the words with those read from <tt>in</tt>; <tt>null</tt> empties the dictionary.
	 * A word listed with several capitalizations keeps the one that needs the least.
	 */
	public void setReader(BufferedReader in) throws IOException {
		if(in == null) {
			released_ = new SoftReference(words_);
		}
		words_ = new HashMap();
		String word;
		while(in != null && (word = in.readLine()) != null) {
			word = word.trim();
			String key = key(word);
			String old = (String)words_.get(key);
			if(word.length() > 0 && (old == null || flagsOf(word) < flagsOf(old))) {
				words_.put(key, word.equals(key) ? key : word);
			}
		}
	}

	/**
	 * Takes back the words dropped by <tt>setReader(null)</tt> if they are still in memory.
	 */
	boolean restore() {
		HashMap words = released_ == null ? null : (HashMap)released_.get();
		released_ = null;
		if(words != null) {
			words_ = words;
		}
		return words != null;
	}

	String spelling(String key) {
		return (String)words_.get(key);
	}
}
