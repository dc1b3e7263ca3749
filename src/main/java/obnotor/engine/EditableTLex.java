package obnotor.engine;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * A dictionary kept in memory that can be changed: learned words, auto-replacements, suggestions
 * and banned words. It is saved as text, one entry a line: the word, then optionally a tab and
 * the type, then optionally a tab and the value. A bare word is a learned word, so a plain word
 * list is a valid editable dictionary.
 */
public class EditableTLex extends TLex {

	/**
	 * One entry. Types: 0 learned word, 1 auto-replacement (value is the replacement), 2
	 * suggestions (value holds them separated by tabs), 3 banned word.
	 */
	static class Entry {
		String word;
		byte type;
		String value;

		Entry(String word, byte type, String value) {
			this.word = word;
			this.type = type;
			this.value = value;
		}
	}

	/**
	 * The entries by lower-case word.
	 */
	private TreeMap words_ = new TreeMap();

	/**
	 * @param name the location of the dictionary
	 * @param base the dictionary whose character rules are shared, or <tt>null</tt> for the
	 *   default rules
	 */
	public EditableTLex(String name, TLex base) {
		location_ = name;
		shareRules(base);
	}

	/**
	 * Returns the entry of the word in <tt>text</tt>, or <tt>null</tt>.
	 */
	Entry lookup(obnotor.util.CharSequence text, int wordStart, int wordLength) throws SpellException {
		return (Entry)words_.get(key(text, wordStart, wordLength));
	}

	String spelling(String key) {
		Entry e = (Entry)words_.get(key);
		return e != null && e.type == 0 ? e.word : null;
	}

	boolean bans(String key) {
		Entry e = (Entry)words_.get(key);
		return e != null && e.type == 3;
	}

	/**
	 * Adds or replaces an entry. A suggestion (type 2) is added to the suggestions the word has.
	 */
	public void addWord(String word, byte type, String value) throws SpellException {
		addWord(word, type, value, true);
	}

	/**
	 * Adds an entry.
	 *
	 * @param override whether an entry the word already has is replaced
	 */
	public void addWord(String word, byte type, String value, boolean override) throws SpellException {
		if(word.length() == 0 || word.indexOf('\t') >= 0 || word.indexOf('\n') >= 0 || type < 0 || type > 3) {
			throw new SpellException("invalid dictionary entry: " + word);
		}
		String key = key(word);
		Entry old = (Entry)words_.get(key);
		if(old != null && !override) {
			return;
		}
		if(old != null && old.type == 2 && type == 2 && value != null) {
			value = ("\t" + old.value + "\t").indexOf("\t" + value + "\t") < 0 ? old.value + "\t" + value : old.value;
		}
		words_.put(key, new Entry(word, type, value));
	}

	public void removeWord(String word) {
		words_.remove(key(word));
	}

	/**
	 * Returns all entries, in alphabetical order.
	 */
	public EditableWord[] getEditableWords() {
		EditableWord[] list = new EditableWord[words_.size()];
		Iterator it = words_.values().iterator();
		for(int i = 0; it.hasNext(); ++i) {
			Entry e = (Entry)it.next();
			list[i] = new EditableWord(e.word, e.type, e.value);
		}
		return list;
	}

	/**
	 * Writes all entries.
	 */
	public void save(BufferedWriter out) throws IOException {
		for(Iterator it = words_.values().iterator(); it.hasNext();) {
			Entry e = (Entry)it.next();
			out.write(e.word);
			if(e.type != 0 || e.value != null) {
				out.write("\t" + e.type);
			}
			if(e.value != null) {
				out.write("\t" + e.value);
			}
			out.newLine();
		}
	}

	/**
	 * Reads entries written by {@link #save}.
	 *
	 * @param override whether the entries read replace those in memory
	 */
	public void load(BufferedReader in, boolean override) throws SpellException, IOException {
		String line;
		for(int n = 1; (line = in.readLine()) != null; ++n) {
			if(line.trim().length() == 0) {
				continue;
			}
			String[] f = line.split("\t", 3);
			try {
				addWord(f[0], f.length > 1 ? Byte.parseByte(f[1]) : 0, f.length > 2 ? f[2] : null, override);
			} catch (NumberFormatException e) {
				throw new SpellException("bad dictionary entry at line", n);
			}
		}
	}
}
