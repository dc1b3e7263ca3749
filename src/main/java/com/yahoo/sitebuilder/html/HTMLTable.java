/*
 * Lays out a grid of cells, each placed by its own row, column and spans, in the way an HTML table
 * is sized. doLayout first finds the grid size from the cells. It then works out minimum and
 * preferred widths per column, or takes the fixed widths given through setColumnWidths. Next it
 * shares the table's current width among the columns, derives row heights from the cells' heights
 * at those widths and positions every cell. computeMinimumWidth and computePreferredWidth run
 * doLayout lazily the first time; the column and row getters read the arrays it fills, so they
 * need a layout first.
 */
package com.yahoo.sitebuilder.html;

import java.awt.Color;
import java.awt.Rectangle;

class HTMLTable extends HTMLContainer {
    /**
     * Final width of each column, filled by doLayout; its length is the column count.
     */
    private int[] columnWidths;
    /**
     * Widths set through setColumnWidths; when not null they replace the measured minimum and
     * preferred widths.
     */
    private int[] fixedColumnWidths;
    /**
     * Height of each row, filled by doLayout; its length is the row count.
     */
    private int[] rowHeights;
    private int specifiedWidth;
    private int specifiedHeight;
    /**
     * Sum of the column minimum widths plus the inner spacings, without borders or outer spacing;
     * -1 until doLayout has run.
     */
    private int minimumWidth = -1;
    /**
     * Built like minimumWidth but from the preferred widths; -1 until the first layout.
     */
    private int preferredWidth = -1;
    private int cellSpacing;
    private int borderSize;
    private int borderStyle;
    private Color borderColor;
    private String productId;
    private boolean preserve;

    public HTMLTable(boolean preserve, int width, int height, int cellSpacing, int borderStyle, int borderSize,
                     Color borderColor, String productId, Attributes attributes) {
        super(attributes);
        this.preserve = preserve;
        this.cellSpacing = cellSpacing;
        this.borderStyle = borderStyle;
        this.borderSize = borderSize;
        this.borderColor = borderColor;
        this.productId = productId;
        specifiedWidth = width;
        specifiedHeight = height;
    }

    @Override
    public void add(HTMLObject child) throws IllegalArgumentException {
        if (!(child instanceof HTMLTableCell)) {
            throw new IllegalArgumentException("HTMLTable may only contain HTMLTableCell children");
        }
        else {
            super.add(child);
        }
    }

    public boolean preserve() {
        return this.preserve;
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

    public int getCellSpacing() {
        return cellSpacing;
    }

    public String getProductId() {
        return this.productId;
    }

    public int getColumnCount() {
        return this.columnWidths.length;
    }

    public int getRowCount() {
        return this.rowHeights.length;
    }

    public int getColumnWidth(int index) {
        return this.columnWidths[index];
    }

    /**
     * Only stored here; it takes effect at the next doLayout, where columns with no entry get
     * width 0 and surplus entries are ignored.
     */
    public void setColumnWidths(int[] widths) {
        this.fixedColumnWidths = widths;
    }

    public int getRowHeight(int index) {
        return this.rowHeights[index];
    }

    /**
     * Left edge of a column: the border, one spacing before each column up to and including this
     * one, plus the widths of all earlier columns. With border 1, spacing 2 and widths [50, 30],
     * column 1 starts at 1 + 4 + 50 = 55.
     */
    private int getColumnX(int column) {
        int result = borderSize + (cellSpacing * (column + 1));
        for (int c = 0; c < column; c++) {
            result += columnWidths[c];
        }
        return result;
    }

    /**
     * Top edge of a row, built like getColumnX from rowHeights; passing the row count gives the
     * bottom of the last row plus one trailing spacing.
     */
    private int getRowY(int row) {
        int result = borderSize + (cellSpacing * (row + 1));
        for (int r = 0; r < row; r++) {
            result += rowHeights[r];
        }
        return result;
    }

    /**
     * Width of a span: its columns plus the spacings between them. The span is clipped to the
     * columns that exist, so with widths [50, 30] and spacing 2, column 1 with colspan 3 gives 30
     * and column 0 with colspan 2 gives 82.
     */
    private int getTotalWidth(int column, int colspan) {
        colspan = Math.min(colspan, columnWidths.length - column);
        int result = (colspan - 1) * cellSpacing;
        for (int c = column; c < column + colspan; c++) {
            result += columnWidths[c];
        }
        return result;
    }

    /**
     * Height of a row span, built like getTotalWidth and clipped to the rows that exist.
     */
    private int getTotalHeight(int row, int rowspan) {
        rowspan = Math.min(rowspan, rowHeights.length - row);
        int result = (rowspan - 1) * cellSpacing;
        for (int r = row; r < row + rowspan; r++) {
            result += rowHeights[r];
        }
        return result;
    }

    @Override
    public int computeMinimumWidth() {
        if (minimumWidth == -1) {
            doLayout();
        }
        return minimumWidth + cellSpacing * 2 + borderSize * 2;
    }

    @Override
    public int computePreferredWidth(int available) {
        if (preferredWidth == -1) {
            doLayout();
        }
        return Math.max(specifiedWidth, preferredWidth + cellSpacing * 2 + borderSize * 2);
    }

    /**
     * Checks every ordered pair of distinct cells for intersecting bounds. It stops at the first
     * overlap, prints both rectangles and both cells to standard error and returns false.
     */
    public boolean noOverlaps() {
        HTMLTableCell cell1;
        HTMLTableCell cell2;
        Rectangle r1;
        Rectangle r2;
        for (int i = 0; i < getChildCount(); i++) {
            cell1 = (HTMLTableCell) getChild(i);
            for (int j = 0; j < getChildCount(); j++) {
                if (i != j) {
                    cell2 = (HTMLTableCell) getChild(j);
                    r1 = new Rectangle(cell1.getX(), cell1.getY(), cell1.getWidth(), cell1.getHeight());
                    r2 = new Rectangle(cell2.getX(), cell2.getY(), cell2.getWidth(), cell2.getHeight());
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

    @Override
    public void doLayout() {
        int columns = 0;
        int rows = 0;
        for (int i = 0; i < getChildCount(); i++) {
            HTMLTableCell cell = (HTMLTableCell) getChild(i);
            assert cell.getColumn() >= 0 : "invalid cell column";
            assert cell.getRow() >= 0 : "invalid cell row";
            assert cell.getColSpan() >= 1 : "invalid cell colspan";
            assert cell.getRowSpan() >= 1 : "invalid cell rowspan";
            columns = Math.max(columns, cell.getColumn() + cell.getColSpan());
            rows = Math.max(rows, cell.getRow() + cell.getRowSpan());
        }
        if (columns == 0 || rows == 0) {
            return; // TODO add a default cell?
        }

        int[] min_widths;
        int[] pref_widths;
        // Fixed widths serve as both the minimum and the preferred widths, because both names
        // point to one array.
        if (fixedColumnWidths != null) {
            int size = 0;
            for (int i = 0; i < getChildCount(); i++) {
                HTMLTableCell cell = (HTMLTableCell) getChild(i);
                size = Math.max(cell.getColumn() + cell.getColSpan(), size);
            }
            int[] widths = new int[size];
            // Copies as many fixed widths as fit the grid; columns beyond them stay 0.
            System.arraycopy(fixedColumnWidths, 0, widths, 0, Math.min(fixedColumnWidths.length, widths.length));
            min_widths = pref_widths = widths;
        }
        else {
            min_widths = new int[columns];
            pref_widths = new int[columns];
            // This first pass uses single-column cells only, so each column starts at the widest
            // minimum and preferred width of its own cells.
            for (int i = 0; i < getChildCount(); i++) {
                HTMLTableCell cell = (HTMLTableCell) getChild(i);
                if (cell.getColSpan() == 1) {
                    min_widths[cell.getColumn()] = Math.max(min_widths[cell.getColumn()], cell.getMinimumWidth());
                    pref_widths[cell.getColumn()] = Math.max(pref_widths[cell.getColumn()], cell
                        .getPreferredWidth(getWidth()));
                }
            }
            // This second pass widens the columns under a spanning cell whose needed width exceeds
            // the spanned widths plus their inner spacings.
            for (int i = 0; i < getChildCount(); i++) {
                HTMLTableCell cell = (HTMLTableCell) getChild(i);
                if (cell.getColSpan() > 1) {
                    int total_min_width = (cell.getColSpan() - 1) * cellSpacing;
                    int total_pref_width = (cell.getColSpan() - 1) * cellSpacing;
                    for (int c = cell.getColumn(); c < cell.getColumn() + cell.getColSpan(); c++) {
                        total_min_width += min_widths[c];
                        total_pref_width += pref_widths[c];
                    }
                    if (total_min_width < cell.getMinimumWidth()) {
                        // The shortfall goes to the spanned columns still at 0 if there are any,
                        // otherwise to all spanned columns. The integer-division remainder goes to
                        // the first receiving column. Example: spacing 2, columns 0 to 2 at [40,
                        // 0, 0] and a cell minimum of 101 give a total of 44 and a shortfall of
                        // 57; columns 1 and 2 get 28 each, and column 1 one more.
                        int empty_count = 0;
                        int empty_start = -1;
                        for (int c = cell.getColumn(); c < cell.getColumn() + cell.getColSpan(); c++) {
                            if (min_widths[c] == 0) {
                                if (empty_start == -1) {
                                    empty_start = c;
                                }
                                empty_count++;
                            }
                        }
                        if (empty_count > 0) {
                            int initial_portion = (cell.getMinimumWidth() - total_min_width) / empty_count;
                            for (int c = cell.getColumn(); c < cell.getColumn() + cell.getColSpan(); c++) {
                                if (min_widths[c] == 0) {
                                    min_widths[c] += initial_portion;
                                }
                            }
                            min_widths[empty_start] += cell.getMinimumWidth()
                                - total_min_width
                                - (initial_portion * empty_count);
                        }
                        else {
                            int initial_portion = (cell.getMinimumWidth() - total_min_width) / cell.getColSpan();
                            for (int c = cell.getColumn(); c < cell.getColumn() + cell.getColSpan(); c++) {
                                min_widths[c] += initial_portion;
                            }
                            min_widths[cell.getColumn()] += cell.getMinimumWidth()
                                - total_min_width
                                - (initial_portion * cell.getColSpan());
                        }
                    }
                    // Preferred widths are shared out the same way, against the cell's preferred
                    // width.
                    if (total_pref_width < cell.getPreferredWidth(getWidth())) {
                        int empty_count = 0;
                        int empty_start = -1;
                        for (int c = cell.getColumn(); c < cell.getColumn() + cell.getColSpan(); c++) {
                            if (pref_widths[c] == 0) {
                                if (empty_start == -1) {
                                    empty_start = c;
                                }
                                empty_count++;
                            }
                        }
                        if (empty_count > 0) {
                            int initial_portion = (cell.getPreferredWidth(getWidth()) - total_pref_width)
                                / empty_count;
                            for (int c = cell.getColumn(); c < cell.getColumn() + cell.getColSpan(); c++) {
                                if (pref_widths[c] == 0) {
                                    pref_widths[c] += initial_portion;
                                }
                            }
                            pref_widths[empty_start] += cell.getPreferredWidth(getWidth())
                                - total_pref_width
                                - (initial_portion * empty_count);
                        }
                        else {
                            int initial_portion = (cell.getPreferredWidth(getWidth()) - total_pref_width)
                                / cell.getColSpan();
                            for (int c = cell.getColumn(); c < cell.getColumn() + cell.getColSpan(); c++) {
                                pref_widths[c] += initial_portion;
                            }
                            pref_widths[cell.getColumn()] += cell.getPreferredWidth(getWidth())
                                - total_pref_width
                                - (initial_portion * cell.getColSpan());
                        }
                    }
                }
            }
        }

        // Both totals include one spacing between neighbouring columns but no outer spacing or
        // border.
        minimumWidth = ((min_widths.length - 1) * cellSpacing);
        for (int i = 0; i < min_widths.length; i++) {
            minimumWidth += min_widths[i];
        }
        preferredWidth = ((pref_widths.length - 1) * cellSpacing);
        for (int i = 0; i < pref_widths.length; i++) {
            preferredWidth += pref_widths[i];
        }

        columnWidths = new int[pref_widths.length];
        // Width left beyond the minimum after the borders and the two outer gaps are taken off; 0
        // when the table is at or below its minimum.
        int extra = Math.max(0, getWidth() - minimumWidth - borderSize * 2 - 2
            * cellSpacing);
        // Each column gets its minimum plus a share of extra in proportion to its
        // preferred-minus-minimum gap over the total gap. The spacing terms cancel, so the gaps
        // add up to the denominator. Example: extra 100 with gaps 30 and 10 gives 75 and 25. With
        // fixed widths the ratio is 0/0, which is NaN as a float and casts to 0, so all extra goes
        // to the even split below.
        int spare = extra;
        for (int i = 0; i < pref_widths.length; i++) {
            int e = (int) ((pref_widths[i] - min_widths[i]) / ((float) preferredWidth - minimumWidth) * extra);
            columnWidths[i] = min_widths[i] + e;
            spare -= e;
        }
        // Whatever truncation left is split evenly and the last remainder goes to column 0, so the
        // widths sum to exactly the minimum plus extra.
        int e = spare / columnWidths.length;
        for (int i = 0; i < columnWidths.length; i++) {
            columnWidths[i] += e;
            spare -= e;
        }
        columnWidths[0] += spare;

        // The min_widths array is reused for row heights. Each single-row cell is positioned at
        // its final width with top 0 before its height sets that row's minimum.
        min_widths = new int[rows];
        for (int i = 0; i < getChildCount(); i++) {
            HTMLTableCell cell = (HTMLTableCell) getChild(i);
            if (cell.getRowSpan() == 1) {
                cell.position(getColumnX(cell.getColumn()), 0, getTotalWidth(cell.getColumn(), cell.getColSpan()));
                min_widths[cell.getRow()] = Math.max(min_widths[cell.getRow()], cell.getHeight());
            }
        }
        // Rows under a spanning cell grow as columns did: rows still at 0 take the shortfall
        // first, otherwise all spanned rows share it, with the remainder on the first receiving
        // row.
        for (int i = 0; i < getChildCount(); i++) {
            HTMLTableCell cell = (HTMLTableCell) getChild(i);
            if (cell.getRowSpan() > 1) {
                cell.position(getColumnX(cell.getColumn()), 0, getTotalWidth(cell.getColumn(), cell.getColSpan()));
                int height = cell.getHeight();
                int total_min_height = (cell.getRowSpan() - 1) * cellSpacing;
                for (int r = cell.getRow(); r < cell.getRow() + cell.getRowSpan(); r++) {
                    total_min_height += min_widths[r];
                }
                if (total_min_height < height) {
                    int empty_count = 0;
                    int empty_start = -1;
                    for (int r = cell.getRow(); r < cell.getRow() + cell.getRowSpan(); r++) {
                        if (min_widths[r] == 0) {
                            if (empty_start == -1) {
                                empty_start = r;
                            }
                            empty_count++;
                        }
                    }
                    if (empty_count > 0) {
                        int initial_portion = (height - total_min_height) / empty_count;
                        for (int r = cell.getRow(); r < cell.getRow() + cell.getRowSpan(); r++) {
                            if (min_widths[r] == 0) {
                                min_widths[r] += initial_portion;
                            }
                        }
                        min_widths[empty_start] += height - total_min_height - (initial_portion * empty_count);
                    }
                    else {
                        int initial_portion = (height - total_min_height) / cell.getRowSpan();
                        for (int r = cell.getRow(); r < cell.getRow() + cell.getRowSpan(); r++) {
                            min_widths[r] += initial_portion;
                        }
                        min_widths[cell.getRow()] += height - total_min_height
                            - (initial_portion * cell.getRowSpan());
                    }
                }
            }
        }
        rowHeights = min_widths;

        // Every cell gets its final position and the full height of the rows it spans, so cells in
        // one row line up.
        for (int i = 0; i < getChildCount(); i++) {
            HTMLTableCell cell = (HTMLTableCell) getChild(i);
            cell.position(getColumnX(cell.getColumn()), getRowY(cell.getRow()),
                getTotalWidth(cell.getColumn(), cell.getColSpan()));
            cell.setHeight(getTotalHeight(cell.getRow(), cell.getRowSpan()));
        }
        // Table height is the top border, a spacing above each row and one below the last, all row
        // heights and the bottom border. With border 1, spacing 2 and rows [20, 30] it is 1 + 6 +
        // 50 + 1 = 58.
        setHeight(getRowY(rowHeights.length) + borderSize);
    }
}
