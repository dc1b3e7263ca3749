package obnotor.ui;

import obnotor.engine.SpellChecker;
import obnotor.engine.SpellException;

import com.yahoo.sitebuilder.Util;

import java.io.IOException;

/**
 * The spelling checker shared by the spelling dialogs and the automatic checking: runs a check
 * over a <code>TextSource</code> and carries out the user's answers.
 */
public class SpellControl extends SpellChecker {

    /** Set to end the running check; cleared when a dialog starts checking. */
    public static volatile boolean stopSpellChecking = false;

    private static SpellControl instance_;

    /** The source of the running check. */
    private TextSource source_;

    /** The word the last check stopped at, and the problem found. */
    private String failingWord_;
    private int failure_;

    protected SpellControl(String dictPath) throws IOException {
        super(dictPath);
    }

    /**
     * Returns the shared checker, made on first use with the dictionaries at
     * <code>dictPath</code> (<code>null</code> for those shipped with the program).
     */
    public static synchronized SpellControl getSpellControl(String dictPath) throws IOException {
        if (instance_ == null) {
            instance_ = new SpellControl(dictPath);
        }
        return instance_;
    }

    /**
     * Checks the source from its current selection on, block by block, applying
     * auto-replacements, until a problem is found or the text ends. The problem is selected in
     * the source and the checker stays on it, for {@link #getSuggestions()}.
     * @return 0 at the end of the text, an ERR_ code for a problem, or -1 if the check was
     *   stopped, the text is not ready yet, or an error was reported.
     */
    public int check(TextSource src) throws SpellException {
        source_ = src;
        try {
            while (!stopSpellChecking) {
                obnotor.util.CharSequence text = src.getText(getCharChecker());
                if (text == null) {
                    break;
                }
                setInput(text);
                int result = checkNext();
                if (result == ERR_REPLACE) {
                    // Positions after the replacement have moved, so the text is read again.
                    src.replace(getPosition(), wLength_, getReplacement(getWord()));
                } else if (result == ERR_NONE) {
                    src.highlight(getPosition(), 0);
                } else {
                    failingWord_ = getWord();
                    failure_ = result;
                    src.highlight(getPosition(), wLength_);
                    return result;
                }
            }
            return stopSpellChecking ? -1 : ERR_NONE;
        } catch (SpellDataNotReadyException e) {
            return -1;
        } catch (SpellException e) {
            Util.reportException(e);
            return -1;
        } catch (RuntimeException e) {
            Util.reportException(e);
            return -1;
        }
    }

    /** Ends the running check. */
    public void stop() {
        stopSpellChecking = true;
    }

    /** Accepts the word for the rest of the session. */
    public void ignoreAll(String word) throws SpellException {
        learnWord(word, TEMPORARY_DICT);
    }

    /**
     * Replaces the word the check stopped at.
     * @param all whether later occurrences of a misspelt word are replaced too.
     */
    public void replace(String newText, boolean all) throws SpellException {
        if (all && (failure_ == ERR_UNKNOWN_WORD || failure_ == ERR_WRONG_CAP)) {
            learnAutoReplacement(getWord(), newText, TEMPORARY_DICT);
        }
        source_.replace(getPosition(), wLength_, newText);
    }

    /**
     * Adds the word to the personal dictionary and saves it, or, without a personal dictionary,
     * accepts it for the session.
     */
    public void add(String word) throws SpellException {
        try {
            learnWord(word, PERSONAL_DICT);
        } catch (SpellException e) {
            ignoreAll(word);
            return;
        }
        try {
            savePersonalDictionaries();
        } catch (IOException e) {
            Util.reportException(e);
        }
    }

    /** Returns the word the last check stopped at. */
    public String failingWord() {
        return failingWord_;
    }
}
