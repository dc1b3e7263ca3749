/*
 * Callback that adds the navbar asset of the thread behind a ShowFrameForNavbarRunnable to the
 * navbar frame, once NavbarFrame.show invokes it.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.navbar.NavbarFrame;

class AddNavbarToFrameFromShowRunnable implements Runnable {
    private final ShowFrameForNavbarRunnable showRunnable;
    
    AddNavbarToFrameFromShowRunnable(ShowFrameForNavbarRunnable showRunnable) {
        this.showRunnable = showRunnable;
    }

    public void run() {
        NavbarFrame.getInstance().addNavbar(showRunnable.thread.asset);
    }
}
