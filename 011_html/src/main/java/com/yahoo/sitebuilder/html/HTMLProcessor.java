/*
 * Walks a parsed HTML tree and builds an HTMLPage out of rows of text runs, spacers, images, form
 * controls, tables and layers, then positions the page through Util.invokeAndWait. The walk is
 * recursive. process dispatches on the node type. Ordinary elements go through processOpen, then
 * their children, then processClose, while TABLE, TITLE, DIV, TEXTAREA and SELECT have their own
 * handlers. Comments wrapped in matching $ or # marks are read as instructions that set pending
 * assets, page settings, groups, names and captured HTML. The instance keeps mutable walk state,
 * so each table cell and absolute DIV is built by a fresh HTMLProcessor that shares the same
 * Attributes object.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.SelectElement;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes a parsed HTML document and populates a page with HTML
 * objects.
 */
class HTMLProcessor
{
        /**
         * Base URL that determineImageDimensions resolves relative image sources against. Each
         * public entry point sets it.
         */
        URL base;
        /**
         * Page under construction. It is replaced at the start of process and processChildren, so
         * one instance builds one page at a time.
         */
        HTMLPage result;
	/**
	 * Row that receives closed text runs and other objects. newRow appends it to result and starts
	 * a new one.
	 */
	HTMLRow currentRow;
	/**
	 * Text run that accumulates markup until newText closes it into currentRow.
	 */
	HTMLText currentText;
	/**
	 * Margin handed to each new HTMLText and HTMLEmptyText. A text instruction with a margin
	 * attribute changes it, and processDiv and processTableCell reset it to the default.
	 */
	Insets textMargin = TextElement.DEFAULT_MARGIN;
	/**
	 * Pending asset from an img instruction. The next IMG element that has a SRC consumes it and
	 * clears it.
	 */
	ImageAsset imageAsset;
	/**
	 * Pending asset from a mouseOver instruction. Like imageAsset, the next IMG with a SRC
	 * consumes it and clears it.
	 */
	ImageAsset mouseOverImageAsset;
	/**
	 * Pending asset from a background instruction. The next BODY element consumes it and clears
	 * it.
	 */
	ImageAsset backgroundAsset;
	/**
	 * Buffer for the captured mode. While capturing is true, process appends the toString of each
	 * non-comment node here instead of building objects. The begin and end instructions toggle the
	 * mode.
	 */
	StringBuffer captured = new StringBuffer();
	boolean capturing;
	/**
	 * Set by a BR and cleared by non-blank text. If it is still set when newText runs, that call
	 * starts a new row instead of only closing the text run.
	 */
	boolean sawBR = false;
	ImportContext context;

	/**
	 * The context is used for bgsound URL lookups and is passed on to the child processors for
	 * cells and layers.
	 */
	HTMLProcessor(ImportContext context) {
		this.context = context;
	}

        public HTMLPage process(HTMLElement document, URL base) {
                // Processes the page as untrusted.
                return process(document, base, false);
        }

        public HTMLPage process(HTMLElement document, URL base, final boolean trusted) {
                // Uses a default minimum size of 760 by 3000.
                return process(document, base, trusted, new Dimension(760, 3000));
        }

        public HTMLPage process(HTMLElement document, URL base, final boolean trusted, Dimension minimumSize) {
                // Starts from a fresh Attributes set.
                return process(document, base, trusted, minimumSize, new Attributes());
        }

        /**
         * Builds a page from the whole tree, including the document node itself. The row and text
         * run exist before the walk so that instructions and elements have targets. After the
         * walk, the last run and row are flushed because newText and newRow only store them at a
         * break. The page is positioned at max(760, minimum width), so a minimum width of 0 gives
         * 760 and 900 gives 900. The minimum width can change during the walk through a page size
         * instruction.
         */
        public HTMLPage process(HTMLElement document, URL base, final boolean trusted, Dimension minimumSize, Attributes attributes) {
		result = new HTMLPage();
                result.setTrusted(trusted);
                result.setMinimumSize(minimumSize.width, minimumSize.height);
                this.base = base;
		currentRow = new HTMLRow(attributes);
		currentText = new HTMLText(textMargin, attributes);
		process(document, attributes);
		currentRow.add(currentText);
		result.add(currentRow);
                Util.invokeAndWait(
                        new Runnable() {
                                public void run() {
                                        result.position(0, 0, Math.max(760, result.getMinimumWidth()));
                                }
                        }
                );
		return result;
	}

	/**
	 * Processes only the children of the given node.
	 */
        public HTMLPage processChildren(HTMLElement document, URL base, Attributes attributes) {
		result = new HTMLPage();
                this.base = base;
		currentRow = new HTMLRow(attributes);
		currentText = new HTMLText(textMargin, attributes);
		processChildren(document, attributes);
		currentRow.add(currentText);
		result.add(currentRow);
                Util.invokeAndWait(
                        new Runnable() {
                                public void run() {
                                        result.position(0, 0, result.getMinimumWidth());
                                }
                        }
                );
		return result;
	}

	/**
	 * Closes the current text run. If a BR was seen since the last non-blank text, it clears the
	 * flag and calls newRow. newRow calls back in here with the flag clear, so the run is closed
	 * and the row is flushed. Otherwise the run is stored in the row, even when it is empty, and a
	 * fresh run is started with the current margin and attributes.
	 */
	private void newText(Attributes attributes) {
		if (sawBR) {
			sawBR = false;
			newRow(attributes);
		}
		else {
			// On untrusted pages, a 4-pixel-wide PotentialHTMLSpacer is added in these cases: the
			// row already has objects, the last one is not an HTMLSpacer, and the run ends in
			// whitespace.
			if (!result.isTrusted()
			&& currentRow.getChildCount() > 0
			&& !(currentRow.getChild(currentRow.getChildCount() - 1) instanceof HTMLSpacer)
			&& currentText.containsTrailingWhiteSpace()) {
				currentRow.add(new PotentialHTMLSpacer(4, 0, attributes));
			}
			// The closing code from the attributes is appended before the run is stored, so the
			// stored run ends with it.
			currentText.append(attributes.getClosingCode());
			currentRow.add(currentText);
			currentText = new HTMLText(textMargin, attributes);
		}
	}

	/**
	 * newText runs first so that pending text joins the row before the row is added to the page.
	 * The new row is created with the attributes as they are now.
	 */
	private void newRow(Attributes attributes) {
		newText(attributes);
		result.add(currentRow);
		currentRow = new HTMLRow(attributes);
	}

	private void startCapture() {
		capturing = true;
		// The buffer is cleared so that each capture starts empty rather than appending to the
		// previous one.
		captured.setLength(0);
	}

	private String endCapture() {
		capturing = false;
		return captured.toString();
	}

	/**
	 * In capture mode, instruction comments still run, so an end instruction can stop the capture.
	 * Other comments are dropped, and every other node is appended as its toString. Outside
	 * capture mode, nodes become text, code blocks or elements. For example, the comment contents
	 * $centered$ reach processProcessingInstruction as centered.
	 */
	private void process(Node node, Attributes attributes) {
		if (capturing) {
			if (node instanceof Comment) {
				String comment = ((Comment) node).getContents();
				if ((comment.startsWith("$") && comment.endsWith("$"))
                                || (comment.startsWith("#") && comment.endsWith("#"))) {
					processProcessingInstruction(comment.substring(1, comment.length() - 1), attributes);
				}
			}
			else {
				captured.append(node.toString());
			}
		}
		else {
			if (node instanceof Comment) {
				String comment = ((Comment) node).getContents();
				if ((comment.startsWith("$") && comment.endsWith("$"))
                                || (comment.startsWith("#") && comment.endsWith("#"))) {
					processProcessingInstruction(comment.substring(1, comment.length() - 1), attributes);
				}
			}
			else if (node instanceof TextNode) {
				String text = ((TextNode) node).getText();
				// Only non-blank text clears sawBR. Blank text is still appended but keeps a
				// pending BR pending.
				if (!HTMLText.isEmpty(text)) {
					sawBR = false;
				}
				currentText.append(text);
			}
			else if (node instanceof RawHTMLNode) {
				// Raw HTML becomes its own HTMLCode object after the current run is closed.
				newText(attributes);
				currentRow.add(new HTMLCode(((RawHTMLNode) node).getHTML(), attributes));
			}
			else {
				HTMLElement element = (HTMLElement) node;
				if (element.getName() == "TABLE") {
					processTable(element, attributes);
				}
				else if (element.getName() == "TITLE") {
					processTitle(element, attributes);
				}
				else if (element.getName() == "DIV" && !"root".equals(element.getAttribute("id"))) {
					processDiv(element, attributes);
				}
				else if (element.getName() == "TEXTAREA") {
					processTextArea(element, attributes);
				}
				else if (element.getName() == "SELECT") {
					processSelect(element, attributes);
				}
				else {
					// Generic path: opening effects, then the children, then closing effects, all
					// with the same shared Attributes.
					processOpen(element, attributes);
					processChildren(element, attributes);
					processClose(element, attributes);
				}
			}
		}
	}

	/**
	 * Returns the last object of the current row, or the current text run if the row is empty. The
	 * end htmlAfter instruction attaches captured HTML to it.
	 */
	private HTMLObject getLastObject() {
		if (currentRow.getChildCount() != 0) {
			return currentRow.getChild(currentRow.getChildCount() - 1);
		}
		else {
			return currentText;
		}
	}


	/**
	 * Receives the comment contents without their delimiters and dispatches on exact words or
	 * prefixes. Instructions that change the shared Attributes then call newText, so content after
	 * the change starts in a run created after it. The capture instructions only toggle the mode.
	 * The end instruction stores the captured HTML on the attributes, the last object or the page.
	 */
	private void processProcessingInstruction(String contents, Attributes attributes) {
		if (contents.startsWith("img ")) {
                        String assetID = contents.substring("img ".length());
			// The asset ID is resolved against the active site of the application frame. A null or
			// non-image result is ignored, and the pending asset is left as it was.
			Asset asset = ApplicationFrame.getInstance().getActiveSite().parseAssetID(assetID);
			if (asset instanceof ImageAsset) {
				imageAsset = (ImageAsset) asset;
			}
		}
		else if (contents.startsWith("background ")) {
                        String assetID = contents.substring("background ".length());
			Asset asset = ApplicationFrame.getInstance().getActiveSite().parseAssetID(assetID);
			if (asset instanceof ImageAsset) {
				backgroundAsset = (ImageAsset) asset;
			}
		}
		else if (contents.startsWith("addOn ")) {
			String addOnData = contents.substring("addOn ".length());
			// The rest of the comment is read as Properties text, using the bytes from getBytes()
			// in the platform default charset. If loading fails, the error is reported and no
			// add-on is added.
			Properties properties = new Properties();
			try {
				properties.load(new ByteArrayInputStream(addOnData.getBytes()));
				newText(attributes);
				currentRow.add(new HTMLAddOn(properties, 0, 0, attributes));
			}
			catch (IOException e) {
				Util.reportException(e);
			}
		}
		else if (contents.startsWith("bgsound ")) {
			// The instruction is wrapped in angle brackets and parsed as an element so that its
			// asset, url and loop attributes can be read. An asset attribute takes precedence over
			// url.
			HTMLElement element = HTMLDocument.parseHTMLElement("<" + contents + ">");
			Asset asset = null;
			String assetID = element.getAttribute("asset");
			if (assetID != null) {
				asset = ApplicationFrame.getInstance().getActiveSite().parseAssetID(assetID);
			}
			else {
				String assetURL = element.getAttribute("url");
				if (assetURL != null) {
					try {
						String rootURL = "";
						// If the root path cannot be read, rootURL stays empty. In a non-local
						// context, every URL then starts with it and is looked up as a site path.
						try { rootURL = context.getRemoteRootPath().getURL().toString(); } catch (FilestoreException e) {}
						if(!context.isLocal() && assetURL.startsWith(rootURL)){ //URL lies under the remote root: look up the existing asset
							// For example, if the root is R and the URL is R + "s/a.wav", relPath
							// becomes "/s/a.wav".
							String relPath = assetURL.substring(rootURL.length());
							if(!relPath.startsWith("/"))
								relPath = "/" + relPath;
							asset = ApplicationFrame.getInstance().getActiveSite().getAsset(relPath);
						}else{
							// URLs outside the root, or any URL in a local context, are imported
							// into the site's sound folder. A malformed URL leaves asset null.
							asset = ApplicationFrame.getInstance().getActiveSite().importAsset(new URL(assetURL), Site.SOUND_PATH + "/", null);
						}
					}
					catch (MalformedURLException e) {
					}
				}
			}
			// Only a SoundAsset is used. Looping is on only when the loop attribute is exactly
			// "true".
			if (asset != null && asset instanceof SoundAsset) {
				result.setBackgroundSoundAsset((SoundAsset) asset);
				result.setBackgroundSoundLoop("true".equals(element.getAttribute("loop")));
			}
		}
		else if (contents.startsWith("text ")) {
			HTMLElement element = HTMLDocument.parseHTMLElement("<" + contents + ">");
			String margin = element.getAttribute("margin");
			if (margin != null) {
				// The first four numbers become top, left, bottom and right, in Insets order.
				// newText then starts a run that uses the new margin.
				int[] values = Util.toIntArray(margin);
				textMargin = new Insets(values[0], values[1], values[2], values[3]);
			}
			newText(attributes);
		}
		else if (contents.startsWith("navbar ")) {
			String navbarData = contents.substring("navbar ".length());
			Properties properties = new Properties();
			try {
				properties.load(new ByteArrayInputStream(navbarData.getBytes()));
				newText(attributes);
				currentRow.add(new HTMLNavbar(properties, 0, 0, attributes));
			}
			catch (IOException e) {
				Util.reportException(e);
			}
		}
		else if (contents.startsWith("navbarPlaceholder ")) {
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
		}
		else if (contents.equals("emptyText")) {
			newText(attributes);
			// newText has just started a fresh run, so the HTMLEmptyText placeholder sits between
			// the closed run and the new one.
			currentRow.add(new HTMLEmptyText(textMargin, attributes));
		}
		else if (contents.startsWith("mouseOver ")) {
                        String assetID = contents.substring("mouseOver ".length());
			Asset asset = ApplicationFrame.getInstance().getActiveSite().parseAssetID(assetID);
			if (asset instanceof ImageAsset) {
				mouseOverImageAsset = (ImageAsset) asset;
			}
		}
		else if (contents.startsWith("page size ")) {
			String size = contents.substring("page size ".length());
                        // Accepts two integers separated by whitespace and/or one comma. "800,
                        // 600" and "800 600" both match, while "800x600" does not and is ignored.
                        // A match overrides the minimum size given to process.
                        Pattern sizePattern = Pattern.compile("\\s*(\\d+)\\s*,?\\s*(\\d+)\\s*");
                        Matcher sizeMatcher = sizePattern.matcher(size);
			if (sizeMatcher.matches()) {
                                int width = Integer.parseInt(sizeMatcher.group(1));
                                int height = Integer.parseInt(sizeMatcher.group(2));
                                result.setMinimumSize(width, height);
                        }
		}
		else if(contents.equals("centered")){
			result.setCentered(true);
		}
		else if (contents.startsWith("group ")) {
			// A non-numeric group throws NumberFormatException, which is not caught here. The
			// group ID stays on the shared attributes until end group sets it to -1.
			attributes.setGroupID(Integer.parseInt(contents.substring("group ".length())));
			newText(attributes);
		}
		else if (contents.startsWith("end group")) {
			attributes.setGroupID(-1);
			newText(attributes);
		}
		else if (contents.startsWith("name ")) {
			attributes.setName(contents.substring("name ".length()));
			newText(attributes);
		}
		else if (contents.equals("end name")) {
			attributes.setName(null);
			newText(attributes);
		}
		else if (contents.startsWith("subgroup ")) {
			String groups = contents.substring("subgroup ".length());
                        // The first number is the child group and the second is the parent.
                        Pattern groupPattern = Pattern.compile("\\s*(\\d+)\\s*,?\\s*(\\d+)\\s*");
                        Matcher groupMatcher = groupPattern.matcher(groups);
			if (groupMatcher.matches()) {
                                int child = Integer.parseInt(groupMatcher.group(1));
                                int parent = Integer.parseInt(groupMatcher.group(2));
                                result.addSubGroup(child, parent);
                        }
		}
		else if (contents.equals("begin htmlBefore")) {
			startCapture();
		}
		else if (contents.equals("end htmlBefore")) {
                        // The captured HTML goes onto the shared attributes. Later objects that
                        // are created with them can carry it until it is replaced or a table cell
                        // clears it.
                        attributes.setHtmlBefore(endCapture());
                        newText(attributes);
		}
		else if (contents.equals("begin htmlInside")) {
			startCapture();
		}
		else if (contents.equals("end htmlInside")) {
                        attributes.setHtmlInside(endCapture());
                        newText(attributes);
		}
		else if (contents.startsWith("htmlInside ")){
			String htmlInside = contents.substring("htmlInside ".length());
			attributes.setHtmlInside(htmlInside);
			newText(attributes);
		}
		else if (contents.equals("begin htmlAfter")) {
			startCapture();
		}
		else if (contents.equals("end htmlAfter")) {
			String htmlAfter = endCapture();
                        // Captured HTML is attached both to the object just before it and to the
                        // attributes.
                        getLastObject().setHtmlAfter(htmlAfter);
                        attributes.setHtmlAfter(htmlAfter);
                        newText(attributes);
		}
		else if (contents.equals("begin pageHtmlBefore")) {
			startCapture();
		}
		else if (contents.equals("end pageHtmlBefore")) {
			// The page-level variants set HTML on the page itself and do not close the text run.
			String html = endCapture();
                        result.setHtmlBefore(html);
		}
		else if (contents.startsWith("pageHtmlInside ")){
			String htmlInside = contents.substring("pageHtmlInside ".length());
			result.setHtmlInside(htmlInside);
		}
		else if (contents.equals("begin pageHtmlAfter")) {
			startCapture();
		}
		else if (contents.equals("end pageHtmlAfter")) {
			String htmlAfter = endCapture();
                        result.setHtmlAfter(htmlAfter);
		}
	}

	/**
	 * Applies each tag's opening effect to the page, the current row or run, and the shared
	 * Attributes. The matching closing effect is in processClose. A tag with no branch adds
	 * nothing itself, but its children are still processed by the caller.
	 */
	private void processOpen(HTMLElement element, Attributes attributes) {
		String name = element.getName();

		if (name == "HTML") {
                        // Both margins start at 1, and BODY may override them.
                        result.setXMargin(1);
                        result.setYMargin(1);
		}
		else if (name == "BODY") {
                        // The color and background strings are passed through unparsed. A pending
                        // background asset is consumed here.
                        result.setBackgroundColor(element.getAttribute("BGCOLOR"));
                        result.setBackgroundURL(element.getAttribute("BACKGROUND"));
			if (backgroundAsset != null) {
                                result.setBackgroundAsset(backgroundAsset);
				backgroundAsset = null;
			}
                        result.setTextColor(element.getAttribute("TEXT"));
                        result.setLinkColor(element.getAttribute("LINK"));
                        result.setVisitedLinkColor(element.getAttribute("VLINK"));
			// Missing, empty or non-numeric margins are ignored. TOPMARGIN is stored plus one, so
			// TOPMARGIN="10" gives 11.
			try {
				String leftMargin = element.getAttribute("LEFTMARGIN");
				if (leftMargin != null && leftMargin.length() > 0) {
                                        result.setXMargin(Integer.parseInt(leftMargin));
				}
			}
			catch (Exception e) {
			}
			try {
				String topMargin = element.getAttribute("TOPMARGIN");
				if (topMargin != null && topMargin.length() > 0) {
                                        result.setYMargin(Integer.parseInt(topMargin) + 1);
				}
			}
			catch (Exception e) {
			}
		}
		else if (name == "BR") {
			// With an empty run and an empty row, a 16-pixel-tall spacer is added first. Because
			// sawBR is set, newRow's newText calls newRow again, so the spacer row and one further
			// empty row are both added to the page. With an empty run in a non-empty row, the row
			// is flushed directly and the empty run stays current. With text in the run, the break
			// stays inside the markup.
			sawBR = true;
			if (currentText.isEmpty()) {
				if (currentRow.isEmpty()) {
					currentRow.add(new HTMLSpacer(0, 16, attributes));
					newRow(attributes);
				}
				else {
					result.add(currentRow);
					currentRow = new HTMLRow(attributes);
				}
			}
			else {
				currentText.append("<BR>");
			}
		}
		else if (name == "P" || name == "UL" || name == "OL" || name == "DL") {
			// The ALIGN break comes first, then a potential 16-pixel-tall spacer on its own row.
			processHorizontalAlignment(element.getAttribute("ALIGN"), attributes);
			currentRow.add(new PotentialHTMLSpacer(0, 16, attributes));
			newRow(attributes);
		}
		else if (name == "BLOCKQUOTE") {
			newRow(attributes);
			currentRow.add(new PotentialHTMLSpacer(0, 16, attributes));
			// The 20-pixel left and right margins stay pushed until processClose pops them for
			// BLOCKQUOTE.
			attributes.openMargins(new Insets(0, 20, 0, 20));
			newRow(attributes);
		}
		else if (name == "LI") {
			// processClose ends each item with a BR, so each bullet starts a new line in the run.
			currentText.append("\u2022 ");
		}
		else if (name == "DT") {
			if (!currentText.isEmpty()) {
				currentText.append("<br>");
			}
		}
		else if (name == "DD") {
			if (!currentText.isEmpty()) {
				currentText.append("<br>");
			}
			// DD is indented with eight non-breaking spaces after a line break, unless the run is
			// still empty.
			currentText.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		}
		else if (name == "B") {
			// Bold, italic and underline are tracked twice: as markup in the run and as state in
			// the attributes.
			currentText.append("<b>");
			attributes.openBold();
		}
		else if (name == "I") {
			currentText.append("<i>");
			attributes.openItalic();
		}
		else if (name == "U") {
			currentText.append("<u>");
			attributes.openUnderline();
		}
		else if (element.getName() == "/B") {
			currentText.append("</b>");
			attributes.closeBold();
		}
		else if (element.getName() == "/I") {
			currentText.append("</i>");
			attributes.closeItalic();
		}
		else if (element.getName() == "/U") {
			currentText.append("</u>");
			attributes.closeUnderline();
		}
		else if (name == "SPAN") {
			// A missing STYLE attribute is written as the text null inside the style value.
			currentText.append("<span style=\"" + element.getAttribute("STYLE") + "\">");
		}
		else if (element.getName() == "PRE") {
			newRow(attributes);
			currentRow.add(new PotentialHTMLSpacer(0, 16, attributes));
			attributes.openPre();
			newRow(attributes);
		}
		else if (name == "FONT") {
			// Every attribute is copied as key="value" in the map's iteration order, separated by
			// single spaces.
			Map fontAttributes = element.getAttributes();
			currentText.append("<font ");
			for (Iterator i = fontAttributes.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry e = (Map.Entry) i.next();
				currentText.append(e.getKey().toString());
				currentText.append("=\"");
				currentText.append(e.getValue().toString());
				currentText.append("\"");
				if (i.hasNext()) {
					currentText.append(" ");
				}
			}
			currentText.append(">");
		}
		else if (name == "H1") {
			// The 8-pixel top and bottom margins apply only to the row created by this break and
			// are popped at once. The heading then opens font size 6 for H1, down to 1 for H6, in
			// bold. processClose closes both.
			attributes.openMargins(new Insets(8, 0, 8, 0));
			newRow(attributes);
			attributes.closeMargins();
			currentText.append("<font size=6><b>");
		}
		else if (name == "H2") {
			attributes.openMargins(new Insets(8, 0, 8, 0));
			newRow(attributes);
			attributes.closeMargins();
			currentText.append("<font size=5><b>");
		}
		else if (name == "H3") {
			attributes.openMargins(new Insets(8, 0, 8, 0));
			newRow(attributes);
			attributes.closeMargins();
			currentText.append("<font size=4><b>");
		}
		else if (name == "H4") {
			attributes.openMargins(new Insets(8, 0, 8, 0));
			newRow(attributes);
			attributes.closeMargins();
			currentText.append("<font size=3><b>");
		}
		else if (name == "H5") {
			attributes.openMargins(new Insets(8, 0, 8, 0));
			newRow(attributes);
			attributes.closeMargins();
			currentText.append("<font size=2><b>");
		}
		else if (name == "H6") {
			attributes.openMargins(new Insets(8, 0, 8, 0));
			newRow(attributes);
			attributes.closeMargins();
			currentText.append("<font size=1><b>");
		}
		else if (name == "CENTER") {
			// 0 is the same value processHorizontalAlignment uses for CENTER. The alignment stays
			// open until processClose pops it for CENTER.
			attributes.openHorizontalAlignment(0);
			newRow(attributes);
		}
		else if (name == "A") {
			Map aAttributes = element.getAttributes();
			// HREF is pushed onto the attributes as the open link. All attributes, HREF included,
			// are also copied into an anchor tag in the run.
			attributes.openLink((String) aAttributes.get("HREF"));
			currentText.append("<a ");
			for (Iterator i = aAttributes.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry e = (Map.Entry) i.next();
				currentText.append(e.getKey().toString());
				currentText.append("=\"");
				currentText.append(e.getValue().toString());
				currentText.append("\"");
				if (i.hasNext()) {
					currentText.append(" ");
				}
			}
			currentText.append(">");
		}
		else if (name == "IMG") {
			// An IMG without SRC only closes the run. A non-numeric WIDTH or HEIGHT counts as
			// missing.
			newText(attributes);
			String src = element.getAttribute("SRC");
			if (src != null) {
				int width = -1;
				String widthString = element.getAttribute("WIDTH");
				if (widthString != null) {
					try {
						width = Integer.parseInt(widthString);
					}
					catch (NumberFormatException e) {
					}
				}
				int height = -1;
				String heightString = element.getAttribute("HEIGHT");
				if (heightString != null) {
					try {
						height = Integer.parseInt(heightString);
					}
					catch (NumberFormatException e) {
					}
				}

				// If either size is missing, both are replaced. For example, WIDTH=50 with no
				// HEIGHT takes both sizes from the image file, or 100 by 100 when it cannot be
				// measured.
				if (width == -1 || height == -1) {
					Dimension size = determineImageDimensions(src);
					if (size != null) {
						width = size.width;
						height = size.height;
					}
					else {
						width = 100;
						height = 100;
					}
				}
				HTMLImage image = new HTMLImage(src, element.getAttribute("ALT"), width, height, attributes);
				// Pending assets from earlier instructions attach to this image only and are then
				// cleared.
				if (imageAsset != null) {
					image.setImageAsset(imageAsset);
					imageAsset = null;
				}
				if (mouseOverImageAsset != null) {
					image.setMouseOverImageAsset(mouseOverImageAsset);
					mouseOverImageAsset = null;
				}
				currentRow.add(image);
			}
		}
		else if (name == "FORM") {
                        // FORM only records method and action on the page. Its controls come from
                        // its children.
                        result.setFormMethod(element.getAttribute("METHOD"));
                        result.setFormAction(element.getAttribute("ACTION"));
		}
		else if (name == "INPUT") {
			newText(attributes);
			// TYPE is compared case-insensitively, and a missing TYPE means a text field. Other
			// types add nothing after the run is closed.
			String type = element.getAttribute("TYPE");
			if (type != null) {
				type = type.toUpperCase();
			}
			if (type == null || type.equals("TEXT")) {
				int size = -1;
				String sizeString = element.getAttribute("size");
				if (sizeString != null) {
					try {
						// The size is trimmed before parsing. An unparseable size stays -1.
						size = Integer.parseInt(sizeString.trim());
					}
					catch (NumberFormatException e) {
					}
				}
				HTMLTextField textField = new HTMLTextField(
					element.getAttribute("name"),
					element.getAttribute("value"),
					size,
					attributes);
				currentRow.add(textField);
			}
			else if (type.equals("RADIO")) {
				HTMLRadioButton radioButton = new HTMLRadioButton(
					element.getAttribute("name"),
					element.getAttribute("value"),
					"checked".equals(element.getAttribute("checked")),
					attributes);
				currentRow.add(radioButton);
			}
			else if (type.equals("CHECKBOX")) {
				HTMLCheckBox checkBox = new HTMLCheckBox(
					element.getAttribute("name"),
					"checked".equals(element.getAttribute("checked")),
					attributes);
				currentRow.add(checkBox);
			}
			else if (type.equals("SUBMIT")) {
				HTMLSubmitButton submitButton = new HTMLSubmitButton(
					element.getAttribute("name"),
					element.getAttribute("value"),
					attributes);
				currentRow.add(submitButton);
			}
			else if (type.equals("RESET")) {
				HTMLResetButton resetButton = new HTMLResetButton(
					element.getAttribute("name"),
					element.getAttribute("value"),
					attributes);
				currentRow.add(resetButton);
			}
		}
		else if (name == "META") {
			// NAME is compared case-insensitively, and only AUTHOR and KEYWORDS are kept.
			String metaName = element.getAttribute("NAME");
			if (metaName != null) {
				metaName = metaName.toUpperCase();
				if (metaName.equals("AUTHOR")) {
					result.setAuthor(element.getAttribute("CONTENT"));
				}
				else if (metaName.equals("KEYWORDS")) {
					result.setKeywords(element.getAttribute("CONTENT"));
				}
			}
		}
	}

	/**
	 * Children are processed in order with the same Attributes, so state opened by one child stays
	 * open for later siblings until something closes it.
	 */
	private void processChildren(HTMLElement element, Attributes attributes) {
		for (int i = 0; i < element.getChildCount(); ++i) {
			process(element.getChild(i), attributes);
		}
	}

	/**
	 * Undoes the opening effects for FONT, A, headings, P, BLOCKQUOTE, OL, UL, SPAN, PRE, CENTER
	 * and LI. Any other tag has no closing effect here.
	 */
	private void processClose(HTMLElement element, Attributes attributes) {
		String name = element.getName();

		if (name == "FONT") {
			currentText.append("</font>");
		}
		else if (name == "A") {
			currentText.append("</a>");
			attributes.closeLink();
		}
		else if (name == "H1") {
			currentText.append("</b></font>");
		}
		else if (name == "H2") {
			currentText.append("</b></font>");
		}
		else if (name == "H3") {
			currentText.append("</b></font>");
		}
		else if (name == "H4") {
			currentText.append("</b></font>");
		}
		else if (name == "H5") {
			currentText.append("</b></font>");
		}
		else if (name == "H6") {
			currentText.append("</b></font>");
		}
		else if (name == "P" || name == "BLOCKQUOTE" || name == "OL" || name == "UL") {
			if (name == "BLOCKQUOTE") {
				attributes.closeMargins();
			}
			newRow(attributes);
			currentRow.add(new PotentialHTMLSpacer(0, 16, attributes));
			newRow(attributes);
		}
		else if (name == "SPAN") {
			currentText.append("</span>");
		}
		else if (name == "PRE") {
			// PRE mode is closed before the breaks, so the rows after it are created without it.
			attributes.closePre();
			newRow(attributes);
			currentRow.add(new PotentialHTMLSpacer(0, 16, attributes));
			newRow(attributes);
		}
		else if (name == "CENTER") {
			attributes.closeHorizontalAlignment();
			newRow(attributes);
		}
		else if (name == "LI") {
			currentText.append("<BR>");
		}
	}

	/**
	 * The title is the concatenated toString of each child. The children are not walked, so they
	 * create no objects.
	 */
	private void processTitle(HTMLElement titleElement, Attributes attributes) {
		StringBuffer title = new StringBuffer();
		for (int i = 0; i < titleElement.getChildCount(); ++i) {
			title.append(titleElement.getChild(i));
		}
                result.setTitle(title.toString());
	}

	/**
	 * Maps ALIGN to 0 for CENTER, 4 for RIGHT and 2 for anything else, including LEFT or a missing
	 * value. The alignment is open only while newRow builds the next row, and is popped right
	 * after.
	 */
	private void processHorizontalAlignment(String horizontalAlignmentString, Attributes attributes) {
		int horizontalAlignment = 2; //default
		if (horizontalAlignmentString != null) {
			horizontalAlignmentString = horizontalAlignmentString.toUpperCase();
			if (horizontalAlignmentString.equals("CENTER")) {
				horizontalAlignment = 0;
			}
			else if (horizontalAlignmentString.equals("RIGHT")) {
				horizontalAlignment = 4;
			}
		}
		attributes.openHorizontalAlignment(horizontalAlignment);
		newRow(attributes);
		attributes.closeHorizontalAlignment();
	}

	/**
	 * Each pattern needs a semicolon before and after the property. A property at the very start
	 * of the style, or last without a trailing semicolon, is not found. For example,
	 * "position:absolute;top:10;left:20;" gives top 10 and left 20.
	 */
	private static final Pattern topPattern = Pattern.compile(";top:(.*?);");
	private static final Pattern leftPattern = Pattern.compile(";left:(.*?);");
        private static final Pattern widthPattern = Pattern.compile(";width:(.*?);");
	private static final Pattern heightPattern = Pattern.compile(";height:(.*?);");

	/**
	 * A DIV with position:absolute in its style becomes a layer. Its children are built as a
	 * separate page, moved into a cell of the parsed width and height, and placed at left and top.
	 * Missing or non-numeric values such as "10px" stay 100. Any other DIV gets an ALIGN break,
	 * inline children and a closing break.
	 */
	private void processDiv(HTMLElement div, Attributes attributes) {
		String style = div.getAttribute("style");
		if (style != null && style.indexOf("position:absolute") != -1) {
			newRow(attributes);
			// A separate processor keeps the layer's rows and text out of this walk's current row
			// and run.
			final HTMLContainer rawLayer = new HTMLProcessor(context).processChildren(div, base, attributes);
			int top = 100;
			int left = 100;
			int width = 100;
			int height = 100;

			Matcher topMatcher = topPattern.matcher(style);
			if (topMatcher.find()) {
				try {
					top = Integer.parseInt(topMatcher.group(1));
				}
				catch (NumberFormatException e) {
				}
			}
			Matcher leftMatcher = leftPattern.matcher(style);
			if (leftMatcher.find()) {
				try {
					left = Integer.parseInt(leftMatcher.group(1));
				}
				catch (NumberFormatException e) {
				}
			}
			Matcher widthMatcher = widthPattern.matcher(style);
			if (widthMatcher.find()) {
				try {
					width = Integer.parseInt(widthMatcher.group(1));
				}
				catch (NumberFormatException e) {
				}
			}
			Matcher heightMatcher = heightPattern.matcher(style);
			if (heightMatcher.find()) {
				try {
					height = Integer.parseInt(heightMatcher.group(1));
				}
				catch (NumberFormatException e) {
				}
			}
			// The layer cell is created at row 0, column 0 with spans of 1, and with the parsed
			// width and height.
			final HTMLContainer layer = new HTMLTableCell(0, 0, 1, 1, width, height, attributes);
			for (int i = 0; i < rawLayer.getChildCount(); ++i) {
				layer.add(rawLayer.getChild(i));
			}
			result.add(layer);
			final int finalLeft = left;
			final int finalTop = top;
			final int finalWidth = width;
			final int finalHeight = height;
			Util.invokeAndWait(
				new Runnable() {
					public void run() {
						layer.position(finalLeft, finalTop, finalWidth);
						layer.setHeight(finalHeight);
                                                result.setLayer(layer);
					}
				}
			);
		}
		else {
			processHorizontalAlignment(div.getAttribute("ALIGN"), attributes);
			processChildren(div, attributes);
			newRow(attributes);
		}
		// Either path resets the margin, so a text instruction inside the DIV does not carry over
		// after it.
		textMargin = TextElement.DEFAULT_MARGIN;
	}

	/**
	 * Builds an HTMLTable between two spacer breaks. The filled list holds, per column, how many
	 * more rows are covered by cells from rows above. After each TR, every count drops by one,
	 * down to zero. For example, a rowspan of 3 at column 0 sets 3. After that row it is 2, and
	 * after the next 1, so the first TD of both following rows skips to column 1. Only direct TR
	 * children are read.
	 */
	private void processTable(HTMLElement table, Attributes attributes) {
		newRow(attributes);
		currentRow.add(new PotentialHTMLSpacer(0, 16, attributes));
		processHorizontalAlignment(table.getAttribute("ALIGN"), attributes);
		// This local table shadows the page field, which this method does not touch.
		HTMLTable result = new HTMLTable(attributes);
		int rowIndex = 0;
                List filled = new ArrayList();
		for (int i = 0; i < table.getChildCount(); ++i) {
			Node child = table.getChild(i);
			if (!(child instanceof HTMLElement)) {
				continue;
			}
			if ((((HTMLElement)child).getName() == "TR")) {
				processTableRow(result, attributes, (HTMLElement)child, rowIndex++, filled);
				for (int j = 0; j < filled.size(); j++) {
					filled.set(j, new Integer(Math.max(((Integer)filled.get(j)).intValue() - 1, 0)));
				}
			}
		}
		currentRow.add(result);
		newRow(attributes);
		currentRow.add(new PotentialHTMLSpacer(0, 16, attributes));
		newRow(attributes);
	}

	private void processTextArea(HTMLElement textArea, Attributes attributes) {
		newText(attributes);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < textArea.getChildCount(); ++i) {
			Node child = textArea.getChild(i);
			text.append(child.toString());
		}
		int columns = 25;
		try {
			String columnsString = textArea.getAttribute("COLS");
			if (columnsString != null) {
				columns = Integer.parseInt(columnsString);
			}
		}
		catch (NumberFormatException e) {
		}
		int rows = 5;
		try {
			String rowsString = textArea.getAttribute("ROWS");
			if (rowsString != null) {
				rows = Integer.parseInt(rowsString);
			}
		}
		catch (NumberFormatException e) {
		}
		HTMLTextArea result = new HTMLTextArea(textArea.getAttribute("NAME"), Util.htmlDecode(text.toString()), columns, rows, attributes);
		currentRow.add(result);
	}

	private void processSelect(HTMLElement select, Attributes attributes) {
		newText(attributes);
		List options = new ArrayList();
		for (int i = 0; i < select.getChildCount(); ++i) {
			Node child = select.getChild(i);
			if (!(child instanceof HTMLElement)) {
				continue;
			}
			if ((((HTMLElement)child).getName() == "OPTION")) {
				HTMLElement option = (HTMLElement)child;
				StringBuffer text = new StringBuffer();
				for (int j = 0; j < option.getChildCount(); ++j) {
					Node textNode = option.getChild(j);
					text.append(textNode.toString());
				}
				options.add(new SelectElement.Option(
					text.toString(),
					option.getAttribute("VALUE"),
					(option.getAttribute("SELECTED") != null)
				));
			}
		}
		int size = 1;
		try {
			String sizeString = select.getAttribute("SIZE");
			if (sizeString != null) {
				size = Integer.parseInt(sizeString);
			}
		}
		catch (NumberFormatException e) {
		}
		boolean multiple = select.getAttribute("MULTIPLE") != null;
		HTMLSelect result = new HTMLSelect(
			select.getAttribute("NAME"),
			(SelectElement.Option[])options.toArray(new SelectElement.Option[options.size()]),
			size,
			multiple,
			attributes);
		currentRow.add(result);
	}

	/**
	 * Pads the list with zeros up to the column so any index is valid. Returns true while the
	 * column is still covered by a rowspan from above.
	 */
	private boolean isFilled(int column, List filled) {
		while (column >= filled.size()) {
			filled.add(new Integer(0));
		}
		return ((Integer)filled.get(column)).intValue() > 0;
	}

	/**
	 * Pads like isFilled before storing the count.
	 */
	private void setFilled(int column, int value, List filled) {
		while (column >= filled.size()) {
			filled.add(new Integer(0));
		}
		filled.set(column, new Integer(value));
	}

	/**
	 * Row VALIGN maps TOP to -1, BOTTOM to 3 and anything else to 0, and is the default for each
	 * cell. Each TD goes to the first column not covered from above, then marks its colspan
	 * columns with its rowspan. For example, a colspan 2 cell at column 1 marks columns 1 and 2,
	 * and the next TD starts at column 3. Children other than TD are skipped.
	 */
	private void processTableRow(HTMLTable table, Attributes attributes, HTMLElement row, int rowIndex, List filled) {
		String verticalAlignmentString = row.getAttribute("VALIGN");
		int verticalAlignment = 0; //default
		if (verticalAlignmentString != null) {
			verticalAlignmentString = verticalAlignmentString.toUpperCase();
			if (verticalAlignmentString.equals("TOP")) {
				verticalAlignment = -1;
			}
			else if (verticalAlignmentString.equals("BOTTOM")) {
				verticalAlignment = 3;
			}
		}
		int columnIndex = 0;
		for (int i = 0; i < row.getChildCount(); ++i) {
			Node child = row.getChild(i);
			if (!(child instanceof HTMLElement)) {
				continue;
			}
			if ((((HTMLElement)child).getName() == "TD")) {
				while (isFilled(columnIndex, filled)) {
					columnIndex++;
				}
				HTMLTableCell cell = processTableCell((HTMLElement)child, attributes, columnIndex, rowIndex, verticalAlignment);
				table.add(cell);
				int rowspan = cell.getRowSpan();
				int colspan = cell.getColSpan();
				for (int j = colspan-1; j >= 0; j--) {
					setFilled(columnIndex + j, rowspan, filled);
				}
				columnIndex += colspan;
			}
		}
	}

	/**
	 * Spans are floored at 1 and sizes at 0, and non-numeric values keep their defaults. The color
	 * and alignments are pushed onto the shared attributes only while a fresh processor builds the
	 * cell's page, then popped. That page gets a 0 by 0 minimum, and process still positions it at
	 * least 760 wide.
	 */
	private HTMLTableCell processTableCell(HTMLElement cell, Attributes attributes, int column, int row, int defaultVerticalAlignment) {
		int width = 0;
		int height = 0;
		int colspan = 1;
		int rowspan = 1;
		try {
			String colspanString = cell.getAttribute("COLSPAN");
			if (colspanString != null) {
				colspan = Math.max(1, Integer.parseInt(colspanString));
			}
		}
		catch (NumberFormatException e) {
		}
		try {
			String rowspanString = cell.getAttribute("ROWSPAN");
			if (rowspanString != null) {
				rowspan = Math.max(1, Integer.parseInt(rowspanString));
			}
		}
		catch (NumberFormatException e) {
		}
		try {
			String widthString = cell.getAttribute("WIDTH");
			if (widthString != null) {
				width = Math.max(0, Integer.parseInt(widthString));
			}
		}
		catch (NumberFormatException e) {
		}
		try {
			String heightString = cell.getAttribute("HEIGHT");
			if (heightString != null) {
				height = Math.max(0, Integer.parseInt(heightString));
			}
		}
		catch (NumberFormatException e) {
		}
		String colorString = cell.getAttribute("BGCOLOR");
		Color color = null;
		if (colorString != null) {
			color = parseColor(colorString);
		}
		if (color != null) {
			attributes.openBackgroundColor(color);
		}
		String horizontalAlignmentString = cell.getAttribute("ALIGN");
		// -1 means ALIGN was missing or not CENTER or RIGHT, and then nothing is pushed.
		int horizontalAlignment = -1;
		if (horizontalAlignmentString != null) {
			horizontalAlignmentString = horizontalAlignmentString.toUpperCase();
			if (horizontalAlignmentString.equals("CENTER")) {
				horizontalAlignment = 0;
			}
			else if (horizontalAlignmentString.equals("RIGHT")) {
				horizontalAlignment = 4;
			}
		}
		if (horizontalAlignment != -1) {
			attributes.openHorizontalAlignment(horizontalAlignment);
		}
		String verticalAlignmentString = cell.getAttribute("VALIGN");
		int verticalAlignment = defaultVerticalAlignment; //default
		if (verticalAlignmentString != null) {
			verticalAlignmentString = verticalAlignmentString.toUpperCase();
			if (verticalAlignmentString.equals("TOP")) {
				verticalAlignment = -1;
			}
			else if (verticalAlignmentString.equals("MIDDLE")) {
				verticalAlignment = 0;
			}
			else if (verticalAlignmentString.equals("BOTTOM")) {
				verticalAlignment = 3;
			}
		}
		// TOP maps to -1, which pushes nothing, so top alignment is expressed by leaving the
		// inherited state untouched.
		if (verticalAlignment != -1) {
			attributes.openVerticalAlignment(verticalAlignment);
		}
		HTMLTableCell cellResult = new HTMLTableCell(row, column, rowspan, colspan, width, height, attributes);
		HTMLPage contents = new HTMLProcessor(context).process(cell, base, result.isTrusted(), new Dimension(0, 0), attributes);
		cellResult.add(contents);
                // A FORM inside a cell only sets the cell's page. Copying its action and method
                // upward lets the outer page carry them.
                if (contents.getFormAction() != null) {
                        result.setFormAction(contents.getFormAction());
                }
                if (contents.getFormMethod() != null) {
                        result.setFormMethod(contents.getFormMethod());
                }

		if (color != null) {
			attributes.closeBackgroundColor();
		}
		if (verticalAlignment != -1) {
			attributes.closeVerticalAlignment();
		}
		if (horizontalAlignment != -1) {
			attributes.closeHorizontalAlignment();
		}
                // The captured HTML settings are cleared, not restored, after each cell, so HTML
                // captured inside the cell does not reach objects after the table.
                attributes.setHtmlBefore(null);
                attributes.setHtmlInside(null);
                attributes.setHtmlAfter(null);
		textMargin = TextElement.DEFAULT_MARGIN;
		return cellResult;
	}

	/**
	 * Accepts an optional leading #, then reads three two-digit hex pairs, so "#FF8000" gives 255,
	 * 128, 0, and characters after the sixth are ignored. Any failure, such as a short string,
	 * non-hex digits or a color name, returns null, and the cell then opens no background color.
	 */
	private Color parseColor(String hexSix) {
		try {
			if (hexSix.startsWith("#")) {
				hexSix = hexSix.substring(1);
			}
			int red = Integer.parseInt(hexSix.substring(0, 2), 16);
			int green = Integer.parseInt(hexSix.substring(2, 4), 16);
			int blue = Integer.parseInt(hexSix.substring(4, 6), 16);
			return new Color(red, green, blue);
		}
		catch (Exception e) {
			return null;
		}
	}

	public Dimension determineImageDimensions(String relativeURL) {
		try {
			return new ServerFile("@url:/" + new URL(base, relativeURL)).getImageSize();
		}
		catch (MalformedURLException e) {
			Util.reportException(e);
			return null;
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
