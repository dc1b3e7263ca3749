package obnotor.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import obnotor.util.StringCharSeq;

/**
 * Collects suggestions with their costs (lower is better) and selects the best ones, written
 * with the capitalization of the misspelt word.
 */
public class SuggestionBox extends Suggestions {

	/**
	 * The lowest cost of each candidate, in the order the candidates came.
	 */
	private LinkedHashMap costs_ = new LinkedHashMap();
	private int capType_;
	private boolean capitalize_;

	/**
	 * Sets the word the suggestions are for.
	 */
	public void setWord(obnotor.util.CharSequence text, int wordStart, int wordLength) {
		char[] w = new char[wordLength];
		for(int i = 0; i < wordLength; ++i) {
			w[i] = text.charAt(wordStart + i);
		}
		word_ = new String(w);
		capType_ = TLexRules.capType(text, wordStart, wordLength);
	}

	/**
	 * Asks for suggestions starting with a capital, as the word starts a sentence.
	 */
	public void mustCapitalize() {
		capitalize_ = true;
	}

	public void add(String suggestion, int cost) {
		Integer old = (Integer)costs_.get(suggestion);
		if(old == null || cost < old.intValue()) {
			costs_.put(suggestion, Integer.valueOf(cost));
		}
	}

	/**
	 * Keeps the cheapest <tt>limit</tt> suggestions. They are written in capitals if the word is,
	 * and with a capital first letter if the word has one or must have one. A suggestion that
	 * would equal the word, which happens for a word that must be capitalized, gets a capital
	 * first letter.
	 */
	public void selectBestSuggestions(int limit) {
		ArrayList entries = new ArrayList(costs_.entrySet());
		Collections.sort(entries, new Comparator() {
			public int compare(Object a, Object b) {
				return ((Integer)((Map.Entry)a).getValue()).compareTo((Integer)((Map.Entry)b).getValue());
			}
		});
		list_.clear();
		for(Iterator it = entries.iterator(); it.hasNext() && list_.size() < limit;) {
			String s = (String)((Map.Entry)it.next()).getKey();
			if(capType_ == TLexRules.CAP_UP && word_.length() > 1) {
				s = s.toUpperCase();
			} else if(capitalize_ || capType_ == TLexRules.CAP_PROPERNAME || s.equals(word_)) {
				s = s.substring(0, 1).toUpperCase() + s.substring(1);
			}
			if(!list_.contains(s) && !s.equals(word_)) {
				list_.add(s);
			}
		}
	}
}
