/*
 * Represents a site-relative asset whose content is fetched from a URL rather than from a file the
 * site owns. getLocalPath only yields a virtual file marker under the site folder, while
 * getBestPath turns the URL into a ServerFile that is used for reading. Publishing first runs any
 * inherited publish action, then copies the URL's bytes to this asset's relative path on the
 * remote filestore.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.AbstractAsynchronousAction;
import com.yahoo.sitebuilder.AsynchronousAction;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.ServerFile;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class VirtualLocalAsset extends RelativePathAsset {

	/**
	 * The URL to this asset on the actual server.
	 */
	protected URL actualPath;


	// -----------------------------------------------------------------------------
	//	CONSTRUCTORS
	// -----------------------------------------------------------------------------
	/**
	 * Initialize the instance.
	 */
    public VirtualLocalAsset(Site site, String relativePath, URL actualPath) {
        super(site, relativePath);

        this.actualPath = actualPath;
		// These flags are cleared so the site's delete, move and rename operations do not apply to
		// this asset.
		setDeletable(false);
		setMovable(false);
		setRenamable(false);
    }

	// -----------------------------------------------------------------------------
	//	Asset INTERFACE
	// -----------------------------------------------------------------------------
	public String getPopupMenuKey(SiteBuilderWindow window) {
		return ("menu.context.virtualLocalAsset.actions");
	}

	public String getDisplayPath() {
		return getRelativePath();
	}

	public File getLocalPath() {
		// Each '/' in the relative path becomes the platform separator, so on Windows
		// '/clipart/a.gif' maps to clipart\a.gif under the site folder; the VirtualFile also
		// records whether this asset is a directory.
		return (
			new SiteBuilderFileChooser.VirtualFile(
				new File(getSite().getLocalPath(), Util.changestr("/", getRelativePath(), File.separator)),
				this instanceof DirectoryAsset
			)
		);
	}

	public ServerFile getBestPath() {
		try {
			// The URL's string form is appended after '@url:/'; a FilestoreException is reported
			// and yields null, so callers may receive null.
			return new ServerFile("@url:/" + actualPath);
		} catch (FilestoreException e) {
			Util.reportException(e);
			return (null);
		}
	}

	// -----------------------------------------------------------------------------
	//	PublishingAsset
	// -----------------------------------------------------------------------------
	public AsynchronousAction getPublishAction(final PublishContext context,
											   final Component errorParent,
											   final ProgressTracker progress) {
		// Any inherited action is run first, inside this action's run(), before this asset's bytes
		// are copied.
		final AbstractAsynchronousAction parent = (AbstractAsynchronousAction) super.getPublishAction(context, errorParent, progress);

		return new AbstractAsynchronousAction() {
			public void run() {
				try {
					if (parent != null) {
						parent.run();
					}

				    ServerFile dest;
				    // The destination has the form @store:path, built from the remote filestore
				    // name and the path the context assigns to this asset.
				    String destPath = "@" + context.getRemoteRootPath().getFilestoreName() + ":" + context.getRelativePath(VirtualLocalAsset.this);

				    dest = new ServerFile(destPath);
				    // This local parent is the destination's directory and hides the outer action
				    // of the same name; it may be null, in which case no directory is created.
				    ServerFile parent = dest.getParent();

				    if (parent != null) {
				    	context.ensurePathExists(parent);
				    }

				    // The whole source is read into memory first because the write takes a stream
				    // together with its exact length; the input is closed even if reading fails.
				    InputStream in = getBestPath().getInputStream();
				    byte[] data;
				    try {
				    	data = Util.readFully(in);
				    } finally {
				    	in.close();
				    }
				    dest.write(new ByteArrayInputStream(data), data.length, false, progress);
				} catch (Exception e) {
					// Any failure, including a null best path, is stored as the action's result
					// instead of being thrown.
					setResult(e);
				}
			}

			// run() never checks cancelled() between its steps, so cancel also calls stop().
			public void cancel() {
				super.cancel();
				stop();
			}
		};
	}
}
