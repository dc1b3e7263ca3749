/*
 * Saves the navbar page being edited back to its navbar asset file. actionPerformed switches the
 * page to the builder editor type and, when the page already has an asset, asks the user to
 * confirm the overwrite before calling saveNavbarPage. saveNavbarPage writes the file on a
 * background thread, using a retry loop driven by SavePageAction.reportSaveException. Pages with
 * no asset are handed to the saveNavbarAs action instead. The window's wait cursor is raised on
 * entry and lowered on both paths.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractPageAction;
import com.yahoo.sitebuilder.actions.SavePageAction;
import com.yahoo.sitebuilder.navbar.NavbarFrame;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SaveNavbarAction extends AbstractPageAction {

    public SaveNavbarAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void actionPerformed(ActionEvent actionEvent) {
        NavbarFrame navbarFrame = NavbarFrame.getInstance();
        NavbarPage page = navbarFrame.getActiveNavbar();
        // The editor type is set before the confirmation, so it stays changed even when the user
        // declines.
        page.setEditorType(NavbarPage.NAVBAR_BUILDER_EDITOR);
        if (page.getNavbarAsset() != null) {
           int answer = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                                      Util.msg("navbar.confirm.update",
                                                               new Object[] { page.getNavbarAsset().getName() }),
                                                      Util.msg("warning"),
                                                      JOptionPane.YES_NO_OPTION,
                                                      JOptionPane.WARNING_MESSAGE);
           // OK_OPTION and YES_OPTION share the value 0, so only a Yes answer continues.
           if (answer != JOptionPane.OK_OPTION)
               return;
        }
        saveNavbarPage((SiteBuilderPageWindow)window, page, true);
    }

    /**
     * Convenience form with no success or failure callbacks.
     */
    public static void saveNavbarPage(SiteBuilderPageWindow window,
                                      NavbarPage page,
                                      boolean queueUpdates) {
        saveNavbarPage(window, page, queueUpdates, null, null);
    }

    /**
     * Both callbacks run on a worker thread, not the Swing event thread. afterAction runs after a
     * successful publish, and failedAction runs once a failure is not retried. Callers that touch
     * Swing re-dispatch themselves, as SetLocationAction does.
     */
    public static void saveNavbarPage(final SiteBuilderPageWindow window,
                                      final NavbarPage page,
                                      final boolean queueUpdates,
                                      final Runnable afterAction,
                                      final Runnable failedAction) {
        window.waitCursorUp();


        final NavbarAsset navbarAsset = page.getNavbarAsset();
        page.deselectAll();
        final Site  site = ApplicationFrame.getInstance().getActiveSite();

        if (navbarAsset != null) {
            new Thread(ApplicationFrame.THREAD_GROUP, "SaveNavbar") {
                    public void run() {
                        try {
                            File path;
                            boolean retry;
                            // Each pass rereads the target path and opens a fresh writer. The loop
                            // repeats only while reportSaveException returns true for the failure.
                            do {
                                retry = false;
                                Writer w = null;
                                path = navbarAsset.getLocalPath();
                                try {
                                    PublishContext ctx =
                                        PublishContext.createLocalContext();

                                    // The parent folder of the asset's best path is ensured before
                                    // the writer opens the file.
                                    ctx.ensurePathExists(navbarAsset.getBestPath().getParent());

                                    w = new FileWriter(path);

                                    navbarAsset.publish(ctx, NavbarFrame.getInstance(), page, w, queueUpdates);
                                    // These flag updates are posted to the event thread, so they
                                    // may run after afterAction has started on this thread.
                                    SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                site.setModified(true);
                                                page.setModified(false);
                                            }
                                        });

                                    if (afterAction != null) {
                                        afterAction.run();
                                    }
                                } catch (IOException ex) {
                                    // reportSaveException receives the asset's display path and
                                    // the exception. failedAction runs only when no retry follows.
                                    retry = SavePageAction.reportSaveException(Util.getActiveWindow(),
                                                                                navbarAsset.getDisplayPath(), ex);
                                    if (! retry) {
                                        if (failedAction != null)
                                            failedAction.run();
                                    }
                                } finally {
                                    // The writer of each attempt is closed here, whether the
                                    // attempt succeeded or not, before any retry opens a new one.
                                    try {
                                        if (w != null) {
                                            w.close();
                                        }
                                    } catch (IOException ex) {
                                        Util.reportException(ex);
                                    }
                                }
                            } while (retry);
                        } catch (Exception ex) {
                            // Any other exception ends the loop without calling failedAction.
                            Util.reportException(ex);
                        } finally {
                            // Runs on every exit from the worker, pairing with waitCursorUp above.
                            window.waitCursorDown();
                        }
                    }
                }.start();
        } else {
            // Without an asset, the page goes through Save As. The action registered under
            // saveNavbarAs on this window must be a SaveNavbarAsAction. That call shows the dialog
            // and starts its own thread with its own wait cursor, so this cursor is lowered here.
            try {
                ((SaveNavbarAsAction)Util.getAction(window, "saveNavbarAs")).
                       saveNavbarPageAs(window, page, afterAction, failedAction);
            } finally {
                window.waitCursorDown();
            }
        }
    }
}
