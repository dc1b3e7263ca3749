/*
 * A table cell placed by zero-based row and column, with spans of at least one that are checked
 * when the cell is built. Its width measurements and laid-out height are raised to fixed minimums.
 * After its own layout it stretches its first meaningful child to fill the cell, going down
 * through containers that hold a single meaningful child. Two helper methods decide what is
 * meaningful: they skip spacers that report themselves not meaningful, and they count a container
 * only when it holds something meaningful.
 */
package com.yahoo.sitebuilder.html;

class HTMLTableCell extends HTMLColumn {
    private int row;
    private int column;
    private int rowspan;
    private int colspan;
    private int minWidth;
    private int minHeight;

    /**
     * The checks run in the order column, row, colspan, rowspan, and the first failure throws;
     * minWidth and minHeight are stored without any check.
     */
    public HTMLTableCell(int row, int column, int rowspan, int colspan, int minWidth, int minHeight, Attributes attributes) {
        super(attributes);
        if (column < 0) {
            throw new IllegalArgumentException("column must be 0 or greater");
        } else if (row < 0) {
            throw new IllegalArgumentException("row must be 0 or greater");
        } else if (colspan < 1) {
            throw new IllegalArgumentException("colspan must be 1 or greater");
        } else if (rowspan < 1) {
            throw new IllegalArgumentException("rowspan must be 1 or greater");
        } else {
            this.row = row;
            this.column = column;
            this.rowspan = rowspan;
            this.colspan = colspan;
            this.minWidth = minWidth;
            this.minHeight = minHeight;
        }
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public int getColSpan() {
        return colspan;
    }

    public int getRowSpan() {
        return rowspan;
    }

    int getMinHeight() {
        return minHeight;
    }

    /**
     * Raises the content's preferred width to minWidth; for example, content wanting 40 with a
     * minWidth of 100 reports 100.
     */
    protected int computePreferredWidth(int availableWidth) {
        return Math.max(super.computePreferredWidth(availableWidth), minWidth);
    }

    protected int computeMinimumWidth() {
        return Math.max(super.computeMinimumWidth(), minWidth);
    }

    /**
     * Tables cells are never considered empty,
     * so isEmpty() always returns false.
     *
     * @return false.
     */
    public boolean isEmpty() {
        return false;
    }

    /**
     * Counts over the given parent, not over this cell. A nested container adds one only when its
     * own recursive count is above zero, and any other object except a non-meaningful spacer adds
     * one.
     */
    public int getMeaningfulChildCount(HTMLContainer parent) {
        int result = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            HTMLObject child = parent.getChild(i);
            if (child instanceof HTMLSpacer && !((HTMLSpacer) child).isMeaningful()) {
                // not a meaningful object
            } else {
                if (child instanceof HTMLContainer) {
                    if (getMeaningfulChildCount((HTMLContainer) child) > 0) {
                        result++;
                    }
                } else {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Uses the same rules as getMeaningfulChildCount and returns the first match in child order,
     * or null when no child qualifies.
     */
    public HTMLObject getFirstMeaningfulChild(HTMLContainer parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            HTMLObject child = parent.getChild(i);
            if (child instanceof HTMLSpacer && !((HTMLSpacer) child).isMeaningful()) {
                // not an important object
            } else {
                if (child instanceof HTMLContainer) {
                    if (getMeaningfulChildCount((HTMLContainer) child) > 0) {
                        return child;
                    }
                } else {
                    return child;
                }
            }
        }
        return null;
    }

    public void doLayout() {
        super.doLayout();
        // The minimum height is applied after the content layout, so the stretching below uses the
        // final cell height.
        setHeight(Math.max(getHeight(), minHeight));
        if (getChildCount() > 0) {
            // Stretch the first meaningful text / addon / code / container to fill the whole cell
            HTMLObject child = getFirstMeaningfulChild(this);
            // Each pass sizes the child to the whole cell. A container whose only meaningful child
            // is HTMLText gets both stretched, while a container with two meaningful children is
            // stretched itself but ends the loop.
            while (child != null && (child instanceof HTMLContainer || child instanceof HTMLText || child instanceof HTMLAddOn || child instanceof HTMLCode)) {
                child.position(0, 0, getWidth());
                child.setHeight(getHeight());
                if (child instanceof HTMLContainer && getMeaningfulChildCount((HTMLContainer) child) == 1) {
                    // A container holding a single meaningful child - dig one level deeper
                    child = getFirstMeaningfulChild((HTMLContainer) child);
                } else {
                    // The first child is a more complex object - we should leave it alone
                    child = null;
                }
            }
        }
    }
}
