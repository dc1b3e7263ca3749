/*
 * Walks a parsed HTML element tree depth first and builds an HTMLPage out of rows, each holding
 * text runs, spacers, images, form controls, tables and other page objects. The recursive process
 * method handles each node by kind. Comments wrapped in $...$ or #...# become processing
 * instructions, which set page properties or store assets and flags for the next image or table.
 * Text and inline tags build up in the current HTMLText, and block tags close that text and row
 * through newText and newRow. Table cells and absolutely positioned divs are handled by fresh
 * HTMLProcessor instances that share the same ImportContext and Attributes. Each public entry
 * point resets the page, current row and current text, and hands the finished page to
 * Util.invokeAndWait for positioning.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.SelectElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.site.SoundAsset;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * an html processor takes an html element from the document tree generated
 * by the HTMLParser and produces an HTMLPage.
 */ 
class HTMLProcessor {
    /**
     * base url of relative links in the html
     */
    private URL base;

    /**
     * the resulting html page
     */
    private HTMLPage result;

    /**
     * the row currently being operated upon
     */
    private HTMLRow currentRow;

    /**
     * the text node currently being operated upon
     */
    private HTMLText currentText;

    /**
     * default text margin
     */
    private Insets textMargin = TextElement.DEFAULT_MARGIN;

    /**
     * should the next parsed <table> /not/ be imported as a real 
     * table?
     */
    private boolean preserveTable;

    /**
     * should the contents of a sub-table be interpreted as a store view
     * element? If the productId is non-null, then the productId will 
     * have been parsed before the table start token is parsed.
     */
    private String productId;

    /**
     * the texture for the next image
     */
    private ImageAsset imageAsset;

    /**
     * the texture for the next mouse over image
     */
    private ImageAsset mouseOverImageAsset;

    /**
     * the background asset
     */
    private ImageAsset backgroundAsset;

    /**
     * the stream of html turned into a string
     */
    private StringBuffer captured = new StringBuffer();

    /**
     * are we capturing html?
     */
    private boolean capturing;

    /**
     * was the last token a <br>?
     */
    private boolean sawBR;

    /**
     * used to distinguish between text <spans> and other spans
     */
    private Stack<Boolean> spanStack = new Stack<Boolean>();

    /**
     * Set by a storeViewCart instruction. The next IMG outside a text span that has a SRC becomes
     * an HTMLStoreViewCart instead of an HTMLImage, and the flag is cleared once that object is
     * built.
     */
    private boolean processViewCart = false;

    /**
     * Supplies the local root path used to repair asset IDs, plus the remote root and local flag
     * used for bgsound URLs. It is also passed unchanged to every nested processor created for
     * table cells and div layers.
     */
    ImportContext context;

    //-----------------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------------

    HTMLProcessor(ImportContext context) {
        this.context = context;
    }


    //-----------------------------------------------------------------------------
    // Public Methods
    //-----------------------------------------------------------------------------

    /**
     * process a single element
     */
    public HTMLPage process(HTMLElement document, URL base) {
        // Trusted defaults to false. The chain then adds a 760 by 3000 minimum size and a new
        // Attributes object.
        return process(document, base, false);
    }

    
    /**
     * process a single element
     */
    public HTMLPage process(HTMLElement document, URL base, boolean trusted) {
        // The page is given this default minimum size before the walk, so a page size instruction
        // inside the document can replace it.
        return process(document, base, trusted, new Dimension(760, 3000));
    }


    /**
     * process a single element at the specified minimum size
     */
    public HTMLPage process(HTMLElement document, URL base, boolean trusted, Dimension minimumSize) {
        // A new Attributes object is the starting style state. Table cells instead call the
        // five-argument form with the caller's own Attributes, so cell contents see the styles
        // opened around them.
        return process(document, base, trusted, minimumSize, new Attributes());
    }

    
    /**
     * process a single element at the specified minimum size using the supplied attributes
     */
    public HTMLPage process(HTMLElement document, URL base, boolean trusted, Dimension minimumSize, Attributes attributes) {
        // Only the page, current row and current text are replaced here. Pending assets,
        // preserveTable, productId, textMargin and the span stack keep whatever an earlier call on
        // this instance left in them.
        result = new HTMLPage();

        result.setTrusted(trusted);

        // The minimum is set before the walk so a page size instruction in the document can
        // override it.
        result.setMinimumSize(minimumSize.width, minimumSize.height);
        
        this.base = base;
        // The row and text built here gather content until the first block boundary.
        currentRow = new HTMLRow(attributes);
        currentText = new HTMLText(textMargin, attributes);

        process(document, attributes);

        // No newRow runs after the walk, so the last text and row are flushed into the page by
        // hand. Without these two calls the trailing content would be lost.
        currentRow.add(currentText);
        result.add(currentRow);
        
        // The page is laid out before it is returned. The width is never below 760: a minimum
        // width of 500 lays out at 760, while 900 lays out at 900.
        Util.invokeAndWait(new Runnable() {
            public void run() {
                result.position(0,0, Math.max(760, result.getMinimumWidth()));
            }
        });

        return result;
    }
    

    /**
     * process the children of a single element
     */
    public HTMLPage processChildren(HTMLElement document, URL base, boolean trusted, Attributes attributes) {
        // Unlike process, the given element gets no open or close handling and no minimum size is
        // set; only its children are walked. processDiv uses this entry point to build the
        // contents of an absolutely positioned layer.
        result = new HTMLPage();
        result.setTrusted(trusted);
        this.base = base;
        currentRow = new HTMLRow(attributes);
        currentText = new HTMLText(textMargin, attributes);

        processChildren(document, attributes);

        currentRow.add(currentText);
        result.add(currentRow);
        
        Util.invokeAndWait(new Runnable() {
            public void run() {
                    // Layout uses the page's own minimum width with no 760 floor, so a layer is
                    // not widened to the page default.
                    result.position(0,0, result.getMinimumWidth());
            }
        });

        return result;
    }
    

    //-----------------------------------------------------------------------------
    // Private Methods
    //-----------------------------------------------------------------------------

    /**
     * begin a new text node
     */
    private void newText(Attributes attributes) {
        // A pending BR turns this text break into a row break. sawBR is cleared before the call,
        // so the newText call made inside newRow takes the else branch and flushes the text.
        // Without the clear, the two methods would recurse without end. As a result, a newRow
        // issued while sawBR is set adds two rows to the page: the one holding the flushed text
        // and an empty one.
        if (sawBR) {
            sawBR = false;
            newRow(attributes);
        } else {

            // could be multiple spaces at end of line

            if (!result.isTrusted() &&
                currentRow.getChildCount() > 0 &&
                !(currentRow.getChild(currentRow.getChildCount() - 1) instanceof HTMLSpacer) &&
                currentText.containsTrailingWhiteSpace()) {
                // On pages not marked trusted, text that ends in white space gets a 4-pixel-wide
                // PotentialHTMLSpacer before the next object. This is skipped when the row's last
                // child is already an HTMLSpacer.
                currentRow.add(new PotentialHTMLSpacer(4, 0, attributes));
            }

            // The attributes' closing code is appended before the finished text is added to the
            // row. The text is added even if it holds nothing.
            currentText.append(attributes.getClosingCode());
            currentRow.add(currentText);
            // The next text starts from the same attributes and the current textMargin, so margin
            // and group instructions seen so far apply to it.
            currentText = new HTMLText(textMargin, attributes);
        }
    }

    /**
     * start a new row
     */
    private void newRow(Attributes attributes) {
        // The order matters. newText first places the pending text in the current row, and only
        // then does the row go onto the page and a fresh row begin.
        newText(attributes);
        result.add(currentRow);
        currentRow = new HTMLRow(attributes);
    }


    /**
     * start of capturing html
     */
    private void startCapture() {
        // All begin instructions share this single buffer. Clearing it drops anything left from an
        // earlier capture, and a second begin before an end restarts the capture.
        capturing = true;
        captured.setLength(0);
    }


    /**
     * end of capturing html
     */
    private String endCapture() {
        // The buffer is read but not cleared; it is emptied only when the next capture starts.
        capturing = false;
        return captured.toString();
    }
    
    /**
     * process the document tree from the parser. Script nodes are ignored.
     */
    private void process(Node node, Attributes attributes) {
        // While capturing, nodes are written back out as HTML text instead of becoming page
        // objects. Instruction comments still run, and that is how the matching end instruction
        // turns capturing off.
        if (capturing) {
            if (node instanceof Comment) {
                String comment = ((Comment) node).getContents();
                
                // An instruction is a comment that starts and ends with the same marker. Both
                // markers are stripped, so "$img a$" is handled as "img a".
                if ((comment.startsWith("$") && comment.endsWith("$")) ||
                    (comment.startsWith("#") && comment.endsWith("#"))) {
                    processProcessingInstruction(comment.substring(1, comment.length() - 1), attributes);
                } else {
                    captured.append(node.toString());
                }
            } else if (node instanceof HTMLElement) {
                HTMLElement element = (HTMLElement) node;
                captured.append(element.getStartTag());
                // Children of a non-empty tag go through processChildren, which calls back into
                // process. The end tag is written only if capturing is still on, because an end
                // instruction among the children may have stopped it.
                if (!element.isEmptyTag()) {
                    processChildren(element, attributes);
                    if (capturing) {
                        captured.append(element.getEndTag());
                    }
                }
            } else {
                captured.append(node.toString());
            }
        } else {
            // Outside a capture, comments that are not instructions are dropped.
            if (node instanceof Comment) {
                String comment = ((Comment) node).getContents();
                
                if ((comment.startsWith("$") && comment.endsWith("$")) ||
                    (comment.startsWith("#") && comment.endsWith("#"))) {
                    processProcessingInstruction(comment.substring(1, comment.length() - 1), attributes);
                } 
            } else if (node instanceof TextNode) {
                String text = ((TextNode) node).getText();
                
                // Only text that HTMLText.isEmpty rejects clears sawBR. Blank text between a BR
                // and the next block therefore keeps the row break pending.
                if (!HTMLText.isEmpty(text)) {
                    sawBR = false;
                }
                currentText.append(text);
            } else if (node instanceof ScriptNode) {
                // scripts are skipped
            } else if (node instanceof RawHTMLNode) {
                // The pending text is flushed first, so the raw HTML becomes its own HTMLCode
                // object after it in the row.
                newText(attributes);
                currentRow.add(new HTMLCode(((RawHTMLNode) node).getHTML(), attributes));
            } else {
                
                HTMLElement element = (HTMLElement) node;
                
                // A TABLE inside a text span does not become an HTMLTable; processOpen and
                // processClose copy it into the text as markup instead.
                if ((element.getName() == "TABLE") && !inText()) {
                    processTable(element, attributes);
                } else if (element.getName() == "TITLE") {
                    processTitle(element, attributes);
                } else if ((element.getName() == "DIV") && !"root".equals(element.getAttribute("id"))) {
                    processDiv(element, attributes);
                } else if (element.getName() == "TEXTAREA") {
                    processTextArea(element, attributes);
                } else if (element.getName() == "SELECT") {
                    processSelect(element, attributes);
                } else {
                    // Generic elements get open-tag handling, then their children, then close-tag
                    // handling. Attribute state opened in processOpen for A, BLOCKQUOTE, PRE and
                    // CENTER is closed again in processClose.
                    processOpen(element, attributes);
                    processChildren(element, attributes);
                    processClose(element, attributes);
                }
            }
        }
    }


    /**
     * get the last object in the current row
     */
    private HTMLObject getLastObject() {
        // While the row is still empty, the pending text counts as the last object, so an
        // htmlAfter block attaches to it.
        if (currentRow.getChildCount() == 0) {
            return currentText;
        } else {
            return currentRow.getChild(currentRow.getChildCount() - 1);
        }
    }


    /**
     * Parse the provided assetID to determine if the asset is already in the site 
     * or whether it should be imported. This method takes into account assetIDs
     * of already imported assets that lack the local root path.
     * @param assetID - asset string to parse
     * @return Asset - asset that is represented by the provided assetID
     */
    private Asset parseAssetID(String assetID) {
        // With an active site the ID is first resolved as it stands; if that fails, the local root
        // path is spliced in after ":/" and resolution is tried again. For example, "x:/img/a.gif"
        // with local root "/home/s" becomes "x:" + "/home/s/" + "img/a.gif", which is
        // "x:/home/s/img/a.gif".
        Asset result;
        Site site = ApplicationFrame.getInstance().getActiveSite();
        if (site != null) {
            // Try normally resolving the assetID
            result = site.parseAssetID(assetID);
            if (result == null) {
                // Fix up the assetID if it's off ... this can typically happen
                // when dealing with an already imported asset whose assetID isn't
                // stored in a canonical format.
                int index = assetID.indexOf(":/");
                if (index != -1) {
                    String localRoot = context.getLocalRootPath();
                    // A trailing slash is added to the root so it joins the rest of the ID, whose
                    // leading slash is cut off by substring(index + 2).
                    if (!localRoot.endsWith("/")) {
                        localRoot += "/";
                    }
                    assetID = assetID.substring(0,index+1) + localRoot + assetID.substring(index+2);
                }
                result = site.parseAssetID(assetID);
            }
        } else {
            // Without an active site, the text starting two characters after the first colon is
            // imported as an image URL. For "k:/a.gif" the colon is at index 1, so "a.gif" is
            // passed.
            result = Importer.importImageURL(null, assetID.substring(assetID.indexOf(":") + 2), false, null);
        }
        return result;
    }
    
    /**
     * process a processing instruction
     */
    private void processProcessingInstruction(String contents, Attributes attributes) {
        // Each branch tests a keyword at the start of the instruction or compares the whole
        // instruction. Keywords that take a value end in a space, so "navbar " does not match
        // "navbarPlaceholder ". An instruction that matches no branch is ignored.
        if (contents.startsWith("img ")) {
            String assetID = contents.substring("img ".length());
            Asset asset = parseAssetID(assetID);
            // The image asset waits for the next IMG handled by processOpen. A result that is not
            // an ImageAsset, including null, leaves any earlier pending asset in place.
            if (asset instanceof ImageAsset)
                imageAsset = (ImageAsset)asset;
        } else if (contents.startsWith("imageText ")) {
            // The text joins the current HTMLText, and the whole text object is marked to be
            // rendered as an image.
            String text = contents.substring("imageText ".length());
            if (!HTMLText.isEmpty(text)) {
                sawBR = false;
            }
            currentText.append(text);
            currentText.setRenderedAsImage(true);
        } else if (contents.startsWith("imageTextFile ")) {
            String assetID = contents.substring("imageTextFile ".length());
            // This branch resolves through the active site directly and skips the root-path repair
            // that parseAssetID performs.
            currentText.setImageAsset((ImageAsset) ApplicationFrame.getInstance().getActiveSite().parseAssetID(assetID));
        } else if (contents.startsWith("background ")) {
            String assetID = contents.substring("background ".length());
            // The background asset is stored until the next BODY open tag, which hands it to the
            // page and clears it.
            Asset asset = ApplicationFrame.getInstance().getActiveSite().parseAssetID(assetID);
            if (asset instanceof ImageAsset)
                backgroundAsset = (ImageAsset) asset;
        } else if (contents.startsWith("addOn ")) {
            String addOnData = contents.substring("addOn ".length());
            try {
                // The add-on's settings are the remaining text, read as a properties map. If
                // reading fails, the exception is reported and no add-on is added.
                Map properties = Util.loadProperties(new ByteArrayInputStream(addOnData.getBytes()));
                newText(attributes);
                currentRow.add(new HTMLAddOn(properties, 0, 0, attributes));
            }
            catch (IOException e) {
                Util.reportException(e);
            }
        } else if (contents.startsWith("media ")) {
            // The full instruction text is given to parseHTMLElement as it stands, and the parsed
            // element's attributes become the media object's settings.
            HTMLElement element = HTMLDocument.parseHTMLElement(contents);
            currentRow.add(new HTMLMedia(element.getAttributes(), attributes));
        } else if (contents.startsWith("bgsound ")) {
            // Wrapping the text in angle brackets lets "bgsound asset=..." parse as a tag whose
            // attributes are read below.
            HTMLElement element = HTMLDocument.parseHTMLElement("<" + contents + ">");
            Asset asset = null;
            
            // An asset attribute takes priority over a url attribute.
            String assetID = element.getAttribute("asset");
            
            if (assetID != null) {
                asset = ApplicationFrame.getInstance().getActiveSite().parseAssetID(assetID);
            } else {
                String assetURL = element.getAttribute("url");
                if (assetURL != null) {
                    try {
                        String rootURL = "";
                        try {
                            // If the remote root cannot be read, rootURL stays empty, which sends
                            // the URL to the import branch.
                            rootURL = context.getRemoteRootPath().getURL().toString();
                        } catch (FilestoreException fse) {}
                        if (!context.isLocal() && rootURL.length() > 0 && assetURL.startsWith(rootURL)) {
                            String relPath = assetURL.substring(rootURL.length());
                            if (!relPath.startsWith("/")) {
                                relPath = "/" + relPath;
                            }
                            asset = ApplicationFrame.getInstance().getActiveSite().getAsset(relPath);
                        } else {
                            asset = ApplicationFrame.getInstance().getActiveSite().importAsset(
                                new URL(assetURL),
                                Site.SOUND_PATH + "/",
                                null);
                        }
                    } catch (MalformedURLException e) {}
                }
            }
            
            // Only a SoundAsset becomes the background sound. Looping is on only when the loop
            // attribute is exactly "true".
            if (asset != null && asset instanceof SoundAsset) {
                result.setBackgroundSoundAsset((SoundAsset) asset);
                result.setBackgroundSoundLoop("true".equals(element.getAttribute("loop")));
            }
        } else if (contents.startsWith("text ")) {
            HTMLElement element = HTMLDocument.parseHTMLElement("<" + contents + ">");
            String margin = element.getAttribute("margin");
            if (margin != null) {
                // The four numbers go to Insets in the order top, left, bottom, right. The margin
                // applies to every text created from now on, beginning with the one newText starts
                // next.
                int[] values = Util.toIntArray(margin);
                textMargin = new Insets(values[0], values[1], values[2], values[3]);
            }
            newText(attributes);
        } else if (contents.equals("table")) {
            // This is a one-shot flag: processTable passes it to the next HTMLTable and then
            // clears it.
            preserveTable = true;
        } else if (contents.startsWith("product ")) {
            preserveTable = true;
            // The product ID is kept for the next table along with preserveTable, and both are
            // cleared once that table is built.
            productId = contents.substring("product ".length());
        } else if (contents.startsWith("navbar ")) {
            String navbarData = contents.substring("navbar ".length());
            Properties properties = new Properties();
            try {
                // Properties.load on a byte stream reads the bytes as ISO 8859-1. The bytes here
                // come from getBytes with the platform default charset.
                properties.load(new ByteArrayInputStream(navbarData.getBytes()));
                newText(attributes);
                currentRow.add(new HTMLNavbar(properties, 0, 0, attributes));
            }
            catch (IOException e) {
                Util.reportException(e);
            }
        } else if (contents.startsWith("storeViewCart ")) {
            // Only the keyword matters; any text after "storeViewCart " is not read.
            processViewCart = true;
        } else if (contents.startsWith("navbarPlaceholder ")) {
            String navbarData = contents.substring("navbarPlaceholder ".length());
            Properties properties = new Properties();
            try {
                properties.load(new ByteArrayInputStream(navbarData.getBytes()));
                newText(attributes);
                currentRow.add(new HTMLNavbarPlaceholder(properties, 0, 0, attributes));
            }
            catch (IOException e) {
                Util.reportException(e);
            }
        } else if (contents.equals("emptyText")) {
            // The current text is flushed and an HTMLEmptyText with the current margin is placed
            // in the row.
            newText(attributes);
            currentRow.add(new HTMLEmptyText(textMargin, attributes));
        } else if (contents.startsWith("mouseOver ")) {
            String assetID = contents.substring("mouseOver ".length());
            Asset asset = ApplicationFrame.getInstance().getActiveSite().parseAssetID(assetID);
            if (asset instanceof ImageAsset)
                mouseOverImageAsset = (ImageAsset) asset;
        } else if (contents.startsWith("page size ")) {
            String size = contents.substring("page size ".length());
            // The pattern accepts "640,480", "640 480" or "640 , 480". Digits with no separator
            // also match through backtracking: "640480" gives width 64048 and height 0. Text that
            // does not match leaves the size unchanged.
            Pattern sizePattern = Pattern.compile("\\s*(\\d+)\\s*,?\\s*(\\d+)\\s*");
            Matcher sizeMatcher = sizePattern.matcher(size);
            if (sizeMatcher.matches()) {
                int width = Integer.parseInt(sizeMatcher.group(1));
                int height = Integer.parseInt(sizeMatcher.group(2));
                // This replaces the minimum set by the process overload.
                result.setMinimumSize(width, height);
            }
        } else if (contents.equals("centered")) {
            result.setCentered(true);
        } else if (contents.startsWith("group ")) {
            // The group ID is stored on the shared attributes, and newText starts a fresh text
            // carrying it. An ID that is not a number throws NumberFormatException, which nothing
            // here catches.
            attributes.setGroupID(Integer.parseInt(contents.substring("group ".length())));
            newText(attributes);
        } else if (contents.startsWith("end group")) {
            // Minus one stands for no group, the same value processTableCell sets while a cell is
            // processed.
            attributes.setGroupID(-1);
            newText(attributes);
        } else if (contents.startsWith("fontFamily ")) {
            result.setFontFamily(contents.substring("fontFamily ".length()));
        } else if (contents.startsWith("fontSize ")) {
            try {
                result.setFontSize(Integer.parseInt(contents.substring("fontSize ".length())));
            } catch (NumberFormatException nfe) {}
        } else if (contents.startsWith("name ")) {
            // As with groups, the name is set and a fresh text is started so that the content
            // after the instruction carries it.
            attributes.setName(contents.substring("name ".length()));
            newText(attributes);
        } else if (contents.equals("end name")) {
            attributes.setName(null);
            newText(attributes);
        } else if (contents.startsWith("subgroup ")) {
            String groups = contents.substring("subgroup ".length());
            // Uses the same number-pair pattern as page size. The first number is the child group
            // and the second is the parent.
            Pattern groupPattern = Pattern.compile("\\s*(\\d+)\\s*,?\\s*(\\d+)\\s*");
            Matcher groupMatcher = groupPattern.matcher(groups);
            if (groupMatcher.matches()) {
                int child = Integer.parseInt(groupMatcher.group(1));
                int parent = Integer.parseInt(groupMatcher.group(2));
                result.addSubGroup(child, parent);
            }
        } else if (contents.equals("begin htmlBefore")) {
            // Each begin and end pair captures the HTML between them as a string. The
            // element-level pairs store it on attributes; the page-level pairs store it on the
            // page.
            startCapture();
        } else if (contents.equals("end htmlBefore")) {
            // The captured HTML is stored on attributes, and newText then starts a text built from
            // those attributes.
            attributes.setHtmlBefore(endCapture());
            newText(attributes);
        } else if (contents.equals("begin htmlInside")) {
            startCapture();
        } else if (contents.equals("end htmlInside")) {
            attributes.setHtmlInside(endCapture());
            newText(attributes);
        } else if (contents.startsWith("htmlInside ")) {
            String htmlInside = contents.substring("htmlInside ".length());
            attributes.setHtmlInside(htmlInside);
            newText(attributes);
        } else if (contents.equals("begin htmlAfter")) {
            startCapture();
        } else if (contents.equals("end htmlAfter")) {
            String htmlAfter = endCapture();
            // The block goes on the last object already built and also on attributes, so objects
            // made afterwards are built with it too.
            getLastObject().setHtmlAfter(htmlAfter);
            attributes.setHtmlAfter(htmlAfter);
            newText(attributes);
        } else if (contents.equals("begin pageHtmlBefore")) {
            startCapture();
        } else if (contents.equals("end pageHtmlBefore")) {
            // Page-level fragments go straight onto the page and do not start a new text.
            String html = endCapture();
            result.setHtmlBefore(html);
        } else if (contents.startsWith("pageHtmlInside ")) {
            String htmlInside = contents.substring("pageHtmlInside ".length());
            result.setHtmlInside(htmlInside);
        } else if (contents.equals("begin pageHtmlAfter")) {
            startCapture();
        } else if (contents.equals("end pageHtmlAfter")) {
            String htmlAfter = endCapture();
            result.setHtmlAfter(htmlAfter);
        } else if (contents.startsWith("templateKey ")) {
            result.setTemplateKey(contents.substring("templateKey ".length()));
        } else if (contents.startsWith("message ")) {
            // The instruction is parsed as a tag. Priority is read as an int, expiration as a
            // long, and conditions as a comma list with optional spaces, so "1, 2,3" becomes {1,
            // 2, 3}. A non-numeric value throws out of processing.
            result.setMessage(true);
            HTMLElement element = HTMLDocument.parseHTMLElement("<" + contents + ">");
            
            String priority = element.getAttribute("priority");
            if (priority != null)
                result.setMessagePriority(Integer.parseInt(priority));
            
            String expiration = element.getAttribute("expiration");
            if (expiration != null)
                result.setMessageExpiration(Long.parseLong(expiration));
            
            String conditionString = element.getAttribute("conditions");
            if (conditionString != null) {
                String[] conditionStrings = element.getAttribute("conditions").split("\\s*,\\s*");
                int[] conditions = new int[conditionStrings.length];
                for (int i = 0; i < conditionStrings.length; i++)
                    conditions[i] = Integer.parseInt(conditionStrings[i]);
                result.setMessageConditions(conditions);
            }
        } else if (contents.startsWith("formEmail=")) {
            // All four quoted fields must appear in this order, separated by single spaces, and
            // defaultURL must not be empty. If the text does not match, nothing is set.
            Pattern pattern = Pattern.compile("formEmail=\"([^\"]*)\" formConfirmPage=\"([^\"]*)\" formErrorPage=\"([^\"]*)\" defaultURL=\"([^\"]+)\"");
            Matcher m = pattern.matcher(contents);
            if (m.matches()) {
                result.setFormEmail(m.group(1));
                result.setFormConfirmPage(m.group(2));
                result.setFormErrorPage(m.group(3));
                // The form action comes from the "default.form.url" message. Because it is now
                // set, a later FORM tag will not replace it, since processOpen only sets the
                // action while it is null.
                result.setFormAction(Util.msg("default.form.url"));
            }
        }
    }


    /**
     * is this html element inside a text <span>?
     */
    private boolean inText() {
        // The result is true when any enclosing SPAN had class "text", not only the innermost.
        // Tables, images and BR inside such a span are therefore kept as markup.
        return spanStack.contains(Boolean.TRUE);
    }
    
    
    /**
     * Each entry is written as a space, the key, then the value in double quotes; for example,
     * {HREF=a.html} gives ` HREF="a.html"`. Entries follow the map's own order, and an empty map
     * gives an empty string.
     */
    private String getAttributeText(Map<String, String> attributes) {
        StringBuffer result = new StringBuffer();
        
        Iterator i = attributes.entrySet().iterator();
        
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            
            result.append(" ");
            result.append((String) e.getKey());
            result.append("=\"");
            result.append((String) e.getValue());
            result.append("\"");
        }
        
        return result.toString();
    }
    
    
    /**
     * process the open tag of an element
     */
    private void processOpen(HTMLElement element, Attributes attributes) {
        // Names are compared in upper case. Closing tags such as "/B", "/I", "/U" and "/LI" reach
        // this method as elements of their own.
        String name = element.getName();

        if (name == "HTML") {
            // These margins of 9 are defaults; LEFTMARGIN and TOPMARGIN on BODY can replace them.
            result.setXMargin(9);
            result.setYMargin(9);
        } else if (name == "BODY") {
            result.setBackgroundColor(element.getAttribute("BGCOLOR"));
            result.setBackgroundURL(element.getAttribute("BACKGROUND"));
            
            // A pending background asset from a background instruction is handed to the page and
            // cleared, so it is used once.
            if (backgroundAsset != null) {
                result.setBackgroundAsset(backgroundAsset);
                backgroundAsset = null;
            }
            
            result.setTextColor(element.getAttribute("TEXT"));
            result.setLinkColor(element.getAttribute("LINK"));
            result.setVisitedLinkColor(element.getAttribute("VLINK"));
            
            // An empty or non-numeric margin is ignored, and the margin set earlier stays.
            try {
                String leftMargin = element.getAttribute("LEFTMARGIN");
                if ((leftMargin != null) && (leftMargin.length() > 0))
                    result.setXMargin(Integer.parseInt(leftMargin));
            } catch (Exception e) {}
            
            // The program writes its own pages' top margin one less than the page inset; the row
            // of clear pixels above the layout takes that pixel.
            try {
                // For example, TOPMARGIN="8" gives a y margin of 9 on a trusted page and 8
                // otherwise.
                String topMargin = element.getAttribute("TOPMARGIN");
                if ((topMargin != null) && (topMargin.length() > 0))
                    result.setYMargin(Integer.parseInt(topMargin) + (result.isTrusted() ? 1 : 0));
            } catch (Exception e) {}
            
        } else if (name == "BR") {
            // If text is pending or the BR sits inside a text span, the tag is kept as markup in
            // the text. Otherwise an empty row gets a 16-pixel-high spacer and a row break, which
            // also consumes sawBR. A row that already has content goes onto the page directly, and
            // sawBR stays set for the next newText.
            sawBR = true;
            if (currentText.isEmpty() && !inText()) {
                if (currentRow.isEmpty()) {
                    currentRow.add(new HTMLSpacer(0, 16, attributes));
                    newRow(attributes);
                } else {
                    result.add(currentRow);
                    currentRow = new HTMLRow(attributes);
                }
            } else {
                // The tag is written into the text's markup with element.toString.
                currentText.append(element.toString());
            }
        } else if (name == "P" || name == "DL") {
            // The alignment handling breaks the row under the paragraph's ALIGN. A 16-pixel
            // PotentialHTMLSpacer then goes into the new row, followed by another row break.
            processHorizontalAlignment(element.getAttribute("ALIGN"), attributes);
            currentRow.add(new PotentialHTMLSpacer(0, 16, attributes));
            newRow(attributes);
        } else if (name == "BLOCKQUOTE") {
            // The row breaks, a 16-pixel spacer row follows, then 20-pixel left and right margins
            // open and a new row starts. processClose closes the margins.
            newRow(attributes);
            currentRow.add(new PotentialHTMLSpacer(0, 16, attributes));
            attributes.openMargins(new Insets(0, 20, 0, 20));
            newRow(attributes);
        } else if (name == "UL" || name == "OL") {
            // Lists stay as markup inside the current text. The name is written as it is, so the
            // tag appears as "<UL" or "<OL".
            currentText.append("<" + name);
            currentText.append(getAttributeText(element.getAttributes()));
            currentText.append(">");
        } else if (name == "LI") {
            currentText.append("<li");
            currentText.append(getAttributeText(element.getAttributes()));
            currentText.append(">");
        } else if (name == "/LI") {
            currentText.append("</li>");
        } else if (name == "DT") {
            // A line break goes before a term or definition only when text is already pending. A
            // definition is then indented with eight non-breaking spaces.
            if (!currentText.isEmpty())
                currentText.append("<br>");
        } else if (name == "DD") {
            if (!currentText.isEmpty())
                currentText.append("<br>");
            currentText.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        } else if (name == "B") {
            // Bold, italic and underline write their markup and open the matching style on
            // attributes. The separate "/B", "/I" and "/U" elements below write the closing markup
            // and close the style.
            currentText.append("<b>");
            attributes.openBold();
        } else if (name == "I") {
            currentText.append("<i>");
            attributes.openItalic();
        } else if (name == "U") {
            currentText.append("<u>");
            attributes.openUnderline();
        } else if (element.getName() == "/B") {
            currentText.append("</b>");
            attributes.closeBold();
        } else if (element.getName() == "/I") {
            currentText.append("</i>");
            attributes.closeItalic();
        } else if (element.getName() == "/U") {
            currentText.append("</u>");
            attributes.closeUnderline();
        } else if (name == "SPAN") {
            // Spans with class "text" push TRUE and write no markup. Other spans push FALSE and
            // keep their style in the text. processClose pops the stack to decide whether to write
            // "</span>", so each SPAN open must have a close.
            if ("text".equals(element.getAttribute("CLASS"))) {
                spanStack.push(Boolean.TRUE);
            } else {
                spanStack.push(Boolean.FALSE);
                currentText.append("<span style=\"" + element.getAttribute("STYLE") + "\">");
            }
        } else if (element.getName() == "PRE") {
            // PRE mirrors BLOCKQUOTE but opens the pre state instead of margins; processClose
            // closes it.
            newRow(attributes);
            currentRow.add(new PotentialHTMLSpacer(0, 16, attributes));
            attributes.openPre();
            newRow(attributes);
        } else if (name == "FONT") {
            currentText.append("<font");
            currentText.append(getAttributeText(element.getAttributes()));
            currentText.append(">");
        } else if (name == "H1") {
            // Each heading opens 8-pixel top and bottom margins only for this row break, then
            // writes bold font markup. The size runs from 6 for H1 down to 1 for H6, and
            // processClose writes "</b></font>".
            attributes.openMargins(new Insets(8, 0, 8, 0));
            newRow(attributes); // just to force a new row
            attributes.closeMargins();
            currentText.append("<font size=6><b>");
        } else if (name == "H2") {
            attributes.openMargins(new Insets(8, 0, 8, 0));
            newRow(attributes); // just to force a new row
            attributes.closeMargins();
            currentText.append("<font size=5><b>");
        } else if (name == "H3") {
            attributes.openMargins(new Insets(8, 0, 8, 0));
            newRow(attributes); // just to force a new row
            attributes.closeMargins();
            currentText.append("<font size=4><b>");
        } else if (name == "H4") {
            attributes.openMargins(new Insets(8, 0, 8, 0));
            newRow(attributes); // just to force a new row
            attributes.closeMargins();
            currentText.append("<font size=3><b>");
        } else if (name == "H5") {
            attributes.openMargins(new Insets(8, 0, 8, 0));
            newRow(attributes); // just to force a new row
            attributes.closeMargins();
            currentText.append("<font size=2><b>");
        } else if (name == "H6") {
            attributes.openMargins(new Insets(8, 0, 8, 0));
            newRow(attributes); // just to force a new row
            attributes.closeMargins();
            currentText.append("<font size=1><b>");
        } else if (name == "CENTER") {
            // The value 0 is center, as in processHorizontalAlignment. The alignment stays open
            // until the matching close.
            attributes.openHorizontalAlignment(0);
            newRow(attributes);
        } else if (name == "A") {
            // The link's HREF and TARGET open on attributes, and the tag is also copied into the
            // text. processClose writes "</a>" and closes the link.
            Map aAttributes = element.getAttributes();
            attributes.openLink((String) aAttributes.get("HREF"), (String) aAttributes.get("TARGET"));
            currentText.append("<a");
            currentText.append(getAttributeText(element.getAttributes()));
            currentText.append(">");
        } else if ((name == "TABLE" || name == "TR" || name == "TD") && inText()) {
            currentText.append("<");
            currentText.append(name);
            currentText.append(getAttributeText(element.getAttributes()));
            currentText.append(">");
        } else if (name == "IMG") {
            // An image inside a text span stays as markup. Otherwise the text is flushed and the
            // image becomes its own object, but only when it has a SRC.
            if (inText()) {
                currentText.append("<img");
                currentText.append(getAttributeText(element.getAttributes()));
                currentText.append(">");
            } else {
                newText(attributes);
                String src = element.getAttribute("SRC");
                if (src != null) {
                    // Minus one marks a width or height that is missing or not a number. If either
                    // one is missing, both come from the image file, or default to 100 by 100. For
                    // example, WIDTH=50 with no HEIGHT on a 200 by 80 file gives 200 by 80,
                    // dropping the 50.
                    int width = -1;
                    String widthString = element.getAttribute("WIDTH");
                    if (widthString != null) {
                        try {
                            width = Integer.parseInt(widthString);
                        }
                        catch (NumberFormatException e) {}
                    }
                    
                    int height = -1;
                    String heightString = element.getAttribute("HEIGHT");
                    if (heightString != null) {
                        try {
                            height = Integer.parseInt(heightString);
                        }
                        catch (NumberFormatException e) {}
                    }
                    
                    if (width == -1 || height == -1) {
                        Dimension size = determineImageDimensions(src);
                        if (size != null) {
                            width = size.width;
                            height = size.height;
                        } else {
                            width = 100;
                            height = 100;
                        }
                    }
                    
                    // Either kind of object takes the pending image and mouse-over assets and
                    // clears them, so each asset goes to one image.
                    if (!processViewCart) {
                        HTMLImage image = new HTMLImage(
                            src,
                            element.getAttribute("ALT"),
                            width,
                            height,
                            attributes);
                        if (imageAsset != null) {
                            image.setImageAsset(imageAsset);
                            imageAsset = null;
                        }
        
                        if (mouseOverImageAsset != null) {
                            image.setMouseOverImageAsset(mouseOverImageAsset);
                            mouseOverImageAsset = null;
                        }
        
                        currentRow.add(image);
                    } else {
                        HTMLStoreViewCart image = new HTMLStoreViewCart(
                            src,
                            element.getAttribute("ALT"),
                            width,
                            height,
                            attributes);
                        if (imageAsset != null) {
                            image.setImageAsset(imageAsset);
                            imageAsset = null;
                        }
        
                        if (mouseOverImageAsset != null) {
                            image.setMouseOverImageAsset(mouseOverImageAsset);
                            mouseOverImageAsset = null;
                        }
        
                        // The cart flag is cleared only here, so it waits for an image that has a
                        // SRC.
                        processViewCart = false;
        
                        currentRow.add(image);
                    }
                }
            }
        } else if (name == "FORM") {
            // The method is always replaced. The action is taken only if no action has been set
            // yet, whether by a formEmail instruction, an earlier FORM or a table cell.
            result.setFormMethod(element.getAttribute("METHOD"));
            if (result.getFormAction() == null)
                result.setFormAction(element.getAttribute("ACTION"));
        } else if (name == "INPUT") {
            // The type is compared in upper case, and a missing type counts as TEXT. For types
            // matching no branch, such as HIDDEN, only the text flush happens and no control is
            // added.
            newText(attributes);
            String type = element.getAttribute("TYPE");
            if (type != null)
                type = type.toUpperCase();
            
            if (type == null || type.equals("TEXT")) {
                // A size that is missing or not a number stays at -1 and is passed that way to the
                // text field.
                int size = -1;
                String sizeString = element.getAttribute("size");
                if (sizeString != null) {
                    try {
                        size = Integer.parseInt(sizeString.trim());
                    } catch (NumberFormatException e) {}
                }
                HTMLTextField textField = new HTMLTextField(
                    element.getAttribute("name"), 
                    element.getAttribute("value"), 
                    size, 
                    attributes);
                currentRow.add(textField);
            } else if (type.equals("RADIO")) {
                HTMLRadioButton radioButton = new HTMLRadioButton(
                    element.getAttribute("name"),
                    element.getAttribute("value"),
                    "checked".equals(element.getAttribute("checked")),
                    attributes);
                currentRow.add(radioButton);
            } else if (type.equals("CHECKBOX")) {
                HTMLCheckBox checkBox = new HTMLCheckBox(
                    element.getAttribute("name"), 
                    "checked".equals(element.getAttribute("checked")),
                    attributes); 
                currentRow.add(checkBox);
            } else if (type.equals("SUBMIT")) {
                HTMLSubmitButton submitButton = new HTMLSubmitButton(
                    element.getAttribute("name"), 
                    element.getAttribute("value"), 
                    attributes);
                currentRow.add(submitButton);
            } else if (type.equals("RESET")) {
                HTMLResetButton resetButton = new HTMLResetButton(
                    element.getAttribute("name"), 
                    element.getAttribute("value"), 
                    attributes);
                currentRow.add(resetButton);
            }
        } else if (name == "META") {
            // grab meta information
            String metaName = element.getAttribute("NAME");
            
            if (metaName != null) {
                // META names are matched regardless of case; only AUTHOR and KEYWORDS are kept.
                metaName = metaName.toUpperCase();
                
                if (metaName.equals("AUTHOR")) {
                    result.setAuthor(element.getAttribute("CONTENT"));
                } else if (metaName.equals("KEYWORDS")) {
                    result.setKeywords(element.getAttribute("CONTENT"));
                }
            }
        }
    }

    
    /**
     * process the children of an element
     */
    private void processChildren(HTMLElement element, Attributes attributes) {
        // Each child goes back through process, so instructions, captures and nested elements are
        // handled in document order.
        for (int i = 0; i < element.getChildCount(); i++) {
            process(element.getChild(i), attributes);
        }
    }

    
    /**
     * process the close tag of an element
     */
    private void processClose(HTMLElement element, Attributes attributes) {
        String name = element.getName();

        if (name == "FONT") {
            currentText.append("</font>");
        } else if (name == "A") {
            currentText.append("</a>");
            attributes.closeLink();
        } else if (name == "H1") {
            currentText.append("</b></font>");
        } else if (name == "H2") {
            currentText.append("</b></font>");
        } else if (name == "H3") {
            currentText.append("</b></font>");
        } else if (name == "H4") {
            currentText.append("</b></font>");
        } else if (name == "H5") {
            currentText.append("</b></font>");
        } else if (name == "H6") {
            currentText.append("</b></font>");
        } else if (name == "P" || name == "BLOCKQUOTE") {
            // For BLOCKQUOTE the margins close after the first row break, so the flushed text
            // keeps the indent. A 16-pixel spacer and a second row break follow.
            newRow(attributes);
            if (name == "BLOCKQUOTE") {
                attributes.closeMargins();
            }
            currentRow.add(new PotentialHTMLSpacer(0, 16, attributes));
            newRow(attributes);
        } else if (name == "SPAN") {
            // The stack holds only Boolean.TRUE and Boolean.FALSE, so comparing by identity is
            // enough. FALSE marks a styled span that wrote its own opening tag.
            if (spanStack.pop() == Boolean.FALSE) {
                currentText.append("</span>");
            }
        } else if ((name == "TABLE" || name == "TR" || name == "TD") && inText()) {
            currentText.append("</");
            currentText.append(name);
            currentText.append(">");
        } else if (element.getName() == "PRE") {
            // The pre state closes before the row break, so the text that newRow starts is built
            // without it.
            attributes.closePre();
            newRow(attributes);
            currentRow.add(new PotentialHTMLSpacer(0, 16, attributes));
            newRow(attributes);
        } else if (name == "CENTER") {
            attributes.closeHorizontalAlignment();
            newRow(attributes);
        } else if (name == "UL" || name == "OL") {
            currentText.append("</" + name + ">");
        }
    }


    /**
     * The title is the concatenated toString of the TITLE's children. They are not walked by
     * process, so the title text does not appear on the page.
     */
    private void processTitle(HTMLElement titleElement, Attributes attributes) {
        StringBuffer title = new StringBuffer();
        for (int i = 0; i < titleElement.getChildCount(); i++) {
            title.append(titleElement.getChild(i));
        }
        result.setTitle(title.toString());
    }


    /**
     * open the alignment for a new row and close it again; 2 is left, 0 center, 4 right
     */
    private void processHorizontalAlignment(String horizontalAlignmentString, Attributes attributes) {
        // The value 2 is the default; LEFT, unknown values and null keep it. The alignment is open
        // only around this row break, so it applies just to what newRow builds.
        int horizontalAlignment = 2;
        if (horizontalAlignmentString != null) {
            horizontalAlignmentString = horizontalAlignmentString.toUpperCase();
            if (horizontalAlignmentString.equals("CENTER")) {
                horizontalAlignment = 0;
            } else if (horizontalAlignmentString.equals("RIGHT")) {
                horizontalAlignment = 4;
            }
        }
        attributes.openHorizontalAlignment(horizontalAlignment);
        newRow(attributes);
        attributes.closeHorizontalAlignment();
    }

    
    /**
     * Each pattern needs a semicolon on both sides, so a style that begins with "top:" and has no
     * leading semicolon is not matched. The value ends at the next semicolon and must be a plain
     * integer, so "10px" fails to parse and the default stays.
     */
    private static final Pattern topPattern = Pattern.compile(";top:(.*?);");
    private static final Pattern leftPattern = Pattern.compile(";left:(.*?);");
    private static final Pattern widthPattern = Pattern.compile(";width:(.*?);");
    private static final Pattern heightPattern = Pattern.compile(";height:(.*?);");
    
    private void processDiv(HTMLElement div, Attributes attributes) {
        String style = div.getAttribute("style");
        
        // A div that is not absolutely positioned is treated as an aligned block: an alignment row
        // break, its children inline, then another row break.
        if (style == null || style.indexOf("position:absolute") == -1) {
            processHorizontalAlignment(div.getAttribute("ALIGN"), attributes);
            processChildren(div, attributes);
            newRow(attributes);
        } else {
            newRow(attributes);
            
            // An absolute div is built by a separate processor, so its rows never mix with this
            // page's current row and text. The shared attributes pass the surrounding styles in.
            HTMLContainer rawLayer =
                (new HTMLProcessor(context)).processChildren(
                    div,
                    base,
                    result.isTrusted(),
                    attributes);
            
            // Each value defaults to 100 when it is missing or not an integer. For
            // style="position:absolute;top:40;left:10px;" the result is top 40, left 100 (since
            // "10px" does not parse), width 100 and height 100.
            int top = 100;
            int left = 100;
            int width = 100;
            int height = 100;
            
            Matcher topMatcher = topPattern.matcher(style);
            if (topMatcher.find()) {
                try {
                    top = Integer.parseInt(topMatcher.group(1));
                } catch (NumberFormatException e) {}
            }
            
            Matcher leftMatcher = leftPattern.matcher(style);
            if (leftMatcher.find()) {
                try {
                    left = Integer.parseInt(leftMatcher.group(1));
                } catch (NumberFormatException e) {}
            }
            
            Matcher widthMatcher = widthPattern.matcher(style);
            if (widthMatcher.find()) {
                try {
                    width = Integer.parseInt(widthMatcher.group(1));
                } catch (NumberFormatException e) {}
            }
            
            Matcher heightMatcher = heightPattern.matcher(style);
            if (heightMatcher.find()) {
                try {
                    height = Integer.parseInt(heightMatcher.group(1));
                } catch (NumberFormatException e) {}
            }

            // The layer is a one-by-one cell at row 0, column 0, with border style value 0, border
            // size 0 and color black.
            final HTMLContainer layer = new HTMLTableCell(0, 0, 1, 1, width, height, 0, 0, Color.BLACK, attributes);
            
            // The layer page's children are added to the cell one at a time; the page object
            // itself is not kept.
            for (int i = 0; i < rawLayer.getChildCount(); i++) {
                layer.add(rawLayer.getChild(i));
            }

            // The layer is added to the page here, and after positioning it is also registered
            // with setLayer.
            result.add(layer);
            
            // These copies are final so the anonymous Runnable can read them.
            final int finalLeft = left;
            final int finalTop = top;
            final int finalWidth = width;
            final int finalHeight = height;
            Util.invokeAndWait(new Runnable() {
                public void run() {
                    layer.position(finalLeft, finalTop, finalWidth);
                    layer.setHeight(finalHeight);
                    result.setLayer(layer);
                }
            });
        }

        // A text margin instruction met among an inline div's children would otherwise carry on
        // past the div; resetting it here stops that.
        textMargin = TextElement.DEFAULT_MARGIN;
    }

    /**
     * intern lets == compare against the literals. For example, " Dashed " gives BORDER_DASHED.
     * Unknown styles give BORDER_NONE, the same as "none".
     */
    private static int borderStyle(String style) {
        // A null style would throw here. Callers pass the second group of a matched pattern, which
        // is never null.
        style = style.trim().toLowerCase().intern();

        if (style == "none") {
            return TableElement.BORDER_NONE;
        } else if (style == "dotted") {
            return TableElement.BORDER_DOTTED;
        } else if (style == "dashed") {
            return TableElement.BORDER_DASHED;
        } else if (style == "solid") {
            return TableElement.BORDER_SOLID;
        } else if (style == "inset") {
            return TableElement.BORDER_INSET;
        } else if (style == "outset") {
            return TableElement.BORDER_OUTSET;
        }

        return TableElement.BORDER_NONE;
    }

    /**
     * A match such as "border: 3px dashed #a0b0c0" gives size 3, style dashed and a color from the
     * six hex digits. find() searches the whole style. Three-digit hex codes and color names do
     * not match, so the defaults stay.
     */
    private static Pattern tableStyle = Pattern.compile("border:\\s*(\\d+)px\\s+(\\S+)\\s+#([0-9a-fA-F]{6})");

    /**
     * process an html table
     */
    private void processTable(HTMLElement table, Attributes attributes) {
        // The 16-pixel spacer and the table end up in the same row, since nothing between these
        // two points starts a new row.
        newRow(attributes);
        currentRow.add(new PotentialHTMLSpacer(0, 16, attributes));

        // The defaults are cell spacing 2, border 2 and outset style, with width and height 0 when
        // the attributes are missing or not numbers.
        int width = 0;
        int height = 0;
        int cellSpacing = 2;
        int borderSize = 2;
        int borderStyle = TableElement.BORDER_OUTSET; // outset
        Color borderColor = TableElement.DEFAULT_BORDER_COLOR;

        if (table.getAttribute("WIDTH") != null) {
            try {
                width = Integer.parseInt(table.getAttribute("WIDTH").trim());
            } catch (NumberFormatException e) {}
        }

        if (table.getAttribute("HEIGHT") != null) {
            try {
                height = Integer.parseInt(table.getAttribute("HEIGHT").trim());
            } catch (NumberFormatException e) {}
        }

        if (table.getAttribute("CELLSPACING") != null) {
            try {
                cellSpacing = Integer.parseInt(table.getAttribute("CELLSPACING").trim());
            } catch (NumberFormatException e) {}
        }

        if (table.getAttribute("BORDER") != null) {
            try {
                borderSize = Integer.parseInt(table.getAttribute("BORDER").trim());
            } catch (NumberFormatException e) {}
        }

        String style = table.getAttribute("STYLE");
        if (style != null) {
            Matcher matcher = tableStyle.matcher(style);

            if (matcher.find()) {
                // A border found in the style overrides the BORDER attribute.
                borderSize = Integer.parseInt(matcher.group(1));
                borderStyle = borderStyle(matcher.group(2));
                borderColor = Util.parseColor(matcher.group(3), TableElement.DEFAULT_BORDER_COLOR);
            }
        }

        // Inside this method the local result is the table; the page field of the same name is
        // hidden.
        HTMLTable result = new HTMLTable(
            preserveTable,
            width,
            height,
            cellSpacing,
            borderStyle,
            borderSize,
            borderColor,
            productId,
            attributes);
        // Both one-shot settings are cleared as soon as this table takes them. Tables inside cells
        // are processed by their own processors and do not see them.
        preserveTable = false;
        productId = null;

        int rowIndex = 0;
        // COL widths are read in order. A width that is not a number prints a stack trace and is
        // skipped, so later widths move forward: COL widths 100, "50%" and 200 give {100, 200}.
        List colWidthList = new ArrayList();
        // For each column, filled counts the rows still covered by a rowspan from above. After
        // every TR each count drops by one, never below 0. A rowspan-3 cell in column 0 sets 3,
        // which becomes 2 and then 1, so the next two rows start at column 1.
        List filled = new ArrayList();
        for (int i = 0; i < table.getChildCount(); i++) {
            Node child = table.getChild(i);
            if ( child instanceof HTMLElement && ((HTMLElement)child).getName() == "COL") {
                String colWidth = ((HTMLElement)child).getAttribute("WIDTH");
                if ( colWidth != null) {
                    try {
                        colWidthList.add(Integer.valueOf(colWidth));
                    } catch ( NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Only TR elements that are direct children of the TABLE are read as rows.
            if (child instanceof HTMLElement && ((HTMLElement) child).getName() == "TR") {
                processTableRow(result, attributes, (HTMLElement) child, rowIndex++, filled);

                for (int j = 0; j < filled.size(); j++) {
                    filled.set(j, new Integer(Math.max(((Integer) filled.get(j)).intValue() - 1, 0)));
                }
            }
        }

        // Column widths are set only when at least one COL had a width that parsed.
        if ( colWidthList.size() > 0) {
            int[] colWidths = new int[colWidthList.size()];
            for ( int i = 0; i < colWidthList.size(); i++)
                colWidths[i] = ((Integer)colWidthList.get(i)).intValue();

            result.setColumnWidths(colWidths);
        }

        currentRow.add(result);
        // After the table come a row break, a row holding a 16-pixel spacer, and another row
        // break.
        newRow(attributes);
        currentRow.add(new PotentialHTMLSpacer(0, 16, attributes));
        newRow(attributes);
    }


    /**
     * process an html textarea element
     */
    private void processTextArea(HTMLElement textArea, Attributes attributes) {
        // The text's children are written out as HTML and then decoded to form the starting text.
        // They are not walked by process, so tags inside become part of the text.
        newText(attributes);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < textArea.getChildCount(); i++) {
            Node child = textArea.getChild(i);
            text.append(child.toString());
        }

        // A missing or non-numeric COLS or ROWS keeps the default of 25 columns or 5 rows.
        int columns = 25;
        try {
            String columnsString = textArea.getAttribute("COLS");
            if (columnsString != null) {
                columns = Integer.parseInt(columnsString);
            }
        } catch (NumberFormatException e) {}
        
        int rows = 5;
        try {
            String rowsString = textArea.getAttribute("ROWS");
            if (rowsString != null) {
                rows = Integer.parseInt(rowsString);
            }
        } catch (NumberFormatException e) {}
        
        HTMLTextArea result = new HTMLTextArea(
            textArea.getAttribute("NAME"),
            Util.htmlDecode(text.toString()),
            columns,
            rows,
            attributes);
        currentRow.add(result);
    }


    /**
     * process an html select element
     */
    private void processSelect(HTMLElement select, Attributes attributes) {
        // Only OPTION elements that are direct children of the SELECT are read. Each option's
        // label joins its children's toString output without decoding. Any SELECTED attribute,
        // whatever its value, marks the option as selected, and VALUE may be null.
        newText(attributes);
        List options = new ArrayList();

        for (int i = 0; i < select.getChildCount(); i++) {
            Node child = select.getChild(i);
            if (child instanceof HTMLElement && ((HTMLElement) child).getName() == "OPTION") {
                HTMLElement option = (HTMLElement) child;
                StringBuffer text = new StringBuffer();
                for (int j = 0; j < option.getChildCount(); j++) {
                    Node textNode = option.getChild(j);
                    text.append(textNode.toString());
                }
                options.add(new SelectElement.Option(
                    text.toString(),
                    option.getAttribute("VALUE"),
                    option.getAttribute("SELECTED") != null));
            }
        }

        // The list shows one row unless SIZE parses, and MULTIPLE counts as present whatever its
        // value.
        int size = 1;
        try {
            String sizeString = select.getAttribute("SIZE");
            if (sizeString != null) {
                size = Integer.parseInt(sizeString);
            }
        } catch (NumberFormatException e) {}

        boolean multiple = select.getAttribute("MULTIPLE") != null;

        HTMLSelect result = new HTMLSelect(
            select.getAttribute("NAME"),
            (SelectElement.Option[]) options.toArray(new SelectElement.Option[options.size()]),
            size,
            multiple,
            attributes);
        currentRow.add(result);
    }

    /**
     * The list is grown with zeros up to the column, so any column index can be asked about. The
     * result is true while a rowspan from an earlier row still covers that column.
     */
    private boolean isFilled(int column, List filled) {
        while (column >= filled.size()) {
            filled.add(new Integer(0));
        }
        return ((Integer) filled.get(column)).intValue() > 0;
    }

    /**
     * The list is grown the same way before storing, so a cell whose colspan reaches past every
     * earlier row can mark its columns.
     */
    private void setFilled(int column, int value, List filled) {
        while (column >= filled.size()) {
            filled.add(new Integer(0));
        }
        filled.set(column, new Integer(value));
    }


    /**
     * process an html table row element
     */
    private void processTableRow(HTMLTable table, Attributes attributes, HTMLElement row, int rowIndex, List filled) {
        String verticalAlignmentString = row.getAttribute("VALIGN");
        // -1 is top, 0 middle, 3 bottom
        int verticalAlignment = 0;
        // MIDDLE and unknown values keep the default 0. The row's value is the default for every
        // cell in it.
        if (verticalAlignmentString != null) {
            verticalAlignmentString = verticalAlignmentString.toUpperCase();
            if (verticalAlignmentString.equals("TOP")) {
                verticalAlignment = -1;
            } else if (verticalAlignmentString.equals("BOTTOM")) {
                verticalAlignment = 3;
            }
        }

        int columnIndex = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            Node child = row.getChild(i);
            // Only TD children become cells; TH and other elements are skipped.
            if (child instanceof HTMLElement && ((HTMLElement) child).getName() == "TD") {
                // Columns still covered by a rowspan are passed over before the cell is placed.
                while (isFilled(columnIndex, filled)) {
                    columnIndex++;
                }
                HTMLTableCell cell = processTableCell(
                    (HTMLElement) child, attributes, columnIndex, rowIndex, verticalAlignment, Math.min(table.getBorderSize(), 1));
                table.add(cell);
                int rowspan = cell.getRowSpan();
                int colspan = cell.getColSpan();
                // Every column the cell spans is marked with its rowspan. A colspan-2, rowspan-2
                // cell at column 1 sets columns 1 and 2 to 2. After the row ends they become 1, so
                // the next row passes over them.
                for (int j = colspan - 1; j >= 0; j--) {
                    setFilled(columnIndex + j, rowspan, filled);
                }
                columnIndex += colspan;
            }
        }
    }


    private static Pattern cellStyle = Pattern.compile("border:\\s*(\\d+)px\\s+(\\S+)\\s+#([0-9a-fA-F]{6})");

    /**
     * process an html table cell element
     */
    private HTMLTableCell processTableCell(HTMLElement cell, Attributes attributes, int column, int row, int defaultVerticalAlignment, int defaultBorderSize) {
        // Spans that parse are raised to at least 1, and width and height to at least 0. Values
        // that do not parse keep the defaults.
        int width = 0;
        int height = 0;
        int colspan = 1;
        int rowspan = 1;
        int borderSize = defaultBorderSize;
        int borderStyle = TableElement.BORDER_INSET; // inset
        Color borderColor = TableElement.DEFAULT_BORDER_COLOR;

        try {
            String colspanString = cell.getAttribute("COLSPAN");
            if (colspanString != null) {
                colspan = Math.max(1, Integer.parseInt(colspanString));
            }
        } catch (NumberFormatException e) {}

        try {
            String rowspanString = cell.getAttribute("ROWSPAN");
            if (rowspanString != null) {
                rowspan = Math.max(1, Integer.parseInt(rowspanString));
            }
        } catch (NumberFormatException e) {}

        try {
            String widthString = cell.getAttribute("WIDTH");
            if (widthString != null) {
                width = Math.max(0, Integer.parseInt(widthString));
            }
        } catch (NumberFormatException e) {}

        try {
            String heightString = cell.getAttribute("HEIGHT");
            if (heightString != null) {
                height = Math.max(0, Integer.parseInt(heightString));
            }
        } catch (NumberFormatException e) {}

        // The background color is opened only when BGCOLOR holds a six-digit hex value that
        // parseColor accepts. It is closed again after the contents are built.
        String colorString = cell.getAttribute("BGCOLOR");
        Color color = null;
        if (colorString != null) {
            color = parseColor(colorString);
        }
        if (color != null) {
            attributes.openBackgroundColor(color);
        }

        String horizontalAlignmentString = cell.getAttribute("ALIGN");
        // Minus one means no horizontal alignment is opened. LEFT and unknown values leave it at
        // -1.
        int horizontalAlignment = -1;
        if (horizontalAlignmentString != null) {
            horizontalAlignmentString = horizontalAlignmentString.toUpperCase();
            if (horizontalAlignmentString.equals("CENTER")) {
                horizontalAlignment = 0;
            } else if (horizontalAlignmentString.equals("RIGHT")) {
                horizontalAlignment = 4;
            }
        }
        if (horizontalAlignment != -1) {
            attributes.openHorizontalAlignment(horizontalAlignment);
        }

        String verticalAlignmentString = cell.getAttribute("VALIGN");
        // TOP gives -1, which is also the "nothing opened" value. A top-aligned cell, whether set
        // by its own VALIGN or its row's, therefore opens no vertical alignment.
        int verticalAlignment = defaultVerticalAlignment;
        if (verticalAlignmentString != null) {
            verticalAlignmentString = verticalAlignmentString.toUpperCase();
            if (verticalAlignmentString.equals("TOP")) {
                verticalAlignment = -1;
            } else if (verticalAlignmentString.equals("MIDDLE")) {
                verticalAlignment = 0;
            } else if (verticalAlignmentString.equals("BOTTOM")) {
                verticalAlignment = 3;
            }
        }
        if (verticalAlignment != -1) {
            attributes.openVerticalAlignment(verticalAlignment);
        }

        String style = cell.getAttribute("STYLE");
        if (style != null) {
            Matcher matcher = cellStyle.matcher(style);

            if (matcher.find()) {
                // A border in the style overrides both the default size and the inset style, in
                // the same form as the table pattern.
                borderSize = Integer.parseInt(matcher.group(1));
                borderStyle = borderStyle(matcher.group(2));
                borderColor = Util.parseColor(matcher.group(3), TableElement.DEFAULT_BORDER_COLOR);
            }
        }

        // The cell's contents belong to no group of the table and do not take the table's name;
        // their own instructions give theirs.
        int groupID = attributes.getGroupID();
        String name = attributes.getName();
        attributes.setGroupID(-1);
        attributes.setName(null);

        HTMLTableCell cellResult = new HTMLTableCell(
            row,
            column,
            rowspan,
            colspan,
            width,
            height,
            borderStyle,
            borderSize,
            borderColor,
            attributes);

        // The cell's contents are built by a fresh processor with a 0 by 0 minimum and the shared
        // attributes. That processor lays its page out at the larger of 760 and the contents'
        // minimum width.
        HTMLPage contents =
            (new HTMLProcessor(context)).process(
                cell,
                base,
                result.isTrusted(),
                new Dimension(0, 0),
                attributes);

        cellResult.add(contents);

        // A form action or method found inside the cell replaces this page's settings, even if
        // they were set before.
        if (contents.getFormAction() != null) {
            result.setFormAction(contents.getFormAction());
        }
        if (contents.getFormMethod() != null) {
            result.setFormMethod(contents.getFormMethod());
        }
        // Each close mirrors an open above made under the same condition, so the shared attributes
        // come back to their state from before the cell.
        if (color != null) {
            attributes.closeBackgroundColor();
        }
        if (verticalAlignment != -1) {
            attributes.closeVerticalAlignment();
        }
        if (horizontalAlignment != -1) {
            attributes.closeHorizontalAlignment();
        }

        // HTML fragments stored on the shared attributes by instructions inside the cell are
        // cleared so they do not reach later cells. The group and name saved before the cell are
        // restored.
        attributes.setHtmlBefore(null);
        attributes.setHtmlInside(null);
        attributes.setHtmlAfter(null);
        attributes.setGroupID(groupID);
        attributes.setName(name);

        // The text margin goes back to the default after every cell.
        textMargin = TextElement.DEFAULT_MARGIN;

        return cellResult;
    }


    /**
     * parse a six hex digit color specifier
     */
    private Color parseColor(String hexSix) {
        // A leading "#" is optional, and only the first six characters are read. "#FF8000" gives
        // red 255, green 128, blue 0. Input that is too short or not hex, such as "red", throws
        // inside and returns null.
        try {
            if (hexSix.startsWith("#")) {
                hexSix = hexSix.substring(1);
            }
            int red = Integer.parseInt(hexSix.substring(0, 2), 16);
            int green = Integer.parseInt(hexSix.substring(2, 4), 16);
            int blue = Integer.parseInt(hexSix.substring(4, 6), 16);

            return new Color(red, green, blue);
        } catch (Exception e) {
            return null;
        }
    }

    
    /**
     * The relative URL is resolved against the page's base and read through a ServerFile to get
     * the image size. A malformed URL returns null, as does a null base with a relative address. A
     * read failure prints its stack trace and returns null, and the caller then falls back to 100
     * by 100.
     */
    public Dimension determineImageDimensions(String relativeURL) {
        try {
            ServerFile file = new ServerFile("@url:/" + new URL(base, relativeURL));
            return file.getImageSize();
        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
