package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.Component;

import javax.swing.JPopupMenu;

/**
 * Asset identified by its path from the site root. Equality, hash and ordering all use that path.
 */
public abstract class RelativePathAsset extends AbstractAsset
									 implements Comparable {

	/**
	 * The path for this asset relative to the root of the site.
	 * Paths are separated by forward slashes ("/") and must begin
	 * with a forward slash (which refers to the root of the site.
	 */
	private String relativePath;

	/**
	 * Key identifying the popup menu for this asset.
	 */
	protected String popupMenuKey = "";


	// -----------------------------------------------------------------------------
	//	CONSTRUCTORS
	// -----------------------------------------------------------------------------
	/**
	 * Initialize the instance.
	 */
	public RelativePathAsset(Site site, String relativePath) {
		super(site);

		// An empty path, or one without a leading slash, is rejected. A null path throws
		// NullPointerException here.
		if ((relativePath.length() == 0) || (relativePath.charAt(0) != '/')) {
			throw new IllegalArgumentException("relativePath must begin with a '/' (relativePath='" +
											   relativePath + "')");
		}

		this.relativePath = relativePath;

		// This only prints a stack trace; construction still completes.
		if (relativePath.endsWith("null")) {
			Thread.dumpStack();
		}
	}

	// -----------------------------------------------------------------------------
	//	RelativePathAsset INTERFACE
	// -----------------------------------------------------------------------------
	public String getRelativePath() {
		return relativePath;
	}

	// -----------------------------------------------------------------------------
	//	Asset INTERFACE
	// -----------------------------------------------------------------------------
	public HREF getHREF() {
		return (new AssetHREF(this));
	}

	public String getName() {
		// Last path segment: "/a/b.html" gives "b.html", and "/" gives "".
		return relativePath.substring(relativePath.lastIndexOf("/") + 1);
	}

	public String getDescriptor() {
		// Drops the leading slash: "/a/b.html" gives "a/b.html".
		return (getRelativePath().substring(1));
	}

	public String getAssetID() {
		// The package prefix is replaced by "%", giving for example "%PageAssetImpl:/index.html".
		String name = Util.changestr("com.yahoo.sitebuilder.site.", getClass().getName(), "%");

		return (name + ":" + getRelativePath());
	}

	public abstract String getPopupMenuKey(SiteBuilderWindow window);

	public void setPopupMenuKey(String key) {
		popupMenuKey = key;
	}

	protected JPopupMenu getPopupMenu(SiteBuilderWindow window) {
		return (Util.getPopupMenu(window, getPopupMenuKey(window)));
	}

	public void showPopupMenu(Component parent, int x, int y) {
		JPopupMenu popup = getPopupMenu(Util.getSiteBuilderWindow(parent));

		popup.show(parent, x, y);
	}

	public boolean isHidden() {
		// Hidden are the auto folder itself, anything below it, and the root site.xml.
		return (getRelativePath().equals(Site.AUTO_PATH)
				|| getRelativePath().startsWith(Site.AUTO_PATH + "/")
				|| getRelativePath().equals("/site.xml")
		);
	}

	public boolean isPublishable() {
		// Not published are anything below the preview or thumbnail folders, and the root
		// site.xml.
		return !(getRelativePath().startsWith(Site.PREVIEW_PATH + "/"))
			&& !getRelativePath().startsWith(Site.THUMBNAIL_PATH + "/")
			&& !getRelativePath().equals("/site.xml");
	}

	public boolean isAutoDelete() {
		return isHidden() && !getRelativePath().startsWith(Site.PREVIEW_PATH);
	}
	// -----------------------------------------------------------------------------
	//	INSTANCE  METHODS
	// -----------------------------------------------------------------------------
	/**
	 * Compare two objects and come up with a consistent ordering. We have to be
	 * careful about folders vs files and case sensitivity.
	 */
	public int compareTo(RelativePathAsset asset) {
		// Make folders less than files

		if ((this instanceof DirectoryAsset) && !(asset instanceof DirectoryAsset)) {
			// Folders sort before files whatever their names. Among equals, the case-insensitive
			// order can return 0 for "/A.html" and "/a.html", which equals treats as different.
			return -1;
		} else if ((asset instanceof DirectoryAsset) && !(this instanceof DirectoryAsset)) {
			return 1;
		} else {
			return String.CASE_INSENSITIVE_ORDER.compare(getRelativePath(), asset.getRelativePath());
		}
	}

	public int compareTo(Object o) {
		// Throws ClassCastException for anything that is not a RelativePathAsset.
		return compareTo((RelativePathAsset) o);
	}


	// -----------------------------------------------------------------------------
	//	java OBJECT METHODS
	// -----------------------------------------------------------------------------
	/**
	 * Unlike most assets, we treat other Assets of the same type
	 * that have the same relative path as equal.
	 */
	public boolean equals(Object o) {
		// The classes must match exactly, so a subclass with the same path is not equal. Path
		// comparison is case-sensitive.
		if ((o == null) || (o.getClass() != this.getClass())) {
			return false;
		} else {
			return (((RelativePathAsset) o).getRelativePath().equals(this.getRelativePath()));
		}
	}

	public int hashCode() {
		return (getRelativePath().hashCode());
	}


	public String toString() {
		return (getName());
	}
}
