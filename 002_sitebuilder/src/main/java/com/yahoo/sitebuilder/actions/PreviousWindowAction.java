/*
 * Moves the page window backwards through its open pages, making the page before the active one
 * active.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.util.Arrays;

public class PreviousWindowAction extends AbstractSiteAction
{
        public PreviousWindowAction(SiteBuilderWindow window, String key)
        {
                super(window, key);

                // Checked here so the cast in actionPerformed cannot fail.
                if (!(window instanceof SiteBuilderPageWindow))
                {
                        throw new IllegalArgumentException("window must be a SiteBuilderPageWindow");
                }
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
                SiteBuilderPageWindow window = (SiteBuilderPageWindow)this.window;

                Page[] pages = window.getOpenPages();

                if (pages != null)
                {
                        // Stepping back wraps around: with pages A, B, C and A active, i goes from
                        // 0 to -1 and is set to 2, so C becomes active. An active page that is not
                        // in the list gives -1, then -2, and also picks the last page.
                        int i = Arrays.asList(pages).indexOf(window.getActivePage());

                        if (--i < 0)
                        {
                                i = pages.length - 1;
                        }

                        window.setActivePage(pages[i]);
                }
        }
}
