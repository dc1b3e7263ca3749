/*
 * Loads a navbar page in the background and decides where it is edited. Started from the navbar
 * frame, builder-type navbars go straight to the frame, and other types need the user's OK for
 * advanced editing. Started from any other window, dialog-type navbars go to
 * EditNavbarPageRunnable and every other type goes to the frame. Showing the frame is passed to
 * the event thread through ShowFrameForNavbarRunnable.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.NavbarAsset;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Thread that opens or shows a navbar.
 */
class ModifyNavbarThread extends Thread {
    /**
     * Both fields are read by the runnables this thread schedules.
     */
    final ModifyNavbarAction action;
    
    final NavbarAsset asset;

    ModifyNavbarThread(ModifyNavbarAction action, NavbarAsset asset) {
        this.action = action;
        this.asset = asset;
    }
    
    public void run() {
        NavbarPage navbarPage = asset.loadNavbarPage(true);
        
        // A null page ends the thread without opening any editor.
        if (navbarPage == null) {
            return;
        }

        boolean addToFrame = false;
        if (action.window instanceof NavbarFrame) {
            if (asset.getEditorType() == NavbarPage.NAVBAR_BUILDER_EDITOR) {
                addToFrame = true;
            } else {
                // This confirm dialog is shown from the background thread itself.
                int ret = JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("navbar.edit.advanced.warning"), Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION);
                if (ret == JOptionPane.OK_OPTION) {
                    addToFrame = true;
                }
            }
        } else {
            if (asset.getEditorType() == NavbarPage.NAVBAR_DIALOG_EDITOR) {
                SwingUtilities.invokeLater(new EditNavbarPageRunnable(this, navbarPage));
            } else {
                addToFrame = true;
            }
        }
		if(addToFrame) {
			SwingUtilities.invokeLater(new ShowFrameForNavbarRunnable(this));
		}
    }
}
