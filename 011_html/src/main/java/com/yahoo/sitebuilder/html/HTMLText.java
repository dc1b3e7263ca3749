package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.Color;
import java.awt.Insets;

/**
 * A run of HTML text. Its sizes come from a TextElement measured with dummy peers.
 */
class HTMLText extends HTMLObject {
    private StringBuffer text = new StringBuffer();
    private Color backgroundColor;
    private Insets margin;
    private int horizontalAlignment;
    private int verticalAlignment;
    private TextElement textElement;

    public HTMLText(Insets margin, Attributes attributes) {
        super(attributes);
        // The text starts with the attributes' opening code, and later append calls add to it.
        append(attributes.getOpeningCode());
        backgroundColor = attributes.getBackgroundColor();
        horizontalAlignment = attributes.getHorizontalAlignment();
        verticalAlignment = attributes.getVerticalAlignment();
        // Cloned so that later changes to the caller's Insets do not move this text.
        this.margin = (Insets) margin.clone();
    }

    public void append(String moreText) {
        text.append(moreText);
    }

    public String getText() {
        // Whitespace at both ends is trimmed, but the raw buffer is kept for isEmpty and
        // containsTrailingWhiteSpace.
        return text.toString().trim();
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public Insets getMargin() {
        return margin;
    }

    /**
     * Created with the text at that moment and kept until the next layout. Text appended in
     * between is not seen by measurements.
     */
    private TextElement getTextElement() {
        if (textElement == null) {
            textElement = new TextElement();
            textElement.setText(getText());
            Util.createDummyPeers(textElement);
        }
        return textElement;
    }

    protected synchronized int computeMinimumWidth() {
        // A trusted page reports width 0 here. The text is measured only on pages that are not
        // trusted.
        if (!getHTMLPage().isTrusted()) {
            return getTextElement().getMinimumElementWidth();
        } else {
            return 0;
        }
    }

    protected int computePreferredWidth(int availableWidth) {
        if (!getHTMLPage().isTrusted()) {
            return getTextElement().getPreferredElementWidth(availableWidth);
        } else {
            return 0;
        }
    }

    public void doLayout() {
        HTMLPage page = getHTMLPage();
        // Height is set only when there is no page or the page is not trusted. Otherwise the
        // current height is kept.
        if (page == null || !page.isTrusted()) {
            setHeight(getTextElement().getElementHeightForWidth(getWidth()));
            assert getHeight() > 0;
        }
        // The dummy peers are removed after every layout, even when no measurement was taken.
        Util.removeDummyPeers(getTextElement());
        textElement = null;
    }

    /**
     * Check if the contents of this element should be considered empty
     */
    public boolean isEmpty() {
        return isEmpty(text.toString());
    }

    /**
     * Determines whether the given chunk of HTML code should be considered
     * empty, i.e. whether it contains nothing but tags and white space.
     *
     * @param s the HTML code to be tested
     */
    public static boolean isEmpty(String s) {
        // Decoded first so that entities such as a non-breaking space become char 160 and count as
        // white space.
        s = Util.htmlDecode(s);

        // State 0 is outside a tag and state 1 is inside one, where every character is ignored.
        // "<b> </b>" is empty; "<b>x</b>" is not.
        int state = 0;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (state == 1) {
                // open tag state
                if (c == '>') {
                    state = 0;
                    continue;
                }
            } else if (state == 0) {
                // we're not in a tag
                if (c == '<') {
                    state = 1;
                    continue;
                } else if (c == ' ' || c == '\n'
                        || c == '\t' || c == '\r'
                        || c == 160 /* nbsp */) {
                    continue;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Check if the contents of this element end with white space (text within tags is ignored)
     */
    public boolean containsTrailingWhiteSpace() {
        // The result reflects the last character outside any tag. "hi <br>" and "hi<b> </b>" give
        // true, and "hi<br>" gives false.
        String s = Util.htmlDecode(text.toString());
        boolean trailingWhiteSpace = false;
        int state = 0;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (state == 1) {
                // open tag state
                if (c == '>') {
                    state = 0;
                }
            } else if (state == 0) {
                // we're not in a tag
                if (c == '<') {
                    state = 1;
                } else if (c != ' ' && c != '\n'
                        && c != '\t' && c != '\r'
                        && c != 160 /* nbsp */) {
                    trailingWhiteSpace = false;
                } else {
                    trailingWhiteSpace = true;
                }
            }
        }
        return trailingWhiteSpace;
    }

    public String toString() {
        StringBuffer result = new StringBuffer(getClass().getName());
        result.append("[x=");
        result.append(getX());
        result.append(", y=");
        result.append(getY());
        result.append(", width=");
        result.append(getWidth());
        result.append(", height=");
        result.append(getHeight());
        result.append(", text=\"");
        result.append(getText());
        result.append("\", background=");
        result.append(getBackgroundColor());
        result.append("]");
        return result.toString();
    }
}
