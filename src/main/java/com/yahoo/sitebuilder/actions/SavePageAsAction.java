/*
 * Saves a page under a file name the user picks. After the shared font warning, the page is made
 * active under a wait cursor. A SaveAs thread then asks for the file, maps it to a site asset when
 * it lies inside the site folder, publishes the page into memory and writes it. The Retry loop and
 * follow-up steps match SavePageAction. afterAction runs after a successful write. cancelAction
 * runs when the dialog is cancelled, when the target asset is open in another page, when
 * publishing overlaps, or when the user declines to retry.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OverlapException;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.SaveAsDialog;
import com.yahoo.sitebuilder.messaging.MessagePage;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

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
 * The "Save page as" action.
 *
 */
public class SavePageAsAction extends AbstractPageAction {

    public SavePageAsAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        savePageAs(getWindow(), getActivePage(), null, null);
    }
    public void savePageAs(final SiteBuilderPageWindow window, final Page page, Runnable afterAction, Runnable cancelAction) {
        // A cancelled font warning returns before the cursor is raised and without running
        // cancelAction.
        if (!SavePageAction.showFontWarning(page))
            return;

        final Runnable nextJob = afterAction;
        // The cursor and active-page change run through Util.invokeAndWait before the worker
        // thread is started.
        Util.invokeAndWait(new Runnable() {
            public void run() {
                window.waitCursorUp();
                window.setActivePage(page);
            }
        });
        page.getPageAsset();
        // The autosave asset is captured before the page may be attached to a new asset. It is
        // deleted after a successful write.
        final PageAsset currentPasset = page.getAutosavePageAsset();
        new Thread(ApplicationFrame.THREAD_GROUP, "SaveAs") {
            public void run() {
                Writer out = null;
                try {
                    File newFile = showSavePageAsDialog(page);
                    if (newFile != null) {
                        try {
                            // If canonicalizing fails, the trace is printed and the path is used
                            // as given.
                            newFile = newFile.getCanonicalFile();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                        String newURL = null;
                        Site site = ApplicationFrame.getInstance().getActiveSite();
                        File sitePath = site.getLocalPath().getCanonicalFile();
                        // Appending the separator stops a sibling folder from matching. With the
                        // site at C:\sites\my, C:\sites\my2\a.html gives no URL, while
                        // C:\sites\my\about\team.html passes \about\team.html to Util.changestr
                        // with File.separator and "/". For files outside the site newURL stays
                        // null, so no asset is looked up or created and only the file is written.
                        if (newFile.getPath().startsWith(sitePath + File.separator))
                            newURL = Util.changestr(File.separator, newFile.getPath().substring(
                                    sitePath.getPath().length()), "/");
                        boolean retry;
                        do {
                            retry = false;
                            try {
                                if (newURL != null) {
                                    // The asset is looked up again on each retry, and a missing
                                    // asset is created.
                                    Asset newAsset = site.getAsset(newURL);
                                    if (newAsset == null)
                                        newAsset = site.createPageAsset(newURL);
                                    if (newAsset instanceof PageAsset) {
                                        // Another open page already holds this asset. break leaves
                                        // the loop after the finally runs: nothing is written and
                                        // cancelAction is run.
                                        if (page.getPageAsset() != newAsset &&
                                                ((PageAsset)newAsset).isOpen()) {
                                            JOptionPane.showMessageDialog(Util.getActiveWindow(), Util
                                                    .msg("save.as.file.already.open", new Object[] {
                                                        Util.getDisplayPath(newFile)
                                                    }), Util.msg("warning"),
                                                    JOptionPane.WARNING_MESSAGE);
                                            if (cancelAction != null)
                                                cancelAction.run();
                                            break;
                                        }
                                    // An existing asset that is not a PageAsset leaves the page's
                                    // asset unchanged, but the file is still written.
                                    page.setPageAsset((PageAsset)newAsset);
                                    }
                                }
                                StringWriter buffer = new StringWriter();
                                PublishContext context = PublishContext.createLocalContext();
                                // Publishing into memory first means the FileWriter, which
                                // truncates the file, is opened only once the page text is
                                // complete.
                                PublishingEngine.publishPage(context, page, buffer);        
                                out = new FileWriter(newFile);
                                out.write(buffer.toString());
                                out.close();
                                // the autosave copy is no longer needed
                                SavePageAction.deleteAutosavePageAsset(currentPasset);
                                Preferences.addFileToArray(Preferences.KEY_RECENT_PAGES, 5, newFile);
                                ApplicationFrame.getInstance().updateRecentFilesMenu();
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        ApplicationFrame.getInstance().getActiveSite().setModified(true);
                                        page.setModified(false);
								    }
                                });
                                SavePageAction.createThumbnail(page);
                                // nextJob is afterAction, run on this thread after the write.
                                if (nextJob != null)
                                    nextJob.run();
                            }
                            catch (OverlapException ex) {
                                // Nothing has been written when publishing overlaps.
                                page.reportOverlapException(ex);
                                if (cancelAction != null)
                                    cancelAction.run();
                            }
                            catch (IOException ex) {
                                // Retry repeats the whole pass, asset lookup included. Cancel runs
                                // cancelAction.
                                retry = SavePageAction.reportSaveException((Component) window, newFile
                                        .toString(), ex);
                                if (!retry && cancelAction != null)
                                    cancelAction.run();
                            }
                            finally {
                                try {
                                    if (out != null)
                                        out.close();
                                }
                                catch (IOException ex) {
                                    Util.reportException(ex);
                                }
                            }
                        }
                        while (retry);
                    }
                    else {
                        // the dialog was cancelled
                        if (cancelAction != null)
                            cancelAction.run();
                    }
                }
                catch (Exception ex) {
                    Util.reportException(ex);
                }
                finally {
                    // The cursor is lowered on every path, including cancel and failure.
                    window.waitCursorDown();
                    if (out != null)
                        try {
                            out.close();
                        }
                        catch (IOException ex) {
                            Util.reportException(ex);
                        }
                }
            }
        }.start();
    }
    private File showSavePageAsDialog(Page page) {
        // The dialog starts at the page's current file. It starts at the site folder when the page
        // has no asset or the asset has no local path.
        Site site = ApplicationFrame.getInstance().getActiveSite();
        File initialFile = site.getLocalPath();
        PageAsset passet = page.getPageAsset();
        if (passet != null) {
            File f = passet.getLocalPath();
            if (f != null)
                initialFile = f;
        }
        else if (!(page instanceof MessagePage) && site.getAsset("/index.html") == null) {
            // offer to save the page as the site's index.html
            File indexFile = new File(initialFile, "index.html");
            // Asked only for a new page that is not a MessagePage when the site has no
            // /index.html. Yes returns index.html in the site folder without showing the file
            // dialog, No falls through to the dialog, and Cancel or closing returns null.
            int answer = JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(), Util.msg("save.as.no.index"), Util.msg("save.as"), JOptionPane.YES_NO_CANCEL_OPTION);
            // OK_OPTION and YES_OPTION are both 0, so this test checks for the Yes answer.
            if (answer == JOptionPane.OK_OPTION)
            return indexFile;
            else if (answer != JOptionPane.NO_OPTION)
                return null;
        }
        // A MessagePage gets the messages filter; every other page gets the HTML filter.
        return SaveAsDialog.show(initialFile, Util.msg("save.as"), null, Util
                .msg("save"), page instanceof MessagePage ? SaveAsDialog.MESSAGES_ONLY
                : SaveAsDialog.HTML_ONLY);
    }
}
