/*
 * Scheduled on the event thread by ModifyNavbarThread, for dialog-editor navbars opened outside
 * the navbar frame. It chooses between the create-navbar dialog and the full navbar frame. An
 * asset that is already open goes to the frame. Otherwise, a button whose link asset is gone
 * triggers a warning: OK sends the navbar to the frame, and any other answer stops. With no broken
 * link, the dialog edits the loaded page.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.navbar.CreateNewNavbarDialog;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import javax.swing.JOptionPane;

class EditNavbarPageRunnable implements Runnable {
    final ModifyNavbarThread thread;
    
    private final NavbarPage page;

    EditNavbarPageRunnable(ModifyNavbarThread thread, NavbarPage page) {
        this.thread = thread;
        this.page = page;
    }

    public void run() {
        boolean addToFrame = false;
        
        // A null asset skips the open check and falls through to the link scan.
        if (thread.asset != null) {
            if (thread.asset.isOpen()) {
                addToFrame = true;
            }
        }
        
        if (!addToFrame) {
            //
            // Check to see if any PageAssets have been
            // deleted and prompt given the option
            // to edit the Navbar in advanced mode.
            //
            Element[] elements = page.getElements();
            for (int i = 0; i < elements.length; i++) {
                if (elements[i] instanceof NavbarButton) {
                    NavbarButton navbarButton = (NavbarButton) elements[i];
                    // A null link asset marks a button whose target was removed.
                    if (navbarButton.getLinkAsset() == null) {
                        int ret = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                Util.msg("navbar.link.removed.error", new Object[]{thread.asset.getName()}),
                                Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                        // Only the first broken button prompts: OK leaves the loop with the frame
                        // chosen, and any other answer returns without opening either editor.
                        if (ret == JOptionPane.OK_OPTION) {
                            addToFrame = true;
                            break;
                        }
                        return;
                    }
                }
            }
        }

        if (!addToFrame) {
            // The window of the originating action is cast to SiteBuilderPageWindow to act as the
            // dialog's owner.
            CreateNewNavbarDialog.showDialog((SiteBuilderPageWindow) thread.action.window, page);
        } else {
            NavbarFrame.show(ApplicationFrame.getInstance().getActiveSite(), new AddNavbarToFrameFromEditRunnable(this));
        }
    }
}
