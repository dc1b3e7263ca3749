package com.yahoo.sitebuilder.html;

import java.awt.Insets;

/**
 * An HTMLEmptyText is like regular text except that it never really
 * goes away.  Even when the text value is empty, it exists because
 * it can be edited.
 *
 */
class HTMLEmptyText extends HTMLText {
    /**
     * Constructs an HTMLEmptyText.
     *
     * @param anchorMargins Margins surrounding the text.
     * @param attributes State to use for the text.
     */
    public HTMLEmptyText(Insets anchorMargins, Attributes attributes) {
        super(anchorMargins, attributes);
    }


    /* (non-Javadoc)
     * @see com.yahoo.sitebuilder.html.HTMLObject#isEmpty()
     */
    public boolean isEmpty() {
        // Always non-empty, so HTMLContainer.add keeps it even with no text, leaving a place that
        // can still be edited.
        return false;
    }
}
