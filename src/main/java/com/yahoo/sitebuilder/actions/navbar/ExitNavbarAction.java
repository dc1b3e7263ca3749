package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractAction;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * The Exit command allows the user to end the NavbarFrame session
 *
 */
public class ExitNavbarAction extends AbstractAction {

    /**
     * Create a new ExitNavbarAction for the given window and name.
     *
     * @param window  the containing window
     * @param name    the action label
     */
    public ExitNavbarAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    /**
     * Close all open navbars and dispose the NavbarFrame.
     *
     * @param e The ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
        try {
            // With no frame, or one not showing, nothing happens and preferences are not saved.
            if (NavbarFrame.getInstance() != null && NavbarFrame.getInstance().isShowing()) {
                // Preferences are saved before any page closes, so they persist even if the user
                // later cancels.
                NavbarFrame.getInstance().savePreferences();
                // afterAction may run on a save worker thread, so dispose is queued onto the event
                // dispatch thread.
                closeAllPages(NavbarFrame.getInstance(), new Runnable() {
                    public void run() {
                        // Re-dispatch on the event dispatch thread via invokeLater.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                if (NavbarFrame.getInstance() != null)
                                    NavbarFrame.getInstance().dispose();
                            }
                        });
                    }
                }, null);
            }
        }catch (Exception ex) {
            // Only exceptions thrown before the first deferred step are reported here.
            Util.reportException(ex);
        }
    }

    /**
     * Close all the open navbars.
     */
    private static void closeAllPages(final SiteBuilderPageWindow window, final Runnable afterAction,
            final Runnable failedAction) {
        // The array is taken once. Indices refer to this snapshot while pages are removed from the
        // window.
        final Page[] pages = NavbarFrame.getInstance().getOpenPages();
        // With no open pages the frame is disposed straight away.
        if (pages != null && pages.length > 0)
            closePage(window, pages, 0, afterAction, failedAction);
        else
            // Run afterAction immediately.
            afterAction.run();
    }

    private static void closePage(final SiteBuilderPageWindow window, final Page[] pages, final int index,
            final Runnable afterAction, final Runnable failedAction) {
        // Pages close one at a time. Only the last receives afterAction; each earlier one chains
        // to the next. Example: with three pages, 0 and 1 chain onward, 2 runs afterAction. A
        // cancel stops the chain.
        Runnable runnable = index == pages.length - 1 ? afterAction : new Runnable() {
            public void run() {
                // Request is returning from the save operation for page n,
                // run on the event dispatch thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        closePage(NavbarFrame.getInstance(), pages, index + 1, afterAction, failedAction);
                    }
                });
            }
        };
        // The wrapper is never null, so a cancel always returns through the failedAction branch.
        // The wrapper skips a null failedAction.
        CloseNavbarAction.closePage(window, (NavbarPage) pages[index], runnable, new Runnable() {
            public void run() {
                if (failedAction != null)
                    failedAction.run();
            }
        });
    }
}
