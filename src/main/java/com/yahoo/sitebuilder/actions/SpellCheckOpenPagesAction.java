/*
 * Spell-checks every page open in the application by handing SpellCheckPageAction.checkSpelling an
 * iterator over the open pages, fetched once when the action runs.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Spell-checks all open pages in the application.
 */
public class SpellCheckOpenPagesAction extends AbstractPageAction {

    public SpellCheckOpenPagesAction(SiteBuilderWindow frame, String name) {
        super(frame, name);
    }

    public void actionPerformed(ActionEvent e) {
        SpellCheckPageAction.checkSpelling(
            new Iterator<Page>() {

                // Pages opened after the action starts are not included.
                Page[] openPages = ApplicationFrame.getInstance().getOpenPages();

                int i = 0;

                boolean called = false;

                // called records that the current element has been confirmed. With two pages,
                // hasNext sets called and returns true; next clears it and returns pages[0]. After
                // i reaches 2, hasNext returns false.
                public boolean hasNext() {
                    if (called || i >= openPages.length) {
                        return called;
                    }
                    called = true;
                    return true;
                }

                public Page next() {
                    if (hasNext()) {
                        called = false;
                        return openPages[i++];
                    }
                    throw new NoSuchElementException();
                }

                // Does nothing; the page array is left unchanged.
                public void remove() {
                }

            });
    }

}
