package obnotor.ui;

import obnotor.engine.CharChecker;
import obnotor.util.StringCharSeq;

import com.yahoo.sitebuilder.Util;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * The text of one text component as a <code>TextSource</code>: checking starts at the top
 * and goes on after the selection.
 */
public class JTextSource implements TextSource {

    private final JTextComponent text_;

    /** Document offset of the block last returned; -1 before the first one. */
    private int start_ = -1;

    public JTextSource(JTextComponent text) {
        text_ = text;
    }

    public obnotor.util.CharSequence getText(CharChecker checker) {
        int length = text_.getDocument().getLength();
        start_ = start_ < 0 ? 0 : text_.getSelectionEnd();
        try {
            return start_ >= length ? null : new StringCharSeq(text_.getText(start_, length - start_));
        } catch (BadLocationException e) {
            return null;
        }
    }

    public void highlight(final int position, final int length) {
        Util.invokeAndWait(new Runnable() {
            public void run() {
                text_.select(start_ + position, start_ + position + length);
            }
        });
    }

    public void replace(final int position, final int length, final String text) {
        Util.invokeAndWait(new Runnable() {
            public void run() {
                text_.select(start_ + position, start_ + position + length);
                text_.replaceSelection(text);
            }
        });
    }
}
