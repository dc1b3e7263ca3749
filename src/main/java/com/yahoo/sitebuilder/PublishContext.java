package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.actions.SignInAction;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Dimension;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maintains the context state of a given site-publish operation.
 */
public class PublishContext {
    static final int LOCAL_PUBLISH = 0;
    static final int GEOCITIES_PUBLISH = 1;

    private int type;
    private String localRootPath = "/";
    private String remoteRootPath = "/";
    /**
     * Maps each element to its sequence number within the current page.
     */
    private Map<Element, Integer> uniqueIDs = new HashMap<>();
    private String indent = "";

    private PageAsset currentPageAsset;

    /** Whether we're just previewing the page (as opposed to doing a real publish). */
    private boolean preview;

    /** Information about scaled images available for publishing. */
    private Map<String, ImageAsset> scaledImages = new HashMap<>();

    /**
     * Set of existing directories.
     */
    private Set<ServerFile> knownExisting = new HashSet<>();

    /** True while a form is open in the page being published. */
    private boolean inForm;

    /** The number of forms opened in the current page; the open form is "form" + this number. */
    private int formID;

    /**
     * Instances are built only through the factory methods, with type LOCAL_PUBLISH or
     * GEOCITIES_PUBLISH.
     */
    private PublishContext(int type) {
        this.type = type;
    }// end PublishContext()

    /**
     * Local publishing keeps both roots at "/".
     */
    public static PublishContext createLocalContext() {
        return new PublishContext(LOCAL_PUBLISH);
    }// end createLocalContext()

    public static PublishContext createGeoCitiesContext() {
        return createGeoCitiesContext("/", "/");
    }// end createGeoCitiesContext()

    /**
     * Either root may lack a trailing "/"; getDescriptor and getRelativePath normalise it.
     */
    public static PublishContext createGeoCitiesContext(String localRootPath, String remoteRootPath) {
        PublishContext result = new PublishContext(GEOCITIES_PUBLISH);
        result.localRootPath = localRootPath;
        result.remoteRootPath = remoteRootPath;
        return result;
    }// end createGeoCitiesContext()

    /**
     * Retrieves the active site.
     *
     * @return the active site
     */
    public Site getSite() {
        return ApplicationFrame.getInstance().getActiveSite();
    }// end getSite()

    public PageAsset getCurrentPageAsset() {
        return currentPageAsset;
    }// end getCurrentPageAsset()

    /**
     * Clearing the map restarts unique IDs at 0 for each page; the form numbers restart too.
     */
    public void setCurrentPageAsset(PageAsset currentPageAsset) {
        this.currentPageAsset = currentPageAsset;
        uniqueIDs.clear();
        inForm = false;
        formID = 0;
    }// end setCurrentPageAsset()

    public boolean isLocal() {
        return type == LOCAL_PUBLISH;
    }// end isLocal()

    public boolean isPreview() {
        return preview;
    }// end isPreview()

    public void setPreview(boolean preview) {
        this.preview = preview;
    }// end setPreview()

    public String getLocalRootPath() {
        return localRootPath;
    }// end getLocalRootPath()

    /**
     * A local publish ignores remoteRootPath and targets the active site's local path. If building
     * the remote path fails, the error is reported and null is returned, so callers must handle
     * null.
     */
    public ServerFile getRemoteRootPath() {
        switch(type) {
            case LOCAL_PUBLISH:
                return ServerFile.wrap(getSite().getLocalPath());
            case GEOCITIES_PUBLISH:
                try {
                    return new ServerFile("@geocities/sitebuilder:" + remoteRootPath);
                } catch (Exception e) {
                    Util.reportException(e);
                    return null;
                }// end try/catch()
            default: return null;
        }// end switch()
    }// end getRemoteRootPath()

    /**
     * IDs come from the map size, giving 0, 1, 2 in first-request order. They stay unique only
     * because entries are never removed except by clearing the whole map.
     */
    public int getUniqueID(Element element) {
        Integer result = uniqueIDs.get(element);
        if (result == null) {
            result = new Integer(uniqueIDs.size());
            uniqueIDs.put(element, result);
        }// end if()
        return result.intValue();
    }// end getUniqueID()

    public boolean isInForm() {
        return inForm;
    }// end isInForm()

    /**
     * Returns the number of the form opened last in the current page; its HTML name is "form"
     * followed by this number.
     */
    public int getCurrentFormID() {
        return formID;
    }// end getCurrentFormID()

    /**
     * Emits HTML to open a form named after the next form number, with the page's form method
     * and action.
     *
     * @param page the page whose form settings are used
     * @param owner the element the form is opened for
     */
    public void openForm(Page page, Element owner, PrintWriter out) {
        // sanity check
        assert !inForm : "form already open";
        inForm = true;
        formID++;

        // compute form action
        String url = page.getFormAction();
        // A local publish cannot fill in these placeholders. Instead, submitting the form shows an
        // alert and is cancelled.
        if (isLocal() && (url.indexOf("[MEMBER_NAME]") != -1 || url.indexOf("[SITE_CODE]") != -1)) {
            // output a JavaScript alert
            out.println("<form name=\"form" + formID + "\" onSubmit=\"alert('" + Util.msg("form.local.unsupported.message") + "'); return false;\">");
        } else {
            url = Util.changestr("[MEMBER_NAME]", url, Preferences.get(Preferences.KEY_USERNAME));
            url = Util.changestr("[SITE_CODE]", url, FilestoreFactory.getCurrentWebSite().getSiteCode());
            out.println("<form name=\"form" + formID + "\" method=\"" + page.getFormMethod() + "\" action=\"" + url + "\">");
        }
    }// end openForm()

    /**
     * Emits HTML to close the open form.
     */
    public void closeForm(Page page, PrintWriter out) {
        assert inForm : "form not open";
        inForm = false;

        out.println("</form>");
    }// end closeForm()

    /**
     * Checks if the user is signed in and prompts for a password if not.
     *
     * @return true if sign in was successful, false otherwise.
     */
    public boolean checkSignIn() {
        return checkSignIn(true);
    }// end checkSignIn()

    /**
     * Checks if the user is signed in and prompts for a password if not.
     *
     * @param usernameEditable true if username can be changed in the dialog.
     * @return true if sign in was successful, false otherwise.
     */
    public boolean checkSignIn(boolean usernameEditable) {
        // Prompts only when no cookies are held. Success is judged by whether cookies exist
        // afterwards, whatever the dialog did.
        if (Util.getCookies() == null) {
            ((SignInAction)Util.getAction(ApplicationFrame.getInstance(), "signIn"))
                .doSignIn(usernameEditable);
        }// end if()
        return (Util.getCookies() != null);
    }// end checkSignIn()

    /**
     * Creates the specified directory, including parent directories,
     * if necessary.
     *
     * @param path the path to ensure is available
     */
    public void ensurePathExists(ServerFile path) throws IOException {
        if (path == null) {
            throw new NullPointerException("path == null");
        }// end if()

        // Directories already seen skip the exists() check. Parents are created first by recursing
        // up to a null parent, and the memory lasts only as long as this context.
        if (!knownExisting.contains(path)) {
            if (!path.exists()) {
                ServerFile parent = path.getParent();
                if (parent != null) {
                    ensurePathExists(parent);
                }// end if()

                path.mkdir();
            }// end if()

            knownExisting.add(path);
        }// end if()
    }// end ensurePathExists()

    /**
     * Increase indentation depth.
     */
    public void incrementIndentation() {
        indent = indent + "  ";
    }// end incrementIndentation()

    /**
     * Decrease indentation depth.
     */
    public void decrementIndentation() {
        // Must pair with incrementIndentation; calling it at depth zero throws
        // StringIndexOutOfBoundsException.
        indent = indent.substring(0, indent.length() - 2);
    }// end decrementIndentation()

    /**
     * Gets the current indentation level.
     *
     * @return indentation level as a set of space characters.
     */
    public String getIndentationString() {
        return indent;
    }// end getIndentationString()

    /**
     * Retrieves an existing or newly-created ImageAsset of the specified
     * dimensions for a specified asset.
     *
     * <p>If the original format is its own output format and the image
     * has the same dimensions, this method just returns the original
     * image asset itself.
     *
     * @param asset the original picture/graphic we're re-sizing
     * @param width the desired new width
     * @param height the desired new height
     * @return either the original or newly-created image asset based on
     * the parameters.
     */
    public ImageAsset getScaledImage(ImageAsset asset, int width, int height)
        throws IOException {
        // Only local assets are scaled; any other asset is returned unchanged.
        if (asset instanceof LocalAsset) {
            Dimension imageSize =
                asset.getBestPath().getImageSize();
            // An unknown size or an unrecognised extension leaves the asset unscaled.
            if (imageSize == null) {
                return asset;
            }// end if()

            String extension = Util.getExtension(((LocalAsset)asset).getLocalPath());
            PictureElement.ImageFormat imageFormat = PictureElement.getImageFormatByExtension(extension.toLowerCase());

            if (imageFormat == null) {
                return asset;
            }// end if()

            // A format counts as supported only when it is its own output format; otherwise the
            // image is rescaled even at the same size.
            boolean supportedFormat =
                (imageFormat == imageFormat.getOutputFormat());

            if (supportedFormat && (width == imageSize.width) &&
                (height == imageSize.height)) {
                return asset;
            }// end if()

            // key contains both the original href and the dimensions of the
            // requested scaled asset
            String key  = new StringBuffer().append(asset.getHREF().getLinkString(this)).append(",").append(width).append(",").append(height).toString();

            // Keeps one scaled asset per href and size for this context, so repeated references
            // reuse it; an example key is "images/a.jpg,100,50".
            ImageAsset result = scaledImages.get(key);

            if (result == null) {
                result = getSite().createScaledImage(asset, width, height);
                scaledImages.put(key, result);
            }// end if()
            return result;
        } else {
            return asset;
        }// end if()
    }// end getScaledImage()

    /**
     * Computes the correct descriptor (or hyperlink) for the specified asset.
     * @param asset the asset whose URL is to be computed.
     * @return a URI string.
     */
    public String getDescriptor(Asset asset) {
        String descriptor = asset.getDescriptor();

        // Root-relative descriptors get remoteRootPath prefixed without doubling the slash. Root
        // "/site/" with "/img/a.gif" gives "/site/img/a.gif"; root "/" leaves the descriptor
        // unchanged.
        if (descriptor.startsWith("/")) {
            String localPath = this.remoteRootPath;
            if (localPath.endsWith("/")) {
                localPath = localPath.substring(0, localPath.length() - 1);
            }// end if()
            return new StringBuffer().append(localPath).append(descriptor).toString();
        } else {
            return descriptor;
        }// end if()
    }// end getDescriptor()

    /**
     * Computes the path under the remote root for the specified page asset.
     * @param asset the page to be referenced
     * @return the path under the remote root
     */
    public String getRelativePath(PageAsset asset) {
        return getRelativePath(asset.getRelativePath());
    }// end getRelativePath()

    /**
     * Computes the path under the remote root for the specified asset.
     * @param asset the asset to be referenced
     * @return the path under the remote root
     */
    public String getRelativePath(RelativePathAsset asset) {
        return getRelativePath(asset.getRelativePath());
    }// end getRelativePath()

    /**
     * Computes the path under the remote root for the specified asset.
     *
     * @param relativePath the relative path for the asset to be referenced
     * @return the path under the remote root
     */
    public String getRelativePath(String relativePath) {
        // Example: with local root "/foo" and remote root "/bar", "/foo/page.html" becomes
        // "/bar/page.html" and "/other/x.html" becomes "/bar/other/x.html". The local root's first
        // character is dropped when matching, so it is expected to start with "/". With root "/"
        // the prefix is empty and every path is kept whole.
        String localRoot = localRootPath;
        if (!localRoot.endsWith("/")) {
            localRoot = new StringBuffer().append(localRoot).append("/").toString();
        }// end if()

        String remoteRoot = remoteRootPath;
        if (!remoteRoot.endsWith("/")) {
            remoteRoot = new StringBuffer().append(remoteRoot).append("/").toString();
        }// end if()

        // strip leading '/'
        if (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }// end if()

        if (relativePath.startsWith(localRoot.substring(1))) {
            // localRoot.length() - 1 is the length of the slash-less prefix, for example 4 for
            // "foo/".
            return new StringBuffer().append(remoteRoot).append(relativePath.substring(localRoot.length() - 1)).toString();
        } else {
            return new StringBuffer().append(remoteRoot).append(relativePath).toString();
        }// end if()
    }// end getRelativePath()

    /////////////////////////////////////////////////////////////////////////
    // Utility Methods
    /////////////////////////////////////////////////////////////////////////

    /**
     * Computes a string representation of the object.
     */
    public String toString() {
        switch(type) {
            case LOCAL_PUBLISH:
                return new StringBuffer().append("PublishContext[LOCAL_PUBLISH,").append(localRootPath).append(",").append(remoteRootPath).append("]").toString();
            case GEOCITIES_PUBLISH:
                return new StringBuffer().append("PublishContext[GEOCITIES_PUBLISH,").append(localRootPath).append(",").append(remoteRootPath).append("]").toString();
            default:
                return "PublishContext[error: invalid type]";
        }// end switch()
    }// end toString()
}// end PublishContext()
