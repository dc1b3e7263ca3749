/*
 * Shows a directory asset as an icon in the file manager: files or assets dropped on the icon go
 * into that directory, and a double-click makes it the manager's current folder.
 */
package com.yahoo.sitebuilder.filemanager;

import com.yahoo.sitebuilder.site.DirectoryAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;

import java.awt.dnd.DropTarget;

/**
 * View of a DirectoryAsset for the FileManager.
 */
public class DirectoryAssetIconView extends RelativePathAssetIconView {
	public DirectoryAssetIconView(FileManager manager, DirectoryAsset asset) {
		super((RelativePathAsset) asset);

		setDropTarget(new DropTarget(this, manager.createDropTargetListener(asset, this)));
	}

	public void doubleClicked() {
		getFileManager().setPath((DirectoryAsset)getAsset());
	}
}
