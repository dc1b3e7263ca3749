/*
 * Makes the next open page of a page window active, going back to the first page after the last.
 * The constructor accepts only a SiteBuilderPageWindow, which is the type actionPerformed works
 * with.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.util.Arrays;

/**
 * Activate the next open page, wrapping around to the first.
 */
public class NextWindowAction extends AbstractPageAction {
    public NextWindowAction(SiteBuilderWindow window, String key) {
        super(window, key);
        if (!(window instanceof SiteBuilderPageWindow)) {
            throw new IllegalArgumentException("window must be a SiteBuilderPageWindow");
        }
    }

    public void actionPerformed(ActionEvent e) {
        SiteBuilderPageWindow window = getWindow();
        Page[] openPages = window.getOpenPages();
        // Nothing happens with no pages or with a single open page. If the active page is not in
        // the array, indexOf returns -1 and the increment selects index 0.
        if (openPages != null && openPages.length > 1) {
            int index = Arrays.asList(openPages).indexOf(window.getActivePage());
            index++;
            // With 3 pages and the page at index 2 active, index becomes 3 and wraps to 0.
            if (index >= openPages.length) {
                index = 0;
            }
            window.setActivePage(openPages[index]);
        }
    }
}
