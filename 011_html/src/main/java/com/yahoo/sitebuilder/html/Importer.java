/*
 * Converts an HTML file or stream into an editable Page. checkPageType reads the first line for a
 * marker comment carrying an MD5 hash, so that an unaltered marked page can be processed as
 * trusted. The static process methods parse the HTML with HTMLDocument and HTMLProcessor, then
 * hand the resulting HTMLPage to a per-import Importer instance. That instance copies page-level
 * settings and walks the HTMLObject tree recursively, creating one element per leaf object and
 * placing each through addToGroup, which builds GroupElements lazily in the shared groups map.
 * Recorded sub-group links are then applied to nest groups, and an optional progress dialog lets
 * the user cancel, in which case the finished result is discarded.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.StaticHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PleaseWaitDialog;
import com.yahoo.sitebuilder.elements.AddOnElement;
import com.yahoo.sitebuilder.elements.BackgroundSoundElement;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.GroupElement;
import com.yahoo.sitebuilder.elements.HTMLCodeElement;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.elements.NavbarPlaceholderElement;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.elements.ResetButtonElement;
import com.yahoo.sitebuilder.elements.SelectElement;
import com.yahoo.sitebuilder.elements.SubmitButtonElement;
import com.yahoo.sitebuilder.elements.TextAreaElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.elements.TextFieldElement;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ExternalImageAsset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.site.SoundAsset;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * A factory class for generating and returning a SiteBuilder page from a
 * given HTML page.
 */
public class Importer
{
  /**
   * Page kinds to compare against the result of checkPageType; the values are plain distinct ints,
   * not combinable flags.
   */
  public static final int TYPE_HTML = 0;
  public static final int TYPE_SITEBUILDER_CURRENT_VERSION = 1;
  public static final int TYPE_SITEBUILDER_OLDER_VERSION = 2;
  public static final int TYPE_SITEBUILDER_NEWER_VERSION = 3;
  public static final int TYPE_SITEBUILDER_MODIFIED = 4;

  /**
   * Maps each group id (a boxed Integer) seen on this page to its GroupElement; filled lazily by
   * addToGroup and read back when sub-groups are nested, so every element must be placed before
   * the nesting loop runs.
   */
  private Map groups = new HashMap();
  /**
   * Set by the progress dialog's action listener, which runs on a different thread from the
   * import; it is checked only after the import has finished, so cancelling does not stop the
   * work, it only makes the static process return null.
   */
  private boolean cancelled;
  ImportContext context;

  /**
   * Constructs a new factory.
   */
  private Importer(ImportContext context){
    // Only the static process method builds an Importer, one per import, so the groups map and the
    // cancelled flag start fresh for each page.
    this.context = context;
  }
  

  /**
   * Type is one of TYPE_* constants.
   */
  public static int checkPageType(File page) throws IOException {
    // The reader is used for the header line and, for marked pages, the rest of the file; the
    // finally block closes it on every return path.
    BufferedReader in = new BufferedReader(new FileReader(page));
    try {
      String header = in.readLine();
      // The whole first line must match: "<!--", then '$' or '#', the word sitebuilder, anything,
      // then '$' or '#' and "-->". An empty file (no first line) or any other first line counts as
      // plain HTML.
      if (header == null || !header.matches("<!--[$#]sitebuilder.*[$#]-->"))
        return TYPE_HTML;
      // find() searches anywhere in the header, and the greedy group runs up to the last double
      // quote on the line; a marker without an md5 attribute is treated as modified.
      Matcher md5Matcher = Pattern.compile(" md5=\"(.*)\"").matcher(header);
      if (!md5Matcher.find())
        return TYPE_SITEBUILDER_MODIFIED;
      String storedHash = md5Matcher.group(1);
      // The hash covers everything after the header line, so any edit to the body changes the
      // computed digest.
      String html = Util.readFully(in);
      try {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // The body is encoded with the platform default charset before hashing.
        byte[] hash = md5.digest(html.getBytes());
        StringBuffer computedHash = new StringBuffer();
        // Builds a lowercase hex string with two digits per byte: 0x0a gives "0" then "a", so
        // "0a"; masking with 0xff turns a negative byte such as -1 into 255, written "ff".
        for (int i = 0; i < hash.length; i++) {
          int b = hash[i] & 0xff;
          if (b < 16) computedHash.append('0');
          computedHash.append(Integer.toString(b, 16));
        }
        // The comparison is case-sensitive, so a stored hash in uppercase hex does not equal the
        // lowercase computed string.
        if (!storedHash.equals(computedHash.toString()))
          return TYPE_SITEBUILDER_MODIFIED;
        return TYPE_SITEBUILDER_CURRENT_VERSION;
      } catch (NoSuchAlgorithmException e) {
      }
      // Reached only when no MD5 implementation is available; the page is then handled like a
      // modified one.
      return TYPE_SITEBUILDER_MODIFIED;
    } finally {
      in.close();
    }
  }

  /**
   * Generates a SiteBuilder page for a given HTML page file.
   * @param page the file of the page to generate
   */
  public static Page process(ImportContext context, File page, boolean showProgressDialog, boolean showAssetErrors, Component dialogParent) throws IOException {
    // If the file cannot be turned into a URL, base stays null and is passed on as the base for
    // links and images.
    URL base = null;
    try {
      base = page.toURL();
    } catch (MalformedURLException e) {}
    FileReader in = new FileReader(page);
    // checkPageType opens the file a second time; only an unaltered marked page is processed as
    // trusted, while plain HTML and modified pages are not.
    Page result = process(context, page.getPath(), in, base, checkPageType(page) == TYPE_SITEBUILDER_CURRENT_VERSION, showProgressDialog, showAssetErrors, dialogParent);
    in.close();
    return result;
  }

  /**
   * Generates a SiteBuilder page for a given HTML page.
   * @param pageName the name of the page to use in dialog titles
   * @param page the HTML of the page to generate
   * @param dialogParent a Frame or Dialog to use as the parent of the progress dialog
   */
  public static Page process(ImportContext context, String pageName, Reader page, URL baseURL, boolean trusted, boolean showProgressDialog, boolean showAssetErrors, Component dialogParent) throws IOException {
    // importing must not run in the event dispatch thread
    assert !SwingUtilities.isEventDispatchThread() : "importing in event thread";
    
    // The importer is created before the dialog so that the cancel listener can capture it as a
    // final local.
    final Importer importer = new Importer(context);
    PleaseWaitDialog dialog = null;
    // The parent type is checked only when the dialog is shown; with showProgressDialog false,
    // dialogParent is never inspected.
    if (showProgressDialog) {
      if (dialogParent instanceof Frame) {
        // Both dialog constructors get the same title and a message that embeds pageName.
        dialog = new PleaseWaitDialog((Frame) dialogParent, Util.msg("opening.page.title"), Util.msg("opening.page.message", new String[] {pageName}));
      } else if (dialogParent instanceof Dialog) {
        dialog = new PleaseWaitDialog((Dialog) dialogParent, Util.msg("opening.page.title"), Util.msg("opening.page.message", new String[] {pageName}));
      } else {
        throw new IllegalArgumentException("dialogParent must be either a Frame or a Dialog");
      }
      // mark the import as cancelled if the user presses cancel
      dialog.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          importer.cancelled = true;
        }
      });
      final JDialog finalDialog = dialog;
      // show the dialog from another thread since showing it may block
      new Thread() { public void run() { finalDialog.setVisible(true); } }.start();
    }

    // import the file
    try {
      // Parsing happens in two stages: HTMLDocument reads the markup, then HTMLProcessor turns it
      // into the HTMLPage of positioned objects, receiving the trusted flag.
      HTMLDocument document = new HTMLDocument(page);
      HTMLPage htmlPage = new HTMLProcessor(context).process(document, baseURL, trusted, new Dimension(760, 3000));
      
      // The instance pass gets the active window as its parent for asset dialogs rather than
      // dialogParent.
      Page result = importer.process(htmlPage, baseURL, showAssetErrors, Util.getActiveWindow());
      result.validate();
      result.deselectAll();
      // validate and deselectAll run even on a cancelled import; the finished page is then simply
      // dropped.
      return importer.cancelled ? null : result;
    } finally {
      // The dialog is disposed whether the import returned normally or threw.
      if (showProgressDialog)
        dialog.dispose();
    }
  }
  
  /**
   * Processes an HTMLPage, performing the real import operation.
   * @param page the HTMLPage to import
   * @return a Page equivalent to the given HTMLPage
   * @param base a URL representing the base location of the HTMLPage, used
   * for resolving relative URLs
   * @param showAssetErrors indicates whether asset import errors should be
   *                        displayed using an error dialog
   */
  Page process(HTMLPage page, URL base, boolean showAssetErrors, Component dialogParent) {
    // The page starts at the minimum width and the height reported by the HTMLPage; elements are
    // then placed at absolute positions inside it.
    Page result = new Page(page.getMinimumWidth(), page.getHeight());
    
    // An exception among these page-level settings is reported and the import continues, so the
    // settings after the failing one in this block keep their defaults.
    try {
      // Each color is set only when the HTML supplied one; the second argument to Util.parseColor
      // is the matching default.
      if (page.getBackgroundColor() != null)
        result.setBackground(Util.parseColor(page.getBackgroundColor(), Color.WHITE));
      if (page.getTextColor() != null)
        result.setTextColor(Util.parseColor(page.getTextColor(), Page.DEFAULT_TEXT_COLOR));
      if (page.getLinkColor() != null)
        result.setLinkColor(Util.parseColor(page.getLinkColor(), Page.DEFAULT_LINK_COLOR));
      if (page.getVisitedLinkColor() != null)
        result.setVisitedLinkColor(Util.parseColor(page.getVisitedLinkColor(), Page.DEFAULT_VISITED_LINK_COLOR));
      result.setXMargin(page.getXMargin());
      result.setYMargin(page.getYMargin());
      result.setCentered(page.isCentered());
      result.setHtmlBefore(page.getHtmlBefore());
      result.setHtmlInside(page.getHtmlInside());
      result.setHtmlAfter(page.getHtmlAfter());
      if (page.getFormMethod() != null)
        result.setFormMethod(page.getFormMethod());
      if (page.getFormAction() != null)
        result.setFormAction(page.getFormAction());
      SoundAsset sound = page.getBackgroundSoundAsset();
      if (sound != null) {
        // A background sound becomes an element inserted at the page origin, with its loop
        // setting.
        result.insert(new BackgroundSoundElement(sound, page.getBackgroundSoundLoop()), 0, 0, false);
      }
    } catch (Exception e) {
      Util.reportException(e);
    }

    // A background image that cannot be resolved yields a null asset, which is passed to the page
    // as is.
    String background = page.getBackgroundURL();
    if (background != null)
      result.setBackgroundImageAsset(importImageURL(base, background, showAssetErrors, Util.getActiveWindow()));
    result.setTitle(page.getTitle());
    result.setKeywords(page.getKeywords());
    result.setAuthor(page.getAuthor());

    // Walks the whole object tree; every element is placed on the page or into its own group here,
    // before any group is nested inside another.
    process(result, page, base, showAssetErrors, Util.getActiveWindow());
    
    // fix up the recorded groups
    Map subGroups = page.getSubGroups();
    // Each entry maps a group id to the id of the group containing it. A pass moves every group
    // that already exists into its parent, creating the parent when needed, so parents created in
    // one pass can be nested in the next. The loop ends when the map is empty or a pass moves
    // nothing, which leaves unplaceable groups at page level.
    while (subGroups.size() > 0) {
      // iterate down the subgroup tree, collapsing groups until no more can be placed
      boolean removed = false;
      Iterator i = subGroups.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry e = (Map.Entry) i.next();
        GroupElement child = (GroupElement) groups.get((Integer) e.getKey());
        if (child != null) {
          // Removing through the iterator keeps the entry set consistent while the pass continues;
          // an entry is removed only when its group is actually moved.
          i.remove();
          removed = true;
          addToGroup(result, child, ((Integer) e.getValue()).intValue());
        }
      }
      if (!removed) break;
    }
    
    // Runs only after all groups are nested and their bounds have been recomputed.
    result.validateElementLocations();
    // The setters and inserts above are part of building the page, so the flag is cleared and the
    // imported page starts out unmodified.
    result.setModified(false);
    
    return result;
  }

  /**
   * Returns null for a null or empty link. Otherwise the link is resolved against base; when the
   * result lies under the active site's folder, for example site ".../site/" and link
   * ".../site/img/a.gif", the path "/img/a.gif" is looked up and that asset's HREF is returned.
   * Any other link, or one with no matching asset, becomes a StaticHREF holding the original
   * unresolved string.
   */
  public static HREF createHREF(URL base, String linkString) {
    try {
    if (linkString == null || linkString.equals("")) {
      return null;
    } else {
      String url = new URL(base, linkString).toString();
      String site = ApplicationFrame.getInstance().getActiveSite().getLocalPath().getCanonicalFile().toURL().toString();
      // The trailing slash makes the prefix match whole folder names only, so ".../site/" does not
      // match ".../site2/x", and relativePath gets no doubled slash.
      if (!site.endsWith("/")) site += "/";
      if (url.startsWith(site)) {
        String relativePath = "/" + url.substring(site.length());
        Asset asset = ApplicationFrame.getInstance().getActiveSite().getAsset(relativePath);
        if (asset != null) {
          return asset.getHREF();
        }
      }
      return new StaticHREF(linkString);
    }
    } catch (IOException e) {
      // MalformedURLException is an IOException, so a link that cannot be resolved, like a failure
      // reading the site folder, also falls back to a StaticHREF.
      return new StaticHREF(linkString);
    }
  }
  
  /**
   * Adds an element to a group on a page, keeping the element's absolute
   * location the same.  A group id of -1 adds the element directly to the
   * page.  A group is created and added to the page the first time its id
   * is used; afterwards the bounds of the group and all its ancestor
   * groups are recomputed.
   */
  private void addToGroup(Page page, Element element, int groupID) {
    if (groupID == -1) {
      // ungrouped elements have a coordinate system that's the same as
      // the page so no adjusting is needed.
      page.add(element, 0);
    } else {
      // The element's absolute position before regrouping, kept for the closing assertion.
      Point startingElementLocation = SwingUtilities.convertPoint(element, 0, 0, page);
      Integer k = new Integer(groupID);
      GroupElement group = (GroupElement) groups.get(k);
      // On first use of an id the new group takes the element's bounds exactly: an element at
      // (100, 50) sized 20x10 makes a group at (100, 50) sized 20x10, with the element at (0, 0)
      // inside it.
      if (group == null) {
        group = new GroupElement();
        // register the group by the given id
        groups.put(k, group);
        // the group should be added to the end of the page's list of
        // children (the page is the group's parent)
        page.add(group);
        // fix up the new group's size and location
        group.setElementBounds(element.getElementBounds());
        // adjust the child's location; the new child is added to the group
        element.setLocation(0, 0);
        group.addElement(element);
      } else {
        // the relative point of the element in the group's space
        Point translatedElementLocation = SwingUtilities.convertPoint(element, 0, 0, group);
        // For example, with the group at (100, 50) and the element at page position (130, 70), the
        // element moves to (30, 20) in group coordinates.
        element.setLocation(translatedElementLocation.x, translatedElementLocation.y);
        // add the child to the group
        group.addElement(element);
        // the group's size and location is no longer correct
        group.recomputeBounds();
      }

      // fix up the location of any ancestor groups
      GroupElement parent = (GroupElement) SwingUtilities.getAncestorOfClass(GroupElement.class, group);
      // A changed nested group can change its parent's bounds, so each enclosing GroupElement is
      // recomputed in turn, innermost first, until no GroupElement ancestor remains.
      while (parent != null) {
        parent.recomputeBounds();
        parent = (GroupElement) SwingUtilities.getAncestorOfClass(GroupElement.class, parent);
      }
      
      // Checked only with assertions enabled; it fails when any step above, including
      // recomputeBounds, shifts the element on screen.
      assert SwingUtilities.convertPoint(element, 0, 0, page).equals(startingElementLocation) : "element moved during addToGroup (" + element + ", from " + startingElementLocation + " to " + SwingUtilities.convertPoint(element, 0, 0, page) + ")";
    }
  }
    
  /**
   * Returns an image asset for the given URL: an external asset for images
   * on other hosts, otherwise an existing or newly imported site asset.
   */
  private ImageAsset importImageURL(URL base, String urlString, boolean showAssetErrors, Component dialogParent) {
    // A MalformedURLException prints its stack trace and returns null; callers treat null as an
    // image that could not be obtained.
    try {
      ImageAsset result = null;
      URL url = new URL(base, urlString);
      // The image is imported into the site when the URL's host equals the base's host (two null
      // hosts count as equal) or the URL starts with the fixed prefix below; any other host gets
      // an ExternalImageAsset that only points at the absolute URL.
      String urlHost = url.getHost();
      String baseHost = base != null ? base.getHost() : null;
      // the special case here is for GeoCities pictures.  the image
      // librarian should be smarter about them
      if (urlString.startsWith("http://www.geocities.com/clipart/pbi/") || (urlHost == baseHost || (urlHost != null && urlHost.equals(baseHost)))) {
        // import the image
        String baseString = base.toString();
        // Cut back to the base's folder, so ".../dir/page.html" becomes ".../dir/" and images
        // below it map to site-relative paths.
        baseString = baseString.substring(0, baseString.lastIndexOf("/") + 1);
        Site site = ApplicationFrame.getInstance().getActiveSite();
        // reuse an existing asset at the same relative path before
        // importing the image again
        if (url.toString().startsWith(baseString)) {
          try {
            // An asset at that path that is not an ImageAsset throws ClassCastException, which is
            // ignored so the image is imported again instead.
            result = (ImageAsset) site.getAsset("/" + url.toString().substring(baseString.length()));
          } catch (ClassCastException e) {}
        }
        if (result == null)
          result = site.importImageAsset(url, showAssetErrors ? Util.getActiveWindow() : null);
      } else {
        result = new ExternalImageAsset(ApplicationFrame.getInstance().getActiveSite(), new StaticHREF(url.toString()));
      }
      return result;
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Creates the page element for an HTML object, recursing into containers.
   */
  private void process(Page page, HTMLObject object, URL base, boolean showAssetErrors, Component dialogParent) {
    // Containers produce no element of their own; their children are processed in index order.
    if (object instanceof HTMLContainer) {
      HTMLContainer container = (HTMLContainer) object;
      for (int i = 0; i < container.getChildCount(); i++) {
        process(page, container.getChild(i), base, showAssetErrors, Util.getActiveWindow());
      }
    } else if (object instanceof HTMLText) {
      TextElement text = new TextElement();
      HTMLText htmlText = (HTMLText) object;
      text.setElementLocation(htmlText.getAbsolutePosition());
      text.setElementSize(htmlText.getWidth(), htmlText.getHeight());
      text.setBackground(htmlText.getBackgroundColor());
      text.setName(htmlText.getName());
      addToGroup(page, text, htmlText.getGroupID());
      text.setText(htmlText.getText(), base);
      text.setPublishHorizontalAlignment(htmlText.getHorizontalAlignment());
      text.setPublishVerticalAlignment(htmlText.getVerticalAlignment());
      text.setMargin(htmlText.getMargin());
      text.setHtmlBefore(htmlText.getHtmlBefore());
      text.setHtmlInside(htmlText.getHtmlInside());
      text.setHtmlAfter(htmlText.getHtmlAfter());
    } else if (object instanceof HTMLImage) {
      HTMLImage image = (HTMLImage) object;
      // the format for the c.gif trackers used on GeoCities pages. Silently ignore them
      if (!image.getSrc().endsWith("pbi/c.gif")) {
        // An asset already attached during HTML processing is used as is; only when there is none
        // is the src resolved and imported.
        ImageAsset asset = image.getImageAsset();
        if (asset == null) {
          asset = importImageURL(base, image.getSrc(), showAssetErrors, Util.getActiveWindow());
        }
        
        PictureElement picture = new PictureElement();
        picture.setElementLocation(image.getAbsolutePosition());
        picture.setElementSize(image.getWidth(), image.getHeight());
        // Without an asset the picture still appears, filled with the error color and a message
        // naming the src, so it keeps its place in the layout.
        if (asset != null) {
          picture.setImageAsset(asset, false, 1);
        } else {
          picture.setBackground(PictureElement.ERROR_COLOR);
          picture.setGlassPaneMessage(Util.msg("picture.error", new String[] {image.getSrc()}));
        }
        // A link pointing inside the site becomes that asset's HREF, otherwise a StaticHREF; see
        // createHREF.
        if (image.getLink() != null) {
          picture.setHREF(createHREF(base, image.getLink()));
        }
        picture.setAltText(image.getAltText());
        picture.setMouseOverImageAsset(image.getMouseOverImageAsset());
        picture.setName(image.getName());
        picture.setHtmlBefore(image.getHtmlBefore());
        picture.setHtmlInside(image.getHtmlInside());
        picture.setHtmlAfter(image.getHtmlAfter());
        addToGroup(page, picture, image.getGroupID());
      }
    } else if (object instanceof HTMLAddOn) {
      HTMLAddOn htmlAddOn = (HTMLAddOn) object;
      Properties properties = htmlAddOn.getProperties();
      // An object without an addOn property creates no element at all.
      String addOnURL = (String) properties.getProperty("addOn");
      if (addOnURL != null) {
        // the add-on URL is passed to the constructor separately
        properties.remove("addOn");
        try {
          // import image properties
          Iterator i = properties.entrySet().iterator();
          while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String key = (String) e.getKey();
            // replace image URLs in image-typed properties with site assets
            if (key.endsWith(".type") && e.getValue().equals(String.valueOf(1))) {
              // strip off the .type to get the image property name
              key = key.substring(0, key.length() - ".type".length());
              String value = properties.getProperty(key);
              if (value != null && value.startsWith("http://")) {
                ImageAsset asset = importImageURL(base, properties.getProperty(key), false, Util.getActiveWindow());
                if (asset != null && asset instanceof RelativePathAsset)
                  properties.setProperty(key, ((RelativePathAsset) asset).getRelativePath());
              }
            }
          }
          String className = properties.getProperty("addOn.class");
          if (className == null)
            className = AddOnElement.class.getName();
          // The class is loaded without being initialised and must be an AddOnElement subtype
          // before any constructor runs; it needs a public (String, Properties) constructor taking
          // the add-on URL and the remaining properties.
          Class addOnClass = Class.forName(className, false, Importer.class.getClassLoader());
          if (!AddOnElement.class.isAssignableFrom(addOnClass))
            throw new ClassCastException(className + " is not an add-on element class");
          Constructor constructor = addOnClass.getConstructor(new Class[] {String.class, Properties.class});
          AddOnElement addOn = (AddOnElement) constructor.newInstance(new Object[] {addOnURL, properties});
          addOn.setElementLocation(object.getAbsolutePosition());
          addOn.setElementSize(object.getWidth(), object.getHeight());
          addOn.setName(htmlAddOn.getName());
          addOn.setHtmlBefore(htmlAddOn.getHtmlBefore());
          addOn.setHtmlInside(htmlAddOn.getHtmlInside());
          addOn.setHtmlAfter(htmlAddOn.getHtmlAfter());
          
          addToGroup(page, addOn, htmlAddOn.getGroupID());
        } catch (Exception e) {
          // Any failure, from an unknown class name to a throwing constructor, is reported and the
          // object is skipped, so the page imports without it.
          Util.reportException(e);
        }
      }
    } else if (object instanceof HTMLNavbar) {
      HTMLNavbar navbar = (HTMLNavbar) object;
      Properties properties = navbar.getProperties();
      properties.getProperty("name");
      properties.remove("name");
      try {
        // Only an asset id that resolves to a NavbarAsset yields an element; other assets are
        // skipped without a report, while exceptions are reported.
        Asset asset = ApplicationFrame.getInstance().getActiveSite().parseAssetID(properties.getProperty("assetID"));
        if (asset != null && asset instanceof NavbarAsset) {
          NavbarPage navbarPage = ((NavbarAsset) asset).loadNavbarPage(showAssetErrors);
          NavbarElement e = new NavbarElement(navbarPage);
          e.setElementLocation(object.getAbsolutePosition());
          // The navbar's saved size, when present, takes precedence over the size from the HTML
          // object.
          Dimension size = ((NavbarAsset) asset).getSavedSize();
          if (size != null) {
            e.setElementSize(size);
          } else {
            e.setElementSize(object.getWidth(), object.getHeight());
          }
          e.setHtmlBefore(navbar.getHtmlBefore());
          e.setHtmlInside(navbar.getHtmlInside());
          e.setHtmlAfter(navbar.getHtmlAfter());
          addToGroup(page, e, navbar.getGroupID());
        }
      } catch (Exception e) {
        Util.reportException(e);
      }
    } else if (object instanceof HTMLNavbarPlaceholder) {
      HTMLNavbarPlaceholder navbar = (HTMLNavbarPlaceholder) object;
      Properties properties = navbar.getProperties();
      try {
        Site site = ApplicationFrame.getInstance().getActiveSite();
        NavbarPlaceholderElement e = new NavbarPlaceholderElement();
        NavbarPage navbarPage = e.getNavbarPage();
        // Each of the three image ids is optional and is applied only when it resolves to an
        // ImageAsset.
        Asset activeAsset = properties.getProperty("active") != null ? site.parseAssetID(properties.getProperty("active")) : null;
        Asset inactiveAsset = properties.getProperty("inactive") != null ? site.parseAssetID(properties.getProperty("inactive")) : null;
        Asset mouseoverAsset = properties.getProperty("mouseover") != null ? site.parseAssetID(properties.getProperty("mouseover")) : null;
        if (activeAsset != null && activeAsset instanceof ImageAsset)
          navbarPage.setDefaultActiveImage((ImageAsset) activeAsset);
        if (inactiveAsset != null && inactiveAsset instanceof ImageAsset)
          navbarPage.setDefaultInactiveImage((ImageAsset) inactiveAsset);
        if (mouseoverAsset != null && mouseoverAsset instanceof ImageAsset)
          navbarPage.setDefaultMouseOverImage((ImageAsset) mouseoverAsset);
        String gap = properties.getProperty("spacing");
        if (gap != null)
          navbarPage.setGap(Integer.parseInt(gap));
        // Each style is on only for the exact lowercase string "true"; a missing property turns it
        // off.
        navbarPage.setBold("true".equals(properties.getProperty("bold")));
        navbarPage.setItalic("true".equals(properties.getProperty("italic")));
        navbarPage.setUnderline("true".equals(properties.getProperty("underline")));
        String font = properties.getProperty("font");
        if (font != null)
          navbarPage.setFontFamily(font);
        String color = properties.getProperty("fontcolor");
        if (color != null)
          navbarPage.setTextColor(Util.parseColor(color, Color.BLACK));
        String size = properties.getProperty("fontsize");
        if (size != null)
          navbarPage.setFontSize(Integer.parseInt(size));
        // orientation property will be "vertical" or "horizontal"
        navbarPage.setColumnLayout("horizontal".equals(properties.getProperty("orientation")) ? 0 : 1);
        e.setElementLocation(object.getAbsolutePosition());
        e.setElementSize(object.getWidth(), object.getHeight());
        addToGroup(page, e, navbar.getGroupID());
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (object instanceof HTMLTextField) {
      HTMLTextField htmlTextField = (HTMLTextField) object;
      TextFieldElement textField = new TextFieldElement();
      textField.setName(htmlTextField.getName());
      textField.setText(htmlTextField.getValue());
      // The HTML size attribute becomes the column count.
      textField.setColumnCount(htmlTextField.getSize());
      textField.setElementLocation(htmlTextField.getAbsolutePosition());
      textField.setHtmlBefore(htmlTextField.getHtmlBefore());
      textField.setHtmlInside(htmlTextField.getHtmlInside());
      textField.setHtmlAfter(htmlTextField.getHtmlAfter());
      addToGroup(page, textField, htmlTextField.getGroupID());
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
      addToGroup(page, textArea, htmlTextArea.getGroupID());
    } else if (object instanceof HTMLSelect) {
      HTMLSelect htmlSelect = (HTMLSelect) object;
      SelectElement select = new SelectElement();
      select.setName(htmlSelect.getName());
      select.setOptions(htmlSelect.getOptions());
      select.setMultiple(htmlSelect.isMultiple());
      // The HTML size attribute becomes the visible row count.
      select.setRowCount(htmlSelect.getSize());
      select.setElementLocation(htmlSelect.getAbsolutePosition());
      select.setHtmlBefore(htmlSelect.getHtmlBefore());
      select.setHtmlInside(htmlSelect.getHtmlInside());
      select.setHtmlAfter(htmlSelect.getHtmlAfter());
      addToGroup(page, select, htmlSelect.getGroupID());
    } else if (object instanceof HTMLRadioButton) {
      HTMLRadioButton htmlRadioButton = (HTMLRadioButton) object;
      // Radio buttons have no element class of their own; they become add-ons from the bundled
      // radioButton add-on resource, with the properties filled in here.
      Properties properties = new Properties();
      properties.put("element.name", htmlRadioButton.getName());
      // The icon resource is chosen by the checked state, so a checked button uses
      // icon-checked.gif and an unchecked one icon-unchecked.gif.
      properties.put("element.icon", "resource:/resources/addons/radioButton/icon-" + (htmlRadioButton.isChecked() ? "checked" : "unchecked") + ".gif");
      properties.put("value", htmlRadioButton.getValue());
      // Stored as the string "true" or "false".
      properties.put("checked", String.valueOf(htmlRadioButton.isChecked()));
      String addOnURL = "resource:/resources/addons/radioButton/radioButton.addon";
      try {
        AddOnElement addOn = new AddOnElement(addOnURL, properties);
        addOn.setElementLocation(object.getAbsolutePosition());
        addOn.setElementSize(object.getWidth(), object.getHeight());
        addOn.setHtmlBefore(htmlRadioButton.getHtmlBefore());
        addOn.setHtmlInside(htmlRadioButton.getHtmlInside());
        addOn.setHtmlAfter(htmlRadioButton.getHtmlAfter());
        addToGroup(page, addOn, htmlRadioButton.getGroupID());
      } catch (Exception e) {
        Util.reportException(e);
      }
    } else if (object instanceof HTMLCheckBox) {
      HTMLCheckBox htmlCheckBox = (HTMLCheckBox) object;
      // Check boxes follow the same add-on path with the checkBox resource, but carry no value
      // property.
      Properties properties = new Properties();
      properties.put("element.name", htmlCheckBox.getName());
      properties.put("element.icon", "resource:/resources/addons/checkBox/icon-" + (htmlCheckBox.isChecked() ? "checked" : "unchecked") + ".gif");
      properties.put("checked", String.valueOf(htmlCheckBox.isChecked()));
      String addOnURL = "resource:/resources/addons/checkBox/checkBox.addon";
      try {
        AddOnElement addOn = new AddOnElement(addOnURL, properties);
        addOn.setElementLocation(object.getAbsolutePosition());
        addOn.setElementSize(object.getWidth(), object.getHeight());
        addOn.setHtmlBefore(htmlCheckBox.getHtmlBefore());
        addOn.setHtmlInside(htmlCheckBox.getHtmlInside());
        addOn.setHtmlAfter(htmlCheckBox.getHtmlAfter());
        addToGroup(page, addOn, htmlCheckBox.getGroupID());
      } catch (Exception e) {
        Util.reportException(e);
      }
    } else if (object instanceof HTMLSubmitButton) {
      HTMLSubmitButton htmlSubmitButton = (HTMLSubmitButton) object;
      SubmitButtonElement submitButton = new SubmitButtonElement();
      // The button's value attribute becomes its label.
      submitButton.setLabel(htmlSubmitButton.getValue());
      submitButton.setName(htmlSubmitButton.getName());
      submitButton.setElementLocation(htmlSubmitButton.getAbsolutePosition());
      submitButton.setHtmlBefore(htmlSubmitButton.getHtmlBefore());
      submitButton.setHtmlInside(htmlSubmitButton.getHtmlInside());
      submitButton.setHtmlAfter(htmlSubmitButton.getHtmlAfter());
      addToGroup(page, submitButton, htmlSubmitButton.getGroupID());
    } else if (object instanceof HTMLResetButton) {
      HTMLResetButton htmlResetButton = (HTMLResetButton) object;
      ResetButtonElement resetButton = new ResetButtonElement();
      resetButton.setLabel(htmlResetButton.getValue());
      resetButton.setName(htmlResetButton.getName());
      resetButton.setElementLocation(htmlResetButton.getAbsolutePosition());
      resetButton.setHtmlBefore(htmlResetButton.getHtmlBefore());
      resetButton.setHtmlInside(htmlResetButton.getHtmlInside());
      resetButton.setHtmlAfter(htmlResetButton.getHtmlAfter());
      addToGroup(page, resetButton, htmlResetButton.getGroupID());
    } else if (object instanceof HTMLCode) {
      HTMLCodeElement e = new HTMLCodeElement();
      HTMLCode htmlCode = (HTMLCode) object;
      e.setElementLocation(htmlCode.getAbsolutePosition());
      e.setElementSize(htmlCode.getWidth(), htmlCode.getHeight());
      // The object's HTML is kept verbatim as the element's text, at the object's position and
      // size.
      e.setText(htmlCode.getHTML());
      e.setName(e.getName());
      e.setHtmlBefore(htmlCode.getHtmlBefore());
      e.setHtmlInside(htmlCode.getHtmlInside());
      e.setHtmlAfter(htmlCode.getHtmlAfter());
      addToGroup(page, e, htmlCode.getGroupID());
    }
  }

}
