/*
 * Lays out a table row's cells left to right and wraps to a new line when a cell's minimum width
 * exceeds the space left. It shifts the content for center or right alignment. Margins and
 * alignment come from a clone of the constructor's Attributes.
 */
package com.yahoo.sitebuilder.html;

import java.awt.Insets;

/**
 * An HTML row, i.e. a TR and all of its TDs.
 */
class HTMLRow extends HTMLContainer {
    private Attributes attributes;

    public HTMLRow(Attributes atts) {
        super(atts);
        attributes = (Attributes)atts.clone();
    }


    public void doLayout() {
        int currentLineHeight = 0;
        Insets margins = getMargins();
        HTMLContainer parent = getParent();
        if (parent != null) {
            // The first row in a parent drops its top margin and the last row drops its bottom
            // margin.
            if (parent.getChild(0) == this) margins.top = 0;
            if (parent.getChild(parent.getChildCount()-1) == this) margins.bottom = 0;
        }
        int currentX = margins.left;
        int currentY = margins.top;
        int originalMaxWidth = getWidth() - margins.left - margins.right;
        int maxWidth = originalMaxWidth;
        int alignment = attributes.getHorizontalAlignment();
        // alignment 2 keeps the row at the left, 0 centers it, anything else pushes it right
        if (alignment != 2) {
            // The preferred width includes both margins, so they are removed before comparing;
            // e.g. inner width 400, content 300 and alignment 0 start at margins.left + 50.
            int contentWidth = getPreferredWidth(maxWidth) - margins.left - margins.right;
            if (maxWidth > contentWidth) { // if we've got some extra room
                currentX = margins.left +
                    (maxWidth - contentWidth) /
                    ((alignment == 0) ? 2 : 1);
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            HTMLObject child = getChild(i);
            // A wrapped line restarts at the left margin, below the tallest child of the previous
            // line, with the full inner width again.
            if (child.getMinimumWidth() > maxWidth) { // wrap to next line
                currentX = margins.left;
                currentY += currentLineHeight;
                currentLineHeight = 0;
                maxWidth = originalMaxWidth;
            }
            // Clamped to the remaining width and to zero once earlier children have used up
            // maxWidth.
            int childWidth = Math.max(0, Math.min(child.getPreferredWidth(maxWidth), maxWidth));
            child.position(currentX, currentY, childWidth);
            currentLineHeight = Math.max(currentLineHeight, child.getHeight());

            maxWidth -= childWidth;
            currentX += childWidth;
        }
        setHeight(currentY + currentLineHeight + margins.bottom);
    }


    /**
     * Only the widest child counts because children can wrap onto separate lines; the preferred
     * width below sums them side by side.
     */
    protected int computeMinimumWidth() {
        int result = 0;
        for (int i = 0; i < getChildCount(); i++)
            result = Math.max(result, getChild(i).getMinimumWidth());
        return result + getMargins().left + getMargins().right;
    }


    protected int computePreferredWidth(int maxWidth) {
        int result = 0;
        for (int i = 0; i < getChildCount(); i++)
            result += getChild(i).getPreferredWidth(maxWidth);
        return result + getMargins().left + getMargins().right;
    }


    public Insets getMargins() {
        return attributes.getMargins();
    }


    public boolean isEmpty() {
        return super.isEmpty() && getMargins().equals(new Insets(0,0,0,0));
    }
}
