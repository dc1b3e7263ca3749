/*
 * Saves a navbar page to a file the user picks inside the open site. actionPerformed and
 * saveNavbarPageAs both show a file dialog that opens in the site's navbar folder, turn the chosen
 * file into a path relative to the site root, and pass it to saveNavbarAs. saveNavbarAs finds or
 * creates the navbar asset at that path and publishes on a new thread, with the same retry loop as
 * the plain save. actionPerformed also decides whether updates are queued, and it removes another
 * open page that shows the chosen file once the save succeeds. A file outside the site gives a
 * null relative path, and then only failedAction runs.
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

    public static boolean saveNavbarAs(final SiteBuilderPageWindow window,
            final String relativePath, final NavbarPage page,
            final boolean queueUpdates, final Runnable afterAction,
            final Runnable failedAction) {
        // The value is fixed at true and returned as soon as the thread starts, so it says nothing
        // about whether the write succeeded.
        final boolean result = true;
        window.waitCursorUp();

        new Thread() {
            public void run() {
                Writer out = null;
                Site site = ApplicationFrame.getInstance().getActiveSite();
                File path = null;

                try {
                    boolean retry = false;

                    do {
                        retry = false;

                        try {
                            // A null relative path (a file outside the site) writes nothing, shows
                            // no dialog and only runs failedAction.
                            if (relativePath != null) {
                                // An asset already at the path is reused; otherwise a new navbar
                                // asset is created there.
                                Asset asset = site.getAsset(relativePath);
                                site.getAsset(relativePath);

                                if (asset == null) {
                                    asset = site.createNavbarAsset(relativePath);
                                }

                                path = asset.getLocalPath();
                                out = new FileWriter(path);

                                // The asset is cast to NavbarAsset. Any other asset type throws a
                                // ClassCastException, which the generic catch below reports
                                // without running failedAction.
                                PublishContext context = PublishContext.createLocalContext();
                                ((NavbarAsset) asset).publish(context,
                                        NavbarFrame.getInstance(), page, out,
                                        queueUpdates);

                            // This looks up the active site again rather than using the site
                            // captured at the start of the thread.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    ApplicationFrame.getInstance().getActiveSite().setModified(true);
                                    page.setModified(false);
                                }
                            });

                            // afterAction runs on the worker thread before the writer is closed in
                            // the finally block.
                            if (afterAction != null) {
                                afterAction.run();
                            }
                            } else if (failedAction != null) {
                                failedAction.run();
                            }
                        } catch (IOException e) {
                            // path has been set before any IOException can come from FileWriter or
                            // publish, so the message can name the file.
                            retry = SavePageAction.reportSaveException(
                                    Util.getActiveWindow(), path.toString(), e);

                            if (!retry && (failedAction != null)) {
                                failedAction.run();
                            }
                        } catch (Exception e) {
                            Util.reportException(e);
                        } finally {
                            // Each pass closes its own writer before any retry opens a new one.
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
                    Util.reportException(e);
                } finally {
                    // The cursor is lowered only after the whole retry loop has finished.
                    window.waitCursorDown();

                    if (out != null) {
                        try {
                            out.close(); // whether this
                                                     // completes or not, out
                                                     // gets closed
                        } catch (IOException e2) {
                            Util.reportException(e2);
                        }
                    }
                }
            }
        }.start();
        return result;
    }
    
    /**
     * Entry point for SaveNavbarAction when a page has no file. It always queues updates and adds
     * no cleanup of other open pages.
     */
    public void saveNavbarPageAs(final SiteBuilderPageWindow window,
            final NavbarPage page, final Runnable afterAction, final Runnable failedAction) {
        try {
            File path = showSaveNavbarAsDialog();

            if (path != null) {
                // Both sides are made canonical so the prefix test compares resolved paths. For
                // example, a site at /home/u/site and a chosen file /home/u/site/navbars/top.nav
                // leave the remainder /navbars/top.nav.
                path = path.getCanonicalFile();

                String relativePath = null;
                final Site site = ApplicationFrame.getInstance().getActiveSite();
                final File sitePath = site.getLocalPath().getCanonicalFile();

                // The trailing separator keeps a sibling folder such as /home/u/site2 from
                // matching /home/u/site. Choosing the site folder itself also leaves relativePath
                // null.
                if (path.getPath().startsWith(sitePath + File.separator)) {
                    relativePath = Util.changestr(File.separator, path.getPath().substring(sitePath.getPath().length()), "/");
                }

                saveNavbarAs(window, relativePath, page, true, afterAction, failedAction);
            }
        } catch (Exception e) {
            Util.reportException(e);
        }
    }

    public void actionPerformed(ActionEvent e) {

        try {
            File path = showSaveNavbarAsDialog();

            if (path != null) {
                path = path.getCanonicalFile();

                String relativePath = null;
                final Site site = ApplicationFrame.getInstance().getActiveSite();
                final File sitePath = site.getLocalPath().getCanonicalFile();

                if (path.getPath().startsWith(sitePath + File.separator)) {
                    relativePath = Util.changestr(File.separator, path.getPath()
                            .substring(sitePath.getPath().length()), "/");
                }

                // As in the plain save, the editor type is set to 1 before writing.
                final NavbarPage page = (NavbarPage) getActivePage();
                page.setEditorType(1);

                boolean queueUpdates = false;
                // Updates are queued only when an asset already exists at the chosen path.
                NavbarAsset asset = (NavbarAsset) site.getAsset(relativePath);

                if (asset != null) {
                    queueUpdates = true;
                }

                Runnable afterAction = null;

                if (asset != null) {
                    // When the target file is already open in a different navbar page, that page
                    // is closed after a successful save. Util.invokeAndWait is used because
                    // afterAction runs on the save thread.
                    final NavbarPage oldPage = asset.getOpenedNavbarPage();

                    if (oldPage != page) {
                        afterAction = new Runnable() {
                            public void run() {
                                Util.invokeAndWait(new Runnable() {
                                    public void run() {
                                        NavbarFrame.getInstance().removePage(oldPage);
                                    }
                                });
                            }
                        };
                    }
                }

                // No failedAction is passed, so a declined retry or a file outside the site ends
                // silently here.
                saveNavbarAs(getWindow(), relativePath, page, queueUpdates, afterAction, null);
            }
        } catch (Exception ex) {
            Util.reportException(ex);
        }
    }

    /**
     * The dialog opens in the site's navbar folder; the chosen file, or null, is returned
     * unchanged.
     */
    private File showSaveNavbarAsDialog() {
        Site site = ApplicationFrame.getInstance().getActiveSite();
        File path = site.getLocalPath();
        NavbarAsset navbarAsset = ((NavbarPage) getActivePage()).getNavbarAsset();
        path = new File(path, Site.NAVBAR_PATH);

        return SaveNavbarAsDialog.show(path);
    }
}
