/*
 * Scheduled on the event thread by ModifyNavbarThread. It shows the navbar frame for the active
 * site with a callback that adds the thread's navbar asset.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

class ShowFrameForNavbarRunnable implements Runnable {
    final ModifyNavbarThread thread;

    ShowFrameForNavbarRunnable(ModifyNavbarThread thread) {
        this.thread = thread;
    }

    public void run() {
        NavbarFrame.show(ApplicationFrame.getInstance().getActiveSite(), new AddNavbarToFrameFromShowRunnable(this));
    }
}
