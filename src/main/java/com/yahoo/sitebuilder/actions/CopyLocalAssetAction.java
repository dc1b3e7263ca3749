/*
 * Copies one selected local file or folder to a destination chosen in a save dialog. It refuses
 * destinations inside the site whose folder maps to an asset that is not a local directory.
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
import com.yahoo.sitebuilder.site.Site;

import java.awt.event.ActionEvent;
import java.io.File;

/**
* This class copies a local asset.
*
*/
public class CopyLocalAssetAction extends AbstractSiteAction {

	/**
	 * Creates this action.
	 */
	public CopyLocalAssetAction(SiteBuilderWindow window, String name) {
		super(window, name);
        // The action reads the selected assets from the window, so any other window type is
        // rejected when the action is created.
        if (!(window instanceof SiteBuilderAssetWindow)) {
            throw new IllegalArgumentException("window must be a SiteBuilderAssetWindow");
        }
	}

	/**
	 * Handles the action by copying a local asset to a new location on disk.
	 */
	public void actionPerformed(ActionEvent e) {
		Asset[] assets = ((SiteBuilderAssetWindow)window).getSelectedAssets();
		// Only a single selection is handled. The selected asset is cast to a local asset, and its
		// disk path is the copy source.
		if (assets.length == 1) {
			File srcFile = ((LocalAsset)assets[0]).getLocalPath();
			boolean isDirectory = srcFile.isDirectory();
			// The dialog starts in the source's own folder with a default name built from the
			// source name. Titles, labels and the file filter switch between directory and file
			// copies. A null result means nothing is copied.
			File destFile = SaveAsDialog.show(
					new File(srcFile.getParentFile(), Util.msg("copy.default.destination", new Object[] {srcFile.getName()})),
					isDirectory ? Util.msg("copy.dialog.directory.title") : Util.msg("copy.dialog.file.title"),
					Util.msg("copy.dialog.destination.label"),
					isDirectory ? Util.msg("copy.dialog.directory.approve") : Util.msg("copy.dialog.file.approve"),
					isDirectory ? SaveAsDialog.DIRECTORIES : SaveAsDialog.ALL_FILES);
			if (destFile != null) {
				Site activeSite = ApplicationFrame.getInstance().getActiveSite();
				if (activeSite.isFileUnderSite(destFile)) {
					// The asset checked is the destination itself when it is an existing
					// directory, otherwise its parent folder. If that asset exists and is not a
					// local directory, a virtual folder warning is shown and the copy is skipped.
					Asset checkAsset = activeSite.getRelativePathAsset(destFile.isDirectory() ? destFile : destFile.getParentFile());
					if (checkAsset != null && !(checkAsset instanceof LocalDirectoryAsset)) {
						FileManager.showVirtualFolderWarning((DirectoryAsset)checkAsset);
						return;
					}
				}
				FileManager.copy(srcFile, destFile, false);
			}
		}
	}
}
