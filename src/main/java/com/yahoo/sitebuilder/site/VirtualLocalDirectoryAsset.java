package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Virtual folder with no URL behind it. It is never published, and its children are found by
 * scanning every site asset.
 */
public class VirtualLocalDirectoryAsset extends VirtualLocalAsset
								implements DirectoryAsset {

	// -----------------------------------------------------------------------------
	//	CONSTRUCTORS
	// -----------------------------------------------------------------------------
	/**
	 * Initialize the instance.
	 */
	public VirtualLocalDirectoryAsset(Site site, String relativePath) {
		super(site, relativePath, null);
	}

	
	// -----------------------------------------------------------------------------
	//	ICONABLE INTERFACE
	// -----------------------------------------------------------------------------
	public Icon getIcon(int size, int quality) {
		// The large size gets the large folder icon; every other size gets the closed tree icon.
		if (size == LARGE_ICON) {
			return (UIManager.getIcon("Folder.icon"));
		} else {
			return (UIManager.getIcon("Tree.closedIcon"));
		}
	}


	// ----------------------------------------------------------------------------------
	//	Asset INTERFACE
	// ----------------------------------------------------------------------------------
	/**
	 * Add the name of this directory with a slash to make it into a prefix
	 */
	public RelativePathAsset[] list() {
		// The trailing slash keeps "/clip" from matching "/clipart/...". A child's remainder has
		// no slash, or one only at index 0: for "/clipart", "/clipart/a.gif" is listed, but
		// "/clipart/x/a.gif" (slash at 1) is not.
		String relativePath = getRelativePath() + "/";
		Site site = getSite();
		ArrayList<RelativePathAsset> result = new ArrayList<RelativePathAsset>();
		Asset[] assets = getSite().getAssets();

		for (int i=0; i<assets.length; i++) {
			if (assets[i] instanceof RelativePathAsset) {
				String testPath = ((RelativePathAsset) assets[i]).getRelativePath();
				if (testPath.startsWith(relativePath)) {
					if ((testPath.substring(relativePath.length())).lastIndexOf("/") <= 0) {
						// This is one of our children
	
						result.add((RelativePathAsset) assets[i]);
					}
				}
			}
		}

		return result.toArray(new RelativePathAsset[result.size()]);
	}

	// -----------------------------------------------------------------------------
	//	PublishingAsset
	// -----------------------------------------------------------------------------
	/**
	 * As a virtual directory, we override isPusblishable to return false so that we
	 * will not be published.
	 */
	public boolean isPublishable() {
		return (false);
	}

	/**
	 * Intentionally empty, so publishing a virtual folder writes nothing.
	 */
	public void publish(PublishContext context, Component errorParent, ProgressTracker progress) throws IOException, PublishException {
		//
		//	A virtual directory has nothing that it publishes...
		//
	}
}
