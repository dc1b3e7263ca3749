/*
 * Callback that adds the navbar asset of an edit runnable's thread to the navbar frame;
 * EditNavbarPageRunnable passes it to NavbarFrame.show.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.navbar.NavbarFrame;

class AddNavbarToFrameFromEditRunnable implements Runnable {
    private final EditNavbarPageRunnable editRunnable;
    
    AddNavbarToFrameFromEditRunnable(EditNavbarPageRunnable editRunnable) {
        this.editRunnable = editRunnable;
    }

    public void run() {
        NavbarFrame.getInstance().addNavbar(editRunnable.thread.asset);
    }
}
