/*
 * Refreshes the active site on a new thread so the event thread stays free; the wait cursor goes
 * up first and comes down in a finally block, even when the refresh throws.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

/**
 * Refreshes the active site in a background thread.
 */
public class RefreshSiteAction
    extends AbstractSiteAction {

    public RefreshSiteAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    public void actionPerformed(ActionEvent actionEvent) {
        ApplicationFrame.getInstance().waitCursorUp();
        new Thread() {
            public void run() {
                try {
                    ApplicationFrame.getInstance().getActiveSite().refresh();
                } finally {
                    ApplicationFrame.getInstance().waitCursorDown();
                }
            }
        }.start();
    }
}
