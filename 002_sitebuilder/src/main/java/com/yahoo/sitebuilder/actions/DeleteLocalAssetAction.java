/*
 * Deletes the assets selected in an asset window once the user confirms a dialog showing how many
 * assets are affected. Each selected asset, and the whole contents of each selected local folder,
 * is queued on the active site. The queued deletes take effect only when performQueuedUpdates runs
 * after everything has been queued.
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

public class DeleteLocalAssetAction extends AbstractAction {
    public DeleteLocalAssetAction(SiteBuilderWindow window, String name) {
        super(window, name);
        // Both count and actionPerformed rely on this check when they cast window to
        // SiteBuilderAssetWindow.
        if (!(window instanceof SiteBuilderAssetWindow)) {
            throw new IllegalArgumentException("window must be a " +
                    "SiteBuilderAssetWindow");
        }
    }
    
    /**
     * Delete an asset, including the entire contents of local directory assets.
     * 
     * @param asset the asset to delete
     */
    private void delete(Asset asset) {
        Site site = ApplicationFrame.getInstance().getActiveSite();
        // Recursion queues a folder's contents before the folder itself. Assets that are not
        // LocalAsset instances are ignored.
        if (asset instanceof LocalDirectoryAsset) {
            File directory = asset.getLocalPath();
            // listFiles returns null when the path cannot be listed; in that case only the
            // directory itself is queued.
            File[] files = directory.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Each child file is turned into an asset through the site before it is
                    // deleted recursively.
                    delete(site.getLocalAsset(files[i]));
                }                
            }
            site.queueDelete((LocalAsset)asset);
        } else if (asset instanceof LocalAsset) {
            site.queueDelete((LocalAsset)asset);
        }
    }
    
    /**
     * Count how many assets are in the provided array of files - including
     * the files in folders.
     */
    private int count(File[] files) {
        int result = 0;
        
        // A null listing counts as zero, so an unreadable folder adds nothing beyond itself.
        if (files == null) return result;
        for (int i = 0; i < files.length; i++) {
            ++result;
            if (files[i].isDirectory()) {
                result += count(files[i].listFiles());
            }
        }
        return result;
    }

    /**
     * Count how many assets are in the provided array of files - including
     * the files in folders.
     */
    private int count(Asset[] files) {
       int result = 0;
       
       for (int i = 0; i < files.length; i++) {
           ++result;
           if (files[i] instanceof LocalDirectoryAsset) {
               // Example: selecting one folder that holds files a and b plus a subfolder
               // containing c counts 1 + (1 + 1 + (1 + 1)) = 5.
               result += count(files[i].getLocalPath().listFiles());
           }
       }
       return result;
    }
    
    public void actionPerformed(ActionEvent event) {
        Asset[] selectedAssets = 
            ((SiteBuilderAssetWindow) window).getSelectedAssets();      
        Site site = ApplicationFrame.getInstance().getActiveSite();
        // A null selection does nothing. An empty selection still shows the dialog with a count of
        // 0.
        if (selectedAssets != null) {
            int result = JOptionPane.showConfirmDialog(
                Util.getActiveWindow(),  
                Util.msg("delete.warning.message", new Object[] {
                        new Integer(count(selectedAssets)) }),  
                Util.msg("delete.warning.title"),  
                JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION) {
                for (int i = 0; i < selectedAssets.length; i++) {
                    delete(selectedAssets[i]);
                }
                // Runs only after OK, once every selected asset has been queued.
                site.performQueuedUpdates(Util.getActiveWindow());
        }           
        }
    }
}
