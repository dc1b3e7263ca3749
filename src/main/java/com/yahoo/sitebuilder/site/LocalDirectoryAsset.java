/*
 * Asset for a folder in the site: it publishes nothing itself, deletes only when empty, copies as
 * an empty new folder, and finds its children by scanning every site asset's relative path.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.UIManager;

public class LocalDirectoryAsset extends LocalAsset implements DirectoryAsset
{
	public LocalDirectoryAsset(Site site, String relativePath)
	{
		super(site, relativePath);
		setPopupMenuKey("menu.context.directory.actions");
	}

	/**
	 * Accepts any size and quality without error: LARGE_ICON gives the folder icon, every other
	 * size the closed tree icon.
	 */
	public Icon getIcon(int size, int quality)
	{
		if (size == Asset.LARGE_ICON)
		{
			return UIManager.getIcon("Folder.icon");
		} else
		{
			return UIManager.getIcon("Tree.closedIcon");
		}
	}

	public boolean isPublishable()
	{
		// we publish our files, not ourself
		return false;
	}

	/**
	 * A null listing, as for a path that is not a readable folder, is treated as empty.
	 */
	public void delete() throws IOException
	{
		String[] files = getLocalPath().list();
		if (files != null && files.length > 0)
		{
			throw new IOException("directory not empty during delete: "
					+ getLocalPath());
		}
		getLocalPath().delete();
	}

	/**
	 * Creates the folder only; no children are copied here.
	 */
	LocalAsset copy(File dest) throws IOException
	{
		if (!dest.exists())
		{
			dest.mkdir();
			getSite().addAsset(dest);
		}
		return getSite().getLocalAsset(dest);
	}

	public void publish(PublishContext context, Component progressParent,
			ProgressTracker progressTracker) throws IOException,
			PublishException
	{
		// nothing to do
	}

	/**
	 * Direct children only: for "img/", "img/a.gif" and "img/sub" match, while "img/sub/b.gif" and
	 * "img/sub/" are skipped because a "/" remains past the first character of the rest.
	 */
	public RelativePathAsset[] list()
	{
		String relativePath = getRelativePath();
		if (!relativePath.endsWith("/"))
		{
			relativePath += "/";
		}

		getSite();
		ArrayList result = new ArrayList();
		Asset[] assets = getSite().getAssets();
		for (int i = 0; i < assets.length; i++)
		{
			if (assets[i] instanceof RelativePathAsset)
			{
				String testPath = ((RelativePathAsset) assets[i])
						.getRelativePath();
				if (testPath.startsWith(relativePath))
				{
					if (!testPath.equals(relativePath))
					{
						if (testPath.substring(relativePath.length())
								.lastIndexOf("/") <= 0)
						{
							result.add((RelativePathAsset) assets[i]);
						}
					}
				}
			}
		}
		return (RelativePathAsset[]) result
				.toArray(new RelativePathAsset[result.size()]);
	}

	public String getPopupMenuKey(SiteBuilderWindow window)
	{
		// A relative path of length 0 or 1 marks the site root.
		if (getRelativePath().length() <= 1)
		{
			return "menu.context.root.actions";
		}
		return super.getPopupMenuKey(window);
	}
}
