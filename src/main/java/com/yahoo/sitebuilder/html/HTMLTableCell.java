/*
 * Holds one grid cell of a table: its row, column, spans and a minimum size, with its content
 * stacked inside a border. Its widths are the widest of its children's widths, raised to the
 * minimum width. doLayout stacks the children, sets the cell height and then stretches a chain of
 * lone meaningful descendants to fill the cell. The meaningful-child helpers ignore spacers that
 * aren't meaningful and containers with nothing meaningful inside.
 */
package com.yahoo.sitebuilder.html;

import java.awt.Color;

class HTMLTableCell extends HTMLContainer {
    private int row;
    private int column;
    private int rowspan;
    private int colspan;
    private int minWidth;
    private int minHeight;
    private int borderSize;
    private int borderStyle;
    private Color borderColor;

    public HTMLTableCell(int row, int column, int rowspan, int colspan, int minWidth, int minHeight, 
                         int borderStyle, int borderSize, Color borderColor, Attributes attributes) {
        super(attributes);
        // Bad positions and spans are rejected here; these are the same rules HTMLTable asserts
        // during layout.
        if (column < 0) {
            throw new IllegalArgumentException("column must be 0 or greater");
        }
        if (row < 0) {
            throw new IllegalArgumentException("row must be 0 or greater");
        }
        if (colspan < 1) {
            throw new IllegalArgumentException("colspan must be 1 or greater");
        }
        if (rowspan < 1) {
            throw new IllegalArgumentException("rowspan must be 1 or greater");
        }
        this.row = row;
        this.column = column;
        this.rowspan = rowspan;
        this.colspan = colspan;
        // Minimum size of the inside of the cell; minHeight leaves out the border.
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.borderStyle = borderStyle;
        this.borderSize = borderSize;
        this.borderColor = borderColor;
    }
    
    public int getColumn() {
        return this.column;
    }

    public int getRow() {
        return this.row;
    }

    public int getColSpan() {
        return this.colspan;
    }

    public int getRowSpan() {
        return this.rowspan;
    }

    public int getBorderStyle() {
        return this.borderStyle;
    }

    public Color getBorderColor() {
        return this.borderColor;
    }

    public int getBorderSize() {
        return this.borderSize;
    }

    int getMinHeight() {
        return this.minHeight;
    }

    @Override
    protected int computePreferredWidth(int available) {
        int result = 0;
        for (int i = 0; i < getChildCount(); i++) {
            result = Math.max(result, getChild(i).getPreferredWidth(available));
        }
        result = Math.max(result, minWidth);
        return result;
    }

    @Override
    protected int computeMinimumWidth() {
        int result = 0;
        for (int i = 0; i < getChildCount(); i++) {
            result = Math.max(result, getChild(i).getMinimumWidth());
        }
        result = Math.max(result, minWidth);
        return result;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }
    
    /**
     * Counts recursively: a nested container counts only if it holds at least one meaningful child
     * itself, so wrappers holding nothing meaningful count as nothing.
     */
    public int getMeaningfulChildCount(HTMLContainer container) {
        int result = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            HTMLObject child = container.getChild(i);
            if ((child instanceof HTMLSpacer) && !((HTMLSpacer) child).isMeaningful()) {
                continue;
            }
            else if ((child instanceof HTMLContainer) && (getMeaningfulChildCount((HTMLContainer) child) == 0)) {
                continue;
            }
            result++;
        }
        return result;
    }
    
    /**
     * Uses the same rules as getMeaningfulChildCount and returns null when nothing qualifies.
     */
    public HTMLObject getFirstMeaningfulChild(HTMLContainer container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            HTMLObject child = container.getChild(i);
            if ((child instanceof HTMLSpacer) && !((HTMLSpacer) child).isMeaningful()) {
                continue;
            }
            else if ((child instanceof HTMLContainer) && (getMeaningfulChildCount((HTMLContainer) child) == 0)) {
                continue;
            }
            return child;
        }
        return null;
    }

    public void doLayout() {
        // Children are stacked top to bottom inside the border at full inner width. The inside of
        // the cell is at least minHeight tall (a cell's HEIGHT leaves out its border, as
        // TableElement writes it); the border is added above and below.
        int y = borderSize;
        for (int i = 0; i < getChildCount(); i++) {
            HTMLObject child =  getChild(i);
            child.position(borderSize, y, getWidth() - borderSize * 2);
            y += child.getHeight();
        }
        // Example: border 2, minHeight 50 and children 30 tall in total give y = 32, then max(32,
        // 52) + 2 = 54.
        setHeight(Math.max(y, minHeight + borderSize) + borderSize);

        int x = borderSize;
        y = borderSize;
        if (getChildCount() > 0) {
            // Only the first meaningful child is stretched. The loop goes deeper only through
            // containers with exactly one meaningful child, and it stops at a table or at any type
            // not listed.
            HTMLObject child = getFirstMeaningfulChild(this);
            // Stretch the chain of single meaningful descendants to fill the cell.
            while ((child != null)
                   && !(child instanceof HTMLTable)
                   && ((child instanceof HTMLContainer) 
                       || (child instanceof HTMLText) 
                       || (child instanceof HTMLNavbar)
                       || (child instanceof HTMLNavbarPlaceholder)
                       || (child instanceof HTMLAddOn)
                       || (child instanceof HTMLCode))) {
                child.position(x, y, getWidth() - borderSize * 2);
                // Deeper descendants are placed at 0,0 in their parent; only the first one carries
                // the border offset.
                y = 0;
                x = 0;
                // Each link in the chain takes the cell's inner height, replacing the height it
                // got from stacking.
                child.setHeight(getHeight() - (borderSize * 2));
                if ((child instanceof HTMLContainer) && (getMeaningfulChildCount((HTMLContainer) child) == 1)) {
                    child = getFirstMeaningfulChild((HTMLContainer) child);
                } else {
                    child = null;
                }
            }
        }
    }
}
