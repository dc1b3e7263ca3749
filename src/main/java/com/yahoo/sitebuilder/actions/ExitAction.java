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

/**
 * <code>ExitAction</code> exits <code>SiteBuilder</code> application, closing
 * the open pages and the active site first.
 */
public class ExitAction extends AbstractAction {

    /** Creates a new instance of ExitAction */
    public ExitAction(SiteBuilderWindow sbw, String key) {
        super(sbw, key);
    }


    public void actionPerformed(ActionEvent e) {

        // Get ApplicationFrame instance
        final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();

        // Every path that abandons the exit must lower this wait cursor again.
        applicationFrame.waitCursorUp();

        // This Runnable will set the mouse pointer to normal. It's used
        // to reset the mouse cursor if it's decided that this action
        // shouldn't occur.
        final Runnable waitCursorDown = new Runnable() {
            public void run() {
                applicationFrame.waitCursorDown();
            }
        };

        // Save file preferences
        applicationFrame.saveFilePreferences();

        // This Runnable closes the active site and exits. If the site is
        // modified, a modal dialog asks whether to publish first; cancelling
        // sets the mouse pointer back to normal.
        final Runnable afterAction = new Runnable() {
            public void run() {
                final Site site = applicationFrame.getActiveSite();

                // This Runnable will close the entire application by exiting to
                // the shell, and doesn't return.
                final Runnable exitAction = new Runnable() {
                    // Saves window preferences and flushes them before System.exit, because
                    // nothing runs after that call.
                    public void run() {
                        // Save window preferences
                        applicationFrame.saveWindowPreferences();

                        // Flush Preferences to ensure save happens now
                        Preferences.flush();

                        // Exit application, returning value 0 to system
                        System.exit(0);
                    }
                };

                // The site is marked unmodified inside closeAction, so closing the site does not
                // ask about publishing a second time.
                final Runnable closeAction = new Runnable() {
                    public void run() {
                        Util.invokeAndWait(new Runnable() {
                            public void run() {
                                // Mark the site unmodified so closing it does not prompt again
                                site.setModified(false);
                                ((CloseSiteAction)Util.getAction(applicationFrame, "closeSite")).closeSite(false, exitAction, waitCursorDown);
                            }
                        });
                    }
                };

                if (site != null) {
                    if (site.isModified()) {
                        OptionPaneButton btnYes = new OptionPaneButton(Util.msg("site.modified.publish"));
                        Object[] options = {
                            btnYes,
                            new OptionPaneButton(Util.msg("site.modified.no.publish")),
                            new OptionPaneButton(Util.msg("cancel.mnemonic")),
                            new OptionPaneHelpButton("context.exit.publish.now.dialog")};
                        // Returns the index of the chosen button: 0 publish, 1 don't publish, 2
                        // cancel, 3 help, or -1 if the dialog is closed. Index 0 equals YES_OPTION
                        // and index 1 equals NO_OPTION.
                        int confirmation = JOptionPane.showOptionDialog(
                                                     applicationFrame,
                                                     Util.msg("site.modified.message"),
                                                     Util.msg("site.modified.title"),
                                                     JOptionPane.OK_CANCEL_OPTION,
                                                     JOptionPane.QUESTION_MESSAGE,
                                                     null, // icon
                                                     options,
                                                     btnYes);
                        if (confirmation == JOptionPane.YES_OPTION) {
                            // closeAction runs after publishing
                            ((PublishAction)Util.getAction(ApplicationFrame.getInstance(),
                                                           "publish")).publishSite(closeAction);
                            // publishSite runs closeAction after publishing, so this path must not
                            // close the site itself.
                            return;
                        }
                        // Cancel, help, or closing the dialog (-1) abandons the exit and restores
                        // the cursor.
                        if (confirmation != JOptionPane.NO_OPTION) {
                            applicationFrame.waitCursorDown();
                            return;
                        }
                    }
                    // Reached when the site is unmodified or the user chose not to publish.
                    SwingUtilities.invokeLater(closeAction);

                } else {
                    // With no active site there is nothing to close, so the application exits
                    // immediately.
                    exitAction.run();
                }
            }
        };

        // Determine if there are any open pages. Yes? Then close all pages
        // and THEN call afterAction.
        Page[] open = applicationFrame.getOpenPages();
        // Only null skips page closing; an empty array still goes through closeAllPages. The cast
        // requires this action's window to be a SiteBuilderPageWindow.
        if (open != null) {
            CloseAllPagesAction.closeAllPages((SiteBuilderPageWindow) this.window, afterAction, waitCursorDown);
        } else {
            afterAction.run();
        }

    }
}
