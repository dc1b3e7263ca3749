/*
 * Saves the active navbar page to the file it already has, or hands it to the save-as flow when it
 * has none. actionPerformed asks the user to confirm overwriting and then calls saveNavbarPage,
 * whose short form passes null callbacks to the full form. The full form raises the wait cursor
 * and writes the navbar on a new thread, repeating the write while the save-error dialog returns
 * retry. The site and page modified flags are set back on the event thread, and the wait cursor is
 * lowered in a finally block.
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

    public void actionPerformed(ActionEvent ae) {
        NavbarPage page = (NavbarPage) NavbarFrame.getInstance().getActiveNavbar();
        // The editor type is set before the confirmation, so it stays changed even if the user
        // answers No.
        page.setEditorType(1);

        if (page.getNavbarAsset() != null) {
            int result = JOptionPane.showConfirmDialog(
                    Util.getActiveWindow(), Util.msg("navbar.confirm.update",
                            new Object[]{page.getNavbarAsset().getName()}),
                    Util.msg("warning"), JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            // JOptionPane.YES_OPTION is 0, so only Yes continues; No and closing the dialog (-1)
            // return without saving.
            if (result != 0) {
                return;
            }
        }

        saveNavbarPage((SiteBuilderPageWindow) window, page, true);
    }

    public static void saveNavbarPage(final SiteBuilderPageWindow window,
            final NavbarPage page, final boolean queueUpdates) {
        // Convenience form with no success or failure callback.
        saveNavbarPage(window, page, queueUpdates, null, null);
    }

    public static void saveNavbarPage(final SiteBuilderPageWindow window,
            final NavbarPage page, final boolean queueUpdates,
            final Runnable afterAction, final Runnable failedAction) {
        // Each branch below lowers the cursor again: the worker thread does it when its loop ends,
        // and the save-as branch does it right after its call returns.
        window.waitCursorUp();
        final NavbarAsset navbar = page.getNavbarAsset();

        page.deselectAll();
        final Site site = ApplicationFrame.getInstance().getActiveSite();

        if (navbar != null) {
            // The write runs off the event thread, so the page, site and callbacks are captured as
            // finals.
            new Thread() {
                public void run() {
                    try {
                        boolean retry = false;

                        // A pass repeats only when reportSaveException returns true; each pass
                        // reopens the file from scratch.
                        do {
                            retry = false;
                            File path = navbar.getLocalPath();
                            Writer out = null;

                            try {
                                PublishContext context = PublishContext.createLocalContext();
                                // Creates the parent folder first, since FileWriter throws a
                                // FileNotFoundException when the folder is missing.
                                context.ensurePathExists(navbar.getBestPath().getParent());
                                out = new FileWriter(path);
                                navbar.publish(context, NavbarFrame.getInstance(), page, out, queueUpdates);
                                // The modified flags are changed on the event thread, so they may
                                // still be unchanged when afterAction runs below.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        site.setModified(true);
                                        page.setModified(false);
                                    }
                                });

                                // afterAction runs on this worker thread, right after publish and
                                // before the writer is closed in the finally block.
                                if (afterAction != null) {
                                    afterAction.run();
                                }
                            } catch (IOException e) {
                                retry = SavePageAction.reportSaveException(
                                        Util.getActiveWindow(),
                                        navbar.getDisplayPath(), e);

                                // failedAction runs only when the user declines to retry; a retry
                                // loops again without calling it.
                                if (!retry && (failedAction != null)) {
                                    failedAction.run();
                                }
                            } finally {
                                // The writer is closed on every pass, and a failed close is only
                                // reported, never retried.
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e2) {
                                    Util.reportException(e2);
                                }
                            }
                        } while (retry);
                    } catch (Exception e) {
                        // Any non-IO exception ends the loop and is reported; neither callback
                        // runs in that case.
                        Util.reportException(e);
                    } finally {
                        window.waitCursorDown();
                    }
                }
            }.start();
        } else {
            // With no file yet, the page goes to the action registered as "saveNavbarAs", which
            // shows the file dialog.
            try {
                ((SaveNavbarAsAction) Util.getAction(window, "saveNavbarAs"))
                        .saveNavbarPageAs(window, page, afterAction, failedAction);
            } finally {
                window.waitCursorDown();
            }
        }
    }
}
