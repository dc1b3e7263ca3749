/*
 * Exits the application in stages joined by callbacks. It shows a wait cursor and saves file
 * preferences, then closes any open pages, passing afterSaveAction as the callback that runs once
 * they are closed. afterSaveAction asks whether to publish a modified site and then closes the
 * site with exitAction as its completion callback, or runs exitAction directly when no site is
 * active. exitAction saves window preferences, flushes Preferences and ends the process.
 * waitCursorDown is handed to each close call alongside the continuation.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OptionPaneButton;
import com.yahoo.sitebuilder.OptionPaneHelpButton;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ExitAction extends AbstractAction{
    public ExitAction(SiteBuilderWindow parentWindow, String action){
        super(parentWindow, action);
    }

    public void actionPerformed(ActionEvent actionEvent){
        final ApplicationFrame appFrame = ApplicationFrame.getInstance();
        appFrame.waitCursorUp();

        final Runnable waitCursorDown = new Runnable(){
            public void run(){
                appFrame.waitCursorDown();
            }
        };

        appFrame.saveFilePreferences();
        Runnable afterSaveAction = new Runnable(){
            public void run() {
                final Runnable exitAction = new Runnable(){
                    public void run() {
                        appFrame.saveWindowPreferences();
                        Preferences.flush();
                        // Preferences are flushed first because nothing runs after System.exit.
                        System.exit(0);
                    }
                };

                final Site site = appFrame.getActiveSite();
                if(site != null) {
                    if(site.isModified()) {
                        final OptionPaneButton publish = new OptionPaneButton(Util.msg("site.modified.publish"));
                        Object options[] = new Object[]{
                            publish,
                            new OptionPaneButton(Util.msg("site.modified.no.publish")),
                            new OptionPaneButton(Util.msg("cancel.mnemonic")),
                            new OptionPaneHelpButton("context.exit.publish.now.dialog")
                        };

                        // show the dialog
                        int n = JOptionPane.showOptionDialog(appFrame,
                                                             Util.msg("site.modified.message"),
                                                             Util.msg("site.modified.title"),
                                                             JOptionPane.OK_CANCEL_OPTION,
                                                             JOptionPane.QUESTION_MESSAGE,
                                                             null,
                                                             options,
                                                             publish);
                        // n is the index into options: 0 publishes, 1 continues without
                        // publishing; any other result, including Cancel or closing the dialog
                        // (-1), lowers the wait cursor and aborts the exit.
                        if(n == 0) {
                            // Publish is triggered with a null event, and the flow still continues
                            // to close the site afterwards.
                            Util.getAction(ApplicationFrame.getInstance(), "publish").actionPerformed(null);
                        } else if(n != 1) {
                            appFrame.waitCursorDown();
                            return;
                        }
                    }

                    // The user has already chosen to publish or discard, so the modified flag is
                    // cleared before the site is closed, with exitAction run on completion.
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run() {
                            site.setModified(false);
                            ((CloseSiteAction)Util.getAction(appFrame, "closeSite")).closeSite(false, exitAction, waitCursorDown);
                        }
                    });
                } else {
                    // No active site, so there is nothing to close or publish before exiting.
                    exitAction.run();
                }
            }
        };
        
        // Close any open pages.  The close page callback
        // will be executed when all pages have actually
        // been closed.
        Page pages[] = appFrame.getOpenPages();
        // With open pages, afterSaveAction runs only from the close callback; window must be a
        // SiteBuilderPageWindow for the cast.
        if(pages != null) {
            CloseSiteAction closeSiteAction = (CloseSiteAction)Util.getAction(window,"closeSite");
            CloseSiteAction.closeAllPages((SiteBuilderPageWindow)window,afterSaveAction, waitCursorDown);
        
        } else {
            // No open pages so run close callback
            // without delay.
            afterSaveAction.run();
        }
    }
}
