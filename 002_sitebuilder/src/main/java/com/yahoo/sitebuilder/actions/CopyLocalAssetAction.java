/*
 * Copies the single asset selected in an asset window to a place the user picks in a save dialog.
 * The chosen destination is accepted when it lies outside the active site, or when the folder that
 * would hold it maps to a local directory. Otherwise a virtual-folder warning is shown and nothing
 * is copied.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.SaveAsDialog;
import com.yahoo.sitebuilder.filemanager.FileManager;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;
import java.io.File;

public class CopyLocalAssetAction extends AbstractSiteAction {
    public CopyLocalAssetAction(SiteBuilderWindow window, String name) {
        super(window, name);
        // The check here is what lets actionPerformed cast the window to SiteBuilderAssetWindow
        // without testing it.
        if (!(window instanceof SiteBuilderAssetWindow)) {
            throw new IllegalArgumentException("window must be a " +
                    "SiteBuilderAssetWindow");
        }
    }
    
    public void actionPerformed(ActionEvent event) {
       Asset[] selectedAssets = 
           ((SiteBuilderAssetWindow) window).getSelectedAssets();
      
       // Only a single selected asset is copied; it is the first
       // (and only) item in the array
       if (selectedAssets.length == 1) { 
           // Assumes the selected asset is a LocalAsset, since only such an asset has a local path
           // to copy from.
           File origin = ((LocalAsset)selectedAssets[0]).getLocalPath();
           boolean isFolder = origin.isDirectory();
           // The suggested destination sits beside the origin in the same parent folder, named by
           // the copy.default.destination message built from the origin's name. The title and
           // approve text are chosen by whether the origin is a folder.
           File target = SaveAsDialog.show(new File(origin.getParentFile(),
                   Util.msg("copy.default.destination", new Object[] {origin.getName()})),
                   isFolder ? Util.msg("copy.dialog.directory.title")
                           : Util.msg("copy.dialog.file.title"),
                   Util.msg("copy.dialog.destination.label"),
                   isFolder ? Util.msg("copy.dialog.directory.approve")
                           : Util.msg("copy.dialog.file.approve"),
                   (isFolder ? 2
                             : 1));        
           
           // A null target means the dialog was dismissed, so nothing is copied.
           if (target != null) {
               Site site = ApplicationFrame.getInstance().getActiveSite();
               if (site.isFileUnderSite(target)) {
                   RelativePathAsset asset =
                       site.getRelativePathAsset(target.isDirectory() ? 
                                                 target : target.getParentFile());
                   // A folder asset that is not a LocalDirectoryAsset aborts the copy after the
                   // warning; a null asset lets the copy go ahead.
                   if ((asset != null) && !((Object) asset instanceof LocalDirectoryAsset)) {
                       FileManager.showVirtualFolderWarning((DirectoryAsset)(Object)asset);
                       return;
                   }
               }           
               FileManager.copy(origin, target, false);
           }
       }
    }
}
