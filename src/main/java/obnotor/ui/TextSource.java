package obnotor.ui;

import obnotor.engine.CharChecker;

/**
 * A text to spell check, handed out in blocks. Positions are relative to the block last
 * returned by {@link #getText}.
 */
public interface TextSource {

    /**
     * Returns the next block of text, starting after the current selection, or <code>null</code>
     * when all the text has been checked.
     * @param checker tells the word characters, to cut blocks at word boundaries.
     */
    obnotor.util.CharSequence getText(CharChecker checker);

    /**
     * Selects <code>length</code> characters at <code>position</code>; checking goes on after
     * them.
     */
    void highlight(int position, int length);

    /**
     * Replaces <code>length</code> characters at <code>position</code> by the text.
     */
    void replace(int position, int length, String text);
}
