package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.dialogs.ExceptionDialog;

public class ExceptionHandler {

    /**
     * Shows the throwable in a dialog over the currently active window.
     */
    public void handle(Throwable t) {
        ExceptionDialog.show(Util.getActiveWindow(), t);
    }

}
