package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.event.ActionEvent;

/**
 * Saves all open pages.
 */
public class SaveAllPagesAction
    extends AbstractPageAction {

    /**
     * Initialize a new save all pages action.
     */
    public SaveAllPagesAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    /**
     * Saves all pages in their corresponding HTML files.  If a page has never
     * been saved to disk before, a file-save dialog is presented allowing
     * the user to select the name and location of the corresponding HTML file.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        saveAllPages(getWindow(), null);
    }

    /**
     * Saves the specified page if it was modified, then continues with the
     * page immediately succeeding it in the pages array, or performs the
     * given runnable after the last page.
     *
     * @param pages         the pages to save
     * @param index         the index of the page to save
     * @param afterAction    optional action to perform after page is saved
     */
    private void savePage(SiteBuilderPageWindow window, final Page[] pages, final int index, final Runnable afterAction) {
        /* Build the runnable to execute for this pass of the iteration (either
           the iteration over the next page, or the "after save" runnable
           provided by the caller. */
        Runnable runnable = (index == pages.length - 1) ? afterAction :
            new Runnable() {
                // Continues the chain with the next page. For the last page, afterAction runs
                // instead, and it may be null.
                public void run() {
                    savePage(window, pages, index + 1, afterAction);
                }
            };

        // An unmodified page is not saved, but the continuation still runs on a new thread so the
        // chain goes on. For the last page with a null afterAction, that thread does nothing.
        if (pages[index].isModifiedSinceLastSave()) {
            /* Produce the runnable to execute upon the save not completing
               successfully.  Means we just need to reset the cursor. */
            Runnable saveFailedAction = new Runnable() {
                // A failed or cancelled save ends the chain. The remaining pages are not saved and
                // afterAction never runs; only the cursor is lowered.
                public void run() {
                    window.waitCursorDown();
                }
            };

            SavePageAction action = (SavePageAction)Util.getAction(window, "savePage");
            // The continuation runs only after this page is written, so pages are saved one at a
            // time in array order.
            SavePageAction.savePage(window, pages[index], runnable, saveFailedAction);
        } else {
            new Thread(runnable).start();
        }
    }

    /**
     * Saves all open pages in the window.  If the page was previously saved to
     * disk, the changes are written back to the HTML file.  The file on disk
     * is updated in-place.  If the page has never been saved to disk, a
     * file-save dialog is posted allowing the user to select a name and
     * location for the HTML file.
     *
     * @param afterAction    optional action to perform after page is saved
     */
    public void saveAllPages(SiteBuilderPageWindow window, final Runnable afterAction) {
        /* Save all pages.  Ensure that the all-pages save runnable is executed
           (if it was non-null) once all of the pages have been saved. */
        Page[] pages = window.getOpenPages();
        // With no open pages, this returns at once and afterAction never runs.
        if (pages == null || pages.length <= 0) {
            return;
        }

        savePage(window, pages, 0, afterAction);
    }
}
