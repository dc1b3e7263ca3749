package obnotor.engine;

import java.util.ArrayList;

/**
 * The suggestions for a misspelt word, best first.
 */
public class Suggestions {

	/**
	 * The word the suggestions are for.
	 */
	protected String word_ = "";

	/**
	 * The suggested words.
	 */
	protected ArrayList list_ = new ArrayList();

	public String getWord() {
		return word_;
	}

	/**
	 * Returns the suggestion at <tt>index</tt>, or an empty string if there is none.
	 */
	public String getSuggestion(int index) {
		return index < list_.size() ? (String)list_.get(index) : "";
	}

	public Object[] toArray() {
		return list_.toArray();
	}
}
