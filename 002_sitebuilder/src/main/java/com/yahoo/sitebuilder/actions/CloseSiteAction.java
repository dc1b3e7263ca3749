/*
 * Closes the active site in stages, and the user or a failed step can stop it at each one. First
 * the other SiteBuilder windows are closed. Then, if requested, the user confirms and every open
 * page is closed in turn. Finally a modified site may be published before its XML is saved and the
 * active site is cleared. afterAction runs when the site is fully closed or none was active, and
 * failedAction runs on a cancel or failed step. Page closes are chained through
 * ClosePageAction.closePage callbacks, because a page may finish closing only inside a save's
 * callback.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OptionPaneButton;
import com.yahoo.sitebuilder.OptionPaneHelpButton;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class CloseSiteAction extends AbstractSiteAction {
    
    public CloseSiteAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }
    
    public void actionPerformed(ActionEvent e) {
        closeSite(true);
    }
    
    /*
     * Close all pages at and after a specific index in the given pages array.
     * The next page is closed later on the event dispatch thread.
     */
    private static void closePage(final SiteBuilderPageWindow window, final Page[] pages, final int index, final Runnable afterAction, final Runnable failedAction) {
        // For three pages, index 0 closes the first page and on success posts index 1 with
        // invokeLater. Index 1 posts index 2 the same way, and index 2 runs afterAction directly.
        // Callers must pass a non-empty array.
        Runnable runnable = (index == pages.length - 1) ? 
            afterAction : new Runnable() { public void run() { SwingUtilities.invokeLater(new Runnable() { public void run() {
                closePage(window, pages, index + 1, afterAction, failedAction);
            }});}};
        ClosePageAction action = (ClosePageAction)Util.getAction(window, "closePage");
        // On failure the remaining pages stay open, failedAction runs if given, and then the
        // window's wait cursor is lowered.
        ClosePageAction.closePage(window, pages[index], runnable, new Runnable() { public void run() {
            if (failedAction != null) {
                failedAction.run();
            }
            window.waitCursorDown();
        }});
    }

    /**
     * Close all open pages of the given window.
     */
    public static void closeAllPages(final SiteBuilderPageWindow window, final Runnable afterAction, final Runnable failedAction) {
        Page[] pages = window.getOpenPages();
        // With no open pages afterAction runs at once, so it must not be null on this path.
        if (pages != null && pages.length > 0) {
            closePage(window, pages, 0, afterAction, failedAction);
        } else {
            afterAction.run();
        }
    }
    
    public void closeSite(boolean alertWhenPageIsOpen) {
        closeSite(alertWhenPageIsOpen, null);
    }
    
    public void closeSite(boolean alertWhenPageIsOpen, Runnable afterAction) {
        closeSite(alertWhenPageIsOpen, afterAction, null);
    }
    
    public void closeSite(boolean alertWhenPageIsOpen, final Runnable afterAction, final Runnable failedAction) {
        // Must run on the event dispatch thread, because this method shows modal dialogs.
        assert SwingUtilities.isEventDispatchThread();
        final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
        // With no active site there is nothing to close, and the call counts as a success.
        if (applicationFrame.getActiveSite() == null) {
            if (afterAction != null) {
                afterAction.run();
            }
            return;
        }
        
        // close all SiteBuilder windows.
        if (!Util.closeAllSiteBuilderWindows()) {
            if (failedAction != null) {
                failedAction.run();
            }
            // cancelled.
            return;
        }
        
        Runnable compositeAfterAction = new Runnable() { public void run() {
            
            final Site site = applicationFrame.getActiveSite();
            if (site.isModified()) {
                OptionPaneButton yesButton = new OptionPaneButton(Util.msg("yes.mnemonic"));
                // The chosen option's index is returned. Index 0, Yes, equals YES_OPTION and index
                // 1, No, equals NO_OPTION. Any other result, including closing the dialog, stops
                // the close.
                int ret = JOptionPane.showOptionDialog(applicationFrame, Util.msg("site.modified.message"), Util.msg("site.modified.title"), 
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, 
                    new Object[] { yesButton, new OptionPaneButton(Util.msg("no.mnemonic")), new OptionPaneButton(Util.msg("cancel.mnemonic")),
                    new OptionPaneHelpButton("context.close.site.publish.now.dialog") }, yesButton);
                if (ret == JOptionPane.YES_OPTION) {
                    // Yes runs the window's publish action and then continues with saving and
                    // clearing the site.
                    Util.getAction(window, "publish").actionPerformed(null);
                } else if (ret != JOptionPane.NO_OPTION) {
                    if (failedAction != null) {
                        failedAction.run();
                    }
                    return;
                }
            }

            site.saveSiteXML();
            // The active site is cleared through Util.invokeAndWait before afterAction runs.
            Util.invokeAndWait(new Runnable() { public void run() {
                applicationFrame.setActiveSite(null);
            }});    
            if (afterAction != null) {
                afterAction.run();
            }
        }};
        
        if (alertWhenPageIsOpen) {
            // Close all pages
            Page[] openPages = applicationFrame.getOpenPages();
            OptionPaneButton okButton = new OptionPaneButton(Util.msg("ok"));
            int n = JOptionPane.showOptionDialog(applicationFrame, Util.msg("closeSite.message"),
                Util.msg("warning"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, null,
                new Object[]{okButton, new OptionPaneButton(Util.msg("cancel")), new OptionPaneHelpButton("context.close.site.dialog")}, okButton);
            // OK is option index 0, which equals YES_OPTION; any other result, including closing
            // the dialog, cancels.
            if (n != JOptionPane.YES_OPTION) {
                if (failedAction != null) {
                    failedAction.run();
                }
                return;
            }
                    
            if (openPages != null) {
                // Close open pages if any.
                closeAllPages((SiteBuilderPageWindow)window, compositeAfterAction, failedAction);
            }
        } else {
            // Without the alert, the site is saved and cleared without closing its pages first.
            compositeAfterAction.run();
        }        
    }
}
