package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.graphics.ShapeLayer;
import com.yahoo.sitebuilder.html.Importer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Element for editing lines of text, wrapping a text pane and changing styles/fonts.
 * 
 *  <pre>
 *  
 *  Notes:  1.  Most of the properties of TextElement and its base class (Element) are mutable
 *                 and may be changed after TextElement creation.
 *          2.  However, many of the Swing UI properties actually belong to the nested JTextPane;
 *                 TextElement does not hide this implementation detail.
 *  </pre>
 */
public class TextElement
    extends AbstractTextElement
    implements Linkable, ShapeLayer {

    /**
     * Kept so setDataFrom can resolve relative links against the same base.
     */
    private URL base;

    /**
     * Reads the point size that getText writes into each span; a "px" suffix is not needed for a
     * match.
     */
    private static final Pattern spanFontSize =
        Pattern.compile("font-size:\\s*(\\d+)");

    /**
     * Creates a text element.
     */
    public TextElement() {
        this(null);
    }

    /**
     * Creates a text element initialized with the given text.
     * 
     * @param text text to initialize element with
     */
    public TextElement(String text) {
        super();
        // Custom context menu on popup trigger
        textPane.addMouseListener(new MouseAdapter() {
    
            public void mousePressed(MouseEvent e) {
                check(e);
            }
    
            public void mouseReleased(MouseEvent e) {
                check(e);
            }
    
            public void mouseClicked(MouseEvent e) {
                check(e);
            }
    
            // Checked on press, release and click because platforms report the popup trigger on
            // different mouse events.
            private void check(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopupMenu(e.getX(), e.getY()); 
                }
            }
        });

        // Grows the element to at least its minimum size whenever the document changes,
        // so the element correctly lays out.
        getDocument().addDocumentListener(new DocumentListener() {

            public void insertUpdate(DocumentEvent e) {
                update();
            }

            public void removeUpdate(DocumentEvent e) {
                update();
            }

            public void changedUpdate(DocumentEvent e) {
                update();
            }

            Runnable updater = new Runnable() {
                public void run() {
                    Dimension minimumSize = getMinimumSize();
                    boolean updated = false;
                    if (getWidth() < minimumSize.width) {
                        setSize(minimumSize.width, getHeight());
                        updated = true;
                    }

                    if (getHeight() < minimumSize.height) {
                        // Uses the width possibly just set above, so both dimensions can grow in
                        // one pass.
                        setSize(getWidth(), minimumSize.height);
                        updated = true;
                    }

                    if (updated) {
                        revalidate();
                        Page page = getPage();
                        if (page != null) {
                            // Growing may overlap other elements, so the page rechecks element
                            // positions.
                            page.validateElementLocations();
                        }
                    }
                }
            };

            public void update() {                
                // Runs the updater later so the minimum size reflects the layout after this
                // change. It only ever grows the element, never shrinks it.
                revalidate();

                // let the pending validation finish before running updater
                SwingUtilities.invokeLater(updater);
            }
        });

        setText(text);
    }

    /**
     * Gets the element type.
     * 
     * @return <code>Text</code>
     */
    public String getElementType() {
        return "Text";
    }

    /**
     * Sets the glass pane component for this element and gives it the text tooltip.
     */
    public void setGlassPane(Component glassPane) {
        super.setGlassPane(glassPane);

        if (glassPane instanceof JComponent) {
            ((JComponent)glassPane).setToolTipText(Util.msg("text.tooltip"));
        }
    }

    protected void setDragBounds(int clickLocation, int desiredX, int desiredY,
           int desiredWidth, int desiredHeight) {
        super.setDragBounds(clickLocation, desiredX, desiredY, desiredWidth, desiredHeight);
        // The first call changes the width, so the text is laid out again before the bounds are
        // applied once more.
        textPane.invalidate();
        validate();
        // Apply the bounds again now that the text pane has been revalidated
        super.setDragBounds(clickLocation, desiredX, desiredY, desiredWidth, desiredHeight);
    }

    /**
     * Gets the minimum element width.
     * 
     * @return the results
     */
    public int getMinimumElementWidth() {
        assert SwingUtilities.isEventDispatchThread();

        return 30;
    }

    /**
     * Gets the preferred element width.
     * 
     * @param available available width
     * @return the results
     */
    public int getPreferredElementWidth(int available) {
        assert SwingUtilities.isEventDispatchThread();

        Dimension oldSize = textPane.getSize();
        try {
            // Sizing the pane to zero first keeps its current width from shaping the preferred
            // width. The size is restored in finally even if layout throws.
            textPane.setSize(0, 0);
            textPane.validate();
            return Math.min(textPane.getPreferredSize().width, available);
        } finally {
            textPane.setSize(oldSize);
            textPane.validate();
        }
    }

    /**
     * Gets the element height.
     * 
     * @param width width
     * @return the results
     */
    public int getElementHeightForWidth(int width) {
        assert SwingUtilities.isEventDispatchThread();

        Dimension oldSize = textPane.getSize();
        try {
            // Only the width matters: the pane wraps at it and its preferred height is the wrapped
            // text height; 100 is an arbitrary placeholder.
            textPane.setSize(width, 100);
            textPane.validate();
            return textPane.getPreferredSize().height;
        } finally {
            textPane.setSize(oldSize);
            textPane.validate();
        }
    }

    /**
     * Not supported; links are stored as character attributes of the text.
     * 
     * @return never returns
     */
    public HREF getHREF() {
        throw new UnsupportedOperationException("use LINK_ATTRIBUTE attribute instead");
    }

    /**
     * Not supported; links are stored as character attributes of the text.
     * 
     * @param href ignored
     */
    public void setHREF(HREF href) {
        throw new UnsupportedOperationException("use LINK_ATTRIBUTE attribute instead");
    }

    /**
     * Converts font size (HTML SIZE attribute value) to font's point size.
     * Valid values are from 1 through 7; values outside this range are 
     * treated as 3.
     *
     * @param fontSize font size
     * @return the results
     */
    public static int sizeToPoints(int fontSize) {
        // 16 points, the result for size 3, is also the fallback for values outside 1 through 7.
        switch (fontSize) {
            case 1 :
                return 10;
            case 2 :
                return 12;
            case 3 :
                return 16;
            case 4 :
                return 18;
            case 5 :
                return 24;
            case 6 :
                return 30;

            case 7 :
                return 48;

            default :
                return 16;
        }
    }

    /**
     * Converts point size to HTML size (value of SIZE attribute).
     * 
     * @param fontSize font size
     * @return the results
     */
    public static int pointsToSize(int fontSize) {
        // Rounds down to the nearest table entry, so sizeToPoints(pointsToSize(p)) never exceeds p
        // for p of 10 or more; 20 points gives size 4 (18 points), and anything below 12 gives
        // size 1 (10 points).
        if (fontSize < 12) {
            return 1;
        } else if (fontSize < 16) {
            return 2;
        } else if (fontSize < 18) {
            return 3;
        } else if (fontSize < 24) {
            return 4;
        } else if (fontSize < 30) {
            return 5;
        } else if (fontSize < 48) {
            return 6;
        } else {
            return 7;
        }
    }

    /**
     * Looks up one attribute in a raw tag body such as `href="x.html" target=y`; name must be
     * given in upper case, and matching ignores case. The copy gets a leading space so a name at
     * the very start is also found, and that extra character cancels the space or quote in the
     * search string, so p lands on the value in the original text.
     */
    private static String getAttribute(String attributes, String name) {
        String uppercaseAttributes = " " + attributes;
        uppercaseAttributes = uppercaseAttributes.toUpperCase();

        int p = uppercaseAttributes.indexOf(" " + name + "=");
        if (p == -1) {
            p = uppercaseAttributes.indexOf("\"" + name + "=");
        }
        if (p == -1) {
            return null;
        }
        // Example: for `href="x.html"`, p becomes 5 (the opening quote), the closing quote is at
        // 12, and the quote is stripped to give x.html. An unquoted value runs to the next space
        // or to the end.
        p += name.length() + 1;
        int p2;
        if (attributes.charAt(p) == '"') {
            p2 = attributes.indexOf("\"", p + 1);
        } else {
            p2 = attributes.indexOf(" ", p + 1);
        }
        if (p2 == -1) {
            p2 = attributes.length();
        }
        String s = attributes.substring(p, p2);
        if (s.length() > 0 && s.charAt(0) == '"') {
            return s.substring(1);
        } else {
            return s;
        }
    }

    private static String normalizeWhiteSpace(String raw) {
        return raw.replaceAll("\\s+", " ");
    }

    /**
     * Sets the text with the given HTML. If the parameter is null, it sets the text to a zero
     * length string. The text is parsed and displayed accordingly.
     * 
     * @param html html
     */
    public void setText(String html) {
        setText(html, null);
    }

    /**
     * Sets the text.
     * 
     * @param html html to set text with
     * @param base base URL to reference relative links from
     */
    public void setText(String html, URL base) {
        // Calls from other threads are allowed only while the element has no peers.
        assert !isDisplayable() || SwingUtilities.isEventDispatchThread() :
            "must be invoked from event dispatch thread";
        if (html == null) {
            html = "";
        }

        this.base = base;
        
        StringBuffer rawText = new StringBuffer();
        String lineEnding = null;
        boolean spanFont = false;
        Font defaultFont = getDefaultTextFont();
        // Counts start at 1 when the default font is bold or italic, so a closing tag can switch
        // the default style off. Closing tags never take a count below zero.
        int boldCount = defaultFont.isBold()?1:0;
        int italicCount = defaultFont.isItalic()?1:0;
        int underlineCount = 0;
        int preCount = 0;
        int index = 0;
        Stack colors = new Stack();
        Stack faces = new Stack();
        Stack sizes = new Stack();
        String href = null;
        List attributes = new ArrayList();
        List attributeLocations = new ArrayList();

        colors.push(getDefaultTextColor());
        faces.push(defaultFont.getFamily());
        sizes.push(new Integer(defaultFont.getSize()));

        // contents of text parsed so far, not counting white space since last non-space content
        int lastTextPos = 0;
        int state = 0;
        boolean sawWhiteSpace = false;
        boolean lineStart = true;

        StringTokenizer st = new StringTokenizer(html, "<>", true);
        String token;
        while (st.hasMoreTokens()) {
            token = st.nextToken();

            if (token.equals("<")) {
                state = 1;
                continue;
            }
            if (token.equals(">")) {
                state = 0;
                continue;
            }

            if (state == 0) {
                // Text

                if (preCount == 0) {
                    // The nbsp entity is kept out of decoding and whitespace collapsing and only
                    // then turned into U+00A0, so runs of non-breaking spaces survive outside PRE.
                    token = Util.changestr("&nbsp;", token, "&amp;nbsp;");
                    token = Util.changestr("&nbsp;",
                            normalizeWhiteSpace(
                                    Util.htmlDecode(token)),
                            "\u00a0");
                }
                if (token.length() == 0) {
                    continue;
                }

                // Whitespace at the start of a token, or at the end of the previous one (set
                // further down), becomes a single space before the next text, but never at the
                // start of a line.
                if (!sawWhiteSpace) {
                    sawWhiteSpace = token.substring(0, 1).matches(
                            "\\s");

                }

                // trim() does not remove U+00A0, so leading and trailing non-breaking spaces stay
                // in the text as plain spaces. Inside PRE the token is used as is.
                String trimmed = preCount == 0 ? token.trim().replace(
                        '\u00A0',
                        ' ') : token;
                if (trimmed.length() > 0) {
                    // Each entry marks where a run starts; the separator space appended next takes
                    // on the new run's attributes.
                    attributeLocations.add(new Integer(rawText.length()));

                    if (sawWhiteSpace && (preCount == 0)) {
                        sawWhiteSpace = false;
                        if (!lineStart) {
                            rawText.append(' ');
                        }
                    }

                    SimpleAttributeSet currentAttributes = new SimpleAttributeSet();
                    currentAttributes.addAttribute( 
                            StyleConstants.Bold, new Boolean(
                                    boldCount > 0));
                    currentAttributes.addAttribute( 
                            StyleConstants.Italic, new Boolean(
                                    italicCount > 0));
                    currentAttributes.addAttribute( 
                            StyleConstants.Underline, new Boolean(
                                    underlineCount > 0));
                    if (!((Color)colors.peek()).equals(
                            getDefaultTextColor())) {
                        currentAttributes.addAttribute( 
                                StyleConstants.Foreground, (Color)colors.peek());
                    }
                    if (!((String)faces.peek()).equals(
                            getDefaultTextFont().getFamily())) {
                        currentAttributes.addAttribute( 
                                StyleConstants.FontFamily, (String)faces.peek());
                    }
                    if (((Integer)sizes.peek()).intValue() != 
                            getDefaultTextFont().getSize()) {
                        currentAttributes.addAttribute( 
                                StyleConstants.FontSize, (Integer)sizes.peek());
                    }
                    if (href != null) {
                        HREF link = Importer.createHREF(base, href);
                        if (link != null) {
                            currentAttributes.addAttribute( 
                                    "TextElement.linkURL", link);
                        }
                    }
                    attributes.add(currentAttributes);

                    sawWhiteSpace = token.substring(token.length() - 1).matches(
                            "\\s");
                    rawText.append(trimmed);

                    lineStart = false;
                    lastTextPos = rawText.length();
                }
                continue;
            }
            // Tag
            String tag = token.toUpperCase().intern();

            if (tag == "B") {
                ++boldCount;
            } else if ((tag == "/B") && (boldCount > 0)) {
                --boldCount;
            } else if (tag == "I") {
                ++italicCount;
            } else if ((tag == "/I") && (italicCount > 0)) {
                --italicCount;
            } else if (tag == "U") {
                ++underlineCount;
            } else if ((tag == "/U") && (underlineCount > 0)) {
                --underlineCount;
            }

            if (tag == "PRE") {
                ++preCount;
            }
            if ((tag == "/PRE") && (preCount > 0)) {
                --preCount;
                continue;
            }

            if (tag.startsWith("A ")) { // begin anchor
                // Taken from the original token, not the upper-cased tag, so the link keeps its
                // case. Anchors do not nest; /A clears the link.
                String attr = token.substring("A ".length());
                href = getAttribute(attr, "HREF");
                continue;
            }
            if (tag == "/A") { // end anchor
                href = null;
                continue;
            }

            if (tag.startsWith("FONT ")) { // begin Font
                String attr = token.substring("FONT ".length());
                String newface = getAttribute(attr, "FACE");
                String newcolor = getAttribute(attr, "COLOR");
                // After any SPAN with a font-size has been seen, SIZE on later FONT tags is
                // ignored and sizes come from SPAN only.
                String newsize = spanFont? null :getAttribute(attr, "SIZE");
                // FONT always pushes face, color and size together, which is what lets /FONT pop
                // all three.
                faces.push(newface != null ? newface : (String)faces.peek());
                colors.push(
                        newcolor != null
                                ? Util.parseColor(newcolor,
                                        getDefaultTextColor())
                                : (Color)colors.peek());
                try {
                    // Relative sizes step in HTML size units from the current point size: at 16
                    // points (size 3), "+2" gives size 5, which is 24 points, and "-1" gives size
                    // 2, which is 12 points.
                    if (newsize != null && newsize.startsWith("+")) {
                        newsize =
                            String.valueOf(
                                    pointsToSize(
                                            ((Integer)sizes.peek()).intValue()) 
                                    + Integer.parseInt(newsize.substring(1)));
                    }
                    if (newsize != null && newsize.startsWith("-")) {
                        newsize =
                            String.valueOf(
                                    pointsToSize(
                                            ((Integer)sizes.peek()).intValue())
                                    + Integer.parseInt(newsize));
                    }
                    sizes.push(newsize != null ? new Integer(sizeToPoints(
                            Integer.parseInt(newsize))) : (Integer)sizes.peek());
                } catch (NumberFormatException e) {
                    // An unparsable size still pushes an entry so the matching /FONT pops a level
                    // that belongs to this tag.
                    sizes.push(sizes.peek());
                }
                continue;
            }
            if (tag == "/FONT") { // end Font
                // The bottom entries hold the defaults and are never popped, so extra closing tags
                // leave the defaults in force.
                if (faces.size() > 1) {
                    faces.pop();
                }
                if (colors.size() > 1) {
                    colors.pop();
                }
                if (sizes.size() > 1) {
                    sizes.pop();
                }
                continue;
            }

            if (tag.startsWith("SPAN ")) { // begin SPAN
                int size = ((Integer)sizes.peek()).intValue();
                String attr = token.substring("SPAN ".length());
                String style = getAttribute(attr, "STYLE");
                Matcher matcher = spanFontSize.matcher(style != null ? style : "");
                if (matcher.find()) {
                    try {
                        size = Integer.parseInt(matcher.group(1));
                        spanFont = true;
                    } catch (NumberFormatException e) {
                    }
                }

                // Pushed even without a usable font-size so /SPAN stays balanced. The value is
                // taken directly as points, with no HTML size conversion.
                sizes.push(new Integer(size));
                continue;
            }
            if (tag == "/SPAN") { // end SPAN
                if (sizes.size() > 1) {
                    sizes.pop();
                }
                continue;
            }

            if (tag == "BR") {
                rawText.append("\n");
                lineStart = true;
                continue;
            }
            if (tag == "P") {
                rawText.append("\n\n");
                lineStart = true;
                continue;
            }
        }

        // Closing offset, so run i spans locations i to i+1, one more entry than there are runs.
        attributeLocations.add(new Integer(lastTextPos)); 

        // Set the plain text first, then apply the collected attribute runs.
        textPane.setText(rawText.substring(0, lastTextPos));

        StyledDocument document = getDocument();
        for (int i = 0; i < attributes.size(); ++i) {
            int p = ((Integer)attributeLocations.get(i)).intValue();
            // replace is true, so each run gets exactly the collected set; attributes equal to the
            // defaults were left out above and fall back to the defaults.
            document.setCharacterAttributes(p,
                    ((Integer)attributeLocations.get(i + 1)).intValue() - p,
                    (AttributeSet)attributes.get(i),
                    true);
        }

        setEditMode(false);
        getText();
    }

    protected String getPopupMenuKey() {
        return "menu.context.text.actions";
    }

    /**
     * Characters from 0x80 up are written as numeric references, carriage returns are dropped, and
     * newlines become <br>.
     */
    private static String escape(String raw, boolean lastCharWasSpace) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < raw.length(); i++) {
            
            char c = raw.charAt(i);
            if (c < 0x80) {
                switch(c) {
                    case '&' :
                        result.append("&amp;");
                        break;
                    case '<' :
                        result.append("&lt;");
                        break;
                    case '>' :
                        result.append("&gt;");
                        break;
                    case '"' :
                        result.append("&quot;");
                        break;
                    case ' ' :
                    case '\u00a0' :
                        if (lastCharWasSpace) {
                            result.append("&nbsp;");
                        } else {
                            result.append(' ');
                        }
                        break;
                    case '\r' :
                        break;
                    case '\n' :
                        result.append("<br>");
                        break;
                    default :
                        result.append(c);
                        break;
                }
            } else {
                result.append("&#");
                result.append((int)c);
                result.append(";");
            }
            lastCharWasSpace = (c == ' ');
        }
        return result.toString();
    }

    /**
     * Renders the text style attributes for element’s entire contents.
     */
    public String getText(PublishContext context) {

        StyledDocument document = getDocument();
        StringBuffer result = new StringBuffer();
        // Carried across runs so the second of two adjacent spaces becomes &nbsp; even when they
        // sit in different runs: "a  b" is written as "a &nbsp;b".
        boolean lastCharWasSpace = false;
        for (int index = 0; index < document.getLength();) {
            javax.swing.text.Element element =
                document.getCharacterElement(index);
            AttributeSet attributes = element.getAttributes();

            HREF href = (HREF)attributes.getAttribute("TextElement.linkURL");
            if (href != null) {
                result.append("<a href=\"" + escape(href.getLinkString(context), false) + "\">");
            }

            Font font = document.getFont(attributes);

            boolean bold = (font.getStyle() & Font.BOLD) != 0;
            if (bold) {
                result.append("<b>");
            }

            boolean italic = (font.getStyle() & Font.ITALIC) != 0;
            if (italic) {
                result.append("<i>");
            }

            Boolean rawUnderline =
                (Boolean)attributes.getAttribute(StyleConstants.Underline);
            boolean underline =
                rawUnderline != null
                ? rawUnderline.booleanValue()
                : false;

            if (underline) {
                result.append("<u>");
            }

            Color foreground = document.getForeground(attributes);
            boolean foregroundSet = !foreground.equals(
                    getDefaultTextColor());

            String family = font.getFamily();
            boolean familySet = !family.equals(getDefaultTextFont().getFamily());

            int size = font.getSize();
            boolean sizeSet = size != getDefaultTextFont().getSize();

            if (foregroundSet || familySet || sizeSet) {
                result.append("<font");
                if (familySet) {
                    result.append(" face=\"" + escape(family, false) + "\"");
                }
                if (foregroundSet) {
                    result.append(" color=\"#" + Util.hexSix(foreground)
                            + "\"");
                }
                if (sizeSet) {
                    result.append( " size=\"" + pointsToSize(size) + "\"");
                }
                result.append(">");
            }

            FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);

            // Every run carries its exact point size here, while FONT SIZE above is rounded down
            // to the HTML scale (20 points gives size 4, that is 18 points); setText reads the
            // exact size back from this span.
            result.append("<span style=\"font-size:" + size + ";"
                    + "line-height:" + fm.getHeight() + "px;\">");

            try {
                int startOffset = element.getStartOffset();
                String text =
                    document.getText(startOffset,
                            element.getEndOffset() - startOffset);
                result.append(escape(text, lastCharWasSpace));
                lastCharWasSpace = text.charAt(text.length() - 1) == ' ';
            } catch (BadLocationException e) {
                Util.reportException(e);
            }
            result.append("</span>");

            if (foregroundSet || familySet || sizeSet) {
                result.append("</font>");
            }

            if (underline) {
                result.append("</u>");
            }

            if (italic) {
                result.append("</i>");
            }

            if (bold) {
                result.append("</b>");
            }

            if (href != null) {
                result.append("</a>");
            }

            index = element.getEndOffset();
        }

        return result.toString();
    }

    /**
     * Selects all the text of this element.
     */
    public void selectAll() {
        textPane.selectAll();
    }

    /**
     * Deselects all the text of this element.
     */
    public void selectNone() {
        textPane.select(0, 0);
    }

    /**
     * Sets the data from the source.
     * 
     * @param src Element source
     */
    public void setDataFrom(Element src) {
        super.setDataFrom(src);

        TextElement textSrc = (TextElement)src;
        // Must come before setText, which stores a color only where it differs from the current
        // default. src must be a TextElement.
        setDefaultTextColor (textSrc.getDefaultTextColor());
        setText(textSrc.getText(), textSrc.base);

        setBackground(textSrc.getPublishBackgroundColor());

        setPublishHorizontalAlignment(textSrc.getPublishHorizontalAlignment());
        setPublishVerticalAlignment  (textSrc.getPublishVerticalAlignment());
        Insets margin = textSrc.getMargin();
        setMargin(margin.top, margin.left, margin.bottom, margin.right);
        setEditMode(false);
    }

    public Rectangle2D getLayerBounds() {
        assert isValid() : "TextElement is not valid in getLayerBounds";
        // The one-element array lets the runnable hand the bounds back to this thread.
        final Rectangle2D[] result = new Rectangle2D[1];
        Util.invokeAndWait(new Runnable() {
            public void run() {
                result[0] = getElementBounds();
            }
        });

        return result[0];
    }

    public void render(Graphics2D g) {
        assert isDisplayable() : "cannot render TextElement without peers";
        validate();
        Rectangle bounds = getElementBounds();
        g.translate(bounds.x, bounds.y);
        print(g);
    }

    public Shape getShape() {
        validate();

        // The image is thrown away; what matters is what print collects into textShape. The field
        // is reset in finally, even on failure, so later painting does not collect into it.
        textShape = new GeneralPath();
        try {
            BufferedImage image =
                new BufferedImage(getWidth(), getHeight(),
                        BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            print(g);
            g.dispose();

            return textShape;
        } finally {
            textShape = null;
        }
    }


    public void publish(PublishContext context, PrintWriter out) {
        Insets margin = getMargin();
        if (!margin.equals(DEFAULT_MARGIN)) {
            out.print("<!--$text margin=\"" 
                    + margin.top + "," + margin.left + ","
                    + margin.bottom + "," + margin.right + "\"" + "$" + "-->");
        }
        if (getHtmlBefore() != null) {
            if (getHtmlBefore().length() > 0) {
                out.print("<!--$begin htmlBefore$-->");
                out.print(getHtmlBefore());
                out.print("<!--$end htmlBefore$-->");
            }
        }

        // The name block opens before htmlInside and closes after the text, so htmlBefore and
        // htmlAfter sit outside it.
        if (getName() != null) {
            out.print("<!--$name " + getName() + "$" + "-->");
        }

        if (getHtmlInside() != null && getHtmlInside().length() > 0) {
            out.print("<!--$begin htmlInside$-->");
            out.print(getHtmlInside());
            out.print("<!--$end htmlInside$-->");
        }

        // A blank result still leaves a marker, so an element with no text stays visible in the
        // output.
        String text = getText(context).trim();
        if (text.length() != 0) {
            out.print(text);
        } else {
            out.print("<!--$emptyText$-->");
        }
        if (getName() != null) {
            out.print("<!--$end name$-->");
        }
        if (getHtmlAfter() != null) {
            if (getHtmlAfter().length() > 0) {
                out.print("<!--$begin htmlAfter$-->");
                out.print(getHtmlAfter());
                out.print("<!--$end htmlAfter$-->");
            }
        }
    }
}
