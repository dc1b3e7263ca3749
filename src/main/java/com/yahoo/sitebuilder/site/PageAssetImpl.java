package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.AbstractAsynchronousAction;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.AsynchronousAction;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.OverlapException;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Page stored as a local file. Besides publishing and thumbnails, it runs a two-step update of
 * asset references: prepareUpdatedAssetReferences edits a parsed page,
 * commitUpdatedAssetReferences saves it or swaps it into the editor, and
 * cancelUpdatingAssetReferences drops it.
 */
public class PageAssetImpl extends LocalAsset implements PageAsset {

	/**
	 * Initialize the instance.
	 */
	public PageAssetImpl(Site site, String relativePath) {
		super(site, relativePath);
	}

	public boolean isSystem() {
		// Any relative path starting with the preview path prefix counts as a system page.
		return getRelativePath().startsWith(Site.PREVIEW_PATH);
	}

	public int getType() throws IOException {
		return Importer.checkPageType(getLocalPath());
	}


	/**
	 * If this page is currently not open, then calling this method with an array
	 * obtained from a previous call of the {@link #getDependencies getDependencies}
	 * method can speed up future operations on this page.
	 */
	public void setCachedDependencies(Asset[] dependencies) {
		cachedDependencies = dependencies;
	}


	public boolean isOpen() {
		// The open pages are read on the event dispatch thread, and the caller waits. Matching is
		// by identity, so a distinct asset object with the same path does not count as open.
		final boolean[] resultHolder = new boolean[1];

		Util.invokeAndWait(new Runnable() {
			public void run() {
				Page[] pages = ApplicationFrame.getInstance().getOpenPages();

				for (int i=0; i<pages.length; i++) {
					if (pages[i].getPageAsset() == PageAssetImpl.this) {
						resultHolder[0] = true;
					}
				}
			}
		});

		return resultHolder[0];
	}

	/**
	 * Returns the page already open for this asset. Otherwise it imports a fresh Page from the
	 * local file on every call and attaches this asset to it. May return null when the import
	 * yields nothing.
	 */
	public Page getPage(boolean showProgressDialog,
						boolean showAssetErrors,
						Component dialogParent) throws IOException {
		Page[] resultHolder = new Page[1];

		// Note that we search on the event dispatch thread because the
		// ApplicationFrame can change while we are looking at it
		Util.invokeAndWait(new Runnable() {
			public void run() {
				Page[] pages = ApplicationFrame.getInstance().getOpenPages();

				for (int i=0; i<pages.length; i++) {
					if (pages[i].getPageAsset() == PageAssetImpl.this) {
						resultHolder[0] = pages[i];
						break;
					}
				}
			}
		});

		if (resultHolder[0] != null) {
			// The page was already open
			return resultHolder[0];
		} else {
			// Attempt to import the page
			Page result = Importer.process(ImportContext.createLocalContext(),
										   getLocalPath(), showProgressDialog,
										   showAssetErrors, dialogParent);

			if (result != null) {
				result.setPageAsset(this);
			}

			return result;
		}
	}


	public AsynchronousAction getPublishAction(final PublishContext context,
											   final Component errorParent,
											   final ProgressTracker progress) {
		final AbstractAsynchronousAction parent = (AbstractAsynchronousAction) super.getPublishAction(context, errorParent, progress);

		return new AbstractAsynchronousAction() {
			public void run() {
				try {
					if (parent != null) {
						parent.run();
					}

					String relativePath = getRelativePath();

					relativePath = relativePath.substring(0, relativePath.lastIndexOf("/"));

					if (relativePath.length() == 0) {
						relativePath = "/";
					}

					StringWriter pageBuffer = new StringWriter();
					// The whole page is rendered into memory before anything is written remotely,
					// so a cancel at the next check leaves the destination untouched.
					PublishingEngine.publishPage(context, getPage(false, false, errorParent), pageBuffer);

					if (cancelled()) {
						return;
					}

					// Destination form is "@" + filestore name + ":" + this page's path relative
					// to the publish root.
					String destPath = "@" + context.getRemoteRootPath().getFilestoreName() + ":" + context.getRelativePath((PageAsset) PageAssetImpl.this);
					byte[] data = pageBuffer.toString().getBytes();
					ServerFile dest = new ServerFile(destPath);

					context.ensurePathExists(dest.getParent());

					if (cancelled()) {
						return;
					}

					dest.write(data, false, progress);
				} catch (Exception e) {
					// Failures are stored as the action's result rather than thrown out of run().
					setResult(e);
				}
			}
		};
	}

	// ----- Methods for Jumbo thumbnails -----------------------------------------------------------

	private String getThumbnailPath() {
		// Every dot is replaced, including dots in folder names: "/docs/index.html" becomes
		// THUMBNAIL_PATH + "/docs/index_html.png".
		String relativePath = getRelativePath().replace('.', '_');

		relativePath += ".png";

		return (Site.THUMBNAIL_PATH + relativePath);
	}


	/**
	 *	Return the thumbnail for this page at the default size.
	 */
	public Image getThumbnail() throws IOException {
		return getThumbnail(Util.THUMBNAIL_WIDTH, Util.THUMBNAIL_HEIGHT);
	}


	public Image getThumbnail(int width, int height) throws IOException {
		// An open page is rendered directly. A closed page relies on the PNG saved earlier by
		// saveThumbnail.
		if (isOpen()) {
			return (getPage(false, false, null).createThumbnail(width, height));
		}

		Asset image = getSite().getAsset(getThumbnailPath());

		// Returns null when no thumbnail was saved or the thumbnail path holds a non-image asset.
		if ((image == null) || !(image instanceof ImageAsset)) {
			return (null);
		}

		return (Util.createThumbnail(((ImageAsset) image).getImage(), width, height));
	}


	public void saveThumbnail(BufferedImage thumbnail) throws IOException {
		PictureElement.ImageFormat png = PictureElement.getImageFormatByExtension(".png");

		// Without a PNG writer the thumbnail is not saved, and only a message goes to stderr.
		if (png == null) {
			System.err.println("*** ERROR: png format unsupported");
		} else {
			getSite().createImageAsset(thumbnail, png, getThumbnailPath());
		}
	}


	private boolean dependenciesKnown() {
		return isOpen() || (cachedDependencies != null);
	}


	/**
	 * The page needs peers to report its dependencies. Dummy peers are added if it is not
	 * displayable and always removed, and the page is re-added to the container it had on entry.
	 */
	private Asset[] determineDependencies(PublishContext context,
										  Component errorParent) throws IOException {
		Page page = getPage(false, false, errorParent);
		Container oldParent = page.getParent();

		try {
			if (!page.isDisplayable()) {
				Util.createDummyPeers(page);
			}

			return page.getDependencies(context);
		} finally {
			Util.removeDummyPeers(page);

			if (oldParent != null) {
				oldParent.add(page);
			}
		}
	}


	public Asset[] getDependencies(PublishContext context,
								   Component errorParent) throws IOException {
		Asset[] result = null;

		// An open page is always re-queried because edits may change its dependencies. The cache
		// only serves closed pages.
		if (isOpen() || (cachedDependencies == null)) {
			result = determineDependencies(context, errorParent);
		} else {
			result = cachedDependencies;
		}
		
		Asset thumbnail = getSite().getAsset(getThumbnailPath());
		
		// A saved thumbnail is appended as an extra dependency if not already listed; for example,
		// 3 dependencies become 4. A new array is built, so the cached array is left unchanged.
		if (thumbnail != null && !Arrays.asList(result).contains(thumbnail)) {
			Asset[] old = result;
			
			result = new Asset[old.length + 1];
			
			System.arraycopy(old, 0, result, 0, old.length);
			result[result.length - 1] = thumbnail;
		}
		
		return result;
	}


	// ----- Methods for Updating References to Assets ----------------------------------------------

	private Asset[] cachedDependencies;
	private boolean pageIsOpen;
	/**
	 * Held softly so a prepared page can be reclaimed under memory pressure; getModifiablePage
	 * then reparses it.
	 */
	private SoftReference<Page> preparedPage;
	private PageAsset renamedFrom;
	private Asset[] deletedAssets;
	private Asset[] renamedSrcAssets;
	private Asset[] renamedDestAssets;
	private Asset[] updatedAssets;
	private boolean commitRequired;

	/**
	 * Returns the prepared page while it is still reachable, otherwise reparses. Requires the
	 * arrays set by prepareUpdatedAssetReferences.
	 */
	private Page getModifiablePage() throws IOException {
		// Check to see if we already reparsed the page

		if (preparedPage != null) {
			Page result = preparedPage.get();

			if (result != null) {
				return result;
			} else {
				preparedPage = null;
			}
		}

		// Page cache of preparedPage has been lost... reparse the page

		Page result = null;

		// Destination and source arrays are parallel. If this asset is a rename destination, the
		// page is loaded from the rename source, and the source's open state is used.
		for (int i=0; i<renamedDestAssets.length; i++) {
			if (renamedDestAssets[i] == this) {
				if (renamedSrcAssets[i] instanceof PageAsset) {
					renamedFrom = (PageAsset) renamedSrcAssets[i];
					result = renamedFrom.getPage(false, false, null);
					pageIsOpen = renamedFrom.isOpen();
				}
			}
		}

		if (result == null) {
			result = getPage(false, false, null);
			pageIsOpen = result.isOpen();
		}

		// An open page is cloned, so edits do not touch the page in the editor until commit swaps
		// it in.
		if (pageIsOpen) {
			result = (Page) result.clone();
		}

		return result;
	}


	/**
	 * First step. Returns null without parsing when the known dependencies include no deleted,
	 * renamed-source or updated asset. None of the three arrays may be null.
	 */
	public Set<String> prepareUpdatedAssetReferences(Asset[] deletedAssets,
												 Asset[] renamedSrcAssets,
												 Asset[] renamedDestAssets,
												 Asset[] updatedAssets) throws IOException {
		this.renamedFrom = null;
		this.deletedAssets = deletedAssets;
		this.renamedSrcAssets = renamedSrcAssets;
		this.renamedDestAssets = renamedDestAssets;
		this.updatedAssets = updatedAssets;

		if (dependenciesKnown()) {
			// We can use a shortcut to avoid parsing the page if one of
			// the assets under consideration does not change the page.
			// If none of the updates under consideration change the page,
			// we treat all of the updates as a NOP.

			List dependencies = Arrays.asList(getDependencies(PublishContext.createLocalContext(), null));
			boolean found = false;

			for (int i=0; i<deletedAssets.length; i++) {
				if (dependencies.contains(deletedAssets[i])) {
					found = true;

					break;
				}
			}

			if (!found) {
				for (int i=0; i<renamedSrcAssets.length; i++) {
					if (dependencies.contains(renamedSrcAssets[i])) {
						found = true;

						break;
					}
				}

				if (!found) {
					for (int i=0; i<updatedAssets.length; i++) {
						if (dependencies.contains(updatedAssets[i])) {
							found = true;

							break;
						}
					}
				}

				if (!found) {
					return null;
				}
			}
		}

		Page modifiablePage = getModifiablePage();
		Frame frame = new Frame();
		Container oldParent = modifiablePage.getParent();

		try {
			// Make sure that page has a peer even though it may not be in
			// a container that leads to a frame.

			Util.createDummyPeers(modifiablePage);

			// The parse is reused to fill the dependency cache, so later calls avoid another
			// parse.
			if (!dependenciesKnown()) {
				setCachedDependencies(modifiablePage.getDependencies(PublishContext.createLocalContext()));
			}

			Set changes = modifiablePage.updateAssetReferences(deletedAssets, renamedSrcAssets, renamedDestAssets, updatedAssets);

			// A commit is needed only for a non-null, non-empty change set.
			commitRequired = ((changes != null) && !changes.isEmpty());

			if (commitRequired) {
				// The page changed - cache the parsed page for eventual
				// commit (avoiding reparsing at that point)

				preparedPage = new SoftReference<Page>(modifiablePage);
			} else {
				// The page did not change, discard the parsed page

				preparedPage = null;

				Util.removeDummyPeers(modifiablePage);

				// With the page set to null, the finally block skips its cleanup and re-parenting.
				modifiablePage = null;
				this.deletedAssets = null;
				this.renamedSrcAssets = null;
				this.renamedDestAssets = null;
				this.updatedAssets = null;
			}

			return changes;
		} finally {
			if (modifiablePage != null) {
				Util.removeDummyPeers(modifiablePage);

				if (oldParent != null) {
					oldParent.add(modifiablePage);
				}
			}
		}
	}


	/**
	 * Second step. Does nothing unless the last prepare found changes. The prepared page is always
	 * cleared on exit.
	 */
	public void commitUpdatedAssetReferences() throws IOException {
		try {
			if (!commitRequired) {
				return;
			}

			Page page = getModifiablePage();

			try {
				// Make sure we have peers even though the page may not be in a
				// Frame.

				Util.createDummyPeers(page);
				page.updateAssetReferences(deletedAssets, renamedSrcAssets, renamedDestAssets, updatedAssets);
			} finally {
				// Clean up the page

				Util.removeDummyPeers(page);

				// The arrays are cleared even if the update throws.
				deletedAssets = null;
				renamedSrcAssets = null;
				renamedDestAssets = null;
				updatedAssets = null;
			}

			// A closed page is written to its file. An open page replaces the one in the editor,
			// so the user can still undo.
			if (!pageIsOpen) {
				// The page is not open, we can save it directly because
				// we have permission to save the page file itself

				page.setPageAsset(this);

				// Generate a written representation of the page.
				// We generate the representation first so that it will
				// all fit in memory before we recreate the page file.
				// In the event of writing errors, this reduces the
				// chances of zero length or incomplete pages being left
				// as the result of running out of disk space.

				StringWriter buffer = new StringWriter();
				boolean displayable = page.isDisplayable();

				try {
					if (!displayable) {
						Util.createDummyPeers(page);
					}

					PublishingEngine.publishPage(PublishContext.createLocalContext(), page, buffer);
				} catch (OverlapException e) {
					// A component extended past a boundary that it could not before.
					if(getSite().isDisplayCommitAssetErrorDialog())
					{
						// The warning is shown only while the site flag allows it. After one
						// display the flag is cleared, and later overlaps only open the page.
						JLabel error = new JLabel(Util.msg("update.error.overlap", new String[] {getDescriptor()}));
						error.setVerticalAlignment(SwingConstants.TOP);
						error.setFont(UIManager.getFont("TextArea.font"));
						error.setBackground(UIManager.getColor("TextArea.background"));
						error.setOpaque(true);

						JOptionPane.showMessageDialog(Util.getActiveWindow(), error, Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
						getSite().setDisplayCommitAssetErrorDialog(false);
					}
					
					// This page could not be save - open it the user can fix the page
					//	and then save.
					Util.invokeAndWait(new Runnable() {
						public void run() {
							// The page is opened so the user can resolve the overlap and save; the
							// file on disk keeps its previous contents.
							ApplicationFrame.getInstance().addPage(page);
						}
					});
					
					e.printStackTrace();
					// Returning here skips writing the file and rebuilding the thumbnail.
					return;
				} finally {
					if (!displayable) {
						Util.removeDummyPeers(page);
					}
				}

				// Save the page to disk

				FileWriter out = new FileWriter(getLocalPath());

				try {
					out.write(buffer.toString());
				} finally {
					out.close();
				}
				
				// The thumbnail is rebuilt on a background thread after about three seconds;
				// commit does not wait for it, and errors are only printed.
				new Thread("DelayedIconCreator") {
					public void run() {
						Container oldParent = page.getParent();

						Util.createDummyPeers(page);

						try {
							sleep(3000);
						} catch (InterruptedException e) {
						}

						try {
							// Rebuild icon...
							saveThumbnail(page.createThumbnail());
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							Util.removeDummyPeers(page);

							if (oldParent != null) {
							    oldParent.add(page);
							}
						}
					}
				}.start();
			} else {
				// The page that contains the reference is open so the user might
				// be able to undo our changes.  Discard the old page and add
				// the updated page in its place.

				Runnable r = new Runnable() {
					public void run() {
						try {
							ApplicationFrame applicationFrame = ApplicationFrame.getInstance();

							// After a rename the editor still holds the page under the old asset,
							// so that page is the one removed.
							PageAsset asset = (renamedFrom != null) ? renamedFrom : PageAssetImpl.this;

							applicationFrame.removePage(asset.getPage(false, false, null));
							page.setPageAsset(PageAssetImpl.this);
							applicationFrame.addPage(page);
						} catch (IOException e) {
							Util.reportException(e);
						}
					}
				};

				// The swap runs on the event dispatch thread, and commit waits for it.
				Util.invokeAndWait(r);
			}
		} finally {
			// Nobody can continue the update at this point
			preparedPage = null;
		}
	}


	/**
	 * Only the prepared page is dropped; the stored asset arrays and the commit flag stay as they
	 * were.
	 */
	public void cancelUpdatingAssetReferences() {
		// Allow the parse page to go away
		preparedPage = null;
	}


	public String getPopupMenuKey(SiteBuilderWindow window) {
		// The cast to Object keeps the instanceof check compiling however the two types are
		// related.
		if (window instanceof NavbarFrame) {
			return "menu.context.navbarFrame.pageAsset.actions";
		} else {
			return "menu.context.pageAsset.actions";
		}
	}
}
