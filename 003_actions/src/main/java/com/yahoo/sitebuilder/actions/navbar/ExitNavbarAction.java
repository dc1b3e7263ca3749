package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractAction;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.awt.event.ActionEvent;

/**
 * Closes all open pages of the navbar window and then disposes
 * the navbar window.
 * 
 */
public class ExitNavbarAction extends AbstractAction {
	/**
	 * Constructor
	 * @param window The SiteBuilderWindow the action is to be used in
	 * @param key The ResourceManager key
	 */
    public ExitNavbarAction(SiteBuilderWindow window, String key) {
    	super(window, key);
    }

    /**
     * Saves the navbar window preferences, closes its pages and disposes it.
     */
    public void actionPerformed(ActionEvent e) {
    	try {
    		// Does nothing when no navbar window exists or it is not showing.
    		if(NavbarFrame.getInstance() != null && NavbarFrame.getInstance().isShowing()) {
    			// Preferences are saved before any page is closed.
    			NavbarFrame.getInstance().savePreferences();
    			closeAllPages(NavbarFrame.getInstance(), new Runnable() {
    				public void run() {
    					// Checked again because this runs only after the whole close chain
    					// finishes, and the instance may be gone by then.
    					if(NavbarFrame.getInstance() != null) {
	    					NavbarFrame.getInstance().dispose();
	    					
	    				}
    				}
    			}, null);
        	}
    	}catch(Exception ex) {
    		// Failures raised while starting the close chain are reported instead of escaping the
    		// action.
    		Util.reportException(ex);
    	}
    }

    /**
     * Close all pages of the navbar window.
     *
     * @param window the window the pages are closed in
     * @param afterAction the Runnable to run after the pages are closed
     * or if there are no open pages
     * @param failedAction the Runnable to run if the close operation
     * was canceled by the user
     */
    private static void closeAllPages(SiteBuilderPageWindow window, Runnable afterAction, Runnable failedAction) {
        // Pages are read from the NavbarFrame instance, not from the window argument.
        Page[] pages = NavbarFrame.getInstance().getOpenPages();
        if(pages != null && pages.length > 0) {
            closePage(window, pages, 0, afterAction, failedAction);
        }else {
            // With no open pages, afterAction runs at once and the window is disposed directly.
            afterAction.run();
        }
    }

    /**
     * Close a page.
     *
     * @param window the window the page is closed in
     * @param pages the array of pages to close
     * @param index the index of the page to close
     * @param afterAction the Runnable to run after the page is closed
     * @param failedAction the Runnable to run if the close operation was
     * canceled by the user
     */
    private static void closePage(final SiteBuilderPageWindow window, final Page[] pages, final int index, final Runnable afterAction, final Runnable failedAction) {
        // Pages close one at a time: each successful close starts the next index, and only the
        // last one runs afterAction. With 3 pages: close 0, then 1, then 2, then afterAction.
        Runnable runnable = (index == pages.length - 1) ? afterAction : new Runnable() {
            public void run() {
                closePage(NavbarFrame.getInstance(), pages, index + 1, afterAction, failedAction);
            }
        };
        // A cancel at any index ends the chain, so the remaining pages stay open and afterAction
        // never runs. failedAction may be null, hence the guarding wrapper.
        CloseNavbarAction.closePage(window, (NavbarPage)pages[index], runnable, new Runnable() {
            public void run() {
                if(failedAction != null) {
                    failedAction.run();
                }
            }
        });
    }
}
