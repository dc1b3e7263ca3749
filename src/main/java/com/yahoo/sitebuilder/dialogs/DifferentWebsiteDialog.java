package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.SignInAction;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;

/**
 * Warns that the store catalog belongs to another user than the one signed in. The user goes on,
 * signs in as the owner of the catalog instead (which stops the current task), or cancels.
 */
public class DifferentWebsiteDialog {
    private DifferentWebsiteDialog() {
    }

    /**
     * Returns true when the user chooses to go on as the signed-in user.
     */
    public static boolean show(Frame parent, JEditorPane message, String storeUserName) {
        return show((Window) parent, message, storeUserName);
    }

    public static boolean show(Dialog parent, JEditorPane message, String storeUserName) {
        return show((Window) parent, message, storeUserName);
    }

    private static boolean show(final Window parent, final JEditorPane message, String storeUserName) {
        final Object[] options = { Util.msg("different.website.continue"),
                Util.msg("different.website.sign.in", new Object[] { storeUserName }), Util.msg("cancel") };
        final int[] choice = new int[1];
        Util.invokeAndWait(new Runnable() {
            public void run() {
                choice[0] = JOptionPane.showOptionDialog(parent, message, Util.msg("warning"), JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            }
        });
        if (choice[0] == 1) {
            ((SignInAction) Util.getAction(ApplicationFrame.getInstance(), "signIn")).doSignIn(false, storeUserName);
        }
        return choice[0] == 0;
    }
}
