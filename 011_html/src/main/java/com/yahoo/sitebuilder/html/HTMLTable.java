package com.yahoo.sitebuilder.html;

import java.awt.Rectangle;

/**
 * A grid of HTMLTableCell children. doLayout derives the column and row counts from each cell's
 * row, column and spans, then caches the widths and sizes every cell.
 */
class HTMLTable extends HTMLContainer {
    /**
     * -1 means "not yet computed". The compute methods run doLayout only while the cached value is
     * still -1.
     */
    int minimumWidth = -1;
    int preferredWidth = -1;

    /**
     * Set by doLayout. getColumnX, getRowY and the span helpers index these arrays, so they are
     * only valid after a layout has run.
     */
    int[] columnWidths;
    int[] rowHeights;

    public HTMLTable(Attributes attributes) {
        super(attributes);
    }

    /**
     * Only cells are accepted because every layout pass casts each child to HTMLTableCell.
     */
    public void add(HTMLObject obj) {
        if (obj instanceof HTMLTableCell) {
            super.add(obj);
        } else {
            throw new IllegalArgumentException("HTMLTable may only contain HTMLTableCell children");
        }
    }

    /**
     * Get the starting X co-ordinate for a specific column.
     *
     * @param column The index of the column to be calculated.
     * @return The X co-ordinate of the specified column, relative to the top-left co-ordinate of this table.
     */
    private int getColumnX(int column) {
        // Sum of the widths of all earlier columns. For example, widths {50, 30, 20} put column 2
        // at x = 80.
        int x = 0;
        for (int i = 0; i < column; i++) {
            x += columnWidths[i];
        }
        return x;
    }

    /**
     * Get the starting Y co-ordinate for a specific row.
     *
     * @param row The index of the row to be calculated.
     * @return The Y co-ordinate of the specified row, relative to the top-left co-ordinate of this table.
     */
    private int getRowY(int row) {
        int y = 0;
        for (int i = 0; i < row; i++) {
            y += rowHeights[i];
        }
        return y;
    }

    /**
     * Gets the total width of a cell. This is equal to the combined widths of all
     * columns that this cell spans.
     *
     * @param column  The starting column of the cell to be calculated.
     * @param colspan The number of columns that the cell spans.
     * @return The total width of the specified cell.
     */
    private int getTotalWidth(int column, int colspan) {
        // Sums the spanned columns. For example, with widths {50, 30, 20}, a cell at column 1 with
        // colspan 2 is 50 wide.
        int width = 0;
        for (int i = column; i < column + colspan; i++) {
            width += columnWidths[i];
        }
        return width;
    }

    /**
     * Gets the total height of a cell. This is equal to the combined heights of
     * all rows that this cell spans.
     *
     * @param row     The starting row of the cell to be calculated.
     * @param rowspan The number of rows that the cell spans.
     * @return The total height of the specified cell.
     */
    private int getTotalHeight(int row, int rowspan) {
        int height = 0;
        for (int i = row; i < row + rowspan; i++) {
            height += rowHeights[i];
        }
        return height;
    }

    public int computeMinimumWidth() {
        if (minimumWidth == -1) {
            doLayout();
        }
        return minimumWidth;
    }

    /**
     * availableWidth is ignored. The cached value is based on getWidth() at the time of the last
     * layout.
     */
    public int computePreferredWidth(int availableWidth) {
        if (preferredWidth == -1) {
            doLayout();
        }
        return preferredWidth;
    }

    /**
     * Compares every ordered pair of cells, stopping at the first intersection. It prints both
     * cells to stderr and returns false.
     */
    public boolean noOverlaps() {
        for (int i = 0; i < getChildCount(); i++) {
            HTMLTableCell cell1 = (HTMLTableCell) getChild(i);
            for (int j = 0; j < getChildCount(); j++) {
                if (i != j) {
                    HTMLTableCell cell2 = (HTMLTableCell) getChild(j);
                    Rectangle r1 = new Rectangle(cell1.getX(), cell1.getY(), cell1.getWidth(), cell1.getHeight());
                    Rectangle r2 = new Rectangle(cell2.getX(), cell2.getY(), cell2.getWidth(), cell2.getHeight());
                    if (r1.intersects(r2)) {
                        System.err.println("overlap: " + r1 + " : " + r2);
                        System.err.println(cell1);
                        System.err.println(cell2);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void position(int x, int y, int width) {
        super.position(x, y, width);
    }

    /**
     * Order matters: column widths must be final before cells are positioned, because cell heights
     * depend on their width, and row heights must be final before the last positioning pass.
     */
    public void doLayout() {
        // Calculate the number of columns and rows
        int columnCount = 0;
        int rowCount = 0;
        for (int i = 0; i < getChildCount(); i++) {
            HTMLTableCell cell = (HTMLTableCell) getChild(i);
            assert cell.getColumn() >= 0 : "invalid cell column";
            assert cell.getRow() >= 0 : "invalid cell row";
            assert cell.getColSpan() >= 1 : "invalid cell colspan";
            assert cell.getRowSpan() >= 1 : "invalid cell rowspan";
            // The grid extends to the furthest cell edge. A cell at column 2 with colspan 3 makes
            // at least 5 columns.
            columnCount = Math.max(columnCount, cell.getColumn() + cell.getColSpan());
            rowCount = Math.max(rowCount, cell.getRow() + cell.getRowSpan());
        }
        // With no cells, nothing is assigned, so the cached widths stay -1 and the next compute
        // call lays out again.
        if (columnCount == 0 || rowCount == 0) {
            System.out.println("ignoring layout of " + this);
            return;
        }

        int[] minWidths = new int[columnCount];
        int[] preferredWidths = new int[columnCount];

        // Single-column cells go first so that spanning cells are measured against widths the
        // simple cells already set.
        for (int i = 0; i < getChildCount(); i++) {
            HTMLTableCell cell = (HTMLTableCell) getChild(i);
            if (cell.getColSpan() == 1) {
                minWidths[cell.getColumn()] = Math.max(minWidths[cell.getColumn()], cell.getMinimumWidth());
                preferredWidths[cell.getColumn()] = Math.max(preferredWidths[cell.getColumn()], cell.getPreferredWidth(getWidth()));
            }
        }
        // Spanning cells are handled in child order, so each one sees the widths raised by earlier
        // spanning cells.
        for (int i = 0; i < getChildCount(); i++) {
            int totalMinWidth = 0;
            int totalPreferredWidth = 0;
            HTMLTableCell cell = (HTMLTableCell) getChild(i);
            if (cell.getColSpan() > 1) {
                for (int column = cell.getColumn(); column < cell.getColumn() + cell.getColSpan(); column++) {
                    totalMinWidth += minWidths[column];
                    totalPreferredWidth += preferredWidths[column];
                }
                // Example: a cell needing 100 over 3 columns that sum to 90 adds 3 to each column,
                // and the first column gets the leftover 1.
                if (totalMinWidth < cell.getMinimumWidth()) {
                    // We don't have enough room - see if we can spread the extra width evenly over all columns
                    int perColumn = (cell.getMinimumWidth() - totalMinWidth) / cell.getColSpan();
                    for (int column = cell.getColumn(); column < cell.getColumn() + cell.getColSpan(); column++) {
                        minWidths[column] += perColumn;
                    }
                    // For pixel rounding, add any missing pixels to the first cell
                    minWidths[cell.getColumn()] += (cell.getMinimumWidth() - totalMinWidth) - (perColumn * cell.getColSpan());
                }
                if (totalPreferredWidth < cell.getPreferredWidth(getWidth())) {
                    // We don't have enough room - see if we can spread the extra width evenly over all columns
                    int perColumn = (cell.getPreferredWidth(getWidth()) - totalPreferredWidth) / cell.getColSpan();
                    for (int column = cell.getColumn(); column < cell.getColumn() + cell.getColSpan(); column++) {
                        preferredWidths[column] += perColumn;
                    }
                    // For pixel rounding, add any missing pixels to the first cell
                    preferredWidths[cell.getColumn()] += (cell.getPreferredWidth(getWidth()) - totalPreferredWidth) - (perColumn * cell.getColSpan());
                }
            }
        }

        // Calculate our preferred and min. widths by adding all column width together
        minimumWidth = 0;
        for (int i = 0; i < minWidths.length; i++) {
            minimumWidth += minWidths[i];
        }
        preferredWidth = 0;
        for (int i = 0; i < preferredWidths.length; i++) {
            preferredWidth += preferredWidths[i];
        }

        // See if there is space left over
        int extraWidth = Math.max(0, getWidth() - minimumWidth);
        // extraWidth is never negative. When the table is narrower than its minimum, each column
        // keeps its minimum and the total exceeds getWidth().
        int unusedExtraWidth = extraWidth;

        // Increase each cells width by a percentage of the unused space (weighted by the relative difference between preferred and min. widths for each cell.)
        // This results in columns being wider (relative to each other) the more their "preferred" widths exceed their "minimum" widths
        columnWidths = new int[preferredWidths.length];
        // Each column's share is proportional to its preferred-minus-minimum slack. For example,
        // slacks 30 and 10 with 80 extra give 60 and 20. Truncation leaves remainders in
        // unusedExtraWidth.
        for (int i = 0; i < preferredWidths.length; i++) {
            int extra = (int) (((preferredWidths[i] - minWidths[i]) / ((float) preferredWidth - minimumWidth)) * extraWidth);
            columnWidths[i] = minWidths[i] + extra;
            unusedExtraWidth -= extra;
        }

        // Increase all columns by an equal amount to eat up any unused space
        int extraForEach = unusedExtraWidth / columnWidths.length;
        for (int i = 0; i < columnWidths.length; i++) {
            columnWidths[i] += extraForEach;
            unusedExtraWidth -= extraForEach;
        }
        // Leftover pixels go to column 0, so the column widths always sum to minimumWidth +
        // extraWidth.
        columnWidths[0] += unusedExtraWidth;

        // Calculate the height of each row
        int[] rowHeights = new int[rowCount];
        // Cells are positioned at their final width first because their height is only known after
        // layout at that width.
        for (int i = 0; i < getChildCount(); i++) {
            HTMLTableCell cell = (HTMLTableCell) getChild(i);
            if (cell.getRowSpan() == 1) {
                cell.position(getColumnX(cell.getColumn()), 0, getTotalWidth(cell.getColumn(), cell.getColSpan()));
                rowHeights[cell.getRow()] = Math.max(rowHeights[cell.getRow()], cell.getHeight());
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            HTMLTableCell cell = (HTMLTableCell) getChild(i);
            if (cell.getRowSpan() > 1) {
                cell.position(getColumnX(cell.getColumn()), 0, getTotalWidth(cell.getColumn(), cell.getColSpan()));
                int totalHeight = cell.getHeight();
                int cellHeight = 0;
                for (int row = cell.getRow(); row < cell.getRow() + cell.getRowSpan(); row++) {
                    cellHeight += rowHeights[row];
                }
                // Same spreading as for widths. For example, a shortfall of 7 over 3 rows adds 2
                // to each row and 1 extra to the first.
                if (cellHeight < totalHeight) {
                    // We don't have enough room - see if we can spread this cells height evenly over all rows
                    int perRow = (totalHeight - cellHeight) / cell.getRowSpan();
                    for (int row = cell.getRow(); row < cell.getRow() + cell.getRowSpan(); row++) {
                        rowHeights[row] += perRow;
                    }
                    // For pixel rounding, add any missing pixels to the first cell
                    rowHeights[cell.getRow()] += (totalHeight - cellHeight) - (perRow * cell.getRowSpan());
                }
            }
        }
        // Published only after every span has been applied, since getRowY and getTotalHeight read
        // this field.
        this.rowHeights = rowHeights;

        // Calculate the size and position of each cell in the table
        for (int i = 0; i < getChildCount(); i++) {
            HTMLTableCell cell = (HTMLTableCell) getChild(i);
            // Each cell is stretched to the full height of the rows it spans, so cells sharing a
            // row line up.
            cell.position(getColumnX(cell.getColumn()), getRowY(cell.getRow()), getTotalWidth(cell.getColumn(), cell.getColSpan()));
            cell.setHeight(getTotalHeight(cell.getRow(), cell.getRowSpan()));
        }
        // Table height is the sum of all row heights.
        setHeight(getRowY(rowHeights.length));
    }
}
