/*
 * Cancel button action for a dialog. By default it disposes the dialog, and setCancelAction can
 * switch it to hiding the dialog or doing nothing.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Util;

import java.awt.Dialog;
import java.awt.event.ActionEvent;

public class CancelAction extends javax.swing.AbstractAction {
    public static final int DISPOSE = 0;
    public static final int HIDE = 1;
    public static final int DO_NOTHING = 2;
    private Dialog dialog;
    private int action;
    
    public CancelAction(Dialog dialog) {
        this.dialog = dialog;
        putValue(NAME, Util.msg("cancel"));
        // Goes through the validating setter, so each new action starts as DISPOSE.
        setCancelAction(DISPOSE);
    }

    /**
     * Get the cancel action.
     */
    public int getCancelAction() {
        return action;
    }

    /**
     * Set the cancel action.
     */
    public void setCancelAction(int action) {
        // Only the three constants are accepted; any other value throws and leaves the current
        // setting unchanged.
        if (action != DISPOSE && action != HIDE && action != DO_NOTHING) {
            throw new IllegalArgumentException("unsupported cancel action: " + action);
        }
        this.action = action;
    }

    /**
     * Apply the cancel action to the dialog.
     */
    public void actionPerformed(ActionEvent e) {
        switch (action) {
        case DISPOSE:
            dialog.dispose();
            break;
        case HIDE:
            dialog.hide();
            break;
        case DO_NOTHING:
            // DO_NOTHING leaves the dialog open, so closing it is left to other code.
            break;
        default:
            assert (false);
            break;
        }
    }
}
