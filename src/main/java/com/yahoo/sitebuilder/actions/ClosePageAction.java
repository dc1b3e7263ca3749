/*
 * Closes one page of a page window, first asking whether to save it if it has changed since the
 * last save. Closing deselects the page's elements, removes the page from the window, and then
 * runs afterAction if one is given. CloseSiteAction chains these callbacks to close several pages
 * in turn.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ClosePageAction extends AbstractPageAction {
    
    public ClosePageAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }
    
    public void actionPerformed(ActionEvent e) {
        // Closes the active page with no follow-up or failure callback.
        closePage(getWindow(), getActivePage(), null);
    }
    
    public static void closePage(SiteBuilderPageWindow window, Page page, Runnable afterAction) {
        closePage(window, page, afterAction, null);
    }
    
    /**
     * Unmodified pages close at once. For a modified page, Yes saves first and closes only from
     * the save's success callback. Cancel, or closing the dialog, runs failedAction. No closes the
     * page without saving.
     */
    public static void closePage(final SiteBuilderPageWindow window, final Page page, final Runnable afterAction, final Runnable failedAction) {
        // Must run on the event dispatch thread, since it may show a modal dialog.
        assert SwingUtilities.isEventDispatchThread();
        if (page.isModifiedSinceLastSave()) {
            int ret = JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(), 
                Util.msg("page.modified.message", new String[] { page.getPageFileName() } ),
                Util.msg("warning"),
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);
            if (ret == JOptionPane.YES_OPTION) {
                SavePageAction action = (SavePageAction)Util.getAction(window, "savePage");
                // The page is removed and afterAction runs only inside the save's success
                // callback; failedAction is handed to savePage for the failure case.
                SavePageAction.savePage(window, page, new Runnable() { public void run() {
                    Util.invokeAndWait(new Runnable() { public void run() {
                        page.deselectAll();
                        window.removePage(page);
                    }});
                    if (afterAction != null) {
                        afterAction.run();
                    }
                }}, failedAction);
                // Return so the code below does not also close the page right away.
                return;
            } else if (ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION) {
                if (failedAction != null) {
                    failedAction.run();
                }
                return;
            }
        }
        // Reached for an unmodified page, or when the user chose No.
        page.deselectAll();
        window.removePage(page);
        if (afterAction != null) {
            afterAction.run();
        }
    }
}
