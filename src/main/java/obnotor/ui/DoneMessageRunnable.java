/*
 * Shows the "done" information dialog over the spelling component, then finds the JSpellDialog
 * that encloses it and disposes it. The dialog is modal, so disposal waits until the user closes
 * the message.
 */
package obnotor.ui;

import com.yahoo.sitebuilder.Util;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

    class DoneMessageRunnable implements Runnable {
        private final CheckResultRunnable resultTask;

        DoneMessageRunnable(CheckResultRunnable resultTask) {
            this.resultTask = resultTask;
        }

        public void run() {
            JOptionPane.showMessageDialog(resultTask.checkThread.owner,
                Util.msg("spellcheck.done.dialog.message"),
                Util.msg("spellcheck.done.dialog.title"),
                JOptionPane.INFORMATION_MESSAGE);

            // The class is resolved by name only once, then cached in a static field shared with
            // JSpellComponent.
            JSpellDialog parent = (JSpellDialog)
                SwingUtilities.getAncestorOfClass(
                    JSpellComponent.jSpellDialogClass == null
                    ? (JSpellComponent.jSpellDialogClass =
                        JSpellComponent.classForName("obnotor.ui.JSpellDialog"))
                    : JSpellComponent.jSpellDialogClass
                    , resultTask.checkThread.owner);

            // Close the spell check dialog
            parent.dispose();
        }
    }
