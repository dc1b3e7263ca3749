package obnotor.engine;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A dictionary made of member dictionaries that are searched together: a word is valid if a
 * member knows it and no member bans it. Also splits compound words and finds suggestions.
 */
public class CompositeTLex extends TLex {

	/**
	 * The member dictionaries, in the order they were added.
	 */
	Vector members_ = new Vector();

	/**
	 * Prefixes accepted in front of a known word when general prefixes are allowed.
	 */
	private static final String[] PREFIXES = {
		"anti", "co", "counter", "de", "dis", "en", "extra", "hyper", "inter", "mis", "multi",
		"non", "over", "post", "pre", "pro", "re", "semi", "sub", "super", "trans", "un", "under"
	};

	public CompositeTLex(String name) {
		location_ = name;
	}

	/**
	 * Returns the member at <tt>index</tt>, or <tt>null</tt> if there is none.
	 */
	public TLex getMember(int index) {
		return index < members_.size() ? (TLex)members_.get(index) : null;
	}

	public void addMember(TLex member) {
		members_.add(member);
	}

	/**
	 * Returns the spelling with the least capitalization among the members, or <tt>null</tt> if
	 * no member knows the word or one bans it.
	 */
	String spelling(String key) {
		String best = null;
		for(int m = 0; m < members_.size(); ++m) {
			TLex lex = (TLex)members_.get(m);
			if(lex.bans(key)) {
				return null;
			}
			String s = lex.spelling(key);
			if(s != null && (best == null || flagsOf(s) < flagsOf(best))) {
				best = s;
			}
		}
		return best;
	}

	boolean bans(String key) {
		for(int m = 0; m < members_.size(); ++m) {
			if(((TLex)members_.get(m)).bans(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks up a word as it stands.
	 *
	 * @return -1 if the word is not valid, else its search flags (see {@link TLex#getWordType})
	 */
	int simpleSearch(obnotor.util.CharSequence text, int wordStart, int wordLength) {
		String s = spelling(key(text, wordStart, wordLength));
		return s == null ? -1 : flagsOf(s);
	}

	/**
	 * Accepts a word made of known parts. Parts joined by '-' or '.' are always checked one by
	 * one; with <tt>allowCompound</tt> a part may also be two known words put together, and with
	 * <tt>allowPrefixes</tt> a common prefix followed by a known word. Capitalization is not
	 * checked here.
	 */
	boolean compoundSearch(obnotor.util.CharSequence text, int wordStart, int wordLength,
		boolean allowCompound, boolean allowPrefixes) {
		String word = key(text, wordStart, wordLength);
		if(bans(word)) {
			return false;
		}
		String[] parts = word.split("[-.]");
		for(int p = 0; p < parts.length; ++p) {
			if(parts[p].length() > 0 && !knownPart(parts[p], allowCompound, allowPrefixes)) {
				return false;
			}
		}
		return true;
	}

	private boolean knownPart(String part, boolean allowCompound, boolean allowPrefixes) {
		if(spelling(part) != null) {
			return true;
		}
		if(allowPrefixes) {
			for(int p = 0; p < PREFIXES.length; ++p) {
				int n = PREFIXES[p].length();
				if(part.startsWith(PREFIXES[p]) && part.length() - n > 2 && spelling(part.substring(n)) != null) {
					return true;
				}
			}
		}
		if(allowCompound) {
			// Both words must have at least three letters, so that stray letters do not pass.
			for(int i = 3; i <= part.length() - 3; ++i) {
				if(spelling(part.substring(0, i)) != null && spelling(part.substring(i)) != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds suggestions for a word to the box. A known word (a capitalization mistake) gets its
	 * own spelling at cost 0. Force 1 and 2 add the known words one edit away (a letter deleted,
	 * inserted or changed, or two letters swapped), force 3 and above also those two edits away.
	 * An edit costs 2, a swap or a missing apostrophe, the commonest slips, 1; changing the first
	 * letter costs 1 more.
	 */
	void approximateSearch(obnotor.util.CharSequence text, int wordStart, int wordLength,
		SuggestionBox box, int force) throws SpellException {
		String word = key(text, wordStart, wordLength);
		String s = spelling(word);
		if(s != null) {
			box.add(s, 0);
		}
		if(force <= 0) {
			return;
		}
		StringBuffer letters = new StringBuffer("abcdefghijklmnopqrstuvwxyz'");
		for(int i = 0; i < word.length(); ++i) {
			if(letters.indexOf(word.substring(i, i + 1)) < 0 && Character.isLetter(word.charAt(i))) {
				letters.append(word.charAt(i));
			}
		}
		ArrayList edits = edits(word, letters);
		for(int e = 0; e < edits.size(); ++e) {
			String edit = (String)edits.get(e);
			suggest(edit, word, slip(edit, word) ? 1 : 2, box);
		}
		if(force >= SpellChecker.FORCE_DEFAULT) {
			for(int e = 0; e < edits.size(); ++e) {
				ArrayList edits2 = edits((String)edits.get(e), letters);
				for(int e2 = 0; e2 < edits2.size(); ++e2) {
					suggest((String)edits2.get(e2), word, 4, box);
				}
			}
		}
	}

	/**
	 * Adds the candidate to the box if it is a valid word.
	 */
	private void suggest(String candidate, String word, int cost, SuggestionBox box) {
		String s = spelling(candidate);
		if(s != null) {
			box.add(s, candidate.length() > 0 && word.length() > 0 &&
				candidate.charAt(0) == word.charAt(0) ? cost : cost + 1);
		}
	}

	/**
	 * Whether the candidate is the word with two neighbours swapped or an apostrophe inserted.
	 */
	private static boolean slip(String candidate, String word) {
		int i = 0;
		while(i < word.length() && i < candidate.length() && candidate.charAt(i) == word.charAt(i)) {
			++i;
		}
		if(candidate.length() > word.length()) {
			return candidate.charAt(i) == '\'' && candidate.substring(i + 1).equals(word.substring(i));
		}
		return candidate.length() == word.length() && i < word.length() - 1 &&
			candidate.charAt(i) == word.charAt(i + 1) && candidate.charAt(i + 1) == word.charAt(i) &&
			candidate.substring(i + 2).equals(word.substring(i + 2));
	}

	/**
	 * Returns every string one edit away from the word: deletions, swaps of neighbours,
	 * changes and insertions of one of the given letters.
	 */
	private static ArrayList edits(String word, StringBuffer letters) {
		ArrayList result = new ArrayList();
		int n = word.length();
		for(int i = 0; i < n; ++i) {
			result.add(word.substring(0, i) + word.substring(i + 1));
		}
		for(int i = 0; i < n - 1; ++i) {
			result.add(word.substring(0, i) + word.charAt(i + 1) + word.charAt(i) + word.substring(i + 2));
		}
		for(int l = 0; l < letters.length(); ++l) {
			char c = letters.charAt(l);
			for(int i = 0; i <= n; ++i) {
				if(i < n && word.charAt(i) != c) {
					result.add(word.substring(0, i) + c + word.substring(i + 1));
				}
				result.add(word.substring(0, i) + c + word.substring(i));
			}
		}
		return result;
	}
}
