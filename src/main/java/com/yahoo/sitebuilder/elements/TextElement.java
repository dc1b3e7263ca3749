package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.graphics.Layers;
import com.yahoo.sitebuilder.graphics.ShapeLayer;
import com.yahoo.sitebuilder.graphics.TransformLayer;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.AssetHREF;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.ParagraphView;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;

import obnotor.ui.JSpellDialog;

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
    implements Linkable, ShapeLayer, TextAttributeSupport {

    /**
     * Element name of a list bullet, a run of the one character \ue000 at the start of a
     * paragraph.
     */
    static final String BULLET = "TextElement.bullet";

    /**
     * Character attribute of a bullet holding its ListStyle.
     */
    static final String LIST_STYLE_ATTRIBUTE = "TextElement.listStyle";

    /**
     * Left margin in pixels added or removed by one indentation step.
     */
    private static final int INDENT = 40;

    /**
     * HTML list types of the ListStyle types 0 to 7; 0 to 2 are unordered, 3 to 7 ordered.
     */
    private static final String[] LIST_TYPES = { "disc", "circle", "square", "1", "I", "i", "A", "a" };

    /**
     * Read back from the style a list is published with.
     */
    private static final Pattern listMargin =
        Pattern.compile("margin:\\s*(\\d+)px\\s+(\\d+)px\\s+(\\d+)px\\s+(\\d+)px");
    private static final Pattern listImage = Pattern.compile("list-style-image:\\s*url\\(([^)]*)\\)");

    /**
     * Kept so setDataFrom can resolve relative links against the same base.
     */
    private URL base;

    /**
     * Whether the text is published as an image, into imagePath, for the page imagePage.
     */
    private boolean renderedAsImage;
    private File imagePath;
    private PageAsset imagePage;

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
                textUpdated();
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
     * Returns the link of the whole text (of the selection in edit mode), or null unless all of
     * it carries the same link.
     */
    public Link getLink() {
        boolean editMode = selectAllUnlessEditing();
        Link result = getSelectionLink();
        restoreSelection(editMode);
        return result;
    }

    /**
     * Links the whole text to the link; null removes every link.
     */
    public void setLink(Link link) {
        StyledDocument document = getDocument();
        for (int i = 0; i < document.getLength();) {
            javax.swing.text.Element run = document.getCharacterElement(i);
            MutableAttributeSet attributes = new SimpleAttributeSet(run.getAttributes());
            if (link != null) {
                attributes.addAttribute(LINK_ATTRIBUTE, link);
            } else {
                attributes.removeAttribute(LINK_ATTRIBUTE);
            }
            int end = Math.min(run.getEndOffset(), document.getLength());
            document.setCharacterAttributes(i, end - i, attributes, true);
            i = end;
        }
    }

    /**
     * Returns the area of each linked run, in element coordinates, with its link.
     */
    public Map<Rectangle, Link> getLinkMap() {
        Map<Rectangle, Link> result = new HashMap<Rectangle, Link>();
        StyledDocument document = getDocument();
        try {
            for (int i = 0; i < document.getLength();) {
                javax.swing.text.Element run = document.getCharacterElement(i);
                Link link = (Link)run.getAttributes().getAttribute(LINK_ATTRIBUTE);
                if (link != null) {
                    Rectangle area = textPane.modelToView2D(i).getBounds().union(
                            textPane.modelToView2D(Math.min(run.getEndOffset(), document.getLength())).getBounds());
                    area.translate(textPane.getX(), textPane.getY());
                    result.put(area, link);
                }
                i = run.getEndOffset();
            }
        } catch (BadLocationException e) {
            Util.reportException(e);
        }
        return result;
    }

    public boolean supportsTextAttributes() {
        return true;
    }

    public boolean isAlignable() {
        return true;
    }

    /**
     * Selects the whole text unless the element is in edit mode, where the user's selection
     * counts. Returns the edit mode for restoreSelection.
     */
    private boolean selectAllUnlessEditing() {
        boolean editMode = isEditMode();
        if (!editMode) {
            selectAll();
        }
        return editMode;
    }

    private void restoreSelection(boolean editMode) {
        if (!editMode) {
            selectNone();
        }
    }

    /**
     * Sets a character attribute on the whole text, or on the selection in edit mode.
     */
    private void setTextAttribute(Object name, Object value) {
        boolean editMode = isEditMode();
        if (!editMode) {
            setEditMode(true);
            selectAll();
        }
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        attributes.addAttribute(name, value);
        setCharacterAttributes(textPane, attributes, false);
        if (!editMode) {
            setEditMode(false);
            selectNone();
        }
    }

    /**
     * Sets character attributes on the selected text, if any text is selected,
     * and adds them to the input attributes of the editor kit so that newly
     * typed text gets them too.
     * @param editor the text pane whose text is modified
     * @param attr the character attributes
     * @param replace if true, the current attributes are replaced rather than added to
     */
    public void setCharacterAttributes(JEditorPane editor, AttributeSet attr, boolean replace) {
        int p0 = editor.getSelectionStart();
        int p1 = editor.getSelectionEnd();
        // With an empty selection, only the input attributes change, so the style applies to text
        // typed next.
        if (p0 != p1) {
            StyledDocument doc = (StyledDocument) editor.getDocument();
            doc.setCharacterAttributes(p0, p1 - p0, attr, replace);
        }
        StyledEditorKit k = (StyledEditorKit) editor.getEditorKit();
        MutableAttributeSet inputAttributes = k.getInputAttributes();
        // Replace clears every input attribute before the new ones are added.
        if (replace)
            inputAttributes.removeAttributes(inputAttributes);
        inputAttributes.addAttributes(attr);
    }

    /**
     * Whether the whole text, or the selection in edit mode, is bold.
     */
    public boolean isBold() {
        boolean editMode = selectAllUnlessEditing();
        boolean result = getSelectionBold();
        restoreSelection(editMode);
        return result;
    }

    public void setBold(boolean bold) {
        setTextAttribute(StyleConstants.Bold, Boolean.valueOf(bold));
    }

    public boolean isItalic() {
        boolean editMode = selectAllUnlessEditing();
        boolean result = getSelectionItalic();
        restoreSelection(editMode);
        return result;
    }

    public void setItalic(boolean italic) {
        setTextAttribute(StyleConstants.Italic, Boolean.valueOf(italic));
    }

    public boolean isUnderline() {
        boolean editMode = selectAllUnlessEditing();
        boolean result = getSelectionUnderline();
        restoreSelection(editMode);
        return result;
    }

    public void setUnderline(boolean underline) {
        setTextAttribute(StyleConstants.Underline, Boolean.valueOf(underline));
    }

    /**
     * Returns the font family of the text, null when it is mixed.
     */
    public String getFontFamily() {
        boolean editMode = selectAllUnlessEditing();
        String result = getSelectionFontFamily();
        restoreSelection(editMode);
        return result;
    }

    public void setFontFamily(String fontFamily) {
        setTextAttribute(StyleConstants.FontFamily, fontFamily);
    }

    /**
     * Returns the point size of the text, -1 when it is mixed.
     */
    public int getFontSize() {
        boolean editMode = selectAllUnlessEditing();
        int result = getSelectionFontSize();
        restoreSelection(editMode);
        return result;
    }

    public void setFontSize(int fontSize) {
        setTextAttribute(StyleConstants.FontSize, Integer.valueOf(fontSize));
    }

    /**
     * Returns the colour of the text, the default text colour when it is mixed.
     */
    public Color getFontColor() {
        boolean editMode = selectAllUnlessEditing();
        Color result = getSelectionForeground();
        restoreSelection(editMode);
        return result;
    }

    public void setFontColor(Color fontColor) {
        setTextAttribute(StyleConstants.Foreground, fontColor);
    }

    /**
     * Gives each paragraph of the selection (of the whole text outside edit mode) the list style.
     */
    public void setListStyle(ListStyle listStyle) {
        changeLists(listStyle, 0);
    }

    /**
     * Indents the paragraphs of the selection by one step; a paragraph outside a list gets an
     * invisible bullet.
     */
    public void increaseIndentation() {
        changeLists(null, INDENT);
    }

    /**
     * Outdents the paragraphs of the selection by one step; a paragraph whose list margin is used
     * up loses its bullet.
     */
    public void decreaseIndentation() {
        changeLists(null, -INDENT);
    }

    /**
     * Gives each paragraph of the selection (of the whole text outside edit mode) the list style
     * or, with a null style, moves the left margin of its list by indent.
     */
    private void changeLists(ListStyle listStyle, int indent) {
        StyledDocument document = getDocument();
        javax.swing.text.Element root = document.getDefaultRootElement();
        int first = isEditMode() ? root.getElementIndex(textPane.getSelectionStart()) : 0;
        int last = isEditMode() ? root.getElementIndex(textPane.getSelectionEnd()) : root.getElementCount() - 1;
        try {
            for (int i = first; i <= last; i++) {
                javax.swing.text.Element paragraph = root.getElement(i);
                ListStyle old = getListStyle(paragraph);
                ListStyle style = listStyle;
                if (style == null) {
                    Insets margin = (old != null) ? old.getMargin() : new Insets(0, 0, 0, 0);
                    margin.left += indent;
                    if (margin.left > 0) {
                        style = (old != null) ? new ListStyle(old.getType(), old.getBullet(), margin) : new ListStyle(9, margin);
                    }
                }
                SimpleAttributeSet attributes = new SimpleAttributeSet();
                if (old != null && style == null) {
                    document.remove(paragraph.getStartOffset(), 1);
                } else if (old != null) {
                    attributes.addAttribute(LIST_STYLE_ATTRIBUTE, style);
                    document.setCharacterAttributes(paragraph.getStartOffset(), 1, attributes, false);
                } else if (style != null) {
                    // The bullet takes the font and colour of the paragraph's first character.
                    attributes.addAttributes(paragraph.getElement(0).getAttributes());
                    attributes.addAttribute(AbstractDocument.ElementNameAttribute, BULLET);
                    attributes.addAttribute(LIST_STYLE_ATTRIBUTE, style);
                    document.insertString(paragraph.getStartOffset(), "\ue000", attributes);
                }
            }
        } catch (BadLocationException e) {
            Util.reportException(e);
        }
    }

    /**
     * Returns the list style of a paragraph, null if it does not start with a bullet.
     */
    static ListStyle getListStyle(javax.swing.text.Element paragraph) {
        javax.swing.text.Element first = paragraph.getElement(0);
        return BULLET.equals(first.getName()) ? (ListStyle)first.getAttributes().getAttribute(LIST_STYLE_ATTRIBUTE) : null;
    }

    /**
     * Runs the text pane's action of the given name, e.g. DefaultEditorKit.backwardAction.
     */
    public void executeAction(String actionName) {
        textPane.getActionMap().get(actionName).actionPerformed(
                new ActionEvent(textPane, ActionEvent.ACTION_PERFORMED, actionName));
    }

    /**
     * Turns the checking of the spelling while typing on or off for this text.
     */
    public void setAutoSpellCheck(boolean autoSpellCheck) {
        if (autoSpellCheck) {
            JSpellDialog.enableAutoCheck(textPane);
        } else {
            JSpellDialog.disableAutoCheck(textPane);
        }
    }

    /**
     * Text shown on screen is checked while it is edited when the auto spell check preference is
     * on.
     */
    public void setEditMode(boolean editMode) {
        boolean changed = (editMode != isEditMode());
        super.setEditMode(editMode);
        if (changed && isShowing() && Preferences.getBoolean(Preferences.KEY_ENABLE_AUTO_SPELLCHECK)) {
            setAutoSpellCheck(editMode);
        }
    }

    /**
     * Called after every change of the text.
     */
    protected void textUpdated() {
    }

    public boolean isRenderedAsImage() {
        return renderedAsImage;
    }

    /**
     * Sets whether the text is published as an image, drawn by the graphics layers, so that
     * it shows in its own fonts on every browser.
     */
    public void setRenderedAsImage(boolean renderedAsImage) {
        this.renderedAsImage = renderedAsImage;
    }

    /**
     * Sets the image file the text was published as on the given page.
     */
    public void setImagePath(File image, PageAsset page) {
        imagePath = image;
        imagePage = page;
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
        Stack lists = new Stack();
        String href = null;
        String target = null;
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
                                    "TextElement.linkURL", new Link(link, target));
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
                target = getAttribute(attr, "TARGET");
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

            if (tag == "UL" || tag.startsWith("UL ") || tag == "OL" || tag.startsWith("OL ")) {
                lists.push(parseListStyle(tag.startsWith("OL"), token.substring(2)));
                if (!lineStart) {
                    rawText.append("\n");
                    lineStart = true;
                }
                continue;
            }
            if (tag == "/UL" || tag == "/OL") {
                if (!lists.isEmpty()) {
                    lists.pop();
                }
                if (!lineStart) {
                    rawText.append("\n");
                    lineStart = true;
                }
                continue;
            }
            if (tag == "LI" || tag.startsWith("LI ")) {
                // Each item starts a line with a bullet of the enclosing list.
                if (!lineStart) {
                    rawText.append("\n");
                }
                SimpleAttributeSet bullet = new SimpleAttributeSet();
                bullet.addAttribute(AbstractDocument.ElementNameAttribute, BULLET);
                bullet.addAttribute(LIST_STYLE_ATTRIBUTE, lists.isEmpty() ? new ListStyle(0) : lists.peek());
                attributeLocations.add(new Integer(rawText.length()));
                attributes.add(bullet);
                rawText.append('\ue000');
                lastTextPos = rawText.length();
                lineStart = true;
                sawWhiteSpace = false;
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
        // Bulleted paragraphs of one list style are written as the items of one list; runs are
        // cut at paragraph ends so that no item runs into the text after its list.
        ListStyle openList = null;
        for (int index = 0; index < document.getLength();) {
            javax.swing.text.Element paragraph = document.getParagraphElement(index);
            if (index == paragraph.getStartOffset()) {
                ListStyle listStyle = getListStyle(paragraph);
                if (openList != null && !openList.equals(listStyle)) {
                    result.append(openList.isOrdered() ? "</ol>" : "</ul>");
                    openList = null;
                }
                if (listStyle != null) {
                    if (openList == null) {
                        result.append(getListTag(listStyle, context));
                        openList = listStyle;
                    }
                    result.append("<li>");
                    index++;
                    continue;
                }
            }
            javax.swing.text.Element element =
                document.getCharacterElement(index);
            AttributeSet attributes = element.getAttributes();

            Link link = (Link)attributes.getAttribute("TextElement.linkURL");
            if (link != null) {
                result.append("<a href=\"" + escape(link.getHREF().getLinkString(context), false) + "\""
                        + (link.getTarget() != null ? " target=\"" + escape(link.getTarget(), false) + "\"" : "") + ">");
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

            int endOffset = Math.min(Math.min(element.getEndOffset(), paragraph.getEndOffset()), document.getLength());
            try {
                String text =
                    document.getText(index, endOffset - index);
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

            if (link != null) {
                result.append("</a>");
            }

            index = endOffset;
        }
        if (openList != null) {
            result.append(openList.isOrdered() ? "</ol>" : "</ul>");
        }

        return result.toString();
    }

    /**
     * Returns the tag opening a list of the given style; the style carries the margins, an image
     * bullet or an invisible one.
     */
    private static String getListTag(ListStyle listStyle, PublishContext context) {
        int type = listStyle.getType();
        Insets margin = listStyle.getMargin();
        String style = "margin:" + margin.top + "px " + margin.right + "px " + margin.bottom + "px " + margin.left + "px;padding:0px";
        if (type == 8) {
            style += ";list-style-image:url(" + listStyle.getBullet().getHREF().getLinkString(context) + ")";
        } else if (type == 9) {
            style += ";list-style-type:none";
        }
        return (listStyle.isOrdered() ? "<ol" : "<ul") + (type < LIST_TYPES.length ? " type=\"" + LIST_TYPES[type] + "\"" : "")
                + " style=\"" + style + "\">";
    }

    /**
     * Reads the list style of a UL or OL tag written by getListTag.
     */
    private ListStyle parseListStyle(boolean ordered, String attr) {
        int type = Arrays.asList(LIST_TYPES).indexOf(getAttribute(attr, "TYPE"));
        String style = getAttribute(attr, "STYLE");
        style = (style != null) ? style : "";
        Matcher matcher = listMargin.matcher(style);
        Insets margin = matcher.find() ? new Insets(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(4)),
                Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(2))) : null;
        matcher = listImage.matcher(style);
        if (matcher.find()) {
            HREF href = Importer.createHREF(base, matcher.group(1));
            if (href instanceof AssetHREF && ((AssetHREF)href).getAsset() instanceof ImageAsset) {
                return new ListStyle((ImageAsset)((AssetHREF)href).getAsset(), margin);
            }
        }
        if (style.indexOf("list-style-type:none") != -1) {
            return new ListStyle(9, margin);
        }
        if (ordered) {
            return new ListStyle(type >= 3 ? type : 3, margin);
        }
        return new ListStyle(type >= 0 && type < 3 ? type : 0, margin);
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
        renderedAsImage = textSrc.renderedAsImage;
        setImagePath(textSrc.imagePath, textSrc.imagePage);
        setEditMode(false);
    }

    /**
     * Adds the images of image bullets and the image the text is published as.
     */
    public Asset[] getDependencies(PublishContext context) {
        Set<Asset> result = new HashSet<Asset>(Arrays.asList(super.getDependencies(context)));
        javax.swing.text.Element root = getDocument().getDefaultRootElement();
        for (int i = 0; i < root.getElementCount(); i++) {
            ListStyle listStyle = getListStyle(root.getElement(i));
            if (listStyle != null && listStyle.getBullet() != null) {
                result.add(listStyle.getBullet());
            }
        }
        if (renderedAsImage && imagePath != null && context.getSite().getRelativePathAsset(imagePath) != null) {
            result.add(context.getSite().getRelativePathAsset(imagePath));
        }
        return result.toArray(new Asset[result.size()]);
    }

    /**
     * Draws the element into its image file, which is created in the site's image folder the
     * first time and when the element has been copied to another page.
     */
    private ImageAsset renderImage(PublishContext context) throws IOException {
        Site site = context.getSite();
        if (imagePath == null || (imagePage != context.getCurrentPageAsset() && !context.isPreview())) {
            File folder = new File(site.getLocalPath(), Site.IMAGE_PATH.substring(1).replace('/', File.separatorChar));
            folder.mkdirs();
            setImagePath(File.createTempFile("text", ".png", folder), context.getCurrentPageAsset());
        }
        // The layers draw the element at its place on the page, so it is moved to the origin.
        final TransformLayer layer = new TransformLayer(AffineTransform.getTranslateInstance(-getElementX(), -getElementY()));
        layer.add(this);
        final IOException[] failure = new IOException[1];
        Util.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    Layers.render8BitPNG(layer, imagePath);
                } catch (IOException e) {
                    failure[0] = e;
                }
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        if (site.getRelativePathAsset(imagePath) == null) {
            site.addAsset(imagePath);
        }
        return (ImageAsset)site.getRelativePathAsset(imagePath);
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


    public void publish(PublishContext context, PrintWriter out) throws PublishException {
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
        if (text.length() != 0 && renderedAsImage) {
            // The text stays in a marker for reopening the page; browsers show the image.
            ImageAsset image;
            try {
                image = renderImage(context);
            } catch (IOException e) {
                throw new PublishException(e);
            }
            Rectangle bounds = getElementBounds();
            out.print("<!--$imageText " + text + "$" + "-->");
            out.print("<!--$imageTextFile " + image.getAssetID() + "$" + "-->");
            out.print("<!--$begin exclude$--><img src=\"" + image.getHREF().getLinkString(context) + "\" width=\""
                    + bounds.width + "\" height=\"" + bounds.height + "\" border=\"0\" alt=\""
                    + Util.htmlEncode(textPane.getText().replace('\ue000', ' ').trim()) + "\"><!--$end exclude$-->");
        } else if (text.length() != 0) {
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

    /**
     * The style of a list: its type (0 disc, 1 circle, 2 square, 3 to 7 numbered 1, I, i, A and
     * a, 8 image, 9 invisible), its margins and, for type 8, the bullet image. It is kept by each
     * bullet of the list.
     */
    public static class ListStyle {
        private final int type;
        private final ImageAsset bullet;
        private final Insets margin;

        public ListStyle(int type) {
            this(type, null);
        }

        /**
         * A null margin gives the default, 40 pixels on the left.
         */
        public ListStyle(int type, Insets margin) {
            this(type, null, margin);
        }

        public ListStyle(ImageAsset bullet) {
            this(bullet, null);
        }

        public ListStyle(ImageAsset bullet, Insets margin) {
            this(8, bullet, margin);
        }

        private ListStyle(int type, ImageAsset bullet, Insets margin) {
            this.type = type;
            this.bullet = bullet;
            this.margin = (margin != null) ? (Insets)margin.clone() : new Insets(0, INDENT, 0, 0);
        }

        public int getType() {
            return type;
        }

        public ImageAsset getBullet() {
            return bullet;
        }

        public Insets getMargin() {
            return (Insets)margin.clone();
        }

        boolean isOrdered() {
            return type >= 3 && type <= 7;
        }

        public boolean equals(Object o) {
            if (!(o instanceof ListStyle)) {
                return false;
            }
            ListStyle style = (ListStyle)o;
            return type == style.type && margin.equals(style.margin)
                    && (bullet == null ? style.bullet == null : bullet.equals(style.bullet));
        }

        public int hashCode() {
            return type ^ margin.hashCode() ^ (bullet == null ? 0 : bullet.hashCode());
        }
    }

    /**
     * Paragraph view giving a list paragraph the margins of its list, with the first line moved
     * back over the left margin, where the bullet stands. The top and bottom margins go before
     * and after the whole list.
     */
    static class ListParagraphView extends ParagraphView {
        ListParagraphView(javax.swing.text.Element element) {
            super(element);
        }

        protected void setPropertiesFromAttributes() {
            super.setPropertiesFromAttributes();
            javax.swing.text.Element paragraph = getElement();
            ListStyle style = getListStyle(paragraph);
            if (style != null) {
                javax.swing.text.Element root = paragraph.getParentElement();
                int index = root.getElementIndex(paragraph.getStartOffset());
                boolean first = index == 0 || !style.equals(getListStyle(root.getElement(index - 1)));
                boolean last = index == root.getElementCount() - 1 || !style.equals(getListStyle(root.getElement(index + 1)));
                Insets margin = style.getMargin();
                setInsets((short)(getTopInset() + (first ? margin.top : 0)), (short)(getLeftInset() + margin.left),
                        (short)(getBottomInset() + (last ? margin.bottom : 0)), (short)(getRightInset() + margin.right));
                firstLineIndent = -margin.left;
            }
        }
    }

    /**
     * View of a bullet: the marker of its list style, right-aligned in the left margin of the
     * list. Numbers count the paragraphs of the same list before it.
     */
    static class BulletView extends View {
        BulletView(javax.swing.text.Element element) {
            super(element);
        }

        private ListStyle getListStyle() {
            return (ListStyle)getAttributes().getAttribute(LIST_STYLE_ATTRIBUTE);
        }

        private Font getFont() {
            return ((StyledDocument)getDocument()).getFont(getAttributes());
        }

        public float getPreferredSpan(int axis) {
            return (axis == X_AXIS) ? getListStyle().getMargin().left
                    : Toolkit.getDefaultToolkit().getFontMetrics(getFont()).getHeight();
        }

        public float getAlignment(int axis) {
            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(getFont());
            return (axis == Y_AXIS) ? (float)metrics.getAscent() / metrics.getHeight() : 0;
        }

        public void paint(Graphics g, Shape allocation) {
            Rectangle a = allocation.getBounds();
            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(getFont());
            int baseline = a.y + metrics.getAscent();
            int size = Math.max(4, metrics.getAscent() / 3);
            int x = a.x + a.width - 2 * size;
            int y = baseline - metrics.getAscent() / 3 - size / 2;
            int type = getListStyle().getType();
            g.setColor(((StyledDocument)getDocument()).getForeground(getAttributes()));
            if (type == 0) {
                g.fillOval(x, y, size, size);
            } else if (type == 1) {
                g.drawOval(x, y, size - 1, size - 1);
            } else if (type == 2) {
                g.fillRect(x, y, size, size);
            } else if (type == 8) {
                try {
                    Image image = getListStyle().getBullet().getImage();
                    g.drawImage(image, Math.max(a.x, x + size - image.getWidth(null)),
                            y + size / 2 - image.getHeight(null) / 2, null);
                } catch (IOException e) {
                    // an unreadable bullet image leaves the item without a marker
                }
            } else if (type != 9) {
                String number = formatNumber(getNumber(), type) + ".";
                g.setFont(getFont());
                g.drawString(number, a.x + a.width - size - metrics.stringWidth(number), baseline);
            }
        }

        private int getNumber() {
            javax.swing.text.Element root = getElement().getParentElement().getParentElement();
            int number = 1;
            for (int i = root.getElementIndex(getStartOffset()) - 1;
                    i >= 0 && getListStyle().equals(TextElement.getListStyle(root.getElement(i))); i--) {
                number++;
            }
            return number;
        }

        public Shape modelToView(int pos, Shape a, Position.Bias b) {
            Rectangle result = a.getBounds();
            if (pos > getStartOffset()) {
                result.x += result.width;
            }
            result.width = 0;
            return result;
        }

        public int viewToModel(float x, float y, Shape a, Position.Bias[] biasReturn) {
            Rectangle bounds = a.getBounds();
            biasReturn[0] = Position.Bias.Forward;
            return (x < bounds.x + bounds.width / 2) ? getStartOffset() : getEndOffset();
        }
    }

    /**
     * Writes a list number in the numbering of the list type: 3 decimal, 4 and 5 upper and lower
     * case roman, 6 and 7 upper and lower case letters.
     */
    static String formatNumber(int number, int type) {
        if (type == 3) {
            return String.valueOf(number);
        }
        StringBuffer result = new StringBuffer();
        if (type == 4 || type == 5) {
            int[] values = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
            String[] digits = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
            for (int i = 0; i < values.length; i++) {
                for (; number >= values[i]; number -= values[i]) {
                    result.append(digits[i]);
                }
            }
        } else {
            for (; number > 0; number = (number - 1) / 26) {
                result.insert(0, (char)('A' + (number - 1) % 26));
            }
        }
        return (type % 2 == 1) ? result.toString().toLowerCase() : result.toString();
    }
}
