package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OverlapException;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.PageAsset;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Writes the changes to the page back to the HTML file on disk.
 */
public class SavePageAction
    extends AbstractPageAction {

    /**
     * Initialize a new save page action.
     */
    public SavePageAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    /**
     * Creates a thumbnail image of the given page and saves it with the
     * page's asset.
     */
    public static void createThumbnail(Page page)
        throws IOException {
        PageAsset asset = page.getPageAsset();

        /* This would cause a NullPointerException if the asset was not
           specified. */
        if (asset != null) {
            asset.saveThumbnail(page.createThumbnail());
        }
    }

    /**
     * Saves the page in its corresponding HTML file.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        savePage(getWindow(), getActivePage(), null, null);
    }

    /**
     * Saves the given page to the given HTML file.
     *
     * @param page          the page to save
     * @param afterAction    optional action to perform after save completes
     * @param failedAction  optional action to perform if save fails or is
     *                      cancelled
     */
    public static void savePage(SiteBuilderPageWindow window,
                         final Page page,
                         final Runnable afterAction,
                         final Runnable failedAction) {
        // Lowered once: either in the worker's finally block or in the Save As branch's finally
        // block.
        window.waitCursorUp();

        /* Determine if the page has ever been saved.  If so, we simply write
           the data back to the HTML file.  Otherwise, we chain to "Save
           Page As" to allow the user to select a target HTML file. */
        final PageAsset asset = page.getPageAsset();
        if (asset != null) {
            /* Save the page in a background thread. */
            (new Thread() {
                // Runs on a background thread. The loop repeats while the user picks retry in the
                // IOException dialog.
                public void run() {
                    boolean saveAgain = false;
                    try {
                        do {
                            // Reset on each pass, so only a new IOException followed by a retry
                            // choice loops again.
                            saveAgain = false;

                            File localFile = asset.getLocalPath();
                            Writer writer = null;
                            try {
                                PublishContext context = PublishContext.createLocalContext();

                                /* Build Destination Text. */
                                StringWriter stringWriter = new StringWriter();
                                // The page is rendered into memory first. A publishing error such
                                // as OverlapException therefore happens before FileWriter
                                // truncates the file on disk.
                                PublishingEngine.publishPage(context, page, stringWriter);

                                writer = new FileWriter(localFile);
                                writer.write(stringWriter.toString());

                                /* Update modification state. */
                                ApplicationFrame.getInstance().getActiveSite().setModified(true);
                                createThumbnail(page);

                                // The page's modified flag is cleared on the event thread.
                                SwingUtilities.invokeLater(
                                    new Runnable() {
                                        public void run() {
                                            ApplicationFrame.getInstance().getActiveSite().setModified(true);
                                            page.setModified(false);
                                        }
                                    });

                                if (afterAction != null) {
                                    // afterAction runs on this worker thread and may start before
                                    // the queued runnable above.
                                    afterAction.run();
                                }
                            } catch (OverlapException ex) {
                                // Overlaps are reported and not retried.
                                page.reportOverlapException(ex);
                                if (failedAction != null) {
                                    failedAction.run();
                                }
                            } catch (IOException ex) {
                                // The user's choice decides whether to retry. On cancel,
                                // failedAction runs once.
                                saveAgain =
                                    SavePageAction.reportSaveException(
                                        (Component)window,
                                        asset.getDisplayPath(),
                                        ex);
                                if (!saveAgain) {
                                    if (failedAction != null) {
                                        failedAction.run();
                                    }
                                }
                            } finally {
                                // The writer is closed on every pass, before a retry reopens the
                                // file.
                                try {
                                    if (writer != null) {
                                        writer.close();
                                    }
                                } catch (IOException ex) {
                                    Util.reportException(ex);
                                }
                            }
                        } while (saveAgain);
                    } catch (Exception e) {
                        // Any other exception ends the loop without running failedAction. This
                        // includes exceptions thrown by afterAction or failedAction.
                        Util.reportException(e);
                    } finally {
                        window.waitCursorDown();
                    }
                }
            }).start();
        } else {
            // No asset means the page was never saved, so Save As handles it. The cursor is
            // lowered even if that call throws.
            try {
                ((SavePageAsAction)Util.getAction(window, "savePageAs")).savePageAs(window, page, afterAction, failedAction);
            } finally {
                window.waitCursorDown();
            }
        }
    }

    /**
     * Shows a dialog notifying the user that the given page could not be saved
     * due to the IO exception.  If a retry can be safely made, a button is
     * shown allowing the user to attempt another save.
     */
    public static boolean reportSaveException(Component parent, String fileName, IOException ex) {
        // Retry is offered by default.
        return reportSaveException(parent, fileName, ex, true);
    }

    /**
     * Shows a dialog notifying the user that the given page could not be saved
     * due to the IO exception.  If a retry can be safely made, a button is
     * shown allowing the user to attempt another save.
     *
     * @param allowRetry            true to allow retries, false to not
     *
     * @return true to retry the save, false to abort.
     */
    public static boolean reportSaveException(Component parent, String fileName, IOException ex, boolean allowRetry) {
        System.out.println("*** save exception:");
        ex.printStackTrace();

        String msg = "";

        // Selects the message key variant. For example, a full disk with retries allowed uses
        // "save.error.disk.full.retry".
        String indexName = (allowRetry) ? ".retry" : "";

        // The cause is recognized only by these substrings of the exception text. Anything else
        // gets the generic message.
        if (ex.toString().indexOf("not enough space") != -1) {
            msg = Util.msg("save.error.disk.full" + indexName, new Object[] { fileName });
        } else if (ex.toString().indexOf("Access is denied") != -1) {
            msg = Util.msg("save.error.read.only" + indexName, new Object[] { fileName });
        } else {
            msg = Util.msg("save.error.generic" + indexName, new Object[] { fileName });
        }

        if (allowRetry) {
            Object buttons[] = { Util.msg("retry"), Util.msg("cancel") };
            int rval = JOptionPane.showOptionDialog(parent, msg,
                Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE, null, buttons, Util.msg("retry"));

            // showOptionDialog returns the index of the chosen button. Retry is 0, which equals
            // YES_OPTION. Cancel (1) and closing the dialog (-1) both count as abort.
            return (rval == JOptionPane.YES_OPTION);
        } else {
            JOptionPane.showMessageDialog(parent, msg, Util.msg("warning"),
                JOptionPane.WARNING_MESSAGE);

            return false;
        }
    }
}
