/*
 * Deletes the local files and folders selected in an asset window after the user confirms how many
 * items will be affected. actionPerformed counts the selection with count, asks once, then calls
 * delete on each asset. delete only queues removals on the active Site, and the single
 * performQueuedUpdates call at the end applies the whole batch. Folders are walked depth first, so
 * their contents are queued before the folder itself.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;

/**
 *
 * Action to delete a list of selected files
 *
 *
 */
public class DeleteLocalAssetAction extends AbstractAction {

    public DeleteLocalAssetAction(SiteBuilderWindow window, String name) {
        super(window, name);
        // This check lets actionPerformed cast window to SiteBuilderAssetWindow without testing it
        // again.
        if (!(window instanceof SiteBuilderAssetWindow)) {
            throw new IllegalArgumentException("window must be a SiteBuilderAssetWindow");
        }
    }


    private void delete(Asset a) {
        ApplicationFrame af = ApplicationFrame.getInstance();
        Site s = af.getActiveSite();
        // Recursive: for a LocalDirectoryAsset, each child File is looked up through
        // Site.getLocalAsset and deleted before the folder itself is queued. Assets of neither
        // kind are ignored.
        if (a instanceof LocalDirectoryAsset) {
            File[] files = a.getLocalPath().listFiles();
            // listFiles returns null when the path is not a readable directory, and in that case
            // only the folder itself is queued.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    delete(s.getLocalAsset(files[i]));
                }
            }
            s.queueDelete((LocalAsset) a);
        } else if (a instanceof LocalAsset) {
            // Only the site's root index page, relative path "/index.html", gets this extra
            // warning; an index.html in a subfolder does not.
            if (((LocalAsset) a).getRelativePath().equals("/index.html")) {
                int result = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                                           Util.msg("delete.index.warning"), Util.msg("warning"),
                                                           JOptionPane.OK_CANCEL_OPTION,
                                                           JOptionPane.WARNING_MESSAGE);
                // YES_OPTION has the same value as OK_OPTION, so OK continues. Cancel or closing
                // the dialog skips only this file.
                if (result != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // The path leaves the recent-file history before its delete is queued.
            af.removeFromRecentFileHistory(a.getLocalPath());
            s.queueDelete((LocalAsset) a);
        }
    }


    private int count(File[] files) {

        // Counts every entry under the given files: each file and folder once, plus everything
        // nested inside. A null array, as listFiles gives for a non-directory, counts zero.
        int result = 0;
        if (files == null) {
            return result;
        }

        for (int i = 0; i < files.length; i++) {
            result++;
            if (files[i].isDirectory()) {
                result += count(files[i].listFiles());
            }
        }
        return result;
    }


    private int count(Asset[] assets) {

        // Example: one file plus a folder holding two files and a subfolder with one file gives 1
        // + 1 + (3 + 1) = 6, the number shown in the warning.
        int result = 0;

        for (int i = 0; i < assets.length; i++) {
            result++;
            if (assets[i] instanceof LocalDirectoryAsset) {
                result += count(assets[i].getLocalPath().listFiles());
            }
        }
        return result;
    }


    public void actionPerformed(ActionEvent e) {

        Asset[] assets = ((SiteBuilderAssetWindow)window).getSelectedAssets();
        final Site s = ApplicationFrame.getInstance().getActiveSite();

        // A null selection does nothing. The count is taken before anything is queued.
        if (assets != null) {
            int result = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
                                                       Util.msg("delete.warning.message", new Object[] {new Integer(count(assets))}),
                                                       Util.msg("delete.warning.title"),
                                                       JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.YES_OPTION) {
                for (int i = 0; i < assets.length; i++) {
                    delete(assets[i]);
                }
                // Runs once after the loop, so all queued deletes are applied together.
                s.performQueuedUpdates(Util.getActiveWindow());
            }
        }
    }
}
