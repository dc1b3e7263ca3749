package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.dialogs.ExceptionDialog;

import javax.swing.SwingUtilities;

/**
 * Shows uncaught exceptions; installed as the default uncaught exception handler of all threads.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Shows the throwable in a dialog over the currently active window.
     */
    public void handle(Throwable t) {
        ExceptionDialog.show(Util.getActiveWindow(), t);
    }

    /**
     * Prints the throwable and shows it on the event thread.
     */
    public void uncaughtException(Thread thread, final Throwable t) {
        t.printStackTrace();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                handle(t);
            }
        });
    }

}
