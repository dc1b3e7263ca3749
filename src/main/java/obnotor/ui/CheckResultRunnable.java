/*
 * Applies the result of a background check to the spelling component on the event thread, after
 * SpellCheckThread has stored the check status in the owner. Each status sets the status text, the
 * suggestions and which buttons are enabled. Focus and the normal cursor are then restored. The
 * finally block clears the running flag so that the next check() call can start.
 */
package obnotor.ui;

import obnotor.engine.SpellChecker;
import obnotor.engine.SpellException;

import com.yahoo.sitebuilder.Util;

import javax.swing.SwingUtilities;

    class CheckResultRunnable implements Runnable {
        final SpellCheckThread checkThread;

        CheckResultRunnable(SpellCheckThread checkThread) {
            this.checkThread = checkThread;
        }

        public void run() {
            try {
                // The background thread wrote checkStatus_ before handing this task to
                // Util.invokeAndWait. A failed check stores -1, which falls into the default case,
                // so only the focus and cursor steps run.
                switch(checkThread.owner.checkStatus_) {
                    case SpellChecker.ERR_NONE: // check finished
                        // done() also resets checkStatus_ to ERR_NONE. A later dictionary change
                        // then does not restart checking.
                        checkThread.owner.done();
                        checkThread.owner.enableReplace(false);
                        checkThread.owner.enableLearning(false);
                        checkThread.owner.getButton("ignore").setEnabled(false);

                        if (JSpellComponent.displayDoneMessage) {
                            checkThread.owner.status(Util.msg("spellcheck.dialog.message.done"));
                            // invokeLater runs the dialog only after this run() returns, so
                            // runningCheck is already cleared by then.
                            SwingUtilities.invokeLater(new DoneMessageRunnable(this));
                        }
                        break;

                    case SpellChecker.ERR_UNKNOWN_WORD: // unrecognized word
                        checkThread.owner.showSuggestions(
                            "spellcheck.dialog.message.unrecognized.word", null);
                        checkThread.owner.enableLearning(true);
                        break;

                    case SpellChecker.ERR_WRONG_CAP: // capitalization problem
                        checkThread.owner.showSuggestions("spellcheck.dialog.message.capitalize.word",
                            null);
                        checkThread.owner.enableLearning(true);
                        break;

                    case SpellChecker.ERR_DUPLICATE: // duplicate word
                        // No suggestion list is built for a duplicate; the status line shows the
                        // repeated word.
                        checkThread.owner.status(
                            "spellcheck.dialog.message.duplicate.word",
                            checkThread.owner.checker_.failingWord());
                        checkThread.owner.enableReplace(true);
                        checkThread.owner.enableLearning(false);
                        break;

                    case SpellChecker.ERR_PUNCTUATION: // bad punctuation
                        checkThread.owner.showSuggestions(
                            "spellcheck.dialog.message.bad.punctuation", null);
                        checkThread.owner.enableLearning(false);
                        break;

                    default:
                        break;
                }

                checkThread.owner.inputWord_.requestFocus();
                // This undoes waitCursorUp, which the thread ran at its start and which saved the
                // glass pane restored here.
                checkThread.owner.waitCursorDown();
            }
            catch (SpellException e1) {
                Util.reportException(e1);
            }
            finally {
                // This takes the same lock as the synchronized check(), so the flag is read and
                // cleared under one monitor, even after a reported exception.
                synchronized (checkThread.owner) {
                    checkThread.owner.runningCheck = false;
                }
            }   
        }
    }
