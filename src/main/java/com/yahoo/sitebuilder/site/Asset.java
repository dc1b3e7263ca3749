package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.AsynchronousAction;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.draganddrop.ObjectTransferable;
import com.yahoo.sitebuilder.io.ServerFile;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Set;

import javax.swing.Icon;

/**
 * A file or link that belongs to a site and can be published, copied, moved, renamed or deleted.
 */
public interface Asset
{
	/**
	 * Transfer flavor used when dragging arrays of assets.
	 */
	public static final DataFlavor ASSET_ARRAY_DATA_FLAVOR = ObjectTransferable
			.getDataFlavor(Asset[].class);

	/**
	 * Icon sizes, also used as the pixel edge of image thumbnails.
	 */
	public static final int SMALL_ICON = 16;

	public static final int LARGE_ICON = 32;

	/**
	 * The only quality values that getIcon implementations accept.
	 */
	public static final int QUALITY_FAST = 2;

	public static final int QUALITY_BEST = 3;

	/** gets the site that owns this asset */
	public Site getSite();

	public boolean isHidden();

	public boolean isAutoDelete();

	public boolean isSystem();

	public boolean isPublishable();

	/** get name for use in file open dialog, etc. */
	public String getName();

	/** get name for use in the title of the frame, etc. */
	public String getDescriptor();

	/** fetch the commander for publishing the asset */
	public AsynchronousAction getPublishAction(PublishContext context,
			Component progressParent, ProgressTracker progress);

	/**
	 * gets the site-relative location and filename of the asset. Returns null
	 * if this is not a Site-owned asset
	 */
	public File getLocalPath();

	/**
	 * The local file path when there is one, otherwise the link string.
	 */
	public String getDisplayPath();

	/**
	 * gets the place where the asset is located
	 */
	public HREF getHREF();

	/**
	 * May be null for assets with no file behind them, as with ExternalAsset.
	 */
	public ServerFile getBestPath();

	/** gets a unique string that identifies this asset within the entire site */
	public String getAssetID();

	/** fetch list of assets that this is dependent upon for publishing */
	public Asset[] getDependencies(PublishContext context, Component parent)
			throws IOException;

	/**
	 * @param parent -
	 *            the frame that the popup menu will be positioned under
	 * @param x -
	 *            the horizontal point to position the popup menu
	 * @param y -
	 *            the vertical point to position the popup menu
	 */
	public void showPopupMenu(Component parent, int x, int y);

	/**
	 * get the last date that this asset was published using the specified user
	 * and context
	 */
	public Date getLastPublishDate(String membername, PublishContext context);

	/**
	 * This is the first phase of a batch delete or rename. Every participant must then get either
	 * commitUpdatedAssetReferences or cancelUpdatingAssetReferences.
	 */
	public Set<String> prepareUpdatedAssetReferences(Asset[] deletedAssets,
			Asset[] renamedAssets1, Asset[] renamedAssets2, Asset[] movedAssets)
			throws IOException;

	/**
	 * Called after all assets that are being deleted/renamed in a batch
	 * operation have updated their references to other assets. This should only
	 * be called if all assets involved in the operation succeeded in preparing
	 * the update.
	 */
	public void commitUpdatedAssetReferences() throws IOException;

	/**
	 * Called after all assets that are being deleted/renamed in a batch
	 * operation have updated their references to other assets, but before the
	 * first time any commitUpdatedAssetReferences() is called in the
	 * operation. This should only be called if any asset involved in the
	 * operation fails to prepare the update.
	 */
	public void cancelUpdatingAssetReferences();

	/**
	 * Size must be SMALL_ICON or LARGE_ICON and quality must be QUALITY_FAST or QUALITY_BEST.
	 * Otherwise implementations throw IllegalArgumentException.
	 */
	public Icon getIcon(int size, int quality);

	public boolean isCopyable();

	public void setCopyable(boolean copyable);

	public boolean isMovable();

	public void setMovable(boolean movable);

	public boolean isDeletable();

	public void setDeletable(boolean deletable);

	public boolean isRenamable();

	public void setRenamable(boolean renamable);
}
