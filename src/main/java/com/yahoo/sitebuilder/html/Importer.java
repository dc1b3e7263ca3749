/*
 * Turns an HTML file or stream into an editable Page. The static process methods parse the text
 * into an HTMLDocument and let HTMLProcessor lay it out as an HTMLPage. A fresh Importer then
 * walks that tree and builds one editor element per leaf object. The page-level pass copies
 * colors, form settings, metadata and background assets. The recursive pass picks an element type
 * from each HTML object's class and adds it through addToGroup, so group ids recorded in the
 * markup become nested GroupElements. Static helpers map link strings to site hrefs and image URLs
 * to image assets, and checkPageType reads a file's first-line header to tell editor-written pages
 * from plain or hand-edited HTML.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.StaticHREF;
import com.yahoo.sitebuilder.StoreTagHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PleaseWaitDialog;
import com.yahoo.sitebuilder.elements.AddOnElement;
import com.yahoo.sitebuilder.elements.BackgroundSoundElement;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.GroupElement;
import com.yahoo.sitebuilder.elements.HTMLCodeElement;
import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.elements.MessageSettingsElement;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.elements.NavbarPlaceholderElement;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.elements.ResetButtonElement;
import com.yahoo.sitebuilder.elements.SelectElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.StoreViewCartElement;
import com.yahoo.sitebuilder.elements.SubmitButtonElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextAreaElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.elements.TextFieldElement;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.media.MediaElementFactory;
import com.yahoo.sitebuilder.site.AbstractAsset;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ExternalImageAsset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.site.SoundAsset;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Importer {
	// sitebuilder file constants
	public static final int TYPE_HTML = 0;
	/**
	 * Possible results of checkPageType; TYPE_HTML means the first line carries no recognised
	 * editor header.
	 */
	public static final int TYPE_SITEBUILDER_CURRENT_VERSION = 1;
	public static final int TYPE_SITEBUILDER_OLDER_VERSION = 2;
	public static final int TYPE_SITEBUILDER_NEWER_VERSION = 3;
	public static final int TYPE_SITEBUILDER_MODIFIED = 4;

	/**
	 * Integer group id mapped to the GroupElement created for it during this import; addToGroup
	 * fills it and the sub-group pass in process reads it back by the same Integer keys.
	 */
	private Map groups = new HashMap();

	/**
	 * Set from the progress dialog's action listener; the import keeps running to the end, and the
	 * flag only makes the static process return null instead of the built page.
	 */
	private boolean cancelled;

	ImportContext context;

    /**
     * Private, so each import gets a fresh Importer (and so a fresh group map and cancel flag)
     * through the static process methods.
     */
    private Importer(ImportContext context){
        this.context = context;
    }
	/**
	 * Checks a file to see what kind of page it represents.
	 * 
	 * @return one of TYPE_HTML, TYPE_SITEBUILDER_CURRENT_VERSION,
	 *         TYPE_SITEBUILDER_OLDER_VERSION, TYPE_SITEBUILDER_NEWER_VERSION,
	 *         or TYPE_SITEBUILDER_MODIFIED
	 * @throws IOException
	 */
	public static int checkPageType(File page) throws IOException {
		// Reads only the first line as the header; for hashed headers the rest of this same reader
		// is the content that gets hashed.
		BufferedReader in = new BufferedReader(new FileReader(page));
		try {
			String header = in.readLine();
			// An empty file has no header line and counts as plain HTML.
			if (header == null) {
				return TYPE_HTML;
			} else if (header.equals("<!--$pagebuilder$-->")) {
				return TYPE_SITEBUILDER_CURRENT_VERSION;
			} else if (header.matches("<!--[$#]sitebuilder.*[$#]-->")) {
				Matcher md5Matcher = Pattern.compile(" md5=\"(.*)\"").matcher(
						header);
				// A recognised header without an md5 attribute is treated as edited outside the
				// editor.
				if (md5Matcher.find() == false) {
					return TYPE_SITEBUILDER_MODIFIED;
				}
				String storedHash = md5Matcher.group(1);
				// Only the text after the header line is hashed, read with the platform default
				// charset by getBytes below, so the header itself never affects the hash.
				String html = Util.readFully(in);
				try {
					final MessageDigest md5 = MessageDigest.getInstance("MD5");
					final byte[] hash = md5.digest(html.getBytes());
					final StringBuffer computedHash = new StringBuffer();
					for (int i = 0; i < hash.length; i++) {
						// Masking makes each byte unsigned, and a leading zero is added for values
						// below 16, so every byte gives exactly two lowercase hex digits: byte 10
						// gives "0a", byte -1 gives "ff".
						int b = (int) hash[i] & 0xFF;
						if (b < 0x10) {
							computedHash.append('0');
						}
						computedHash.append(Integer.toString(b, 16));
					}
					// Any difference between the stored and recomputed hash means the body was
					// changed after the editor wrote it.
					if (storedHash.equals(computedHash.toString()) == false) {
						return TYPE_SITEBUILDER_MODIFIED;
					} else {
						return TYPE_SITEBUILDER_CURRENT_VERSION;
					}
				} catch (NoSuchAlgorithmException e) {
				}
				// Reached only when MD5 is unavailable; the page is then handled as modified.
				return TYPE_SITEBUILDER_MODIFIED;
			} else {
				return TYPE_HTML;
			}
		} finally {
			// The reader is closed on every return path, including the early ones inside the try.
			in.close();
		}
	}

	/**
	 * File entry point: records the file's page asset in the context when the active site knows
	 * it, then imports the file's text with its own URL as the base for relative links and images.
	 */
	public static Page process(ImportContext context, File page,
			boolean showProgressDialog, boolean showAssetErrors,
			Component dialogParent) throws IOException {
		// --- Loads File data from disk into new Page and returns page data ---

        Site site = ApplicationFrame.getInstance().getActiveSite();
        // Without an active site, or when the lookup fails, the context keeps whatever page asset
        // it already held.
        if (site != null) {
            try {
                LocalAsset localAsset = site.getLocalAsset(page);
                if (localAsset instanceof PageAsset) {
                    context.setCurrentPageAsset((PageAsset) localAsset);
                }
            } catch (Exception e) {
            }
        }

        // The base URL is the file itself, so relative references in the HTML resolve against the
        // file's directory.
        URL base = Util.fileToURL( page );
        FileReader in = new FileReader(page);
        try {
            // checkPageType opens the file a second time; only a current-version header with a
            // matching hash sets the trusted flag passed to the processor.
            return process(context, page.getPath(), in,
                    base, (checkPageType(page) == TYPE_SITEBUILDER_CURRENT_VERSION),
                    showProgressDialog, showAssetErrors, dialogParent );
        } finally {
            in.close();
        }
    }

	/**
	 * Stream entry point: parses and lays out the HTML, builds the Page, and returns null if the
	 * user cancelled through the progress dialog. dialogParent must be a Frame or Dialog when
	 * showProgressDialog is true.
	 */
	public static Page process(ImportContext context, String pageName, Reader page,
			URL baseURL, boolean trusted, boolean showProgressDialog,
			boolean showAssetErrors, Component dialogParent) throws IOException {
		// The import hands layout and element insertion to the event thread through
		// Util.invokeAndWait, so it has to be called from another thread.
		assert SwingUtilities.isEventDispatchThread() == false : "importing in event thread";

		final Importer importer = new Importer(context);

		// Start dialog thread
		PleaseWaitDialog dialog = null;
		// An invalid dialogParent is rejected before any dialog thread is started.
		if (showProgressDialog) {
			if (dialogParent instanceof Frame) {
				dialog = new PleaseWaitDialog((Frame) dialogParent, Util
						.msg("opening.page.title"), Util.msg(
						"opening.page.message", new String[] { pageName }));
			} else if (dialogParent instanceof Dialog) {
				dialog = new PleaseWaitDialog((Dialog) dialogParent, Util
						.msg("opening.page.title"), Util.msg(
						"opening.page.message", new String[] { pageName }));
			} else {
				throw new IllegalArgumentException(
						"dialogParent must be either a Frame or a Dialog");
			}
			dialog.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					importer.cancelled = true;
				}
			});
			final JDialog finalDialog = dialog;
			// The dialog is shown from its own thread, so a blocking setVisible does not hold up
			// the import that runs here.
			new Thread(ApplicationFrame.THREAD_GROUP, "ImporterFinalDialog") {
				public void run() {
					finalDialog.setVisible(true);
				}
			}.start();
		}

		try {
			HTMLDocument document = new HTMLDocument(page);

			// process the document
			final HTMLPage htmlPage = new HTMLProcessor(context) .process(
					document, baseURL, trusted, new Dimension(
							760, 3000) );
			Util.invokeAndWait(new Runnable() {
				public void run() {
					// Layout width is at least 760: a page whose minimum width is 900 lays out at
					// 900, one needing 500 lays out at 760.
					htmlPage.position(0, 0, Math.max(760,
							htmlPage.getMinimumWidth()));
				}
			});
			Page result = importer.process(htmlPage, baseURL, showAssetErrors,
					Util.getActiveWindow());
			// Validation and deselection run even when cancelled; only the return value depends on
			// the flag.
			result.validate();
			result.deselectAll();
			return importer.cancelled ? null : result;
		} finally {
			// The dialog is disposed whether the import finished, was cancelled or threw.
			if (showProgressDialog) {
				dialog.dispose();
			}
		}
	}

	/**
	 * Builds the Page from a laid-out HTMLPage: page-wide settings first, then the element tree,
	 * then nesting of sub-groups, and finally the page is marked unmodified.
	 */
	Page process(HTMLPage page, URL base, boolean showAssetErrors, Component dialogParent) {
		// The page starts at the layout's minimum width and full height.
		Page result = new Page(page.getMinimumWidth(), page.getHeight() );
        if (page.getTemplateKey() != null){
            result.setTemplateKey(page.getTemplateKey());
        }
        if (page.getFormEmail() != null) {
            result.setFormEmail(createHREF(base, page.getFormEmail()));
        }
		if (page.getFormConfirmPage() != null) {
			String str = page.getFormConfirmPage();
			if (str != null) {
				// Confirmation and error pages are stored as asset ids and resolved through the
				// active site; an id the site cannot resolve leaves the setting unset.
				Asset asset = ApplicationFrame.getInstance().getActiveSite().parseAssetID(str);
				if (asset != null) {
					result.setFormConfirmPage(asset);
				}
			}
		}
		if (page.getFormErrorPage() != null) {
			String str = page.getFormErrorPage();
			if (str != null) {
				Asset asset = ApplicationFrame.getInstance().getActiveSite().parseAssetID(str);
				if (asset != null) {
					result.setFormErrorPage(asset);
				}
			}
		}
		// Any exception in this block is reported and skips the remaining settings in it, while
		// the background image, title and elements below are still processed.
		try {
            if (page.getBackgroundColor() != null) {
                // Each color falls back to a default when its string cannot be parsed.
                result.setBackground(Util.parseColor(page.getBackgroundColor(), Color.white));
            }
            if (page.getTextColor() != null) {
                result.setTextColor(Util.parseColor(page.getTextColor(), Page.DEFAULT_TEXT_COLOR));
            }
            if (page.getLinkColor() != null) {
                result.setLinkColor(Util.parseColor(page.getLinkColor(), Page.DEFAULT_LINK_COLOR));
            }
            if (page.getVisitedLinkColor() != null) {
                result.setVisitedLinkColor(Util.parseColor(page.getVisitedLinkColor(), Page.DEFAULT_VISITED_LINK_COLOR));
            }
            if (page.getFontFamily() != null) {
                result.setDefaultFontFamily(page.getFontFamily());
            }
            // A font size of zero or less keeps the page's default size.
            if (page.getFontSize() > 0) {
                result.setDefaultFontSize(page.getFontSize());
            }
            result.setXMargin(page.getXMargin());
            result.setYMargin(page.getYMargin());
            result.setCentered(page.isCentered());
            result.setHtmlBefore(page.getHtmlBefore());
            result.setHtmlInside(page.getHtmlInside());
            result.setHtmlAfter(page.getHtmlAfter());
			if (page.getFormMethod() != null) {
				result.setFormMethod(page.getFormMethod());
			}
			if (page.getFormAction() != null) {
				result.setFormAction(page.getFormAction());
			}
			SoundAsset sound = page.getBackgroundSoundAsset();
			if (sound != null) {
				// The background sound becomes an element inserted at position 0, 0 rather than a
				// page property.
				result.insertElement(new BackgroundSoundElement(sound, page.getBackgroundSoundLoop()), 0, 0, false);
			}
		} catch (Exception e) {
			Util.reportException(e);
		}

		String backgroundURL = page.getBackgroundURL();
		if (backgroundURL != null) {
			// The background image is resolved like any other image, so it may be an existing site
			// asset, a newly imported one, an external reference, or null.
			ImageAsset bgAsset = importImageURL(base, backgroundURL,
					showAssetErrors, Util.getActiveWindow());
			result.setBackgroundImageAsset(bgAsset);
		}

		result.setTitle(page.getTitle());
		result.setKeywords(page.getKeywords());
		result.setAuthor(page.getAuthor());

		// --- Process HTMLMessage? ---
		if (page.isMessage()) {
			MessageSettingsElement message = new MessageSettingsElement();
			// The expiration is treated as milliseconds since the epoch.
			message.setExpiration(new Date(page.getMessageExpiration()));
			message.setPriority(page.getMessagePriority());
			message.setConditions(page.getMessageConditions());

			result.addElement(message);
		}

		// This recursive pass creates every element and fills the groups map that the loop below
		// relies on.
		process(result, page, base, showAssetErrors, Util.getActiveWindow());

		// fix up the recorded groups: the subgroup map links a child group id to its parent group
		// id. Each pass nests every child whose group exists and removes it from the map; a pass
		// that places nothing ends the loop.
		Map subGroups = page.getSubGroups();
		// Example: with entries 7→5 and 5→2, a pass nests group 7 into group 5 and group 5 into
		// group 2 when both child groups exist; an entry whose child id never had an element stays
		// in the map and ends the loop after a pass that places nothing.
		while (subGroups.size() > 0) {
			boolean removed = false;
			for (Iterator i = subGroups.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				// Keys must be Integers equal to those put into groups by addToGroup, or the
				// lookup finds nothing.
				GroupElement child = (GroupElement) groups.get(e.getKey());
				if (child != null) {
					i.remove();
					removed = true;
					// the child group's parent group goes where the child group is (page or table cell)
					addToGroup((Page) child.getParent(), child, ((Integer) e.getValue()).intValue());
				}
			}
			if (!removed) {
				break;
			}
		}

		result.validateElementLocations();
		// Cleared last so the freshly imported page does not start out as an unsaved change.
		result.setModified(false);
		return result;
	}

    /**
     * Turns a link string into an HREF: null for null or empty, a store tag reference for a
     * catalog tag, the asset's own HREF when the link resolves into the active site's local
     * folder, and otherwise a static link holding the original string.
     */
    public static HREF createHREF(URL base, String linkString) {
        try {
            if ((linkString == null) || (linkString.equals(""))) {
                return null;
            }

            // check for Y! Commerce store tags
            Pattern pattern = Pattern.compile("<!--#ystore_catalog id=\"([^\"]+)\" field=\"([^\"]+)\" format=\"text\"-->");
            // matches() requires the whole link string to be the tag, so a tag embedded in other
            // text falls through to URL handling.
            Matcher m = pattern.matcher(linkString);

            if (m.matches()) {
                String productId = m.group(1);
                String productField = m.group(2);

                return new StoreTagHREF(productId, productField);
            }

            // Relative links resolve against base; an absolute link ignores it.
            String url = new URL(base, linkString).toString();

            // if base URL refers to a location within the local storage location.
            String site = Util.fileToURL(ApplicationFrame.getInstance().getActiveSite().
                                             getLocalPath().getCanonicalFile()).toString();

            // The trailing slash keeps a sibling folder whose name merely starts with the site
            // folder's name from counting as inside the site.
            if (!site.endsWith("/")) {
                site = site + "/";
            }

            if (url.startsWith(site)) {
                // Example: site file:/home/s/ and resolved url file:/home/s/pics/a.html give the
                // site path /pics/a.html.
                String relativePath = "/" + url.substring(site.length());

                Site activeSite = ApplicationFrame.getInstance().getActiveSite();
                Asset asset = activeSite.getAsset(relativePath);

                if (asset != null) {
                    return asset.getHREF();
                }
            }

            // The static link keeps the string as written, not the resolved URL.
            return new StaticHREF(linkString);
        } catch (IOException e) {
            // Unparseable URLs (MalformedURLException is an IOException) and path lookup failures
            // both fall back to a static link.
            return new StaticHREF(linkString);
        }
    }

	/**
	 * Adds an element to a group on a page, keeping the element's absolute
	 * location the same. A group id of -1 adds the element directly to the
	 * page. A group is created and added to the page the first time its id
	 * is used; afterwards the bounds of the group and all its ancestor
	 * groups are recomputed.
	 */
	private void addToGroup(Page page, Element element, int groupID) {
		// -1 is the ungrouped id; any other value, including ids never seen before, names a group.
		if (groupID == -1) {
			// ungrouped elements have a coordinate system that's the same as
			// the page so no adjusting is needed.
			page.add(element, 0);
		} else {
			// the element's location in the page's space; a new element is not on the page yet, so
			// its own location is already in that space
			Point startingElementLocation = element.getParent() == null ? element.getLocation()
					: SwingUtilities.convertPoint(element, 0, 0, page);
			// Ids are boxed so the map compares by value.
			Integer k = new Integer(groupID);
			GroupElement group = (GroupElement) groups.get(k);
			if (group == null) {
				group = new GroupElement();
				// register the group by the given id
				groups.put(k, group);
				// the group is added to the end of the page's list of children
				page.add(group);
				// the new group takes the element's bounds and the element sits at its origin
				group.setElementBounds(element.getElementBounds());
				element.setLocation(0, 0);
				group.addElement(element);
			} else {
				// the relative point of the element in the group's space
				Point translatedElementLocation = SwingUtilities.convertPoint(page, startingElementLocation, group);
				element.setLocation(translatedElementLocation.x, translatedElementLocation.y);
				group.addElement(element);
				// the group's size and location is no longer correct
				group.recomputeBounds();
			}

			// fix up the location of any ancestor groups
			GroupElement parent = (GroupElement) SwingUtilities.getAncestorOfClass(GroupElement.class, group);
			while (parent != null) {
				parent.recomputeBounds();
				parent = (GroupElement) SwingUtilities.getAncestorOfClass(GroupElement.class, parent);
			}

			// Checks the invariant of this method: adding to a group never shifts the element on
			// the page.
			assert SwingUtilities.convertPoint(element, 0, 0, page).equals(startingElementLocation) : "element moved during addToGroup (" + element + ", from " + startingElementLocation + " to " + SwingUtilities.convertPoint(element, 0, 0, page) + ")";
		}
	}

	public static class DummyImageAsset extends AbstractAsset implements
			ImageAsset {
		/**
		 * Shared by all instances and built on first construction; flush drops it so the next
		 * construction rebuilds it.
		 */
		private static ClassLoader classLoader;
		private URL url;

		public DummyImageAsset(String url) {
			super(null);
			if (classLoader == null) {
				// Every jar and zip found anywhere below the install directory goes onto the
				// loader's path.
				List jars = recursiveJARList(new ArrayList(), Util
						.getInstallDirectory());
				URL[] urls = new URL[jars.size()];
				for (int i = 0; i < jars.size(); i++) {
					urls[i] = Util.fileToURL((File) jars.get(i));
				}
				classLoader = new URLClassLoader(urls);
			}
			// Null when the resource cannot be found on any archive.
			this.url = classLoader.getResource("resources/site/" + url);
		}

		public static void flush() {
			classLoader = null;
		}

		public String getAssetID() {
			return null;
		}

		public String getDisplayPath() {
			return "";
		}

		public HREF getHREF() {
			return null;
		}

		public ServerFile getBestPath() {
			try {
				// Path is the resource URL prefixed with @url:/ for ServerFile; an IOException is
				// reported and gives null.
				return new ServerFile("@url:/" + url);
			} catch (IOException e) {
				Util.reportException(e);
				return null;
			}
		}

		public File getLocalPath() {
			return null;
		}

		public Image getImage() throws IOException {
			// Each image query builds a fresh ServerFile through getBestPath.
			return Util.createBufferedImage(getBestPath().getImage());
		}

		public Dimension getImageSize() throws IOException {
			return getBestPath().getImageSize();
		}

		public boolean imageIsCached() {
			return getBestPath().imageIsCached();
		}
	}

	/**
	 * Depth-first collection of .jar and .zip files into result, which is also returned. The
	 * suffix check is case-sensitive, and a path whose listing is null (not a folder or
	 * unreadable) adds nothing.
	 */
	private static List<File> recursiveJARList(List<File> result, File path) {
		File[] files = path.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					recursiveJARList(result, files[i]);
				} else if (files[i].getPath().endsWith(".jar")
						|| files[i].getPath().endsWith(".zip")) {
					result.add(files[i]);
				}
			}
		}
		return result;
	}

	/**
	 * With no active site the id becomes a bundled resource path: everything up to and including
	 * the first ":/" is dropped, so "x:/img/a.gif" gives "img/a.gif"; without ":/" indexOf gives
	 * -1 and only the first character is dropped.
	 */
	public static Asset parseImageID(String assetID) {
		Site activeSite = ApplicationFrame.getInstance().getActiveSite();
		if (activeSite == null) {
			return new DummyImageAsset(assetID.substring(assetID
					.indexOf(":/") + 2));
		} else {
			return activeSite.parseAssetID(assetID);
		}
	}

	/**
	 * Resolves an image reference to an ImageAsset: a bundled dummy with no site or base, null
	 * with no site but a base, a system asset when the site already has one at that path, an
	 * external reference for another host, otherwise an existing or newly imported site asset.
	 */
	public static ImageAsset importImageURL(URL base, String urlString,
			boolean showAssetErrors, Component dialogParent) {
		try {
			Site activeSite = ApplicationFrame.getInstance().getActiveSite();
			if (activeSite == null && base == null) {
				return new DummyImageAsset(urlString);
			}
			if (activeSite == null) {
				return null;
			}
			ImageAsset result = null;
			URL url = new URL(base, urlString);
			String urlHost = url.getHost();
			String baseHost = (base != null ? base.getHost() : null);
			// Empty hosts, as in file URLs, are turned into null so that two local URLs compare as
			// the same host below.
			if (urlHost != null && urlHost.length() == 0) {
				urlHost = null;
			}
			if (baseHost != null && baseHost.length() == 0) {
				baseHost = null;
			}
			// Only the URL's path is looked up, so a system image matches whatever host the URL
			// names.
			Asset virtualImage = activeSite.getAsset(url.getPath());
			if (virtualImage instanceof ImageAsset
					&& virtualImage.isSystem() == true) {
				return (ImageAsset) virtualImage;
			} else {
				// we import it if either:
				// 1. It's in pagebuilder clipart
				if (urlString.startsWith("http://www.geocities.com/clipart/pbi/")) {
					// 2. In local storage, as indicated by same hostname
					if (base != null) {
						String baseString = base.toString();
						// baseString is the base URL cut after its last slash, i.e. the base's
						// directory.
						baseString = baseString.substring(0, baseString
								.lastIndexOf("/") + 1);
						// Example: base file:/s/pages/a.html and url file:/s/pages/img/b.gif look
						// up the site path /img/b.gif.
						if (url.toString().startsWith(baseString)) {
							try {
								result = (ImageAsset) activeSite
										.getAsset("/"
												+ url.toString().substring(
														baseString.length()));
							} catch (ClassCastException e) {
								// if the getAsset returned a folder?
							}
						}
					}
					// 3. A local file
					if (result == null) {
						// Error dialogs for a failed import get a parent only when showAssetErrors
						// is set.
						result = activeSite.importImageAsset(url, showAssetErrors ? Util.getActiveWindow() : null);
					}
				} else {
					// True only when the hosts differ; two null hosts or equal host names take the
					// local branch.
					if (urlHost != baseHost && (urlHost == null || !urlHost.equals(baseHost))) {
						result = new ExternalImageAsset(
								ApplicationFrame
										.getInstance().getActiveSite(),
								new StaticHREF(url.toString()));
					} else {
						// 2. In local storage, as indicated by same hostname
						if (base != null) {
							String baseString = base.toString();
							baseString = baseString.substring(0, baseString
									.lastIndexOf("/") + 1);
							// Same lookup as in the clipart branch: a URL under the base's
							// directory maps to a site path relative to that directory.
							if (url.toString().startsWith(baseString)) {
								try {
									result = (ImageAsset) activeSite
											.getAsset("/"
													+ url
															.toString()
															.substring(
																	baseString
																			.length()));
								} catch (ClassCastException e) {
									// if the getAsset returned a folder?
								}
							}
						}
						// 3. A local file
						if (result == null) {
							result = activeSite
									.importImageAsset(
											url,
											showAssetErrors ? Util
													.getActiveWindow() : null);
						}
					}
				}
			}
			return result;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Recursive builder: containers recurse into their children, preserved tables become table
	 * elements with their cells filled recursively, and each leaf type becomes its editor element
	 * placed through addToGroup with the object's group id.
	 */
	private void process(final Page page, HTMLObject object, URL base,
			boolean showAssetErrors, Component dialogParent) {
		// Tested before the general container case, so tables get their own handling.
		if (object instanceof HTMLTable) {
			HTMLTable htmlTable = (HTMLTable) object;
			if (htmlTable.preserve() == true) {
				int cellBorderStyle = 7;
				int cellBorderSize = 1;
				Color cellBorderColor = TableElement.DEFAULT_BORDER_COLOR;
				// Cell border defaults are copied from the first cell when there is one.
				if (htmlTable.getChildCount() > 0) {
					HTMLTableCell htmlCell = (HTMLTableCell) htmlTable
							.getChild(0);
					cellBorderStyle = htmlCell.getBorderStyle();
					cellBorderSize = htmlCell.getBorderSize();
					cellBorderColor = htmlCell.getBorderColor();
				}

				TableElement table = new TableElement(htmlTable.getColumnCount(),
						htmlTable.getRowCount(), htmlTable.getCellSpacing(),
						htmlTable.getBorderStyle(), htmlTable.getBorderSize(),
						htmlTable.getBorderColor(), cellBorderStyle,
						cellBorderSize, cellBorderColor);
				table.setElementLocation(htmlTable.getAbsolutePosition());
				table.setElementSize(htmlTable.getWidth(), htmlTable.getHeight());
				table.setName(htmlTable.getName());
				table.setHtmlBefore(htmlTable.getHtmlBefore());
				table.setHtmlInside(htmlTable.getHtmlInside());
				table.setHtmlAfter(htmlTable.getHtmlAfter());
				// Column widths and row heights are copied one index at a time from the HTML
				// table.
				for (int i = htmlTable.getColumnCount() - 1; i >= 0; i--) {
					table.setColumnWidth(i, htmlTable.getColumnWidth(i));
				}
				for (int i = htmlTable.getRowCount() - 1; i >= 0; i--) {
					table.setRowHeight(i, htmlTable.getRowHeight(i));
				}
				for (int i = 0; i < htmlTable.getChildCount(); i++) {
					HTMLTableCell htmlCell = (HTMLTableCell) htmlTable.getChild(i);
					TableElement.TableCell cell = table.getTableCell(htmlCell
							.getColumn(), htmlCell.getRow());
					cell.setColSpan(htmlCell.getColSpan());
					cell.setRowSpan(htmlCell.getRowSpan());
					cell.setBorderSize(htmlCell.getBorderSize());
					cell.setBorderColor(htmlCell.getBorderColor());
					cell.setBorderStyle(htmlCell.getBorderStyle());
					// remove extra cells because of rowspan and colspan
					for (int x = 0; x < htmlCell.getColSpan(); x++) {
						for (int y = 0; y < htmlCell.getRowSpan(); y++) {
							if (x != 0 || y != 0) {
								table.removeTableCell(htmlCell.getColumn() + x,
										htmlCell.getRow() + y);
							}
						}
					}
					// The cell serves as the page for its contents, so their elements and groups
					// are added inside the cell.
					process(cell, htmlCell, base, showAssetErrors, Util
							.getActiveWindow());
					Point absolutePosition = htmlCell.getAbsolutePosition();
					cell.getInsets();
					// Children were placed at page coordinates; subtracting the cell's absolute
					// position makes them cell-relative, e.g. a child at (110,50) in a cell at
					// (100,40) ends at (10,10).
					for (int j = 0; j < cell.getComponentCount(); j++) {
						Component c = cell.getComponent(j);
						c.setLocation(c.getX() - absolutePosition.x, c.getY()
								- absolutePosition.y);
					}
				}
				if (htmlTable.getProductId() != null) {
					// A product id swaps the table for a store product element that takes over the
					// built table's data.
					TableElement oldTable = table;
					table = new StoreProductElement();
					((StoreProductElement) table).setProductId(htmlTable
							.getProductId());
					table.setDataFrom(oldTable);
				}
				// Every element outside a group is added at index 0. In AWT that is the top of the
				// z-order, so each element processed later sits above the earlier ones.
				addToGroup(page, table, object.getGroupID());
			} else {
				// TABLE not preserved, just process children (which will
				// position things etc)
				for (int i = 0; i < ((HTMLContainer) object).getChildCount(); i++) {
					process(page, ((HTMLContainer) object).getChild(i), base,
							showAssetErrors, Util.getActiveWindow());
				}
			}
		} else if (object instanceof HTMLContainer) {
			HTMLContainer htmlHTMLContainer = (HTMLContainer) object;
			for (int i = 0; i < htmlHTMLContainer.getChildCount(); i++) {
				process(page, htmlHTMLContainer.getChild(i), base,
						showAssetErrors, Util.getActiveWindow());
			}
		} else if (object instanceof HTMLText) {
			final TextElement text = new TextElement();
			HTMLText htmlText = (HTMLText) object;
			text.setElementLocation(htmlText.getAbsolutePosition());
			text.setElementSize(htmlText.getWidth(), htmlText.getHeight());
			text.setBackground(htmlText.getBackgroundColor());
			text.setName(htmlText.getName());
            // The text element is added on the event thread; the setters below run on the
            // importing thread.
            Util.invokeAndWait(new Runnable() {
				public void run() {
					addToGroup(page, text, htmlText.getGroupID());
				}
			});
			text.setText(htmlText.getText(), base);
			if (htmlText.isRenderedAsImage()) {
				text.setRenderedAsImage(true);
				// The image asset must be a LocalAsset, and the image path is set only when both
				// it and the current page asset are known.
				LocalAsset imageAsset = (LocalAsset) htmlText.getImageAsset();
				if (imageAsset != null && context.getCurrentPageAsset() != null)
					text.setImagePath(imageAsset.getLocalPath(), context.getCurrentPageAsset());
			}
			text.setPublishHorizontalAlignment(htmlText
					.getHorizontalAlignment());
			text.setPublishVerticalAlignment(htmlText.getVerticalAlignment());
			text.setMargin(htmlText.getMargin());
			text.setHtmlBefore(htmlText.getHtmlBefore());
			text.setHtmlInside(htmlText.getHtmlInside());
			text.setHtmlAfter(htmlText.getHtmlAfter());
            // A grouped text stays in its group.
            if (page instanceof TableElement.TableCell && htmlText.getGroupID() == -1) {
                Util.invokeAndWait(new Runnable() {
    				public void run() {
    					page.add(text, 0);
    				}
    			});
            }
		} else if (object instanceof HTMLImage) {
			HTMLImage image = (HTMLImage) object;
			// Images whose source ends in pbi/c.gif produce no element at all.
			if (image.getSrc().endsWith("pbi/c.gif") == false) {
				ImageAsset asset = image.getImageAsset();

				// if the image asset is already known, use it,
                // else import the image from the specified URL.
                if (asset == null) {
                    asset = importImageURL(base, image.getSrc(), showAssetErrors, Util.getActiveWindow());
				}

				PictureElement picture = new PictureElement();
				picture.setElementLocation(image.getAbsolutePosition());
				picture.setElementSize(image.getWidth(), image.getHeight());
				// A missing asset still gives a picture, colored with the error color and showing
				// a message that names the source.
				if (asset != null) {
					picture.setImageAsset(asset, false, PictureElement.SHOW_ERROR_ONCE);
				} else {
					picture.setBackground(PictureElement.ERROR_COLOR);
					picture.setGlassPaneMessage(Util.msg("picture.error",
							new String[] { image.getSrc() }));
				}
				// "javascript:void(0)" on a mouse-over image is the placeholder PictureElement
				// writes when it has no link.
				if (image.getLinkString() != null
						&& image.getLinkString().length() > 0
						&& !(image.getMouseOverImageAsset() != null && image.getLinkString().equals("javascript:void(0)"))) {
					picture.setLink(new Link(createHREF(base, image
							.getLinkString()), image.getLinkTarget()));
				}
				picture.setAltText(image.getAltText());
				picture
						.setMouseOverImageAsset(image.getMouseOverImageAsset());
				picture.setName(image.getName());
				picture.setHtmlBefore(image.getHtmlBefore());
				picture.setHtmlInside(image.getHtmlInside());
				picture.setHtmlAfter(image.getHtmlAfter());
				addToGroup(page, picture, object.getGroupID());
			}
		} else if (object instanceof HTMLStoreViewCart) {
			HTMLStoreViewCart image = (HTMLStoreViewCart) object;
			// Same asset resolution and error placeholder as a picture, without link handling or
			// the spacer-image check.
			ImageAsset asset = image.getImageAsset();

			// if the image asset is already known, use it,
            // else import the image from the specified URL.
            if (asset == null) {
                asset = importImageURL(base, image.getSrc(), showAssetErrors, Util.getActiveWindow());
			}

			StoreViewCartElement viewCart = new StoreViewCartElement();
			viewCart.setElementLocation(image.getAbsolutePosition());
			viewCart.setElementSize(image.getWidth(), image.getHeight());
			if (asset != null) {
				viewCart.setImageAsset(asset, false, PictureElement.SHOW_ERROR_ONCE);
			} else {
				viewCart.setBackground(PictureElement.ERROR_COLOR);
				viewCart.setGlassPaneMessage(Util.msg("picture.error",
						new String[] { image.getSrc() }));
			}
			viewCart.setAltText(image.getAltText());
			viewCart.setMouseOverImageAsset(image.getMouseOverImageAsset());
			viewCart.setName(image.getName());
			viewCart.setHtmlBefore(image.getHtmlBefore());
			viewCart.setHtmlInside(image.getHtmlInside());
			viewCart.setHtmlAfter(image.getHtmlAfter());
			addToGroup(page, viewCart, object.getGroupID());
		} else if (object instanceof HTMLAddOn) {
			HTMLAddOn htmlAddOn = (HTMLAddOn) object;
			Map properties = htmlAddOn.getProperties();
			// Objects without an addOn property produce nothing; the property is removed so the
			// element's map holds only its own settings.
			String addOnURL = (String) properties.get("addOn");
			if (addOnURL != null) {
				properties.remove("addOn");
				try {
					for (Iterator i = properties.entrySet().iterator(); i
							.hasNext();) {
						Map.Entry e = (Map.Entry) i.next();
						String key = (String) e.getKey();
						if (key.endsWith(".type")) {
							if (((String) e.getValue()).equals(String.valueOf(1))) {
								key = key.substring(0, (key
												.length() - ".type".length()));
								String value = (String) properties.get(key);
								if (value != null && value.startsWith("http://")) {
									ImageAsset asset = importImageURL(base, value,
											false, Util.getActiveWindow());
									if (asset != null
											&& asset instanceof RelativePathAsset) {
										properties
												.put(
														key,
														((RelativePathAsset) asset)
																.getRelativePath());
									}
								}
							}
						}
					}
					String className = (String) properties.get("addOn.class");
					if (className == null) {
						// With no addOn.class property the element is a plain AddOnElement.
						className = (addOnElementClass == null ? (addOnElementClass = classForName("com.yahoo.sitebuilder.elements.AddOnElement")) : addOnElementClass).getName();
					}
					// The named class is loaded without initialising it and must be an
					// AddOnElement subclass with a (String, Map) constructor; otherwise the
					// exception is reported and no element is added.
					Class addOnClass = Class.forName(className, false,
							Importer.class.getClassLoader()).asSubclass(AddOnElement.class);
					Constructor constructor = addOnClass.getConstructor(
							new Class[] {
									stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass,
									mapClass == null ? (mapClass = classForName("java.util.Map")) : mapClass });
					final AddOnElement addOn = (AddOnElement) constructor.newInstance(new Object[] { addOnURL, properties });
					addOn.setElementLocation(object.getAbsolutePosition());
					addOn.setElementSize(object.getWidth(), object.getHeight());
					addOn.setPublishHorizontalAlignment(htmlAddOn
							.getHorizontalAlignment());
					addOn.setPublishVerticalAlignment(htmlAddOn
							.getVerticalAlignment());
					addOn.setName(htmlAddOn.getName());
					addOn.setHtmlBefore(htmlAddOn.getHtmlBefore());
					addOn.setHtmlInside(htmlAddOn.getHtmlInside());
					addOn.setHtmlAfter(htmlAddOn.getHtmlAfter());
					addToGroup(page, addOn, object.getGroupID());
					// The background color is applied from the callback passed to updateData
					// rather than directly here.
					addOn.updateData(new Runnable() {
						public void run() {
							addOn.setBackground(htmlAddOn.getBackgroundColor());
						}
					});
				} catch (Exception e) {
					Util.reportException(e);
				}
			}
		} else if (object instanceof HTMLNavbar) {
			HTMLNavbar navbar = (HTMLNavbar) object;
			Properties properties = navbar.getProperties();
			String navbarName = properties.getProperty("name");
			// The name is removed from the properties and used only for the error message path.
			properties.remove("name");
			try {
				Asset asset = ApplicationFrame.getInstance().getActiveSite().parseAssetID(properties.getProperty("assetID"));
				// Without a matching navbar asset nothing is added; a warning naming the expected
				// file under the site's navbar folder appears only when showAssetErrors is set.
				if (asset == null || !(asset instanceof NavbarAsset)) {
					if (showAssetErrors) {
						Component dialog = Util.getActiveWindow();
						String path = Site.NAVBAR_PATH + "/" + navbarName;
						path = new File(ApplicationFrame.getInstance().getActiveSite().getLocalPath(), Util.changestr("/", path, File.separator)).getPath();
						
                        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                                      Util.msg("file.not.found",
                                                                                           new Object[]{path}),
                                                      Util.msg("error"), JOptionPane.WARNING_MESSAGE);
                        
					}
				} else {
					NavbarPage navbarPage = ((NavbarAsset) asset).loadNavbarPage(showAssetErrors);
					if (navbarPage != null) {
						NavbarElement element = new NavbarElement(navbarPage);
						element.setElementLocation(object.getAbsolutePosition());
						Dimension size = ((NavbarAsset) asset).getSavedSize();
						// A size saved with the navbar asset wins over the size from the HTML
						// layout.
						if (size != null) {
							element.setElementSize(size);
						} else {
							element.setElementSize(object.getWidth(), object.getHeight());
						}
						element.setHtmlBefore(navbar.getHtmlBefore());
						element.setHtmlInside(navbar.getHtmlInside());
						element.setHtmlAfter(navbar.getHtmlAfter());
						addToGroup(page, element, object.getGroupID());
					}
				}
			} catch (Exception e) {
				Util.reportException(e);
			}
		} else if (object instanceof HTMLMedia) {
			HTMLMedia media = (HTMLMedia) object;
			MediaElement mediaElement = MediaElementFactory.createMediaElement(media
					.getMediaAsset());
			mediaElement.setMediaType(media.getMediaType());
			mediaElement.setLoop(media.isLoop());
			mediaElement.setShowControls(media.isShowControls());
			mediaElement.setAutoStart(media.isAutoStart());
			mediaElement.setMediaPlayer(media.getMediaPlayer());
			mediaElement.setElementLocation(object.getAbsolutePosition());
			mediaElement.setElementSize(media.getWidth(), media.getHeight());

			addToGroup(page, mediaElement, object.getGroupID());
		} else if (object instanceof HTMLNavbarPlaceholder) {
			HTMLNavbarPlaceholder navbar = (HTMLNavbarPlaceholder) object;
			Properties properties = navbar.getProperties();
			try {
				ApplicationFrame.getInstance().getActiveSite();
				NavbarPlaceholderElement element = new NavbarPlaceholderElement();

				NavbarPage navbarPage = element.getNavbarPage();

				// Image ids go through parseImageID, so they resolve to bundled dummies when no
				// site is open; values that are not image assets are ignored.
				Asset active = properties.getProperty("active") != null ? parseImageID(properties
						.getProperty("active"))
						: null;
				Asset inactive = properties.getProperty("inactive") != null ? parseImageID(properties
						.getProperty("inactive"))
						: null;
				Asset mouseover = properties.getProperty("mouseover") != null ? parseImageID(properties
						.getProperty("mouseover"))
						: null;

				if (active != null && active instanceof ImageAsset) {
					navbarPage.setDefaultActiveImage((ImageAsset) active);
				}
				if (inactive != null && inactive instanceof ImageAsset) {
					navbarPage.setDefaultInactiveImage((ImageAsset) inactive);
				}
				if (mouseover != null && mouseover instanceof ImageAsset) {
					navbarPage.setDefaultMouseOverImage((ImageAsset) mouseover);
				}

				String gap = properties.getProperty("spacing");
				if (gap != null) {
					// A non-numeric spacing or font size throws NumberFormatException, which is
					// printed and leaves this element out.
					navbarPage.setGap(Integer.parseInt(gap));
				}

				// Only the exact value "true" turns a style on; anything else or a missing value
				// turns it off.
				navbarPage.setBold("true".equals(properties.getProperty("bold")));
				navbarPage.setItalic("true".equals(properties.getProperty("italic")));
				navbarPage.setUnderline("true".equals(properties.getProperty("underline")));
				String font = properties.getProperty("font");
				if (font != null) {
					navbarPage.setDefaultFontFamily(font);
				}
				String color = properties.getProperty("fontcolor");
				if (color != null) {
					navbarPage.setTextColor(Util.parseColor(color, Color.black));
				}
				String size = properties.getProperty("fontsize");
				if (size != null) {
					navbarPage.setDefaultFontSize(Integer.parseInt(size));
				}
				// "horizontal" gives the row layout; any other or missing orientation gives the
				// column layout.
				navbarPage.setColumnLayout("horizontal".equals(properties
						.getProperty("orientation")) ? NavbarPage.ROW_LAYOUT
						: NavbarPage.COLUMN_LAYOUT);

				element.setElementLocation(object.getAbsolutePosition());
				element.setElementSize(object.getWidth(), object.getHeight());
				String text = properties.getProperty("text");
				if (text != null) {
					element.setText(text);
				}

				addToGroup(page, element, object.getGroupID());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (object instanceof HTMLTextField) {
			// Text fields, text areas and selects take their size from column and row counts
			// rather than from the layout's pixel size.
			HTMLTextField htmlTextField = (HTMLTextField) object;
			TextFieldElement textField = new TextFieldElement();
			textField.setName(htmlTextField.getName());
			textField.setText(htmlTextField.getValue());
			textField.setColumnCount(htmlTextField.getSize());
			textField.setElementLocation(htmlTextField.getAbsolutePosition());
			textField.setHtmlBefore(htmlTextField.getHtmlBefore());
			textField.setHtmlInside(htmlTextField.getHtmlInside());
			textField.setHtmlAfter(htmlTextField.getHtmlAfter());
			addToGroup(page, textField, object.getGroupID());
		} else if (object instanceof HTMLTextArea) {
			HTMLTextArea htmlTextArea = (HTMLTextArea) object;
			TextAreaElement textArea = new TextAreaElement();
			textArea.setName(htmlTextArea.getName());
			textArea.setText(htmlTextArea.getValue());
			textArea.setRowCount(htmlTextArea.getRowCount());
			textArea.setColumnCount(htmlTextArea.getColumnCount());
			textArea.setElementLocation(htmlTextArea.getAbsolutePosition());
			textArea.setHtmlBefore(htmlTextArea.getHtmlBefore());
			textArea.setHtmlInside(htmlTextArea.getHtmlInside());
			textArea.setHtmlAfter(htmlTextArea.getHtmlAfter());
			addToGroup(page, textArea, object.getGroupID());
		} else if (object instanceof HTMLSelect) {
			HTMLSelect htmlSelect = (HTMLSelect) object;
			SelectElement select = new SelectElement();
			select.setName(htmlSelect.getName());
			select.setOptions(htmlSelect.getOptions());
			select.setMultiple(htmlSelect.isMultiple());
			select.setRowCount(htmlSelect.getSize());
			select.setElementLocation(htmlSelect.getAbsolutePosition());
			select.setHtmlBefore(htmlSelect.getHtmlBefore());
			select.setHtmlInside(htmlSelect.getHtmlInside());
			select.setHtmlAfter(htmlSelect.getHtmlAfter());
			addToGroup(page, select, object.getGroupID());
		} else if (object instanceof HTMLRadioButton) {
			HTMLRadioButton htmlRadioButton = (HTMLRadioButton) object;
			// Radio buttons become the bundled radio button add-on, with an icon chosen by the
			// checked state and checked stored as "true" or "false".
			Map properties = new HashMap();
			properties.put("element.name", htmlRadioButton.getName());
			properties.put("element.icon",
					"resource:/resources/addons/radioButton/icon-"
							+ (htmlRadioButton.isChecked() ? "checked"
									: "unchecked") + ".gif");
			properties.put("value", htmlRadioButton.getValue());
			properties.put("checked", String.valueOf(htmlRadioButton
					.isChecked()));
			String addOnURL = "resource:/resources/addons/radioButton/radioButton.addon";
			try {
				AddOnElement addOn = new AddOnElement(addOnURL, properties);
				addOn.setElementLocation(object.getAbsolutePosition());
				addOn.setElementSize(object.getWidth(), object.getHeight());
				addOn.setHtmlBefore(htmlRadioButton.getHtmlBefore());
				addOn.setHtmlInside(htmlRadioButton.getHtmlInside());
				addOn.setHtmlAfter(htmlRadioButton.getHtmlAfter());
				addToGroup(page, addOn, object.getGroupID());
			} catch (Exception e) {
				Util.reportException(e);
			}
		} else if (object instanceof HTMLCheckBox) {
			HTMLCheckBox htmlCheckBox = (HTMLCheckBox) object;
			// Check boxes use the bundled check box add-on in the same way, without a value
			// property.
			Map properties = new HashMap();
			properties.put("element.name", htmlCheckBox.getName());
			properties.put("element.icon",
					"resource:/resources/addons/checkBox/icon-"
							+ (htmlCheckBox.isChecked() ? "checked"
									: "unchecked") + ".gif");
			properties.put("checked", String.valueOf(htmlCheckBox.isChecked()));
			String addOnURL = "resource:/resources/addons/checkBox/checkBox.addon";
			try {
				AddOnElement addOn = new AddOnElement(addOnURL, properties);
				addOn.setElementLocation(object.getAbsolutePosition());
				addOn.setElementSize(object.getWidth(), object.getHeight());
				addOn.setHtmlBefore(htmlCheckBox.getHtmlBefore());
				addOn.setHtmlInside(htmlCheckBox.getHtmlInside());
				addOn.setHtmlAfter(htmlCheckBox.getHtmlAfter());
				addToGroup(page, addOn, object.getGroupID());
			} catch (Exception e) {
				Util.reportException(e);
			}
		} else if (object instanceof HTMLSubmitButton) {
			// Submit and reset buttons take their label from the HTML value attribute.
			HTMLSubmitButton htmlSubmitButton = (HTMLSubmitButton) object;
			SubmitButtonElement submitButton = new SubmitButtonElement();
			submitButton.setLabel(htmlSubmitButton.getValue());
			submitButton.setName(htmlSubmitButton.getName());
			submitButton.setElementLocation(htmlSubmitButton
					.getAbsolutePosition());
			submitButton.setHtmlBefore(htmlSubmitButton.getHtmlBefore());
			submitButton.setHtmlInside(htmlSubmitButton.getHtmlInside());
			submitButton.setHtmlAfter(htmlSubmitButton.getHtmlAfter());
			addToGroup(page, submitButton, object.getGroupID());
		} else if (object instanceof HTMLResetButton) {
			HTMLResetButton htmlResetButton = (HTMLResetButton) object;
			ResetButtonElement resetButton = new ResetButtonElement();
			resetButton.setLabel(htmlResetButton.getValue());
			resetButton.setName(htmlResetButton.getName());
			resetButton.setElementLocation(htmlResetButton.getAbsolutePosition());
			resetButton.setHtmlBefore(htmlResetButton.getHtmlBefore());
			resetButton.setHtmlInside(htmlResetButton.getHtmlInside());
			resetButton.setHtmlAfter(htmlResetButton.getHtmlAfter());
			addToGroup(page, resetButton, object.getGroupID());
		} else if (object instanceof HTMLCode) {
			// Raw HTML code keeps its layout position and size and its original markup as the
			// element's text.
			HTMLCodeElement element = new HTMLCodeElement();
			HTMLCode htmlCode = (HTMLCode) object;
			element.setElementLocation(htmlCode.getAbsolutePosition());
			element.setElementSize(htmlCode.getWidth(), htmlCode.getHeight());
			element.setText(htmlCode.getHTML());
			element.setName(htmlCode.getName());
			element.setHtmlBefore(htmlCode.getHtmlBefore());
			element.setHtmlInside(htmlCode.getHtmlInside());
			element.setHtmlAfter(htmlCode.getHtmlAfter());
			addToGroup(page, element, object.getGroupID());
		}
	}

	static Class importerClass;
	/**
	 * Lazily filled class references used when looking up an add-on's constructor.
	 */
	static Class addOnElementClass;
	static Class stringClass;
	static Class mapClass;

	/**
	 * Loads a class by name, turning a missing class into NoClassDefFoundError with the original
	 * exception as its cause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
