/*
 * Collects the markup of one piece of text, starting with the opening code from its attributes,
 * along with its colour, alignments and margin. When the page isn't trusted, its widths and height
 * are measured by a TextElement built from the trimmed text. For a trusted page both widths are 0,
 * and doLayout leaves the height alone; it also does so inside a table marked preserve. The static
 * isEmpty and containsTrailingWhiteSpace scan the text while skipping tags.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.site.ImageAsset;

import java.awt.Color;
import java.awt.Insets;

class HTMLText extends HTMLObject {

    private TextElement textElement;

    /**
     * Raw markup as appended, tags included; getText returns it trimmed.
     */
    private StringBuffer text = new StringBuffer();

    private Color backgroundColor;

    private Insets margin;

    private int horizontalAlignment;

    private int verticalAlignment;

    private boolean placeholder;

    private boolean renderedAsImage;

    private ImageAsset imageAsset;

    public HTMLText(Insets margin, Attributes attributes) {
        super(attributes);
        append(attributes.getOpeningCode());
        this.backgroundColor = attributes.getBackgroundColor();
        this.horizontalAlignment = attributes.getHorizontalAlignment();
        this.verticalAlignment = attributes.getVerticalAlignment();
        // The margin is cloned so that later changes to the caller's Insets don't reach this
        // object.
        this.margin = (Insets)margin.clone();
    }

    public void append(String string) {
        text.append(string);
    }

    public String getText() {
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

    public boolean isPlaceholder() {
        return placeholder;
    }

    public boolean isRenderedAsImage() {
        return renderedAsImage;
    }

    void setRenderedAsImage(boolean renderedAsImage) {
        this.renderedAsImage = renderedAsImage;
    }
    
    public ImageAsset getImageAsset() {
        return imageAsset;
    }

    public void setImageAsset(ImageAsset imageAsset) {
        this.imageAsset = imageAsset;
    }

    private TextElement getTextElement() {
        // The element is created once from the text at that moment; text appended afterwards
        // doesn't reach it.
        if (textElement == null) {
            textElement = new TextElement();
            textElement.setText(getText());
        }
        // Dummy peers are added on every call and removed at the end of doLayout.
        Util.createDummyPeers(textElement);
        return textElement;
    }

    @Override
    protected synchronized int computeMinimumWidth() {
        if (!getHTMLPage().isTrusted()) {
            return getTextElement().getMinimumElementWidth();
        } else {
            return 0;
        }
    }

    @Override
    protected int computePreferredWidth(int available) {
        if (!getHTMLPage().isTrusted()) {
            return getTextElement().getPreferredElementWidth(available);
        } else {
            return 0;
        }
    }
    
    @Override
    public void doLayout() {
    	
        HTMLPage page = getHTMLPage();
        // A missing page counts as untrusted here; the height is measured for the current width.
        if (((page == null) || !page.isTrusted()) && !inPreservedTable()) {
            setHeight(getTextElement().getElementHeightForWidth(getWidth()));
            assert (getHeight() > 0);
        }
        // Runs whichever branch was taken, so the peers added by the getTextElement calls are
        // removed.
        Util.removeDummyPeers(getTextElement());
    }

    public boolean inPreservedTable() {
        HTMLContainer container = getParent();
        // Walks up the parents until it reaches a table whose preserve flag is set; any other
        // container, including a table without the flag, is passed over.
        while ((container != null)
                && (!(container instanceof HTMLTable) || !((HTMLTable) container).preserve())) {
            container = container.getParent();
        }
        return container != null;
    }

    @Override
    public boolean isEmpty() {
        return isEmpty(text.toString());
    }

    /**
     * Whitespace-only test that skips everything from '<' to '>'. Space, tab, CR, LF and U+00A0
     * count as empty. Entities are not decoded here, so "&nbsp;" counts as content. An empty
     * string is empty.
     */
    public static boolean isEmpty(String s) {
        // State 0 reads content and state 1 is inside a tag. Example: "<b> </b>" is empty, while
        // "<br>x" isn't.
        int state = 0;
        for (int i = 0, length = s.length(); i < length; i++) {
            char c = s.charAt(i);
            if (state == 1) {
                if (c == '>') {
                    state = 0;
                }
            } else if (state == 0) {
                if (c == '<') {
                    state = 1;
                }
                else if ((c != ' ') && (c != '\n') && (c != '\t') 
                    && (c != '\r') && (c != 0xA0)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    public boolean containsTrailingWhiteSpace() {
        String s = text.toString();
        // The text is run through Util.htmlDecode before the scan, unlike in the static isEmpty.
        s = Util.htmlDecode(s);
        // The result tracks whether the last character outside tags is whitespace, and tags don't
        // change it. Example: "a <b>" gives true, "a" gives false and empty text gives false.
        boolean result = false;
        int state = 0;
        for (int i = 0, length = s.length(); i < length; i++) {
            char c = s.charAt(i);
            if (state == 1) {
                if (c == '>') {
                    state = 0;
                }
            } else if (state == 0) {
                if (c == '<') {
                    state = 1;
                }
                else if ((c != ' ') && c != '\n' && c != '\t' 
                    && c != '\r' && c != 0xA0) {
                    result = false;
                } else {
                    result = true;
                }
            }
        }
        
        return result;
    }

    @Override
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
