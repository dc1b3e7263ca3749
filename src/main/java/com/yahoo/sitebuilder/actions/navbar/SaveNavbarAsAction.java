/*
 * Saves a navbar page to a file the user picks, creating a navbar asset when the site has none at
 * that path. actionPerformed and saveNavbarPageAs both show SaveNavbarAsDialog, rebase the chosen
 * file onto the site as a slash-separated asset path, and call saveNavbarAs. saveNavbarAs
 * publishes the page on a background thread with a retry loop driven by
 * SavePageAction.reportSaveException. actionPerformed also switches the page to the builder editor
 * and closes any other open page that edits the target asset once the save completes.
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
import com.yahoo.sitebuilder.navbar.SaveNavbarAsDialog;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.SwingUtilities;

public class SaveNavbarAsAction extends AbstractPageAction {

    public SaveNavbarAsAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Starts the save and returns at once. The result is always true and says nothing about
     * whether writing succeeded. afterAction and failedAction run on the worker thread.
     */
    public static boolean saveNavbarAs(final SiteBuilderPageWindow window,
                                       final String localPath,
                                       final NavbarPage page,
                                       final boolean queueUpdates,
                                       final Runnable afterAction,
                                       final Runnable failedAction) {
        window.waitCursorUp();

        new Thread(ApplicationFrame.THREAD_GROUP, "SaveNavbarAs") {
                public void run() {
                    File path = null;
                    Writer w = null;
                    Site site = ApplicationFrame.getInstance().getActiveSite();
                    try {
                        boolean retry;
                        do {
                            retry = false;
                            try {
                                Asset asset;
                                // Callers here pass null when the chosen file lies outside the
                                // site, and then no asset is looked up or written.
                                if (localPath != null) {
                                    asset = site.getAsset(localPath);
                                    // An existing asset at this path is reused; otherwise a navbar
                                    // asset is created for it.
                                    if (site.getAsset(localPath) == null) {
                                        asset = site.createNavbarAsset(localPath);
                                    }
                                    path = asset.getLocalPath();
                                    w = new FileWriter(path);
                                    PublishContext ctx =
                                        PublishContext.createLocalContext();

                                    ((NavbarAsset)asset).publish(ctx, NavbarFrame.getInstance(), page, w, queueUpdates);
                                }

                                // These updates are queued to the event thread and can run after
                                // afterAction, which follows immediately on this thread.
                                SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            ApplicationFrame.getInstance().getActiveSite().setModified(true);
                                            page.setModified(false);
                                        }
                                    });

                                if (afterAction != null) {
                                    afterAction.run();
                                }
                            } catch (IOException ex) {
                                // reportSaveException decides whether the loop runs again.
                                // failedAction runs only when it does not.
                                retry = SavePageAction.reportSaveException(
                                    Util.getActiveWindow(), path.toString(), ex);
                                if (! retry) {
                                    if (failedAction != null)
                                        failedAction.run();
                                }
                            } catch (Exception ex) {
                                Util.reportException(ex);
                            } finally {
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
                        Util.reportException(ex);
                    } finally {
                        // Lowered once, when the worker finishes, whatever the outcome.
                        window.waitCursorDown();
                        if (w != null) {
                            try {
                                w.close();
                            } catch (IOException ex) {
                                Util.reportException(ex);
                            }
                        }
                    }
                }
            }.start();
        return true;
    }

    /**
     * Save As entry used by SaveNavbarAction for pages that have no asset yet. queueUpdates is
     * always true here, and the caller's callbacks are passed on unchanged.
     */
    public void saveNavbarPageAs(SiteBuilderPageWindow window, NavbarPage page, Runnable afterAction, Runnable failedAction) {
        try {
            File path = showSaveNavbarAsDialog();
            if (path != null) {
                path = path.getCanonicalFile();
                String localPath = null;

                Site site = ApplicationFrame.getInstance().getActiveSite();
                File sitePath = site.getLocalPath().getCanonicalFile();
                // Only files strictly inside the site folder get a local path. The separator
                // suffix keeps a sibling folder such as site2 from matching site.
                if (path.getPath().startsWith(sitePath + File.separator)) {
                    // The substring keeps the leading separator. Site /home/u/site and file
                    // /home/u/site/nav/top.nav give /nav/top.nav once separators become forward
                    // slashes.
                    localPath = path.getPath().substring(sitePath.getPath().length());
                    localPath = Util.changestr(File.separator, localPath, "/");
                }
                saveNavbarAs(window, localPath, page, true, afterAction, failedAction);
            }
        } catch (Exception ex) {
            Util.reportException(ex);
        }
    }

    public void actionPerformed(ActionEvent actionEvent) {
        try {
            File path = showSaveNavbarAsDialog();
            if (path != null) {
                path = path.getCanonicalFile();
                String localPath = null;

                Site site = ApplicationFrame.getInstance().getActiveSite();
                File sitePath = site.getLocalPath().getCanonicalFile();
                if (path.getPath().startsWith(sitePath + File.separator)) {
                    localPath = path.getPath().substring(sitePath.getPath().length());
                    localPath = Util.changestr(File.separator, localPath, "/");
                }

                // The active page is cast to NavbarPage and switched to the builder editor before
                // saving.
                final NavbarPage page = (NavbarPage)getActivePage();

                page.setEditorType(NavbarPage.NAVBAR_BUILDER_EDITOR);
                boolean queueUpdates = false;
                NavbarAsset  asset = (NavbarAsset) site.getAsset(localPath);
                Runnable afterAction = null;
                // queueUpdates is true only when an asset already exists at the target path. A
                // newly created asset is published with it false.
                if(asset != null) queueUpdates = true;
                if (asset != null) {
                    final NavbarPage oldPage = asset.getOpenedNavbarPage();
                    // If a different open page already edits the target asset, that page is
                    // removed from the navbar window once the save succeeds.
                    if (oldPage != null && oldPage != page) {
                        afterAction = new Runnable() {
                                public void run() {
                                    // afterAction runs on the save thread, so the removal is
                                    // dispatched through Util.invokeAndWait.
                                    Util.invokeAndWait(new Runnable() {
                                            public void run() {
                                                NavbarFrame.getInstance().removePage(oldPage);
                                            }
                                        });
                                }
                            };
                    }
                }
                saveNavbarAs(getWindow(), localPath, page, queueUpdates, afterAction, null);
            }
        } catch (Exception ex) {
            Util.reportException(ex);
        }
    }

    /**
     * Opens the save dialog in the site's Site.NAVBAR_PATH folder and returns its choice. Callers
     * treat null as a cancel.
     */
    private File showSaveNavbarAsDialog() {
        Site site = ApplicationFrame.getInstance().getActiveSite();
        File path = site.getLocalPath();
        NavbarPage page = (NavbarPage)getActivePage();
        page.getNavbarAsset();
        path = new File(path, Site.NAVBAR_PATH);
        return SaveNavbarAsDialog.show(path);
    }
}
