package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.GroupElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.site.VirtualLocalAsset;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class PublishingEngine {

    /** Marks SiteBuilder details in generated pages. */
    public static final String PROCESSING_INSTRUCTION_MARKER = "$";

    /** Maps Elements to GroupElements they belong to. */
    private WeakHashMap<Element, GroupElement> groups = new WeakHashMap<>();

    /** True while a form that this engine opened is open. */
    private boolean inForm;

    /** The set of form elements in the page that we have not published yet. */
    private Set remainingFormElements;

    /**
     * Publishes the given page and writes to the specified writer. The caller
     * is responsible for closing the stream.
     *
     * @see #publishPreview(Page)
     */
    public static void publishPage(PublishContext context, Page page, Writer out) throws IOException, OverlapException {
        // publish the page
        new PublishingEngine().doPublish(context, page, out, false);

        // if we are publishing locally, we also need to produce preview pages
        if (context.isLocal() && page.getPageAsset() != null) {
            // Local publishing also writes the preview, and publishPreview flushes the server
            // caches itself.
            publishPreview(page);
        } else {
            ServerFile.flushCaches();
        }
    }

    /**
     * Returns the asset corresponding to the given asset's preview asset. If
     * none exists, it is created. This doesn't actually publish the preview,
     * just creates the asset so that it is in the Site.
     */
    public static PageAsset getPreviewAsset(PageAsset baseAsset) {
        // get the preview asset to replace
        Site site = ApplicationFrame.getInstance().getActiveSite();
        // A null page asset maps to the untitled preview path.
        String path;
        if (baseAsset != null) {
            path = Site.PREVIEW_PATH + baseAsset.getRelativePath();
        } else {
            path = Site.UNTITLED_PREVIEW_PATH;
        }
        // This cast requires any asset already at the preview path to be a PageAsset.
        PageAsset previewAsset = (PageAsset) site.getAsset(path);
        if (previewAsset == null) {
            previewAsset = site.createPageAsset(path);
        }

        return previewAsset;
    }

    /**
     * Creates or updates the preview version of the given page by replacing
     * its asset references with preview assets and then publishing it.
     */
    public static void publishPreview(Page rawPage) throws IOException, OverlapException {
        Site site = ApplicationFrame.getInstance().getActiveSite();

        // clone the page so that we don't mess with the actual Page
        Page page = (Page) rawPage.clone();

        // give the clone dummy peers
        Util.createDummyPeers(page);

        try {
            PublishContext context = PublishContext.createLocalContext();
            context.setPreview(true);

            // save old page asset so we can re-add it later
            PageAsset oldAsset = page.getPageAsset();

            // create preview PageAssets for this page's links
            Asset[] assets = site.getAssets();
            List renamedSrc = new ArrayList();
            List renamedDest = new ArrayList();
            for (int i = 0; i < assets.length; i++) {
                if (assets[i] instanceof PageAsset && !assets[i].isHidden() && !assets[i].isSystem()) {
                    renamedSrc.add(assets[i]);
                    renamedDest.add(getPreviewAsset((PageAsset) assets[i]));
                }
            }

            // create preview VirtualLocalAssets for this page's links
            Asset[] dependencies = page.getDependencies(context);
            if (dependencies != null) {
                for (int i = 0; i < dependencies.length; i++) {
                    if (dependencies[i] instanceof VirtualLocalAsset) {
                        // see if we have one yet
                        String path = Site.PREVIEW_PATH + ((RelativePathAsset) dependencies[i]).getRelativePath();
                        Asset previewAsset = site.getAsset(path);
                        // A preview copy is made only once and reused afterwards, so a later
                        // change to the source is not copied again.
                        if (previewAsset == null) {
                            // if not, create it
                            InputStream in = dependencies[i].getBestPath().getInputStream();
                            File previewFile = new File(site.getLocalPath(), path.replace('/', File.separatorChar));
                            try {
                                previewFile.getParentFile().mkdirs();
                                FileOutputStream out = new FileOutputStream(previewFile);
                                try {
                                    Util.send(in, out);
                                } finally {
                                    out.close();
                                }
                            } finally {
                                in.close();
                            }
                            site.addAsset(previewFile);
                            previewAsset = site.getAsset(path);
                        }

                        // now fix up the page's links
                        renamedSrc.add(dependencies[i]);
                        // The source and destination lists are parallel: entry i of one is
                        // replaced by entry i of the other.
                        renamedDest.add(previewAsset);
                    }
                }
            }

            // use the asset replacement feature of Page to change the actual links
            page.updateAssetReferences(null,
                    (Asset[]) renamedSrc.toArray(new Asset[renamedSrc.size()]),
                    (Asset[]) renamedDest.toArray(new Asset[renamedDest.size()]), null);

            // if the page was untitled before, make it untitled again
            if (oldAsset == null) {
                // doPublish rejects a page with no PageAsset, so an untitled page gets the site's
                // dummy asset.
                page.setPageAsset(site.getDummyPageAsset());
            } else {
                page.setPageAsset(oldAsset);
            }

            // now publish using a different mode
            FileWriter out = new FileWriter(getPreviewAsset(oldAsset).getLocalPath());
            try {
                new PublishingEngine().doPublish(context, page, out, true);
            } finally {
                out.close();
            }

            // this may affect one or more previews
            ServerFile.flushCaches();

            // this is now up to date
            rawPage.setModifiedSinceLastPreview(false);
        } finally {
            // remove the dummy peers added above
            Util.removeDummyPeers(page);
        }
    }

    /**
     * Does the heavy lifting of all publishing.
     *
     * @param page the page to publish
     * @param rawOut the destination writer, which will be wrapped in a PrintWriter
     * @param preview true if this is a preview
     */
    private void doPublish(PublishContext context, Page page, Writer rawOut, boolean preview)
            throws IOException, OverlapException {
        // must not run on the event dispatch thread
        assert !SwingUtilities.isEventDispatchThread()
                : "publishing in event thread";

        // make sure the page has peers while publishing
        Container oldParent = page.getParent();
        // The finally block restores the page's parent even when publishing fails.
        try {
            if (!page.isDisplayable()) {
                Util.createDummyPeers(page);
            }

            // collect all the assets used in the page
            page.collectAssets();

            // set up link context
            PageAsset asset = page.getPageAsset();
            if (asset == null) {
                throw new IllegalStateException("pages being published must have PageAssets associated with them");
            }
            context.setCurrentPageAsset(asset);
            if (!preview) {
                // Only a real publish records dependencies. Preview pages have rewritten links, so
                // they leave the cache alone.
                asset.setCachedDependencies(page.getDependencies(context));
            }

            // set up some things
            Dimension pageSize = page.getMinimumSize();
            // A centered page is published at its full width rather than its minimum width. The
            // table width and the centering math both use this width.
            if (page.isCentered()) {
                pageSize.width = page.getWidth();
            }

            // The whole page is built in memory first, so the MD5 header can be computed over it
            // and written ahead of it.
            StringWriter buffer = new StringWriter();
            PrintWriter out = new PrintWriter(buffer);

            // write HTML header
            out.println("<html>");
            context.incrementIndentation();
            out.println(context.getIndentationString() + "<head>");
            context.incrementIndentation();
            if (preview) {
                try {
                    // resolve relative links against the local preview file
                    out.println(context.getIndentationString() + "<base href=\""
                            + page.getPageAsset().getLocalPath().toURL() + "\">");
                } catch (MalformedURLException e) {
                    // ignore
                }
            }
            String title = page.getTitle();
            if (title != null && title.length() > 0
                    && !title.trim().toLowerCase().equals("untitled")) {
                out.println(context.getIndentationString() + "<title>" + title + "</title>");
            } else {
                // The fallback title is the file name without ".html", so "about.html" gives
                // "about". It is wrapped in exclude markers, and no title is written when that
                // name is itself "untitled".
                title = page.getPageFileName();
                if (title.endsWith(".html")) {
                    title = title.substring(0, title.length() - ".html".length());
                }
                if (!title.trim().toLowerCase().equals("untitled")) {
                    out.println(context.getIndentationString() + "<!--" + PROCESSING_INSTRUCTION_MARKER
                            + "begin exclude" + PROCESSING_INSTRUCTION_MARKER + "--><title>"
                            + title + "</title><!--" + PROCESSING_INSTRUCTION_MARKER
                            + "end exclude" + PROCESSING_INSTRUCTION_MARKER + "-->");
                }
            }

            out.println(context.getIndentationString() + "<meta name=\"generator\" content=\""
                    + Util.getVersionDescriptor() + "\">");

            // is there an author name?
            String author = page.getAuthor();
            if (author != null && author.length() > 0) {
                out.println(context.getIndentationString()
                        + "<meta name=\"author\" content=\"" + author + "\">");
            }

            // are there keywords?
            String keywords = page.getKeywords();
            if (keywords != null && keywords.length() > 0) {
                out.println(context.getIndentationString() + "<meta name=\"keywords\" content=\""
                        + keywords + "\">");
            }

            // remember the page size
            if (page.getWidth() != 760 || page.getHeight() != 3000) {
                out.println(context.getIndentationString() + "<!--" + PROCESSING_INSTRUCTION_MARKER
                        + "page size " + (page.getWidth())
                        + ", " + (page.getHeight()) + PROCESSING_INSTRUCTION_MARKER + "-->");
            }

            // remember if the page was centered
            if (page.isCentered()) {
                out.println(context.getIndentationString() + "<!--" + PROCESSING_INSTRUCTION_MARKER
                        + "centered" + PROCESSING_INSTRUCTION_MARKER + "-->");
            }

            // remember the template, a default font other than the standard one and the
            // settings of the default form action
            if (page.getTemplateKey() != null) {
                out.println(context.getIndentationString() + "<!--" + PROCESSING_INSTRUCTION_MARKER
                        + "templateKey " + page.getTemplateKey() + PROCESSING_INSTRUCTION_MARKER + "-->");
            }
            if (!page.getDefaultFontFamily().equals(Page.DEFAULT_TEXT_FONT.getName())) {
                out.println(context.getIndentationString() + "<!--" + PROCESSING_INSTRUCTION_MARKER
                        + "fontFamily " + page.getDefaultFontFamily() + PROCESSING_INSTRUCTION_MARKER + "-->");
            }
            if (page.getDefaultFontSize() != Page.DEFAULT_TEXT_FONT.getSize()) {
                out.println(context.getIndentationString() + "<!--" + PROCESSING_INSTRUCTION_MARKER
                        + "fontSize " + page.getDefaultFontSize() + PROCESSING_INSTRUCTION_MARKER + "-->");
            }
            if (page.getFormEmail() != null || page.getFormConfirmPage() != null || page.getFormErrorPage() != null) {
                out.println(context.getIndentationString() + "<!--" + PROCESSING_INSTRUCTION_MARKER
                        + "formEmail=\"" + (page.getFormEmail() != null ? page.getFormEmail().getLinkString(context) : "")
                        + "\" formConfirmPage=\"" + (page.getFormConfirmPage() != null ? page.getFormConfirmPage().getAssetID() : "")
                        + "\" formErrorPage=\"" + (page.getFormErrorPage() != null ? page.getFormErrorPage().getAssetID() : "")
                        + "\" defaultURL=\"" + page.getFormAction() + "\"" + PROCESSING_INSTRUCTION_MARKER + "-->");
            }

            // output extra header data if any
            String s = page.getExtraHeaderData(context);
            if (s != null && s.length() != 0) {
                out.println(s);
            }

            // write a default stylesheet
            out.println(context.getIndentationString() + "<!--" + PROCESSING_INSTRUCTION_MARKER
                    + "begin exclude" + PROCESSING_INSTRUCTION_MARKER + "--><style type=\"text/css\"><!--");
            out.println(context.getIndentationString() + "  BODY {font-family:\"" + page.getDefaultFontFamily() + "\",Times; font-size:16;}");
            out.println(context.getIndentationString() + "  P.text" + " {font-family:\"" + page.getDefaultFontFamily() + "\",Times; font-size:"
                    + 16 + "; margin-left:" + TextElement.DEFAULT_MARGIN.left + "px; margin-top:" + TextElement.DEFAULT_MARGIN.top + "px;}");
            out.println(context.getIndentationString() + "--></style><!--" + PROCESSING_INSTRUCTION_MARKER + "end exclude" + PROCESSING_INSTRUCTION_MARKER + "-->");

            // if there is a before-body HTML fragment, output that
            String htmlBefore = page.getHtmlBefore();
            if (htmlBefore != null && htmlBefore.length() > 0) {
                out.println(context.getIndentationString() + "<!--" + PROCESSING_INSTRUCTION_MARKER
                        + "begin pageHtmlBefore" + PROCESSING_INSTRUCTION_MARKER + "-->" + htmlBefore
                        + "<!--" + PROCESSING_INSTRUCTION_MARKER + "end pageHtmlBefore" + PROCESSING_INSTRUCTION_MARKER + "-->");
            }

            context.decrementIndentation();
            out.println(context.getIndentationString() + "</head>");

            // figure out which elements can be laid out with tables
            // and which must be laid out as layered divs
            Element[] allElements = flatten(page.getElements());
            Set baseLayer = new HashSet(Arrays.asList(allElements));
            Set layeredElements = new HashSet();
            // A TreeSet needs page effects to be mutually comparable. They are published in that
            // natural order, not page order.
            Set pageEffects = new TreeSet();

            for (int i = 0; i < allElements.length; i++) {
                if (allElements[i].isPageEffect()) {
                    baseLayer.remove(allElements[i]);
                    pageEffects.add(allElements[i]);
                    continue;
                }

                for (int j = 0; j < allElements.length; j++) {
                    if (i == j) {
                        continue;
                    }
                    if (allElements[i].isVisible() && allElements[j].isVisible()
                            && baseLayer.contains(allElements[i])
                            && allElements[i].getElementBounds().intersects(allElements[j].getElementBounds())) {
                        // Only the earlier element of an overlapping pair leaves the base layer,
                        // so the last element of any overlapping group stays in the table. The j
                        // loop does not skip layered elements or page effects, so overlapping a
                        // visible page effect that comes later in the list also forces an element
                        // into a layer.
                        if (i < j) {
                            baseLayer.remove(allElements[i]);
                            layeredElements.add(allElements[i]);
                        }
                    }
                }
            }

            // output script to position layers
            java.util.List layeredElementsList = new ArrayList(layeredElements);
            // The HashSet has no order, so layers are sorted back into flattened-page order.
            // Position in this list becomes the div id "e" + i in publishElementsAsLayers and the
            // move('e' + i) call in center(), so both must use this same order.
            Collections.sort(layeredElementsList, new IndexComparator(allElements));
            layeredElements = null;
            if (layeredElementsList.size() > 0) {
                // The script and the onLoad handler are emitted only when there are layers.
                out.println("<script>");
                out.println("  ns4 = document.layers && true;");
                out.println("  msie = document.all && true;");

                // output init() call
                out.println("  function init() {");
                if (page.isCentered()) {
                    out.println("    center();");
                }
                out.println("  }");

                if (page.isCentered()) {
                    // output a function to return the true width of the page
                    out.println("  function getPageWidth() {");
                    out.println("    if (ns4)");
                    out.println("      return window.innerWidth;");
                    out.println("    else");
                    out.println("      return document.body.clientWidth;");
                    out.println("  }");
                    out.println();

                    // output move() function to move elements
                    out.println("  function move(e, x) {");
                    out.println("    if (msie)");
                    out.println("      document.all[e].style.left = x;");
                    out.println("    else if (ns4)");
                    out.println("      document.layers[e].left = x;");
                    out.println("    else if (document.getElementById)");
                    out.println("      document.getElementById(e).style.left = x;");
                    out.println("  }");
                    out.println();

                    // output center() function
                    out.println("  function center() {");
                    Insets insets = page.getInsets();
                    for (int i = 0; i < layeredElementsList.size(); i++) {
                        // This centers each layer by adding half the spare window width to its
                        // page x. For example, a 1000 px window, a 760 px page and x = 20 give
                        // max(240, 0) / 2 + 20 = 140. When the window is narrower than the page,
                        // the offset is 0.
                        out.println("    move('e" + i + "', Math.max(getPageWidth() - "
                                + pageSize.width + ", 0) / 2 + "
                                + ((Element) layeredElementsList.get(i)).getElementBounds().x + ");");
                    }
                    out.println("  }");
                }
                out.println("</script>");
            }

            // remember any stuff that goes inside the HTML body tag
            String htmlInside = page.getHtmlInside();
            if (htmlInside != null && htmlInside.length() > 0) {
                out.println(context.getIndentationString() + "<!--" + PROCESSING_INSTRUCTION_MARKER
                        + "pageHtmlInside " + htmlInside + "" + PROCESSING_INSTRUCTION_MARKER + "-->");
            }

            // remember background if there is one, converted to a scaled image
            ImageAsset background = page.getBackgroundImageAsset();
            ImageAsset convertedBackground = background;
            if (background != null) {
                try {
                    ServerFile path = background.getBestPath();
                    if (path != null) {
                        Dimension size = path.getImageSize();
                        if (size != null) {
                            // The background is passed through the scaler at its own natural size.
                            // When that yields a different asset, the original asset id is kept in
                            // a comment.
                            convertedBackground = context.getScaledImage(background, size.width, size.height);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (convertedBackground != background) {
                    // write a processing command to preserve the asset ID
                    out.println(context.getIndentationString() + "<!--" + PROCESSING_INSTRUCTION_MARKER
                            + "background " + background.getAssetID() + "" + PROCESSING_INSTRUCTION_MARKER + "-->");
                }
            }

            // output body tag
            out.print(context.getIndentationString() + "<body");

            // remember the page color
            out.print(" bgcolor=\"#" + Util.hexSix(page.getBackground()) + "\"");

            // remember the background image if there is one
            if (convertedBackground != null) {
                out.print(" background=\"" + convertedBackground.getHREF().getLinkString(context) + "\"");
            }

            // remember link colors
            out.print(" text=\"#" + Util.hexSix(page.getTextColor()) + "\"");
            out.print(" link=\"#" + Util.hexSix(page.getLinkColor()) + "\"");
            out.print(" vlink=\"#" + Util.hexSix(page.getVisitedLinkColor()) + "\"");

            // output script to center layers
            if (layeredElementsList.size() > 0) {
                out.print(" onLoad=\"" + (preview && Preferences.getBoolean(Preferences.KEY_SHOW_PREVIEW_WARNING)
                        ? "alert('" + Util.msg("preview.alert.message") + "'); " : "") + "init()\"");
                // On resize, ns4 reloads the page, while other browsers re-center only when the
                // page is centered. Both branches close the attribute quote.
                out.print(" onResize=\"if (ns4) history.go(0);");
                if (page.isCentered()) {
                    out.print(" else center()\"");
                } else {
                    out.print("\"");
                }
            }

            // remember the page insets
            Insets insets = page.getInsets();
            // The published top margin is one less than the page inset: an inset of 10 is written
            // as 9. The inner table height below uses this reduced value too.
            insets.top--;
            out.print(" marginheight=\"" + insets.top + "\""
                    + " marginwidth=\"" + insets.left + "\""
                    + " topmargin=\"" + insets.top + "\""
                    + " leftmargin=\"" + insets.left + "\""
                    + " hspace=\"" + insets.left + "\""
                    + " vspace=\"" + insets.top + "\"");

            // output any HTML fragment we found inside when body
            if (htmlInside != null && htmlInside.length() > 0) {
                out.print(" " + htmlInside);
            }

            // output a warning for preview pages before the first preview
            if (preview && Preferences.getBoolean(Preferences.KEY_SHOW_PREVIEW_WARNING)) {
                out.print(layeredElementsList.size() > 0 ? ""
                        : " onload=\"alert('" + Util.msg("preview.alert.message") + "');\"");
                // Clearing the preference means the preview alert shows only on the first preview.
                Preferences.setBoolean(Preferences.KEY_SHOW_PREVIEW_WARNING, false);
            }

            out.println(">");

            context.incrementIndentation();

            // compute the size of the table
            // notice that if the page is centered, the real page may be
            // bigger than the size computed here, but that's OK - we just
            // want the inner table smaller than the real page
            Dimension innerSize = new Dimension(pageSize.width - insets.left - insets.right,
                    pageSize.height - insets.top - insets.bottom);

            // An element that fails other than by overlapping fails the publish like a write error.
            try {
                // output all the non-layered elements
                publishElementsAsTable(context, out, page,
                        (Element[]) baseLayer.toArray(new Element[baseLayer.size()]),
                        innerSize);

                // now output all the layered elements
                if (layeredElementsList.size() > 0) {
                    Element[] layers = (Element[]) layeredElementsList.toArray(
                            new Element[layeredElementsList.size()]);
                    out.println();
                    publishElementsAsLayers(context, out, page, layers, pageSize);
                }

                // now output all the "other" elements
                for (Iterator i = pageEffects.iterator(); i.hasNext();) {
                    publish((Element) i.next(), page, context, out);
                }
            } catch (OverlapException e) {
                throw e;
            } catch (PublishException e) {
                throw new IOException(e);
            }

            // remember groups
            writeGroupTags(context, out, page);

            context.decrementIndentation();

            // if there is an after-body HTML fragment, output that
            String htmlAfter = page.getHtmlAfter();
            if (htmlAfter != null && htmlAfter.length() > 0) {
                out.println(context.getIndentationString() + "<!--" + PROCESSING_INSTRUCTION_MARKER
                        + "begin pageHtmlAfter" + PROCESSING_INSTRUCTION_MARKER + "-->" + htmlAfter
                        + "<!--" + PROCESSING_INSTRUCTION_MARKER + "end pageHtmlAfter" + PROCESSING_INSTRUCTION_MARKER + "-->");
            }

            out.println(context.getIndentationString() + "</body>");

            context.decrementIndentation();
            out.println(context.getIndentationString() + "</html>");

            // Closing the PrintWriter flushes it into the StringWriter, and the buffer can still
            // be read afterwards.
            out.close();

            // write data to output stream
            PrintWriter finalOut = new PrintWriter(rawOut);
            // The digest covers only the page body in the platform default encoding, not the
            // header line itself.
            byte[] data = buffer.toString().getBytes();

            // The header line must come before the body it describes.
            writeFileHeader(data, finalOut);

            // send final data down the stream
            finalOut.print(buffer.toString());
        } finally {
            // remove dummy peers
            Util.removeDummyPeers(page);

            // add page back to parent if necessary
            if (oldParent != null) {
                oldParent.add(page);
            }
        }
    }

    /**
     * Publishes the given element. This should be called instead of
     * Element.publish() wherever possible, since it handles form opening.
     * The parameters are modified accordingly.
     */
    public void publish(Element element, Page page, PublishContext context, PrintWriter out)
            throws PublishException {
        // The set is built once per engine from the page's top-level elements. Each publish
        // creates a new engine, so no form state carries over between pages. Store product
        // modules open their own forms.
        if (remainingFormElements == null) {
            remainingFormElements = new HashSet();
            Element[] elements = page.getElements();
            for (int i = 0; i < elements.length; i++) {
                if (Util.isPlainFormElement(elements[i])) {
                    remainingFormElements.add(elements[i]);
                }
            }
        }

        // determine if this element is in a form
        if (Util.isPlainFormElement(element)) {
            remainingFormElements.remove(element);

            // The form opens at the first form element published, unless one is open already
            // around a table cell. Anything published before the last form element ends up
            // inside the form. A table cell uses the form settings of its page.
            if (!context.isInForm()) {
                context.openForm(page instanceof TableElement.TableCell
                        ? ((TableElement.TableCell) page).getTopLevelPage() : page, element, out);
                inForm = true;
            }
        }

        // publish element
        element.publish(context, out);

        // if this element was the last of a form, close it
        if (inForm && remainingFormElements.size() == 0) {
            context.closeForm(page, out);
            inForm = false;
        }
    }

    /**
     * Publishes the elements of a table cell that holds more than text, laid out in a table the
     * way a page body is.
     */
    public static void publishTableCell(TableElement.TableCell cell, PublishContext context, PrintWriter out)
            throws PublishException {
        PublishingEngine engine = new PublishingEngine();
        Insets insets = cell.getInsets();
        engine.publishElementsAsTable(context, out, cell, engine.flatten(cell.getElements()),
                new Dimension(cell.getWidth() - insets.left - insets.right,
                        cell.getHeight() - insets.top - insets.bottom));
    }

    /**
     * Each group is replaced in place by its flattened children, in group order. That index order
     * decides which element of an overlapping pair gets layered, and the order of the layers.
     */
    public Element[] flatten(Element[] elements) {
        List result = new ArrayList();

        for (int i = 0; i < elements.length; i++) {
            result.addAll(java.util.Arrays.asList(flatten(elements[i])));
        }

        return (Element[]) result.toArray(new Element[result.size()]);
    }

    /**
     * Children of a group are cloned and shifted by the group's origin, because their positions
     * are relative to the group. For example, a group at (100, 50) with a child at (10, 5) gives a
     * clone at (110, 55). Each clone is mapped to its immediate group, and the recursion expands
     * nested groups the same way, so a nested group's clone is mapped to its parent.
     */
    public Element[] flatten(Element element) {
        if (element instanceof GroupElement) {
            Rectangle bounds = element.getElementBounds();
            Element[] result = ((GroupElement) element).getElements();
            for (int i = 0; i < result.length; i++) {
                result[i] = (Element) result[i].clone();
                groups.put(result[i], (GroupElement) element);
                result[i].setLocation(result[i].getX() + bounds.x,
                        result[i].getY() + bounds.y);
            }

            return flatten(result);
        } else {
            return new Element[]{element};
        }
    }

    /**
     * Returns the name of the clear pixel gif to use.
     */
    public String getClearPixelLinkString(PublishContext context) {
        Asset clearPixelAsset = context.getSite().getAsset(
                Site.CLEAR_PIXEL_PATH);
        return clearPixelAsset.getHREF().getLinkString(context);
    }

    /**
     * Returns the immediate group of a flattened clone, or null for an ungrouped element.
     */
    private GroupElement getGroup(Element e) {
        return groups.get(e);
    }

    private void writeGroupTags(PublishContext context, PrintWriter out, Page page) {
        // now output group tags for layers
        for (java.util.Iterator i = groups.entrySet().iterator(); i.hasNext();) {
            java.util.Map.Entry e = (java.util.Map.Entry) i.next();
            if (e.getKey() instanceof GroupElement) {
                out.println(context.getIndentationString() + "<!--"
                        + PROCESSING_INSTRUCTION_MARKER
                        + "subgroup "
                        + context.getUniqueID((Element) e.getKey())
                        + ", "
                        + context.getUniqueID((Element) e.getValue())
                        + "" + PROCESSING_INSTRUCTION_MARKER
                        + "-->");
            }
        }
    }

    /**
     * Publishes elements as absolutely positioned divs
     */
    private void publishElementsAsLayers(PublishContext context, PrintWriter out, Page page,
            Element[] elements, Dimension size) throws PublishException {
        // This walks backwards but keeps i in the id, so ids still match center(). With no
        // z-index, later divs paint over earlier ones, so the first element in the list ends up on
        // top.
        for (int i = elements.length - 1; i >= 0; i--) {
            Rectangle bounds = elements[i].getElementBounds();
            out.print(context.getIndentationString() + "<div id=\"e" + i
                    + "\" style=\"position:absolute;left:" + bounds.x
                    + ";top:" + bounds.y
                    + ";width:" + bounds.width
                    + ";height:" + bounds.height + ";\">");

            Color backgroundColor = elements[i].getPublishBackgroundColor();
            int horizontalAlignment = elements[i].getPublishHorizontalAlignment();
            int verticalAlignment = elements[i].getPublishVerticalAlignment();

            // a wrapping table is only needed for a background color or non-default alignment
            boolean useTable = backgroundColor != null
                    || horizontalAlignment != SwingConstants.LEFT
                    || verticalAlignment != SwingConstants.TOP;
            if (useTable) {
                out.println();
                context.incrementIndentation();
                out.println(context.getIndentationString()
                        + "<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\""
                        + bounds.width + "\">");
                context.incrementIndentation();
                out.println(context.getIndentationString() + "<tr>");
                context.incrementIndentation();
                out.print(context.getIndentationString()
                        + "<td width=\"" + bounds.width + "\""
                        + " height=\"" + bounds.height + "\"");

                // publish vertical and horizontal alignment
                switch (horizontalAlignment) {
                    case SwingConstants.CENTER:
                        out.print(" align=\"center\"");
                        break;
                    case SwingConstants.RIGHT:
                        out.print(" align=\"right\"");
                        break;
                    default:
                        // default is left
                        break;
                }
                switch (verticalAlignment) {
                    case SwingConstants.TOP:
                        out.print(" valign=\"top\"");
                        break;
                    case SwingConstants.BOTTOM:
                        out.print(" valign=\"bottom\"");
                        break;
                    default:
                        // default is middle
                        break;
                }

                // publish background color if applicable
                if (backgroundColor != null) {
                    out.print(" bgcolor=\"#" + Util.hexSix(backgroundColor) + "\"");
                }

                out.print(">");
            }

            // Text elements are wrapped in the P.text class, which the default stylesheet styles
            // with the text element margins.
            if (elements[i].getElementCategory().equals("Text")) {
                out.print("<p class=\"text\">");
            }

            // if this element belongs to a group, insert a group ID here
            GroupElement group = getGroup(elements[i]);
            if (group != null) {
                out.print("<!--" + PROCESSING_INSTRUCTION_MARKER
                        + "group " + context.getUniqueID(group)
                        + "" + PROCESSING_INSTRUCTION_MARKER + "-->");
            }

            // do the normal publish method
            publish(elements[i], page, context, out);

            // output a group tag if this is the end of a group
            if (group != null) {
                out.print("<!--" + PROCESSING_INSTRUCTION_MARKER
                        + "end group" + PROCESSING_INSTRUCTION_MARKER + "-->");
            }

            if (elements[i].getElementCategory().equals("Text")) {
                out.print("</p>");
            }

            if (useTable) {
                out.println("</td>");
                context.decrementIndentation();
                out.println(context.getIndentationString() + "</tr>");
                context.decrementIndentation();
                out.println(context.getIndentationString() + "</table>");
                context.decrementIndentation();
                out.print(context.getIndentationString());
            }

            out.println("</div>");
        }
    }

    /**
     * Publishes elements in table cells
     */
    private void publishElementsAsTable(PublishContext context, PrintWriter out,
            Page page, Element[] elements, Dimension size) throws PublishException {
        // Everything so far has gone into the in-memory buffer, so throwing here writes nothing to
        // the caller's writer.
        Shape overlap = page.getOverlapRegions();
        if (overlap != null) {
            throw new OverlapException(overlap);
        }
        Insets insets = page.getInsets();

        // move all elements minus their page's inset so that
        // the table is inset instead of the elements
        Map bounds = new HashMap();
        // The bounds are shifted by the page insets so the table carries the inset. The map keeps
        // these shifted rectangles, and all later edge and span lookups use them.
        for (int i = 0; i < elements.length; i++) {
            Rectangle elementBounds = elements[i].getElementBounds();
            elementBounds.x -= insets.left;
            elementBounds.y -= insets.top;
            bounds.put(elements[i], elementBounds);
        }

        // Edges are the sorted, distinct x positions of all element sides plus 0 and the table
        // width. For example, elements spanning 0–100 and 150–300 in a 400 wide table give [0,
        // 100, 150, 300, 400], which is four columns.
        int[] columnEdges = createColumnEdgeList(page, elements, bounds, size.width);
        int[] rowEdges = createRowEdgeList(page, elements, bounds, size.height);

        // create a table grid that maps each cell to an element
        // this isn't publishing though - we still have to resolve
        // things like rowspan and colspan
        Element[][] cells = new Element[columnEdges.length - 1][rowEdges.length - 1];
        for (int i = 0; i < elements.length; i++) {
            Element element = elements[i];
            Rectangle elementBounds = (Rectangle) bounds.get(element);
            int startColumn = 0;
            // These scans stop only because every element side was added to the edge lists from
            // the same shifted bounds. A bounds value that differs from the one in the map would
            // run past the array.
            while (columnEdges[startColumn] != elementBounds.x) {
                startColumn++;
            }
            int endColumn = startColumn;
            while (columnEdges[endColumn] != elementBounds.x + elementBounds.width) {
                endColumn++;
            }
            int startRow = 0;
            while (rowEdges[startRow] != elementBounds.y) {
                startRow++;
            }
            int endRow = startRow;
            while (rowEdges[endRow] != elementBounds.y + elementBounds.height) {
                endRow++;
            }
            for (int column = startColumn; column < endColumn; column++) {
                for (int row = startRow; row < endRow; row++) {
                    cells[column][row] = element;
                }
            }
        }

        // output table code
        if (elements != null && elements.length > 0) {
            out.print(context.getIndentationString()
                    + "<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\""
                    + size.width + "\"");
            if (page.isCentered()) {
                out.print(" align=\"center\"");
            }
            out.println(">");
            context.incrementIndentation();

            // write invisible row defining the column lengths
            out.println(context.getIndentationString() + "<tr>");
            context.incrementIndentation();
            for (int i = 0; i < columnEdges.length - 1; i++) {
                int width = columnEdges[i + 1] - columnEdges[i];
                // This zero-height row holds a clear pixel exactly as wide as each column, which
                // fixes the column widths. The exclude markers surround the spacer image.
                out.println(context.getIndentationString() + "<td width=\"" + width + "\" height=\"0\">"
                        + "<!--" + PROCESSING_INSTRUCTION_MARKER + "begin exclude" + PROCESSING_INSTRUCTION_MARKER + "-->"
                        + "<img src=\"" + getClearPixelLinkString(context) + "\" height=\"1\" width=\"" + width + "\">"
                        + "<!--" + PROCESSING_INSTRUCTION_MARKER + "end exclude" + PROCESSING_INSTRUCTION_MARKER + "-->"
                        + "</td>");
            }
            context.decrementIndentation();
            out.println(context.getIndentationString() + "</tr>");

            for (int j = 0; j < rowEdges.length - 1; j++) {
                out.println(context.getIndentationString() + "<tr>");
                context.incrementIndentation();
                for (int i = 0; i < columnEdges.length - 1; i++) {
                    if (cells[i][j] != null) {
                        Element element = cells[i][j];

                        // check whether this is the first cell of this element
                        if ((i == 0 || cells[i - 1][j] != element)
                                && (j == 0 || cells[i][j - 1] != element)) {
                            Rectangle elementBounds = (Rectangle) bounds.get(element);

                            int endColumn = i;
                            while (columnEdges[endColumn] != elementBounds.x + elementBounds.width) {
                                endColumn++;
                            }
                            int colspan = endColumn - i;

                            int endRow = j;
                            while (rowEdges[endRow] != elementBounds.y + elementBounds.height) {
                                endRow++;
                            }
                            int rowspan = endRow - j;

                            out.print(context.getIndentationString()
                                    + "<td width=\"" + elementBounds.width + "\""
                                    + " height=\"" + elementBounds.height + "\"");

                            // publish a colspan and/or rowspan if those exist
                            if (colspan > 1) {
                                out.print(" colspan=\"" + colspan + "\"");
                            }
                            if (rowspan > 1) {
                                out.print(" rowspan=\"" + rowspan + "\"");
                            }

                            // publish vertical and horizontal alignment
                            switch (element.getPublishHorizontalAlignment()) {
                                case SwingConstants.CENTER:
                                    out.print(" align=\"center\"");
                                    break;
                                case SwingConstants.RIGHT:
                                    out.print(" align=\"right\"");
                                    break;
                                default:
                                    // default is left
                                    break;
                            }
                            switch (element.getPublishVerticalAlignment()) {
                                case SwingConstants.TOP:
                                    out.print(" valign=\"top\"");
                                    break;
                                case SwingConstants.BOTTOM:
                                    out.print(" valign=\"bottom\"");
                                    break;
                                default:
                                    // default is middle
                                    break;
                            }

                            // publish background color if applicable
                            Color backgroundColor = element.getPublishBackgroundColor();
                            if (backgroundColor != null) {
                                out.print(" bgcolor=\"#" + Util.hexSix(backgroundColor) + "\"");
                            }

                            out.print(">");

                            if (element.getElementCategory().equals("Text")) {
                                out.print("<p class=\"text\">");
                            }

                            // if this element belongs to a group,
                            // insert a group ID here
                            GroupElement group = getGroup(element);
                            if (group != null) {
                                out.print("<!--" + PROCESSING_INSTRUCTION_MARKER
                                        + "group " + context.getUniqueID(group)
                                        + "" + PROCESSING_INSTRUCTION_MARKER + "-->");
                            }

                            // do the normal publish method
                            publish(element, page, context, out);

                            // output a group tag if this is the end of a group
                            if (group != null) {
                                out.print("<!--" + PROCESSING_INSTRUCTION_MARKER
                                        + "end group" + PROCESSING_INSTRUCTION_MARKER + "-->");
                            }

                            if (element.getElementCategory().equals("Text")) {
                                out.print("</p>");
                            }

                            out.println("</td>");
                        }
                    } else {
                        // output spacer cells for empty areas
                        int colspan = 0;
                        int width = 0;
                        // A run of empty cells in a row merges into one spacer with a colspan. For
                        // example, empty columns 50 and 30 wide give width 80 and colspan 2. i is
                        // stepped back once because the for loop increments it again.
                        while (i < columnEdges.length - 1 && cells[i][j] == null) {
                            colspan++;
                            width += columnEdges[i + 1] - columnEdges[i];
                            i++;
                        }
                        i--;

                        // only include the height, not the rowspan because
                        // we handle it for real cells
                        int height = rowEdges[j + 1] - rowEdges[j];

                        out.print(context.getIndentationString()
                                + "<td width=\"" + width + "\" height=\"" + height + "\"");
                        if (colspan > 1) {
                            out.print(" colspan=\"" + colspan + "\"");
                        }
                        out.println("></td>");
                    }
                }
                context.decrementIndentation();
                out.println(context.getIndentationString() + "</tr>");
            }

            context.decrementIndentation();
            out.println(context.getIndentationString() + "</table>");
        }
    }

    /**
     * Returns true if the given integer is contained in the given array.
     * In other words, returns "x in array".
     */
    private boolean contains(int[] array, int x) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == x) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an array of all the column boundaries for all the elements in
     * the given page with the given bounds.
     *
     * @param width the width of the table
     */
    private int[] createColumnEdgeList(Page page, Element[] elements, Map bounds, int width) {
        Set unsorted = new HashSet();
        Insets insets = page.getInsets();

        for (int i = 0; i < elements.length; i++) {
            Element element = elements[i];
            Rectangle elementBounds = (Rectangle) bounds.get(elements[i]);

            // The set merges edges that several elements share.
            unsorted.add(new Integer(elementBounds.x));
            unsorted.add(new Integer(elementBounds.x + elementBounds.width));
        }

        // a table always has edges on its limits
        unsorted.add(new Integer(0));
        unsorted.add(new Integer(width));

        int[] result = new int[unsorted.size()];
        int index = 0;
        for (Iterator i = unsorted.iterator(); i.hasNext();) {
            result[index++] = ((Integer) i.next()).intValue();
        }
        Arrays.sort(result);

        return result;
    }

    /**
     * This is a near duplicate of createColumnEdgeList() for rows.
     *
     * @param height the height of the table
     */
    private int[] createRowEdgeList(Page page, Element[] elements, Map bounds, int height) {
        Set unsorted = new HashSet();
        Insets insets = page.getInsets();

        for (int i = 0; i < elements.length; i++) {
            Element element = elements[i];
            Rectangle elementBounds = (Rectangle) bounds.get(elements[i]);

            unsorted.add(new Integer(elementBounds.y));
            unsorted.add(new Integer(elementBounds.y + elementBounds.height));
        }

        // a table always has edges on its limits
        unsorted.add(new Integer(0));
        unsorted.add(new Integer(height));

        int[] result = new int[unsorted.size()];
        int index = 0;
        for (Iterator i = unsorted.iterator(); i.hasNext();) {
            result[index++] = ((Integer) i.next()).intValue();
        }
        Arrays.sort(result);

        return result;
    }

    /**
     * Writes a header comment holding the SiteBuilder version and the
     * MD5 hex digest of the given data.
     *
     * @param data the HTML data following the header
     * @param finalOut the print writer to write the header to.
     */
    public static void writeFileHeader(byte[] data, PrintWriter finalOut) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] hash = md5.digest(data);

            finalOut.print("<!--$sitebuilder version=\"" + Util.msg("application.version")
                    + "\" md5=\"");
            // Each byte is written as two lowercase hex digits. For example, 10 becomes "0a" and
            // -1 (masked to 255) becomes "ff".
            for (int j = 0; j < hash.length; ++j) {
                int b = hash[j] & 255; // remove sign extension
                if (b < 16) {
                    // leading zero
                    finalOut.print('0');
                }
                finalOut.print(Integer.toString(b, 16));
            }
            finalOut.println("\"$-->");
        } catch (NoSuchAlgorithmException ex) {
            // the header is omitted
        }
    }

    /**
     * Simple class that compares objects based on their index in an array.
     */
    private class IndexComparator<T> implements Comparator<T> {

        List<T> base;

        public IndexComparator(T[] base) {
            this.base = Arrays.asList(base);
        }

        /**
         * Objects are located by equals. An object missing from the array gets index -1, and every
         * comparison is a linear search.
         */
        public int compare(T object1, T object2) {
            return base.indexOf(object1) - base.indexOf(object2);
        }
    }
}
