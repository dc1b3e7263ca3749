package com.yahoo.sitebuilder;

/**
 * An element that can be highlighted.
 */
public interface Highlightable {
    boolean isHighlighted();
    void setHighlighted(boolean highlight);
}
