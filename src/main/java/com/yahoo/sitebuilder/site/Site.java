package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.event.SiteChangeEvent;
import com.yahoo.sitebuilder.event.SiteChangeListener;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.messaging.MessageAsset;
import com.yahoo.sitebuilder.store.StoreManager;

import java.awt.Component;
import java.awt.Image;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * One open site: a folder and an asset for every file and folder in it, plus the files under
 * "resources/site/" of the installed content packages, shown in the site as virtual assets
 * where no site file of the same path exists. The site creates all its assets, keeps them in
 * step with the files, rewrites the references between them when assets are deleted, renamed or
 * updated, and reports every change to its SiteChangeListeners, possibly from a worker thread.
 * The modified flag and the last publish of each asset are kept in "/site.xml".
 */
public class Site
{
	/** Hidden folder of files made automatically; all but the preview folder is deleted before a publish. */
	public static final String AUTO_PATH = "/_auto";

	/** Preview copies of the pages: PREVIEW_PATH + page path. */
	public static final String PREVIEW_PATH = AUTO_PATH + "/preview";

	/** Preview copy of a page that has no asset. */
	public static final String UNTITLED_PREVIEW_PATH = PREVIEW_PATH + "/temporarypreviewfile.html";

	/** Thumbnails of the pages and navbars: THUMBNAIL_PATH + path with "." as "_" + ".png". */
	public static final String THUMBNAIL_PATH = PREVIEW_PATH + "/thumbnails";

	/** Folder of the .nav files. */
	public static final String NAVBAR_PATH = "/navbars";

	/** Folder that imported images are copied to. */
	public static final String IMAGE_PATH = "/images";

	/** Folder that imported sounds are copied to. */
	public static final String SOUND_PATH = "/sounds";

	/** Folder of the downloaded store product images. */
	public static final String STORE_IMAGE_PATH = IMAGE_PATH + "/store";

	/** Transparent one-pixel spacer image that every site has. */
	public static final String CLEAR_PIXEL_PATH = IMAGE_PATH + "/clearpixel.gif";

	/** Folder of content package files that are shown inside the site. */
	private static final String SITE_CONTENT = "resources/site/";

	/** Template settings of all content packages, read on first use. */
	private static Map<String, String> templateProperties;

	private final File localPath;

	private final Map<String, RelativePathAsset> assets = new HashMap<String, RelativePathAsset>();

	private final List<SiteChangeListener> listeners = new CopyOnWriteArrayList<SiteChangeListener>();

	private volatile boolean modified;

	private volatile boolean displayCommitAssetErrorDialog = true;

	private final List<LocalAsset> deleteQueue = new ArrayList<LocalAsset>();

	private final List<LocalAsset> renameQueue = new ArrayList<LocalAsset>();

	private final List<File> renameDestinationQueue = new ArrayList<File>();

	private final List<Asset> updateQueue = new ArrayList<Asset>();

	private Site(File localPath)
	{
		this.localPath = localPath;
	}

	/**
	 * Opens the folder as a site. A missing folder, and the clear pixel image, are created.
	 *
	 * @param parent the component that opens the site, or null
	 */
	public static Site openSite(File dir, Component parent) throws IOException
	{
		dir.mkdirs();
		Site site = new Site(dir.getCanonicalFile());
		site.assets.putAll(site.scan());
		site.readSiteXML();
		site.createClearPixel();
		return site;
	}

	/**
	 * Writes the clear pixel image that pages are published with, unless its file exists or a
	 * content package provides it; so a site gets it back after it was deleted or moved away.
	 */
	private void createClearPixel() throws IOException
	{
		if (!(getAsset(CLEAR_PIXEL_PATH) instanceof VirtualLocalAsset) && !getFile(CLEAR_PIXEL_PATH).exists())
		{
			createImageAsset(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB),
					PictureElement.getImageFormatByExtension(".gif"), CLEAR_PIXEL_PATH);
		}
	}

	// ----- Assets and their files -------------------------------------------------------------

	/**
	 * The asset for a site path of the given kind; the extension decides the class.
	 */
	private RelativePathAsset createAsset(String path, boolean directory)
	{
		String extension = getExtension(path);
		if (directory)
		{
			return new LocalDirectoryAsset(this, path);
		} else if (extension.equals(".html") || extension.equals(".htm"))
		{
			return new PageAssetImpl(this, path);
		} else if (extension.equals(MessageAsset.MESSAGE_EXTENSION))
		{
			return new MessageAsset(this, path);
		} else if (extension.equals(".nav"))
		{
			return new NavbarAsset(this, path);
		} else if (PictureElement.isSupportedExtension(extension))
		{
			return new ImageAssetImpl(this, path);
		} else if (Arrays.asList(SoundAsset.SUPPORTED_EXTENSIONS).contains(extension))
		{
			return new SoundAssetImpl(this, path);
		} else if (MediaElement.isSupportedExtension(extension))
		{
			return new MediaAssetImpl(this, path);
		}
		return new LocalAsset(this, path);
	}

	/**
	 * The lower-case extension with its dot, or "" when the last segment has none.
	 */
	private static String getExtension(String path)
	{
		int dot = path.lastIndexOf('.');
		return (dot > path.lastIndexOf('/')) ? path.substring(dot).toLowerCase() : "";
	}

	private File getFile(String path)
	{
		return new File(localPath, path.replace('/', File.separatorChar));
	}

	/**
	 * The assets of every file and folder in the site folder, then the virtual assets of the
	 * content package files.
	 */
	private Map<String, RelativePathAsset> scan()
	{
		Map<String, RelativePathAsset> result = new HashMap<String, RelativePathAsset>();
		scan(localPath, "/", result);
		for (Iterator<File> i = getContentFiles(Util.getInstallDirectory(), new ArrayList<File>()).iterator(); i.hasNext();)
		{
			File file = i.next();
			try
			{
				ZipFile zip = new ZipFile(file);
				try
				{
					for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
					{
						String name = e.nextElement().getName();
						if (name.startsWith(SITE_CONTENT) && name.length() > SITE_CONTENT.length())
						{
							String path = "/" + name.substring(SITE_CONTENT.length());
							if (path.endsWith("/"))
							{
								addVirtual(result, path.substring(0, path.length() - 1), null);
							} else
							{
								addVirtual(result, path, new URL("jar:" + Util.fileToURL(file) + "!/" + name));
							}
						}
					}
				} finally
				{
					zip.close();
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	private void scan(File file, String path, Map<String, RelativePathAsset> result)
	{
		result.put(path, createAsset(path, file.isDirectory()));
		File[] files = file.listFiles();
		for (int i = 0; (files != null) && (i < files.length); i++)
		{
			scan(files[i], (path.length() > 1 ? path : "") + "/" + files[i].getName(), result);
		}
	}

	/**
	 * Adds a virtual asset and the virtual folders above it, each unless a site file has its
	 * path. A null url stands for a folder.
	 */
	private void addVirtual(Map<String, RelativePathAsset> result, String path, URL url)
	{
		int slash = path.lastIndexOf('/');
		if (slash > 0)
		{
			addVirtual(result, path.substring(0, slash), null);
		}
		RelativePathAsset old = result.get(path);
		String extension = getExtension(path);
		if (old instanceof LocalAsset)
		{
			((LocalAsset) old).setOverShadowVirtual(true);
		} else if (old == null)
		{
			result.put(path, (url == null) ? new VirtualLocalDirectoryAsset(this, path)
					: PictureElement.isSupportedExtension(extension) ? new VirtualLocalImageAsset(this, path, url)
					: Arrays.asList(SoundAsset.SUPPORTED_EXTENSIONS).contains(extension) ? new VirtualLocalSoundAsset(this, path, url)
					: new VirtualLocalAsset(this, path, url));
		}
	}

	/**
	 * Registers the asset for the path, or a new one when asset is null, after the folders
	 * above it; a virtual asset at the path gives way to a site file. Returns the registered
	 * asset, which is the old one if the path already had a non-virtual asset.
	 */
	private synchronized RelativePathAsset register(String path, RelativePathAsset asset,
			List<Asset> added, List<Asset> removed)
	{
		RelativePathAsset old = assets.get(path);
		if ((old != null) && !((old instanceof VirtualLocalAsset) && getFile(path).exists()))
		{
			return old;
		}
		int slash = path.lastIndexOf('/');
		if (path.length() > 1)
		{
			register((slash == 0) ? "/" : path.substring(0, slash), null, added, removed);
		}
		if (asset == null)
		{
			asset = createAsset(path, getFile(path).isDirectory());
		}
		if (old != null)
		{
			((LocalAsset) asset).setOverShadowVirtual(true);
			removed.add(old);
		}
		assets.put(path, asset);
		added.add(asset);
		return asset;
	}

	/**
	 * Registers the asset (a new one when null) for a path whose file may not exist yet, creating
	 * its folder, and reports it.
	 */
	private RelativePathAsset create(String path, RelativePathAsset asset)
	{
		getFile(path).getParentFile().mkdirs();
		List<Asset> added = new ArrayList<Asset>();
		List<Asset> removed = new ArrayList<Asset>();
		asset = register(path, asset, added, removed);
		fireSiteChanged(added, removed);
		return asset;
	}

	private void fireSiteChanged(List<Asset> added, List<Asset> removed)
	{
		if (added.isEmpty() && removed.isEmpty())
		{
			return;
		}
		SiteChangeEvent event = new SiteChangeEvent(this, added.toArray(new Asset[added.size()]),
				removed.toArray(new Asset[removed.size()]));
		for (Iterator<SiteChangeListener> i = listeners.iterator(); i.hasNext();)
		{
			i.next().siteChanged(event);
		}
	}

	// ----- Location and lookup ----------------------------------------------------------------

	/**
	 * The site folder, in canonical form.
	 */
	public File getLocalPath()
	{
		return localPath;
	}

	/**
	 * The asset at a site path such as "/images/a.gif", "/" for the site folder; null if none.
	 */
	public synchronized RelativePathAsset getAsset(String relativePath)
	{
		return assets.get(relativePath);
	}

	/**
	 * A new array of all assets, hidden and virtual ones included.
	 */
	public synchronized Asset[] getAssets()
	{
		return assets.values().toArray(new Asset[assets.size()]);
	}

	public Asset[] getVisibleAssets()
	{
		List<Asset> result = new ArrayList<Asset>();
		Asset[] all = getAssets();
		for (int i = 0; i < all.length; i++)
		{
			if (!all[i].isHidden())
			{
				result.add(all[i]);
			}
		}
		return result.toArray(new Asset[result.size()]);
	}

	private String getRelativePathOrNull(File file)
	{
		String path;
		try
		{
			path = file.getCanonicalPath();
		} catch (IOException e)
		{
			path = file.getAbsolutePath();
		}
		String root = localPath.getPath();
		if (path.equals(root))
		{
			return "/";
		}
		if (!root.endsWith(File.separator))
		{
			root += File.separator;
		}
		return path.startsWith(root) ? "/" + path.substring(root.length()).replace(File.separatorChar, '/') : null;
	}

	/**
	 * The site path of a file in the site folder, e.g. "/navbars/a.nav".
	 *
	 * @throws IllegalArgumentException if the file is not in the site folder
	 */
	public String getRelativePathFor(File file)
	{
		String result = getRelativePathOrNull(file);
		if (result == null)
		{
			throw new IllegalArgumentException(file + " is not in the site " + localPath);
		}
		return result;
	}

	public boolean isFileUnderSite(File file)
	{
		return getRelativePathOrNull(file) != null;
	}

	/**
	 * The asset of a file in the site folder, virtual ones included; null if it has none.
	 *
	 * @throws IllegalArgumentException if the file is not in the site folder
	 */
	public RelativePathAsset getRelativePathAsset(File file)
	{
		return getAsset(getRelativePathFor(file));
	}

	/**
	 * As getRelativePathAsset, but null for virtual assets.
	 */
	public LocalAsset getLocalAsset(File file)
	{
		RelativePathAsset result = getRelativePathAsset(file);
		return (result instanceof LocalAsset) ? (LocalAsset) result : null;
	}

	/**
	 * The inverse of Asset.getAssetID: "%PageAssetImpl:/index.html" gives the site's asset at
	 * that path or null, "%ExternalAsset:http://..." a new external asset.
	 */
	public Asset parseAssetID(String assetID)
	{
		int colon = assetID.indexOf(':');
		if (colon == -1)
		{
			return null;
		}
		String type = assetID.substring(0, colon);
		String link = assetID.substring(colon + 1);
		if (type.equals("%ExternalImageAsset"))
		{
			return new ExternalImageAsset(this, link);
		} else if (type.equals("%ExternalAsset"))
		{
			return new ExternalAsset(this, link);
		}
		return getAsset(link);
	}

	/**
	 * The folder of the image chooser when no other is set.
	 */
	public File getLocalImagePath()
	{
		return getFolder(IMAGE_PATH);
	}

	/**
	 * The folder of the sound chooser when no other is set.
	 */
	public File getLocalSoundPath()
	{
		return getFolder(SOUND_PATH);
	}

	private File getFolder(String path)
	{
		RelativePathAsset folder = getAsset(path);
		return (folder != null) ? folder.getLocalPath() : localPath;
	}

	/**
	 * A page asset, not part of the site, for publishing the preview of a page that has none.
	 */
	public PageAsset getDummyPageAsset()
	{
		return new PageAssetImpl(this, UNTITLED_PREVIEW_PATH);
	}

	// ----- Adding and creating assets ---------------------------------------------------------

	/**
	 * Registers a file just written in the site folder, with any unregistered folder above it.
	 * A file that already has an asset is left as it is.
	 */
	public void addAsset(File file)
	{
		List<Asset> added = new ArrayList<Asset>();
		List<Asset> removed = new ArrayList<Asset>();
		register(getRelativePathFor(file), null, added, removed);
		fireSiteChanged(added, removed);
	}

	/**
	 * Forgets the asset; its file is left alone.
	 */
	public void removeAsset(Asset asset)
	{
		synchronized (this)
		{
			assets.remove(((RelativePathAsset) asset).getRelativePath());
		}
		fireSiteChanged(Collections.<Asset>emptyList(), Collections.singletonList(asset));
	}

	/**
	 * Registers a page asset for a page that is about to be written.
	 */
	public PageAsset createPageAsset(String relativePath)
	{
		RelativePathAsset asset = createAsset(relativePath, false);
		return (PageAsset) create(relativePath, (asset instanceof PageAsset) ? asset
				: new PageAssetImpl(this, relativePath));
	}

	/**
	 * Registers a navbar asset for a navbar that is about to be written; a bare file name is placed
	 * in the navbar folder.
	 */
	public NavbarAsset createNavbarAsset(String relativePath)
	{
		if (!relativePath.startsWith("/"))
		{
			relativePath = NAVBAR_PATH + "/" + relativePath;
		}
		return (NavbarAsset) create(relativePath, new NavbarAsset(this, relativePath));
	}

	/**
	 * Writes the image in the given format to the site path and returns its asset.
	 */
	public ImageAsset createImageAsset(BufferedImage image, PictureElement.ImageFormat format,
			String relativePath) throws IOException
	{
		File file = getFile(relativePath);
		boolean replaced = file.exists();
		file.getParentFile().mkdirs();
		if (!ImageIO.write(image, format.getName(), file))
		{
			throw new IOException("no image writer for " + format.getName());
		}
		// The images read from the old file are out of date.
		if (replaced)
		{
			ServerFile.flushCaches();
		}
		return (ImageAsset) create(relativePath, null);
	}

	/**
	 * Writes the data to the site path and registers the file.
	 */
	public void createGenericAsset(String relativePath, byte[] data) throws IOException
	{
		File file = getFile(relativePath);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try
		{
			out.write(data);
		} finally
		{
			out.close();
		}
		create(relativePath, null);
	}

	/**
	 * Writes a copy of the image scaled to width x height, in its publishing format, below
	 * AUTO_PATH: "/images/a.bmp" at 20 x 10 gives AUTO_PATH + "/images/a_20x10.png".
	 */
	public ImageAsset createScaledImage(ImageAsset asset, int width, int height) throws IOException
	{
		String path = ((RelativePathAsset) asset).getRelativePath();
		PictureElement.ImageFormat format = PictureElement.getImageFormatByExtension(getExtension(path)).getOutputFormat();
		Image image = Util.scale(asset.getImage(), width, height, true);
		Util.waitFor(image);
		return createImageAsset(Util.createBufferedImage(image), format, AUTO_PATH
				+ path.substring(0, path.lastIndexOf('.')) + "_" + width + "x" + height
				+ format.getDefaultExtension());
	}

	/**
	 * The asset of an image file: a site file's own asset, otherwise that of a copy in
	 * IMAGE_PATH. Null if the file is not an image or cannot be copied; errors are shown only
	 * with an errorParent.
	 */
	public ImageAsset importImageAsset(File file, Component errorParent)
	{
		return importImageAsset(Util.fileToURL(file), errorParent);
	}

	/**
	 * As importImageAsset(File, Component), for a file or a download.
	 */
	public ImageAsset importImageAsset(URL url, Component errorParent)
	{
		Asset result = importAsset(url, IMAGE_PATH + "/", errorParent);
		return (result instanceof ImageAsset) ? (ImageAsset) result : null;
	}

	/**
	 * As importImageAsset, for a media file, which is copied to the site folder itself.
	 */
	public MediaAsset importMediaAsset(File file, Component errorParent)
	{
		Asset result = importAsset(file, "/", errorParent);
		return (result instanceof MediaAsset) ? (MediaAsset) result : null;
	}

	public Asset importAsset(File file, String relativePathPrefix, Component errorParent)
	{
		return importAsset(Util.fileToURL(file), relativePathPrefix, errorParent);
	}

	/**
	 * The asset of a site file, or of a copy of the file or download in the folder
	 * relativePathPrefix (ending in "/"), named as the source or, if that is taken, with "_2",
	 * "_3", ... added. Null on failure; the error is shown only with an errorParent.
	 */
	public Asset importAsset(URL url, String relativePathPrefix, Component errorParent)
	{
		try
		{
			// "+" is kept, as file URLs are not form encoded.
			String source = URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");
			if (url.getProtocol().equals("file"))
			{
				File file = new File(source);
				if (isFileUnderSite(file))
				{
					if ((getRelativePathAsset(file) == null) && file.exists())
					{
						addAsset(file);
					}
					return getRelativePathAsset(file);
				}
			}
			String name = source.substring(source.lastIndexOf('/') + 1);
			String extension = getExtension("/" + name);
			String path = relativePathPrefix + name;
			for (int i = 2; (getAsset(path) != null) || getFile(path).exists(); i++)
			{
				path = relativePathPrefix + name.substring(0, name.length() - extension.length())
						+ "_" + i + extension;
			}
			File file = getFile(path);
			file.getParentFile().mkdirs();
			InputStream in = url.openStream();
			try
			{
				OutputStream out = new FileOutputStream(file);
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
			return create(path, null);
		} catch (IOException e)
		{
			if (errorParent != null)
			{
				Util.reportException(e);
			} else
			{
				e.printStackTrace();
			}
			return null;
		}
	}

	// ----- Batch delete, rename and update ----------------------------------------------------

	public synchronized void queueDelete(LocalAsset asset)
	{
		deleteQueue.add(asset);
	}

	public synchronized void queueRename(LocalAsset asset, File destination)
	{
		renameQueue.add(asset);
		renameDestinationQueue.add(destination);
	}

	/**
	 * Queues an asset whose content changed, so that the assets using it update themselves.
	 */
	public synchronized void queueUpdate(Asset asset)
	{
		updateQueue.add(asset);
	}

	/**
	 * Carries out the queued deletes and renames, a folder's contents moving with it, and has
	 * every other asset rewrite its references to them and to the queued updated assets. If an
	 * asset cannot prepare its update, nothing is changed.
	 *
	 * @param errorParent the window the batch runs for, or null
	 */
	public void performQueuedUpdates(final Component errorParent)
	{
		// Pages are read off the event thread: called there, the batch runs on a worker while the
		// event thread goes on dispatching, and this returns once the batch is done.
		if (SwingUtilities.isEventDispatchThread())
		{
			final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
			new Thread(ApplicationFrame.THREAD_GROUP, "SiteUpdater")
			{
				public void run()
				{
					try
					{
						performQueuedUpdates(errorParent);
					} finally
					{
						loop.exit();
					}
				}
			}.start();
			loop.enter();
			return;
		}
		List<LocalAsset> deleted;
		List<LocalAsset> sources;
		List<File> destinationFiles;
		List<Asset> updated;
		synchronized (this)
		{
			deleted = new ArrayList<LocalAsset>(deleteQueue);
			sources = new ArrayList<LocalAsset>(renameQueue);
			destinationFiles = new ArrayList<File>(renameDestinationQueue);
			updated = new ArrayList<Asset>(updateQueue);
			deleteQueue.clear();
			renameQueue.clear();
			renameDestinationQueue.clear();
			updateQueue.clear();
		}
		// A renamed folder takes its contents along.
		for (int i = 0; i < sources.size(); i++)
		{
			if (sources.get(i) instanceof LocalDirectoryAsset)
			{
				RelativePathAsset[] children = ((LocalDirectoryAsset) sources.get(i)).list();
				for (int j = 0; j < children.length; j++)
				{
					if ((children[j] instanceof LocalAsset) && !sources.contains(children[j]))
					{
						sources.add((LocalAsset) children[j]);
						destinationFiles.add(new File(destinationFiles.get(i), children[j].getName()));
					}
				}
			}
		}
		List<RelativePathAsset> destinations = new ArrayList<RelativePathAsset>();
		for (int i = 0; i < sources.size(); i++)
		{
			String path = getRelativePathFor(destinationFiles.get(i));
			RelativePathAsset destination = getAsset(path);
			destinations.add((destination != null) ? destination
					: createAsset(path, sources.get(i) instanceof DirectoryAsset));
		}
		Asset[] deletedArray = deleted.toArray(new Asset[deleted.size()]);
		Asset[] sourceArray = sources.toArray(new Asset[sources.size()]);
		Asset[] destinationArray = destinations.toArray(new Asset[destinations.size()]);
		Asset[] updatedArray = updated.toArray(new Asset[updated.size()]);

		// The assets that remain, and the new ones, update their references. System assets,
		// such as the previews, and assets whose file is not written yet are left out.
		List<Asset> participants = new ArrayList<Asset>();
		Asset[] all = getAssets();
		for (int i = 0; i < all.length; i++)
		{
			if (!all[i].isSystem() && (!(all[i] instanceof LocalAsset) || all[i].getLocalPath().exists()))
			{
				participants.add(all[i]);
			}
		}
		participants.removeAll(deleted);
		participants.removeAll(sources);
		for (int i = 0; i < destinations.size(); i++)
		{
			if (!participants.contains(destinations.get(i)))
			{
				participants.add(destinations.get(i));
			}
		}
		List<Asset> prepared = new ArrayList<Asset>();
		try
		{
			for (int i = 0; i < participants.size(); i++)
			{
				if (participants.get(i).prepareUpdatedAssetReferences(deletedArray, sourceArray,
						destinationArray, updatedArray) != null)
				{
					prepared.add(participants.get(i));
				}
			}
		} catch (IOException e)
		{
			for (int i = 0; i < participants.size(); i++)
			{
				participants.get(i).cancelUpdatingAssetReferences();
			}
			Util.reportException(e);
			return;
		}

		// The files are moved and deleted before the references are committed; source folders
		// are deleted once their contents have moved.
		boolean moved = false;
		try
		{
			for (int i = 0; i < sources.size(); i++)
			{
				File source = sources.get(i).getLocalPath();
				File destination = destinationFiles.get(i);
				destination.getParentFile().mkdirs();
				if ((sources.get(i) instanceof DirectoryAsset) ? !destination.mkdir() && !destination.isDirectory()
						: !source.renameTo(destination))
				{
					throw new IOException("unable to move " + source + " to " + destination);
				}
			}
			moved = true;
			for (int i = sources.size() - 1; i >= 0; i--)
			{
				if (sources.get(i) instanceof DirectoryAsset)
				{
					sources.get(i).delete();
				}
			}
			for (int i = 0; i < deleted.size(); i++)
			{
				deleted.get(i).delete();
			}
			createClearPixel();
		} catch (IOException e)
		{
			// Only a failed move leaves prepared references to files that were not written.
			if (!moved)
			{
				for (int i = 0; i < participants.size(); i++)
				{
					participants.get(i).cancelUpdatingAssetReferences();
				}
				prepared.clear();
			}
			Util.reportException(e);
		}
		List<Asset> added = new ArrayList<Asset>();
		List<Asset> removed = new ArrayList<Asset>();
		synchronized (this)
		{
			List<LocalAsset> gone = new ArrayList<LocalAsset>(deleted);
			gone.addAll(sources);
			for (int i = 0; i < gone.size(); i++)
			{
				if (!gone.get(i).getLocalPath().exists())
				{
					assets.remove(gone.get(i).getRelativePath());
					removed.add(gone.get(i));
				}
			}
			for (int i = 0; i < destinations.size(); i++)
			{
				if (destinations.get(i).getLocalPath().exists())
				{
					register(destinations.get(i).getRelativePath(), destinations.get(i), added, removed);
				}
			}
		}
		for (int i = 0; i < prepared.size(); i++)
		{
			try
			{
				prepared.get(i).commitUpdatedAssetReferences();
			} catch (IOException e)
			{
				Util.reportException(e);
			}
		}
		displayCommitAssetErrorDialog = true;
		fireSiteChanged(added, removed);
	}

	/**
	 * Whether a page that cannot be saved during the current batch still gets a warning; it is
	 * shown once per batch.
	 */
	public boolean isDisplayCommitAssetErrorDialog()
	{
		return displayCommitAssetErrorDialog;
	}

	public void setDisplayCommitAssetErrorDialog(boolean display)
	{
		displayCommitAssetErrorDialog = display;
	}

	// ----- State, lifecycle and events --------------------------------------------------------

	/**
	 * Whether the site changed since it was last published.
	 */
	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	/**
	 * Reads the modified flag and the last publish of each asset from "/site.xml", if present.
	 */
	private void readSiteXML()
	{
		File file = getFile("/site.xml");
		if (!file.exists())
		{
			return;
		}
		Properties p = new Properties();
		try
		{
			InputStream in = new FileInputStream(file);
			try
			{
				p.loadFromXML(in);
			} finally
			{
				in.close();
			}
		} catch (IOException e)
		{
			Util.reportException(e);
			return;
		}
		modified = Boolean.valueOf(p.getProperty("modified")).booleanValue();
		for (Iterator<RelativePathAsset> i = assets.values().iterator(); i.hasNext();)
		{
			RelativePathAsset asset = i.next();
			String date = p.getProperty("publishDate:" + asset.getRelativePath());
			if (date != null)
			{
				asset.lastPublishDate = new Date(Long.parseLong(date));
				asset.lastPublishMembername = p.getProperty("publishMember:" + asset.getRelativePath());
				asset.lastPublishContext = p.getProperty("publishContext:" + asset.getRelativePath());
			}
		}
	}

	/**
	 * Writes the modified flag and the last publish of each asset to "/site.xml".
	 */
	public void saveSiteXML()
	{
		Properties p = new Properties();
		p.setProperty("modified", String.valueOf(modified));
		synchronized (this)
		{
			for (Iterator<RelativePathAsset> i = assets.values().iterator(); i.hasNext();)
			{
				RelativePathAsset asset = i.next();
				if (asset.lastPublishDate != null)
				{
					p.setProperty("publishDate:" + asset.getRelativePath(), String.valueOf(asset.lastPublishDate.getTime()));
					p.setProperty("publishMember:" + asset.getRelativePath(), asset.lastPublishMembername);
					p.setProperty("publishContext:" + asset.getRelativePath(), asset.lastPublishContext);
				}
			}
		}
		try
		{
			OutputStream out = new FileOutputStream(getFile("/site.xml"));
			try
			{
				p.storeToXML(out, null);
			} finally
			{
				out.close();
			}
		} catch (IOException e)
		{
			Util.reportException(e);
		}
	}

	/**
	 * Scans the site folder and the content packages again. Assets whose path and class are
	 * unchanged are kept; the others are reported as removed or added.
	 */
	public void refresh()
	{
		Map<String, RelativePathAsset> current = scan();
		List<Asset> added = new ArrayList<Asset>();
		List<Asset> removed = new ArrayList<Asset>();
		synchronized (this)
		{
			for (Iterator<RelativePathAsset> i = assets.values().iterator(); i.hasNext();)
			{
				RelativePathAsset asset = i.next();
				RelativePathAsset now = current.get(asset.getRelativePath());
				if ((now == null) || (now.getClass() != asset.getClass()))
				{
					i.remove();
					removed.add(asset);
				}
			}
			for (Iterator<RelativePathAsset> i = current.values().iterator(); i.hasNext();)
			{
				RelativePathAsset asset = i.next();
				if (!assets.containsKey(asset.getRelativePath()))
				{
					assets.put(asset.getRelativePath(), asset);
					added.add(asset);
				}
			}
		}
		fireSiteChanged(added, removed);
		try
		{
			createClearPixel();
		} catch (IOException e)
		{
			Util.reportException(e);
		}
	}

	/**
	 * Deletes the files of the auto-delete assets, folders after their contents; a folder that
	 * is not empty stays. The store catalog was downloaded, not made from the site, and stays too.
	 */
	public void cleanAutoDeletes()
	{
		List<Asset> removed = new ArrayList<Asset>();
		synchronized (this)
		{
			List<String> paths = new ArrayList<String>(assets.keySet());
			Collections.sort(paths, Collections.reverseOrder());
			for (int i = 0; i < paths.size(); i++)
			{
				RelativePathAsset asset = assets.get(paths.get(i));
				if (asset.isAutoDelete() && (asset instanceof LocalAsset) && !paths.get(i).equals(StoreManager.CATALOG_PATH)
						&& (asset.getLocalPath().delete() || !asset.getLocalPath().exists()))
				{
					assets.remove(paths.get(i));
					removed.add(asset);
				}
			}
		}
		fireSiteChanged(Collections.<Asset>emptyList(), removed);
	}

	public void addSiteChangeListener(SiteChangeListener listener)
	{
		listeners.add(listener);
	}

	public void removeSiteChangeListener(SiteChangeListener listener)
	{
		listeners.remove(listener);
	}

	// ----- Content packages -------------------------------------------------------------------

	/**
	 * Installed content packages are kept here, below the install directory.
	 */
	private static File getContentPackageDirectory()
	{
		return new File(Util.getInstallDirectory(), "content");
	}

	/**
	 * Every jar and zip below dir, the installed content packages among them.
	 */
	private static List<File> getContentFiles(File dir, List<File> result)
	{
		File[] files = (dir != null) ? dir.listFiles() : null;
		for (int i = 0; (files != null) && (i < files.length); i++)
		{
			if (files[i].isDirectory())
			{
				getContentFiles(files[i], result);
			} else if (files[i].getName().endsWith(".zip") || files[i].getName().endsWith(".jar"))
			{
				result.add(files[i]);
			}
		}
		return result;
	}

	/**
	 * The "template.*" settings of the "resources/package.properties" of all content packages.
	 * Path values ("....path") relative to the package become jar URLs: "/resources/a.html" in
	 * pkg.zip gives "jar:file:/.../pkg.zip!/resources/a.html".
	 */
	public static synchronized Map<String, String> getTemplateProperties()
	{
		if (templateProperties == null)
		{
			templateProperties = new HashMap<String, String>();
			for (Iterator<File> i = getContentFiles(Util.getInstallDirectory(), new ArrayList<File>()).iterator(); i.hasNext();)
			{
				File file = i.next();
				try
				{
					ZipFile zip = new ZipFile(file);
					try
					{
						ZipEntry entry = zip.getEntry("resources/package.properties");
						if (entry != null)
						{
							Map<String, String> properties = Util.loadProperties(zip.getInputStream(entry));
							for (Iterator<Map.Entry<String, String>> j = properties.entrySet().iterator(); j.hasNext();)
							{
								Map.Entry<String, String> e = j.next();
								String value = e.getValue();
								if (e.getKey().startsWith("template."))
								{
									if (e.getKey().endsWith(".path") && (value.indexOf(':') == -1))
									{
										value = "jar:" + Util.fileToURL(file) + "!" + (value.startsWith("/") ? "" : "/") + value;
									}
									templateProperties.put(e.getKey(), value);
								}
							}
						}
					} finally
					{
						zip.close();
					}
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return templateProperties;
	}

	/**
	 * @param name the package file name, with or without a leading "/"
	 */
	public static boolean isContentPackageInstalled(String name)
	{
		return new File(getContentPackageDirectory(), name.startsWith("/") ? name.substring(1) : name).exists();
	}

	/**
	 * Downloads the package, adding the bytes read to the tracker's current value, and installs
	 * it under the given file name. Its templates and site content are available at once.
	 */
	public static File installContentPackage(URL zip, String name, ProgressTracker tracker) throws IOException
	{
		File dir = getContentPackageDirectory();
		dir.mkdirs();
		File download = new File(dir, name + ".part");
		File result = new File(dir, name);
		int start = tracker.getCurrentValue();
		InputStream in = zip.openStream();
		try
		{
			OutputStream out = new FileOutputStream(download);
			try
			{
				byte[] buffer = new byte[4096];
				int count = 0;
				for (int n; (n = in.read(buffer)) != -1;)
				{
					out.write(buffer, 0, n);
					count += n;
					tracker.setCurrentValue(start + count);
				}
			} finally
			{
				out.close();
			}
		} finally
		{
			in.close();
		}
		result.delete();
		if (!download.renameTo(result))
		{
			throw new IOException("unable to install " + result);
		}
		synchronized (Site.class)
		{
			templateProperties = null;
		}
		Importer.DummyImageAsset.flush();
		Site site = ApplicationFrame.getInstance().getActiveSite();
		if (site != null)
		{
			site.refresh();
		}
		return result;
	}
}
