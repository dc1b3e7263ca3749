/*
 * Base for assets, giving default behaviour that subclasses override: the display path and name
 * come from the local file when there is one and from the HREF link otherwise, every capability
 * flag starts true, and the reference-update hooks do nothing. The publish action it builds only
 * records who last published the asset, where and when, in one slot that getLastPublishDate
 * checks.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.AbstractAsynchronousAction;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.AsynchronousAction;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.ServerFile;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * abstract implementation of Asset
 */
public abstract class AbstractAsset implements Asset
{
	/** Creates a new instance of AbstractAsset */
	public AbstractAsset(Site site)
	{
		this.site = site;
	}

	public Site getSite()
	{
		return site;
	}

	public abstract File getLocalPath();

	/**
	 * Assets with no local file, such as external links, show their link built with no context
	 * instead.
	 */
	public String getDisplayPath()
	{
		File localPath = getLocalPath();
		if (localPath != null)
		{
			return getLocalPath().toString();
		} else
		{
			return getHREF().getLinkString(null);
		}
	}

	public boolean isHidden()
	{
		return false;
	}

	public boolean isAutoDelete()
	{
		return isHidden();
	}

	/**
	 * A subclass that turns isPublishable off, as ExternalAsset does, becomes a system asset
	 * through this.
	 */
	public boolean isSystem()
	{
		return !isPublishable();
	}

	public boolean isPublishable()
	{
		return true;
	}

	public Asset[] getDependencies(PublishContext context,
			Component errorParent) throws IOException
	{
		return null;
	}

	/**
	 * Default for assets with no references to update: null here, and the cancel and commit hooks
	 * below do nothing.
	 */
	public Set<String> prepareUpdatedAssetReferences(Asset[] deleted,
			Asset[] renamedSrc, Asset[] renamedDest, Asset[] updated)
			throws IOException
	{
		return null;
	}

	public void cancelUpdatingAssetReferences()
	{
	}

	public void commitUpdatedAssetReferences() throws IOException
	{
	}

	public abstract ServerFile getBestPath();

	public abstract HREF getHREF();

	public abstract String getAssetID();

	public String getName()
	{
		String displayPath = getDisplayPath();
		// Takes the text after the last "/" or platform file separator. With neither the whole
		// display path is returned, since lastIndexOf gives -1.
		return displayPath.substring(Math.max(displayPath.lastIndexOf('/'),
				displayPath.lastIndexOf(File.separatorChar)) + 1);
	}

	public String getDescriptor()
	{
		return getDisplayPath();
	}

	// fetch the commander for publishing the asset
	public AsynchronousAction getPublishAction(final PublishContext context,
			Component errorParent, final ProgressTracker progress)
	{
		// No transfer happens here; for a non-local context it stores the time, the context text
		// and "member/site code" that getLastPublishDate compares, then reports "OK". A local
		// context leaves the record as it was.
		return new AbstractAsynchronousAction()
		{
			public void run()
			{
				if (!context.isLocal())
				{
					AbstractAsset.this.lastPublishDate = new Date();
					AbstractAsset.this.lastPublishContext = context.toString();
					AbstractAsset.this.lastPublishMembername = ApplicationFrame
							.getInstance().getMemberName()
							+ "/"
							+ FilestoreFactory.getCurrentWebSite()
									.getSiteCode();
				}
				setResult("OK");
			}
		};
	}

	/**
	 * One record only, overwritten by each non-local publish; package-private so same-package code
	 * such as LocalAsset.updateLastPublishDate can write it directly.
	 */
	Date lastPublishDate;

	String lastPublishMembername;

	String lastPublishContext;

	/**
	 * Builds the key the way the publish action stored it, e.g. member "m" on site code "s" gives
	 * "m/s"; the date comes back only if that key and the context text both match, else null, as
	 * before any publish.
	 */
	public Date getLastPublishDate(String membername, PublishContext context)
	{
		membername = membername
				+ "/"
				+ FilestoreFactory.getCurrentWebSite().getSiteCode();
		if (membername.equals(lastPublishMembername)
				&& context.toString().equals(lastPublishContext))
		{
			return lastPublishDate;
		}
		return null;
	}

	public void showPopupMenu(Component invoker, int x, int y)
	{
	}

	public String toString()
	{
		return getClass().getName() + "[" + getDescriptor() + "]";
	}

	/**
	 * Quality is checked first, so a bad quality is reported even when the size is also bad; only
	 * SMALL_ICON and LARGE_ICON map to look-and-feel icons.
	 */
	public Icon getIcon(int size, int quality)
	{
		if (quality != Asset.QUALITY_FAST && quality != Asset.QUALITY_BEST)
		{
			throw new IllegalArgumentException(
					"quality must be QUALITY_FAST or QUALITY_BEST");
		} else if (size == Asset.SMALL_ICON)
		{
			return UIManager.getIcon("Tree.leafIcon");
		} else if (size == Asset.LARGE_ICON)
		{
			return UIManager.getIcon("Document.icon");
		} else
		{
			throw new IllegalArgumentException(
					"size must be SMALL_ICON or LARGE_ICON");
		}
	}

	private Site site;

	private boolean copyable = true;

	private boolean movable = true;

	private boolean renamable = true;

	private boolean deletable = true;

	public boolean isCopyable()
	{
		return copyable;
	}

	public void setCopyable(boolean copyable)
	{
		this.copyable = copyable;
	}

	public boolean isDeletable()
	{
		return deletable;
	}

	public void setDeletable(boolean deletable)
	{
		this.deletable = deletable;
	}

	public boolean isRenamable()
	{
		return renamable;
	}

	public void setRenamable(boolean renamable)
	{
		this.renamable = renamable;
	}

	public boolean isMovable()
	{
		return movable;
	}

	public void setMovable(boolean movable)
	{
		this.movable = movable;
	}
}
