package obnotor.ui;

import obnotor.engine.SpellException;

import com.yahoo.sitebuilder.Util;

    /** Thread class. Runs the background check and provides
      *feedback to the calling JSpellComponent.
      */
    class SpellCheckThread extends Thread {
        final JSpellComponent owner;

        SpellCheckThread(JSpellComponent owner, ThreadGroup group, String name) {
            super(group, name);
            this.owner = owner;
        }

        public void run() {
            // Initialisation
            Util.invokeAndWait(new Runnable() {
                public void run() {
                    owner.waitCursorUp();
                    owner.status("");
                    owner.clearText(owner.faultyWord_);
                    owner.clearText(owner.inputWord_);
                    owner.suggestionList_.setListData(new String[]{});
                    owner.getButton("ignore").setEnabled(true);
                }
            });

            // Background spell checking
            try {
                // The long check runs on this worker thread; CheckResultRunnable reads the status
                // code later on the event thread.
                owner.checkStatus_ = owner.checker_.check(owner.source_);
            } catch (SpellException e1) {
                // Report the exception, then run the result step to restore the UI
                Util.reportException(e1);
                owner.checkStatus_ = -1;
                Util.invokeAndWait(new CheckResultRunnable(this));
                return;
            }

            // Navigation updates
            Util.invokeAndWait(new CheckResultRunnable(this));
        }
    }
