package obnotor.engine;

/**
 * One entry of an editable dictionary, as listed and changed by a dictionary editor.
 * Types: 0 learned word, 1 auto-replacement, 2 suggestions, 3 banned word; -1 asks to remove
 * the word.
 */
public class EditableWord {

	public String word;
	public int type;
	/**
	 * The replacement of type 1, or the tab-separated suggestions of type 2.
	 */
	public String value;

	public EditableWord(String word, int type, String value) {
		this.word = word;
		this.type = type;
		this.value = value;
	}

	/**
	 * The word itself, as shown in lists.
	 */
	public String toString() {
		return word;
	}
}
