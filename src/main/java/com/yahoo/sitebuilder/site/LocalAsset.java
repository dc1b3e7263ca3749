/*
 * Asset backed by a file under the site's local folder, located by turning the site-relative path
 * into a platform path. Publishing copies that file to the same relative path on the context's
 * remote filestore and, only after the write succeeds, runs the superclass's publish action. It
 * also copies and deletes the local file, telling the site about a newly created copy.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.AbstractAsynchronousAction;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.AsynchronousAction;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.ServerFile;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class LocalAsset extends RelativePathAsset
{
	public LocalAsset(Site site, String relativePath)
	{
		super(site, relativePath);
		setPopupMenuKey("menu.context.localAsset.actions");
	}

	/**
	 * E.g. relative path "img/a.gif" on Windows becomes "img\a.gif" under the site's local folder.
	 */
	public File getLocalPath()
	{
		return new File(getSite().getLocalPath(), Util.changestr("/",
				getRelativePath(), File.separator));
	}

	/**
	 * The site must map the parent folder to a LocalDirectoryAsset, or the cast fails.
	 */
	public LocalDirectoryAsset getParent()
	{
		return (LocalDirectoryAsset) getSite().getLocalAsset(
				getLocalPath().getParentFile());
	}

	public ServerFile getBestPath()
	{
		return ServerFile.wrap(getLocalPath());
	}

	public AsynchronousAction getPublishAction(final PublishContext context,
			Component errorParent, final ProgressTracker progress)
	{
		final AbstractAsynchronousAction parent = (AbstractAsynchronousAction) super
				.getPublishAction(context, errorParent, progress);
		return new AbstractAsynchronousAction()
		{
			public void run()
			{
				try
				{
					// Destination is "@", the remote filestore name, ":" and the context's
					// relative path; its folder is created first so the write has somewhere to
					// land.
					ServerFile dest = new ServerFile("@"
							+ context.getRemoteRootPath().getFilestoreName()
							+ ":" + context.getRelativePath(LocalAsset.this));
					ServerFile parentFile = dest.getParent();
					if (parentFile != null)
					{
						context.ensurePathExists(parentFile);
					}
					dest.write(getBestPath().getInputStream(), getLocalPath()
							.length(), false, progress);
					// Reached only after a successful write, so a failed upload never runs the
					// superclass action; the exception becomes this action's result instead.
					if (parent != null)
					{
						parent.run();
					}
				} catch (Exception e)
				{
					setResult(e);
				}
			}

			public void cancel()
			{
				super.cancel();
				stop();
			}
		};
	}

	/**
	 * Records the file as published now in the given context, as after a download of the same
	 * file from the server.
	 */
	public void updateLastPublishDate(PublishContext context)
	{
		lastPublishDate = new Date();
		lastPublishContext = context.toString();
		lastPublishMembername = ApplicationFrame.getInstance().getMemberName()
				+ "/" + FilestoreFactory.getCurrentWebSite().getSiteCode();
	}

	/**
	 * A file that is already missing counts as deleted; only a failed delete of an existing file
	 * throws.
	 */
	void delete() throws IOException
	{
		if (getLocalPath().exists())
		{
			if (!getLocalPath().delete())
			{
				throw new IOException("unspecified error deleting "
						+ getLocalPath());
			}
		}
	}

	/**
	 * Nested finally blocks close the input even if the output cannot be opened. The site is told
	 * of dest only if it did not exist before the copy.
	 */
	LocalAsset copy(File dest) throws IOException
	{
		boolean destExists = dest.exists();
		FileInputStream in = new FileInputStream(getLocalPath());
		try
		{
			FileOutputStream out = new FileOutputStream(dest);
			try
			{
				Util.send(in, out);
			} finally
			{
				out.close();
			}
		} finally
		{
			in.close();
		}
		if (!destExists)
		{
			getSite().addAsset(dest);
		}
		return getSite().getLocalAsset(dest);
	}

	public String getPopupMenuKey(SiteBuilderWindow window)
	{
		return popupMenuKey;
	}

	public boolean isOverShadowVirtual()
	{
		return overShadowVirtual;
	}

	public void setOverShadowVirtual(boolean isVirtual)
	{
		overShadowVirtual = isVirtual;
	}

	private boolean overShadowVirtual = false;
}
