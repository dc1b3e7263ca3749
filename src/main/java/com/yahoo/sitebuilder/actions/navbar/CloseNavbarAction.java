package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractPageAction;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The CloseNavbarAction provides support for closing a NavbarPage in the NavbarFrame.
 */
public class CloseNavbarAction extends AbstractPageAction {

    /**
     * Create a new CloseNavbarAction for the given window and name.
     *
     * @param window  the containing window
     * @param name    the action label
     */
    public CloseNavbarAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    /**
     * Close the active NavbarPage.
     *
     * @param e The ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
        NavbarPage page = NavbarFrame.getInstance().getActiveNavbar();
        // Without an open navbar there is nothing to close, and no follow-up runs.
        if (page == null)
            return;
        closePage(getWindow(), page, null, null);
    }

    /**
     * Close the given page. If the page has been modified since it was last saved
     * then ask the user whether to save the page before closing.
     * The afterAction runnable works as follows.
     * If the page is modified since it was last saved:
     * - If the user chooses to save then the afterAction is run after the
     *   save is complete.  The afterAction is run in whatever thread completes
     *   saving the file, which may be a separate worker thread.
     * - If the user chooses not to save then the afterAction is run
     *   immediately after closing the page, in the event dispatch thread.
     * - If the user chooses to cancel the afterAction is not run, and the
     *   failedAction is run if given.
     * If the page has not been modified then the afterAction is run
     * immediately after closing, in the event dispatch thread.
     */
    public static void closePage(final SiteBuilderPageWindow window, final NavbarPage page, final Runnable afterAction,
            final Runnable failedAction) {
        // The dialogs and page removal below must run on the event dispatch thread.
        assert SwingUtilities.isEventDispatchThread();
        if (page.isModifiedSinceLastSave()) {
            int result = JOptionPane.showConfirmDialog(NavbarFrame.getInstance(), Util
                    .msg("page.modified.message", new String[] {page.getPageFileName()}), Util.msg("warning"),
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            // Cancel with a failedAction runs it and stops here. Cancel without one returns below.
            // A dialog closed from its window returns CLOSED_OPTION, which is handled
            // the same as cancel.
            if((result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) && failedAction!=null){
            	failedAction.run();
            	return;
            }
            // Check whether the user chose to save the modified page.
            if (result == JOptionPane.YES_OPTION) {
                // Declining the navbar update leaves the page open, and runs neither afterAction
                // nor failedAction.
                if (page.getNavbarAsset() != null) {
                    // Ask the user to confirm updating the navbar
                    int choice = JOptionPane.showConfirmDialog(Util.getActiveWindow(), Util.msg("navbar.confirm.update",
                            new Object[] {page.getNavbarAsset().getName()}), Util.msg("warning"),
                            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    if (choice != JOptionPane.YES_OPTION)
                        return;
                }
                page.setEditorType(NavbarPage.NAVBAR_BUILDER_EDITOR);
                // Pass the afterClose task as the onSaveSuccess task at page
                // save.  This ensures this will be run in the worker thread
                // after the save operation.
                final Runnable successAction = new Runnable() {
                    // Runs on whatever thread completes the save.
                    public void run() {
                        // Come back to the event dispatch thread to remove the
                        // page from the window.
                        Util.invokeAndWait(new Runnable() {
                            // invokeAndWait makes sure the page is removed before afterAction
                            // runs.
                            public void run() {
                                page.deselectAll();
                                window.removePage(page);
                            }
                        });
                        if (afterAction != null)
                            afterAction.run();
                    }
                };
                // Save the page; successAction closes it afterwards.
                SaveNavbarAction.saveNavbarPage(window, page, true, successAction, null);
                // Closing and afterAction are left to successAction.
                return;
            } else if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION)
                return;
        }

        // Otherwise (page is not modified or user chose to discard changes)
        // just go ahead and close the page.
        page.deselectAll();
        // Reached when the page is unmodified or the user chose not to save.
        window.removePage(page);
        if (afterAction != null)
            afterAction.run();
    }

}
