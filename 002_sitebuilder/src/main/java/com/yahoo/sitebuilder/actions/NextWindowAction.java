/*
 * Makes the next open page active in a page window, wrapping from the last page back to the first.
 * The constructor rejects other window types, which the cast in actionPerformed relies on.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.util.Arrays;

public class NextWindowAction extends AbstractSiteAction {
    public NextWindowAction(SiteBuilderWindow window, String id) {
        super(window, id);

        if (!(window instanceof SiteBuilderPageWindow)) {
            throw new IllegalArgumentException("window must be a SiteBuilderPageWindow");
        }
    }

    public void actionPerformed(ActionEvent e) {
        SiteBuilderPageWindow w = (SiteBuilderPageWindow)window;
        Page[]    pages = w.getOpenPages();

        if (pages != null) {
            int   cur;

            // When the active page is not among the open pages, indexOf gives -1 and the increment
            // selects the first page.
            cur = Arrays.asList(pages).indexOf(w.getActivePage());
            cur++;
            if (cur >= pages.length) {
                cur = 0;
            }

            w.setActivePage(pages[cur]);
        }
    }
}
