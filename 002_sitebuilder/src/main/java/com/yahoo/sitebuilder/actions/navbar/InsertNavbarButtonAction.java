package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractPageAction;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.event.ActionEvent;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The InsertNavbarButtonAction implements the button insertion command. A new NavbarButton
 * is inserted into the SiteBuilderPage.
 */
public class InsertNavbarButtonAction extends AbstractPageAction {

    /**
     * Create a new InsertNavbarButtonAction.
     */
    public InsertNavbarButtonAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    /**
     * Insert a new NavbarButton in the SiteBuilderPage.
     *
     * @param e The ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
        // The page must be a NavbarPage; any other page fails the cast below.
        Page page = getActivePage();
        try {
            // Turn off the undo listener so that we can capture the InsertEdit
            page.stopUndoListening();

            try {
                final NavbarButton newElement = ((NavbarPage)page).createNavbarButton();
                newElement.setRunnableAfterLoad(new Runnable() {
                    public void run() {
                        // invokeLater puts the scroll on the event dispatch thread, whichever
                        // thread runs the after-load runnable.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // scroll the button into view, must be done after the load task 
                                page.scrollRectToVisible(newElement.getBounds());
                            }
                        });
                    }
                });
                page.insert(newElement, 0, 0, false);
                // Listening is stopped, so the insert is recorded explicitly along with the
                // button's position for undo.
                page.getUndoManager().addEdit(
                    new InsertEdit(page, new Element[] {newElement}, null, new int[] { page.getPosition(newElement) }));

                // A page outside a JScrollPane makes scroll null. The exception reaches the outer
                // catch.
                JScrollPane scroll = (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class,
                        page);
                scroll.validate();
            }
            finally {
                // Turn the undo listener back on, adding new undo
                // listener state to the UndoableEditSupport
                page.getUndoManager().addEdit(page.startUndoListening());
            }
        }catch (Exception ex) {
            // Any failure, including a non-navbar page, is reported rather than propagated. Undo
            // listening has already restarted in the finally block.
            Util.reportException(ex);
        }
    }
}
