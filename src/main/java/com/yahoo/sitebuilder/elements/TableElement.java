/*
 * Models a page element that arranges a grid of cells and publishes it as a fixed-layout HTML
 * table. Each cell is a nested page that either holds one rich-text child or holds freely
 * positioned elements. The cells array is indexed [column][row]. A null slot means the position is
 * covered by a spanning cell anchored above or to the left. That array, together with columnWidths
 * and rowHeights, is shared by the outer element, the TableLayout manager and the ResizeBar drag
 * handles. Structural edits rebuild those arrays and clear resizeBarsValid so the next layout pass
 * recreates the bars. Size changes made by dragging or by automatic growth are recorded on the
 * page's undo manager as TableLayoutEdit and ChangeBoundsEdit entries.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OverlapException;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.XORLineBorder;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.undo.ChangeBoundsEdit;
import com.yahoo.sitebuilder.undo.TableLayoutEdit;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/**
 * cells, columnWidths and rowHeights must always agree in size: the column and row counts come
 * from the two size arrays, while publishing and layout index cells with those same counts.
 */
public class TableElement extends Element implements ElementContainer {

  /**
   * Default outer and cell border color, applied by the two-argument constructor and returned by
   * the cell-border getters when no cell exists yet.
   */
  public static final Color DEFAULT_BORDER_COLOR = new Color(220, 220, 220);

  /**
   * Used for the element's starting size and for columns added by insertColumn(int). The
   * columnWidths array itself starts at 50 per column, and layout then trims the columns to fit
   * the element width.
   */
  private static final int DEFAULT_COLUMN_WIDTH = 40;
  private static final int DEFAULT_ROW_HEIGHT = 25;

  /**
   * Border style codes understood by getBorderCSS and TableCell.getBorderCSS. paintTableBorder has
   * no branch for BORDER_NONE or BORDER_DOTTED, so those styles paint nothing in the editor.
   */
  public static final int BORDER_NONE = 0;
  public static final int BORDER_DOTTED = 1;
  public static final int BORDER_DASHED = 2;
  public static final int BORDER_SOLID = 3;
  public static final int BORDER_INSET = 7;
  public static final int BORDER_OUTSET = 8;

  /**
   * Outer table border. borderSize also becomes the container's empty-border inset, so it takes
   * part in layout as well as painting.
   */
  private int borderStyle = BORDER_OUTSET;
  private int borderSize = 1;
  private Color borderColor = DEFAULT_BORDER_COLOR;

  /**
   * Border settings copied into every TableCell when the cell is constructed. The cell-border
   * setters update these values as well as the existing cells.
   */
  private int defaultCellBorderStyle = BORDER_INSET;
  private int defaultCellBorderSize = 1;
  private Color defaultCellBorderColor = DEFAULT_BORDER_COLOR;

  /**
   * Gap in pixels between adjacent cells and between the outer cells and the container insets. It
   * is counted once more than there are columns or rows in every width and height sum.
   */
  private int cellSpacing = 2;

  /**
   * Grid of anchor cells indexed [column][row]. A cell with colSpan or rowSpan above one leaves
   * null in every other slot it covers.
   */
  private TableCell[][] cells;
  /**
   * Cache filled by createTableCell with every cell created at non-negative coordinates. A later
   * request for the same column and row returns the cached object instead of a new one.
   */
  private Set<TableCell> storedCells = new HashSet<TableCell>();

  /**
   * Content widths and heights of each grid column and row, excluding cellSpacing. Layout raises
   * them to their minimums and stretches or shrinks them to match the element size.
   */
  private int[] columnWidths;
  private int[] rowHeights;

  /**
   * Smallest container size that fits every row and column, including insets and all spacing.
   * computeMinimumSizes recomputes it, and layoutContainer only shrinks columns or rows while the
   * element is at least this large.
   */
  private int tableMinWidth;
  private int tableMinHeight;

  /**
   * Per-column and per-row minimums taken from cells that span exactly one column or row.
   * ResizeBar drags are clamped so neither neighbour of a bar goes below these values.
   */
  private int[] minColumnWidths;
  private int[] minRowHeights;

  /**
   * Panel that holds every cell and resize bar, lays them out with TableLayout and paints the
   * outer border inside its own empty-border inset.
   */
  private JComponent container;
  /**
   * When false, the next layoutContainer schedules updateResizeBars. Every structural change
   * clears it.
   */
  private boolean resizeBarsValid;

  /**
   * Recomputed on each layout pass: becomes false as soon as any cell reports that it is not
   * overlappable, and the change is announced as the "overlappable" property.
   */
  private boolean overlappable = true;

  /**
   * TAB handler shared by every table. The current cell comes from the event source, which may be
   * the table itself (only when exactly one cell is selected), a cell, or any component inside a
   * cell. The handler then selects the next anchor cell in row-major order.
   */
  private static Action nextCell = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      TableCell cell = null;
      if (source instanceof TableElement) {
        TableCell cells[] = ((TableElement) source).getSelectedTableCells();
        if (cells == null || cells.length != 1) {
          return;
        }
        cell = cells[0];
      } else if (source instanceof TableCell) {
        cell = (TableCell) source;
      } else {
        // Any other source is assumed to sit inside a cell, so the nearest TableCell ancestor is
        // used. tableCellClass is loaded on first use.
        cell = (TableCell) SwingUtilities.getAncestorOfClass(
            tableCellClass == null
                ? (tableCellClass = loadClass("com.yahoo.sitebuilder.elements.TableElement$TableCell"))
                : tableCellClass,
            (Component) source);
      }
      TableElement table = cell.getTableElement();
      int columns = table.getColumnCount();
      int rows = table.getRowCount();
      boolean cellSeen = false;
      boolean cellSelected = false;
      TableCell firstCell = null;
      // Scans left to right, then top to bottom, skipping covered null slots. Example: in a full
      // 2x2 grid, TAB from (1,0) lands on (0,1). TAB from (1,1) finds no later cell and wraps to
      // firstCell, the first anchor met in the scan.
      for (int y = 0; y < rows; y++) {
        for (int x = 0; x < columns; x++) {
          TableCell testCell = table.getTableCell(x, y);
          if (firstCell == null && testCell != null) {
            firstCell = testCell;
          }
          // The first match only marks the current cell as seen. The next non-null slot after it
          // is the target, and both loops are then exited.
          if (!cellSeen && cell == testCell) {
            cellSeen = true;
          } else if (cellSeen && testCell != null) {
            cellSelected = true;
            table.selectCell(x, y);
            break;
          }
        }
        if (cellSelected) {
          break;
        }
      }
      if (!cellSelected) {
        table.selectCell(firstCell.getColumnIndex(), firstCell.getRowIndex());
      }
    }
  };

  /**
   * Shift-TAB counterpart of nextCell. It resolves the current cell the same way but scans from
   * the bottom-right corner backwards, wrapping to the last anchor in the grid.
   */
  private static Action previousCell = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      TableCell cell = null;
      if (source instanceof TableElement) {
        TableCell cells[] = ((TableElement) source).getSelectedTableCells();
        if (cells == null || cells.length != 1) {
          return;
        }
        cell = cells[0];
      } else if (source instanceof TableCell) {
        cell = (TableCell) source;
      } else {
        cell = (TableCell) SwingUtilities.getAncestorOfClass(
            tableCellClass == null
                ? (tableCellClass = loadClass(
                    "com.yahoo.sitebuilder.elements.TableElement$TableCell"))
                : tableCellClass,
            (Component) source);
      }
      TableElement table = cell.getTableElement();
      int columns = table.getColumnCount();
      int rows = table.getRowCount();
      boolean cellSeen = false;
      boolean cellSelected = false;
      TableCell lastCell = null;
      // Reverse row-major scan. Example: in a full 2x2 grid, shift-TAB from (0,1) selects (1,0),
      // and from (0,0) it wraps to (1,1).
      for (int y = rows - 1; y >= 0; y--) {
        for (int x = columns - 1; x >= 0; x--) {
          TableCell testCell = table.getTableCell(x, y);
          if (lastCell == null && testCell != null) {
            lastCell = testCell;
          }
          if (!cellSeen && cell == testCell) {
            cellSeen = true;
          } else if (cellSeen && testCell != null) {
            cellSelected = true;
            table.selectCell(x, y);
            break;
          }
        }
        if (cellSelected) {
          break;
        }
      }
      if (!cellSelected) {
        table.selectCell(lastCell.getColumnIndex(), lastCell.getRowIndex());
      }
    }
  };

  /**
   * Built on the default text keymap so ordinary editing bindings still work inside cell text.
   * Only TAB and shift-TAB are redirected to cell navigation. Every TableText installs this keymap
   * on its text pane.
   */
  private static Keymap tableKeymap = JTextComponent.addKeymap("tableText",
      JTextComponent.getKeymap(JTextComponent.DEFAULT_KEYMAP));

  static {
    tableKeymap.addActionForKeyStroke(KeyStroke.getKeyStroke("TAB"), nextCell);
    tableKeymap.addActionForKeyStroke(KeyStroke.getKeyStroke("shift TAB"), previousCell);
  }

  // Default constructor creates a 1 x 1 table
  public TableElement() {
    // Delegates to the (columns, rows) constructor with a single cell.
    this(1, 1);
  }

  public TableElement(int columns, int rows) {
    // Supplies the standard look: spacing 2, an outset outer border 2 pixels wide, and inset
    // 1-pixel cell borders, all in DEFAULT_BORDER_COLOR.
    this(columns, rows, 2, BORDER_OUTSET, 2, DEFAULT_BORDER_COLOR, BORDER_INSET, 1,
        DEFAULT_BORDER_COLOR);
  }

  public TableElement(int columns, int rows, int cellSpacing, int borderStyle, int borderSize,
      Color borderColor, int cellBorderStyle, int cellBorderSize, Color cellBorderColor) {

    super();
    // The panel paints only the outer border, and children paint on top of it. For BORDER_OUTSET
    // the color is pre-darkened, so with the default 220 grey the top and left edges come out at
    // 165 and the bottom and right at 123.
    container = new JPanel(new TableLayout()) {
      public void paintComponent(Graphics g) {
        paintTableBorder(g, 0, 0, getWidth(), getHeight(), TableElement.this.borderStyle,
            TableElement.this.borderSize,
            TableElement.this.borderStyle == BORDER_OUTSET
                ? multiply(TableElement.this.borderColor, 0.75f)
                : TableElement.this.borderColor);
      }
    };
    // Transparent so the page background shows through the cell gaps.
    container.setOpaque(false);
    add(container);
    setDefaultOpaque(false);

    // The size arrays must exist before the setters run, because getColumnCount and getRowCount
    // read their lengths.
    columnWidths = new int[columns];
    Arrays.fill(columnWidths, 50);
    rowHeights = new int[rows];
    Arrays.fill(rowHeights, 50);

    // cells is still null here, so the cell-border setters only record the defaults, which each
    // TableCell then reads in its constructor below.
    setBorderSize(borderSize);
    setBorderColor(borderColor);
    setBorderStyle(borderStyle);
    setCellBorderSize(cellBorderSize);
    setCellBorderColor(cellBorderColor);
    setCellBorderStyle(cellBorderStyle);
    cells = new TableCell[columns][rows];
    this.cellSpacing = cellSpacing;

    // add empty cells to table
    for (int row = 0; row < rows; row++) {
      for (int column = 0; column < columns; column++) {
        container.add(cells[column][row] = createTableCell(column, row));
      }
    }

    // Starting size: for 3 columns and 2 rows with spacing 2 and border 2, the width is
    // 3*(40+2)+2+4 = 132 and the height is 2*(25+2)+2+4 = 60. Layout then shrinks the 50-pixel
    // columns to fit.
    setSize(columns * (DEFAULT_COLUMN_WIDTH + cellSpacing) + cellSpacing + 2 * borderSize, rows
        * (DEFAULT_ROW_HEIGHT + cellSpacing) + cellSpacing + 2 * borderSize);

    // Starts outside edit mode, so a glass pane covers the cells until the user double-clicks.
    setEditMode(false);

    // Clearing the focus traversal keys keeps TAB and shift-TAB from moving focus away, so they
    // reach the bindings below.
    setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
    setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);

    // Binds TAB for any focused descendant, covering components inside mixed cells that do not use
    // tableKeymap.
    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("TAB"), "nextCell");
    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("shift TAB"),
        "previousCell");
    getActionMap().put("nextCell", nextCell);
    getActionMap().put("previousCell", previousCell);

  }

  // Element implementation
  public String getElementType() {
    return "Table";
  }

  // enters edit mode and selects the cell under the mouse
  protected void elementDoubleClicked(MouseEvent e) {
    setEditMode(true);
    Component c = SwingUtilities.getDeepestComponentAt(this, e.getX(), e.getY());
    if (c != null) {
      TableCell mouseCell = (c instanceof TableCell) ? (TableCell) c
          : (TableCell) SwingUtilities.getAncestorOfClass(
              tableCellClass == null
                  ? (tableCellClass = loadClass("com.yahoo.sitebuilder.elements.TableElement$TableCell"))
                  : tableCellClass,
              c);
      if (mouseCell != null) {
        mouseCell.setSelected(true);
        if (mouseCell.getType() == TableCell.TYPE_MIXED) {
          ApplicationFrame.getInstance().setActiveElementContainer(mouseCell);
        }
      }
    }
  }

  /**
   * In edit mode, the table becomes the active container unless the active one already lies inside
   * it, for example a mixed cell that was just activated. Leaving edit mode reinstates the tooltip
   * glass pane and hands activation back to the page if the table held it.
   */
  public void setEditMode(boolean editMode) {
    super.setEditMode(editMode);
    ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
    if (editMode) {
      setGlassPane(null);
      Container elementContainer = (Container) applicationFrame.getActiveElementContainer();
      if (elementContainer == null || !SwingUtilities.isDescendingFrom(elementContainer, this)) {
        applicationFrame.setActiveElementContainer(this);
      }
    } else {
      JPanel glassPane = new JPanel();
      glassPane.setToolTipText(Util.msg("table.tooltip"));
      glassPane.setOpaque(false);
      setGlassPane(glassPane);
      if (applicationFrame.getActiveElementContainer() == this) {
        applicationFrame.setActiveElementContainer(getPage());
      }
    }
  }

  // invoked when user drags a resize border
  protected void resizeBorderMousePressed(MouseEvent e) {
    getTopLevelPage().stopUndoListening();

    oldColumnWidths = columnWidths.clone();
    oldRowHeights = rowHeights.clone();
    oldTableBounds = getElementBounds();
    oldElementBounds = new HashMap<Element, Rectangle>();
    for (int x = 0; x < getColumnCount(); x++) {
      for (int y = 0; y < getRowCount(); y++) {
        TableCell cell = getTableCell(x, y);
        if (cell != null) {
          Element elements[] = cell.getElements();
          for (int i = 0; i < elements.length; i++) {
            oldElementBounds.put(elements[i], elements[i].getElementBounds());
          }
        }
      }
    }

    super.resizeBorderMousePressed(e);
  }

  // invoked when user drops resize border after dragging it
  protected void resizeBorderMouseReleased(MouseEvent e) {
    // Lets the superclass finish the drag, then rebuilds the bars for the new geometry before
    // recording anything.
    super.resizeBorderMouseReleased(e);

    updateResizeBars();

    // Listening restarts before the compound edit is assembled, so the edit built here is the one
    // that represents the drag.
    getTopLevelPage().startUndoListening();

    // create a master edit to undo the whole thing as one
    CompoundEdit edit = new CompoundEdit();

    // changing the bounds may move subelements, handle that here
    Iterator entries = oldElementBounds.entrySet().iterator();
    while (entries.hasNext()) {
      Map.Entry entry = (Map.Entry) entries.next();
      edit.addEdit(new ChangeBoundsEdit((Element) entry.getKey(), (Rectangle) entry.getValue(),
          ((Element) entry.getKey()).getElementBounds()));
    }
    // changing the column widths and row heights can change the size of the
    // whole table
    edit.addEdit(new TableLayoutEdit(this, oldColumnWidths, oldRowHeights,
        columnWidths.clone(), rowHeights.clone()));
    // changing the bounds also changes the layout
    edit.addEdit(new ChangeBoundsEdit(this, oldTableBounds, getElementBounds()));
    // A CompoundEdit must be ended before the undo manager can undo it as one step.
    edit.end();

    getTopLevelPage().getUndoManager().addEdit(edit);
  }

  /**
   * Builds the inline style for the outer table. Example: size 2 with BORDER_OUTSET gives
   * "border:2px outset #" followed by Util.hexSix of the color. An unrecognized style code leaves
   * the keyword out.
   */
  protected String getBorderCSS() {
    StringBuffer result = new StringBuffer("border:");
    result.append(borderSize);
    result.append("px ");
    switch (borderStyle) {
    case BORDER_NONE:
      result.append("none");
      break;
    case BORDER_DOTTED:
      result.append("dotted");
      break;
    case BORDER_DASHED:
      result.append("dashed");
      break;
    case BORDER_SOLID:
      result.append("solid");
      break;
    case BORDER_INSET:
      result.append("inset");
      break;
    case BORDER_OUTSET:
      result.append("outset");
      break;
    default:
      break;
    }
    result.append(" #");
    result.append(Util.hexSix(borderColor));
    return result.toString();
  }

  /**
   * Comment marker written right before the table tag. It is protected so another element type can
   * emit a different marker.
   */
  protected String getTableMarker() {
    return "<!--$table$-->";
  }

  /**
   * Output order: name and start flags, optional htmlBefore block, optional htmlInside marker,
   * table marker, optional form, the table itself, end flags, form close, end-name marker,
   * optional htmlAfter block.
   */
  public void publish(PublishContext context, PrintWriter out) throws PublishException {

    writeName(context, out);
    writeStartFlags(context, out);

    if (getHtmlBefore() != null) {
      out.print("<!--$begin htmlBefore$-->");
      out.print(getHtmlBefore());
      out.print("<!--$end htmlBefore$-->");
    }

    if (getHtmlInside() != null) {
      out.print("<!--$htmlInside " + getHtmlInside() + "$-->");
    }
    out.print(getTableMarker());

    // do we need to open a form
    boolean formOpened = false;
    // A store product table opens its own form when it is not already inside one, and remembers
    // this so the same call closes it.
    if (this instanceof StoreProductElement && !context.isInForm()) {
      context.openForm(getTopLevelPage(), this, out);
      formOpened = true;
    }

    // Fixed table layout with the element's full size. The HTML border attribute repeats
    // borderSize alongside the CSS border.
    out.print("<table style=\"table-layout:fixed;" + getBorderCSS() + "\" width=" + getElementWidth()
        + " height=" + getElementHeight() + " border=" + borderSize + " cellspacing=" + cellSpacing
        + " cellpadding=0>");
    // One col tag per grid column carries the stored widths, so fixed layout does not recompute
    // them.
    for (int x = 0; x < getColumnCount(); x++) {
      out.print("<col width=\"" + columnWidths[x] + "\">");
    }
    for (int y = 0; y < getRowCount(); y++) {
      out.println("<tr>");
      for (int x = 0; x < getColumnCount(); x++) {

        // Covered slots emit nothing. The anchor's colspan and rowspan already claim them, so the
        // browser's grid lines up with cells[][].
        if (cells[x][y] == null) {
          continue;
        }

        // check if the cell is overlapping
        Shape overlap = cells[x][y].getOverlapRegions();
        if (overlap != null) {
          Point p = SwingUtilities.convertPoint(this, 0, 0, getTopLevelPage());
          AffineTransform transform = AffineTransform.getTranslateInstance(p.x, p.y);
          throw new OverlapException(transform.createTransformedShape(overlap));
        }

        int colSpan = cells[x][y].getColSpan();
        // The span width is the column widths plus the inner gaps. Example: colSpan 2 over widths
        // 40 and 60 with spacing 2 gives -2 + 62 + 42 = 102. The td width then subtracts both cell
        // borders, so a 1-pixel border leaves 100.
        int cellWidth = -cellSpacing;
        for (int i = x + colSpan - 1; i >= x; i--) {
          cellWidth = cellWidth + columnWidths[i] + cellSpacing;
        }
        int rowSpan = cells[x][y].getRowSpan();
        int cellHeight = -cellSpacing;
        for (int i = y + rowSpan - 1; i >= y; i--) {
          cellHeight = cellHeight + rowHeights[i] + cellSpacing;
        }
        out.print("<td style=\"" + cells[x][y].getBorderCSS() + "\" width=\""
            + (cellWidth - 2 * cells[x][y].getBorderSize()) + "\" height=\""
            + (cellHeight - 2 * cells[x][y].getBorderSize()) + "\"");
        if (colSpan > 1) {
          out.print(" colspan=\"" + colSpan + "\"");
        }
        if (rowSpan > 1) {
          out.print(" rowspan=\"" + rowSpan + "\"");
        }
        // Only centre and right horizontal alignment, and top and bottom vertical alignment, write
        // attributes. Any other alignment value writes none.
        switch (cells[x][y].getPublishHorizontalAlignment()) {
        case SwingConstants.CENTER:
          out.print(" align=\"center\"");
          break;
        case SwingConstants.RIGHT:
          out.print(" align=\"right\"");
          break;
        }
        switch (cells[x][y].getPublishVerticalAlignment()) {
        case SwingConstants.TOP:
          out.print(" valign=\"top\"");
          break;
        case SwingConstants.BOTTOM:
          out.print(" valign=\"bottom\"");
          break;
        }
        // The bgcolor attribute appears only when the cell reports a publish background.
        Color backgroundColor = cells[x][y].getPublishBackgroundColor();
        if (backgroundColor != null) {
          out.print(" bgcolor=\"#" + Util.hexSix(backgroundColor) + "\"");
        }
        out.print(">");
        cells[x][y].publish(context, out);
        out.println("</td>");
      }
      out.println("</tr>");
    }
    out.println("</table>");
    writeEndFlags(context, out);
    // The form opened above is closed after the end flags and before the end-name marker.
    if (formOpened) {
      context.closeForm(getTopLevelPage(), out);
    }
    if (getName() != null) {
      out.print("<!--$end name$-->");
    }

    if (getHtmlAfter() != null) {
      out.print("<!--$begin htmlAfter$-->");
      out.print(getHtmlAfter());
      out.print("<!--$end htmlAfter$-->");
    }
  }

  /**
   * Intentionally inert: activation is handled per cell by TableCell.setActive.
   */
  public void setActive(boolean active) {
    // do nothing
  }

  /**
   * Deselecting the table first clears every selected cell, so no highlight survives on a table
   * that is no longer selected.
   */
  public void setSelected(boolean selected) {
    if (!selected) {
      for (int y = 0; y < getRowCount(); y++) {
        for (int x = 0; x < getColumnCount(); x++) {
          if (cells[x][y] != null && cells[x][y].isSelected()) {
            cells[x][y].setSelected(false);
          }
        }
      }
    }
    super.setSelected(selected);
  }

  /**
   * Returns 0 for any element.
   */
  public int getElementPosition(Element element) {
    return 0;
  }

  public void insertElementCentered(Element element) {
    insertElementCentered(element, true);
  }

  /**
   * With exactly one selected cell, that cell becomes the active container and receives the
   * element. Otherwise the element goes to the table's page, if there is one.
   */
  public void insertElementCentered(Element element, boolean showProperties) {
    TableCell selectedCells[] = getSelectedTableCells();
    if (selectedCells.length == 1) {
      ApplicationFrame.getInstance().setActiveElementContainer(selectedCells[0]);
      selectedCells[0].insertElementCentered(element, showProperties);
    } else {
      if (getPage() != null) {
        getPage().insertElementCentered(element, showProperties);
      }
    }
  }

  /**
   * Same routing as insertElementCentered: a single selected cell receives the navbar, otherwise
   * the page does.
   */
  public void insertNavbar(NavbarElement navbar) {
    TableCell selectedCells[] = getSelectedTableCells();
    if (selectedCells.length == 1) {
      ApplicationFrame.getInstance().setActiveElementContainer(selectedCells[0]);
      selectedCells[0].insertNavbar(navbar);
    } else {
      getPage().insertNavbar(navbar);
    }
  }

  /**
   * A single selected text cell has its text put into edit mode so the transfer lands in the text.
   * A mixed cell becomes the active container instead. With zero or several selected cells the
   * page receives the transfer.
   */
  public void insert(Transferable transferable) {
    TableCell selectedCells[] = getSelectedTableCells();
    if (selectedCells.length == 1) {
      if (selectedCells[0].getType() == TableCell.TYPE_TEXT) {
        selectedCells[0].text.setEditMode(true);
      } else {
        ApplicationFrame.getInstance().setActiveElementContainer(selectedCells[0]);
      }
      selectedCells[0].insert(transferable);
    } else {
      getPage().insert(transferable);
    }
  }

  /**
   * Elements are never added to the table directly, only to its cells, so all three container
   * mutators throw.
   */
  public void addElement(Element element) {
    throw new UnsupportedOperationException();
  }

  public void addElement(Element element, int index) {
    throw new UnsupportedOperationException();
  }

  public void removeElement(Element element) {
    throw new UnsupportedOperationException();
  }

  /**
   * Defers requestFocus to the event queue, so it runs after the current event has finished.
   */
  public void delayedRequestFocus() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        requestFocus();
      }
    });
  }

  public int getBorderStyle() {
    return borderStyle;
  }

  /**
   * Style and color changes only repaint, because they do not affect layout. Size and spacing
   * setters call updateTableSize instead.
   */
  public void setBorderStyle(int borderStyle) {
    this.borderStyle = borderStyle;
    repaint();
  }

  /**
   * Reports the color of the first anchor in row-major order, which is treated as representative
   * of all cells. Before the cells array is assigned, and when there are no anchors, it returns
   * the default.
   */
  public Color getCellBorderColor() {
    if (rowHeights == null || columnWidths == null || cells == null) {
      return DEFAULT_BORDER_COLOR;
    }

    for (int y = 0; y < getRowCount(); y++) {
      for (int x = 0; x < getColumnCount(); x++) {
        if (cells[x][y] != null) {
          return cells[x][y].getBorderColor();
        }
      }
    }

    return DEFAULT_BORDER_COLOR;
  }

  /**
   * Records the default for cells created later and pushes the color to every existing anchor.
   * Before the cells array exists, only the default is stored.
   */
  public void setCellBorderColor(Color color) {
    defaultCellBorderColor = color;

    if (rowHeights == null || columnWidths == null || cells == null) {
      return;
    }
    for (int y = 0; y < getRowCount(); y++) {
      for (int x = 0; x < getColumnCount(); x++) {
        if (cells[x][y] != null) {
          cells[x][y].setBorderColor(color);
        }
      }
    }
  }

  /**
   * Like getCellBorderColor: the first anchor's style, or BORDER_INSET when none is available.
   */
  public int getCellBorderStyle() {
    if (rowHeights == null || columnWidths == null || cells == null) {
      return BORDER_INSET;
    }

    for (int y = 0; y < getRowCount(); y++) {
      for (int x = 0; x < getColumnCount(); x++) {
        if (cells[x][y] != null) {
          return cells[x][y].getBorderStyle();
        }
      }
    }

    return BORDER_INSET;
  }

  /**
   * Records the default for future cells, then applies the style to every existing anchor.
   */
  public void setCellBorderStyle(int borderStyle) {
    defaultCellBorderStyle = borderStyle;
    if (rowHeights == null || columnWidths == null || cells == null) {
      return;
    }
    for (int y = 0; y < getRowCount(); y++) {
      for (int x = 0; x < getColumnCount(); x++) {
        if (cells[x][y] != null) {
          cells[x][y].setBorderStyle(borderStyle);
        }
      }
    }
  }

  public int getBorderSize() {
    return borderSize;
  }

  // checks to see whether the table was resized smaller
  // than its minimum requirements.
  boolean inUpdate = false;

  /**
   * Does nothing unless the table is on a page. If the minimum size exceeds the current size in
   * either direction, the element grows to cover it. Example: minimum 200x80 with an actual size
   * of 150x100 gives 200x100. Otherwise the table is only re-laid out.
   */
  public void updateTableSize() {
    if (inUpdate) {
      return;
    }
    try {
      inUpdate = true;
      // Any size update may move cell boundaries, so the bars must be rebuilt.
      resizeBarsValid = false;

      if (getPage() != null) {
        Dimension min = getMinimumSize();
        Dimension actual = getSize();
        if (min.width > actual.width || min.height > actual.height) {
          Rectangle oldBounds = getElementBounds();
          int oldColumnWidths[] = columnWidths.clone();
          int oldRowHeights[] = rowHeights.clone();
          // Each dimension grows independently. A dimension that already fits is left as it is.
          setSize(Math.max(min.width, actual.width), Math.max(min.height, actual.height));
          container.invalidate();
          validate();
          Page page = getPage();
          // Growth is recorded as a layout edit followed by a bounds edit. The page then re-checks
          // element locations, because the larger table may now overlap neighbours.
          page.getUndoManager().addEdit(
              new TableLayoutEdit(this, oldColumnWidths, oldRowHeights,
                  columnWidths.clone(), rowHeights.clone()));
          page.getUndoManager().addEdit(new ChangeBoundsEdit(this, oldBounds, getElementBounds()));
          page.validateElementLocations();
        } else {
          int oldColumnWidths[] = columnWidths.clone();
          int oldRowHeights[] = rowHeights.clone();
          container.invalidate();
          validate();
          // A layout edit is recorded only when validate actually changed a width or a height.
          if (!Arrays.equals(oldColumnWidths, columnWidths)
              || !Arrays.equals(oldRowHeights, rowHeights)) {
            getPage().getUndoManager().addEdit(
                new TableLayoutEdit(this, oldColumnWidths, oldRowHeights,
                    columnWidths.clone(), rowHeights.clone()));
          }
        }
      }
    } finally {
      // The guard is reset in finally, so an exception does not leave the table permanently
      // refusing updates.
      inUpdate = false;
    }
  }

  /**
   * The container gets an empty border of the same thickness. This reserves the inset where its
   * paintComponent draws the outer border, and shifts every cell inward.
   */
  public void setBorderSize(int borderSize) {
    this.borderSize = borderSize;
    container.setBorder(
        BorderFactory.createEmptyBorder(borderSize, borderSize, borderSize, borderSize));
    updateTableSize();
  }

  public int getCellBorderSize() {
    if (rowHeights == null || columnWidths == null || cells == null) {
      return 0;
    }

    for (int y = 0; y < getRowCount(); y++) {
      for (int x = 0; x < getColumnCount(); x++) {
        if (cells[x][y] != null) {
          return cells[x][y].getBorderSize();
        }
      }
    }

    return 0;
  }

  /**
   * Cell border size changes cell insets and therefore minimum sizes, so the table size is
   * rechecked after every anchor has been updated.
   */
  public void setCellBorderSize(int borderSize) {
    defaultCellBorderSize = borderSize;

    if (rowHeights != null && columnWidths != null && cells != null) {
      for (int y = 0; y < getRowCount(); y++) {
        for (int x = 0; x < getColumnCount(); x++) {
          if (cells[x][y] != null) {
            cells[x][y].setBorderSize(borderSize);
          }
        }
      }
    }
    updateTableSize();
  }

  public Color getBorderColor() {
    return borderColor;
  }

  public void setBorderColor(Color borderColor) {
    this.borderColor = borderColor;
    repaint();
  }

  public int getCellSpacing() {
    return cellSpacing;
  }

  /**
   * Total width and height include spacing once per column or row plus one, so a spacing change
   * can raise the minimum size.
   */
  public void setCellSpacing(int cellSpacing) {
    this.cellSpacing = cellSpacing;
    updateTableSize();
  }

  /**
   * Collects the elements of text-type cells only, walking from the last column and row backwards.
   * Elements inside mixed cells are not included.
   */
  public Element[] getElements() {
    List<Element> result = new ArrayList<Element>();
    for (int x = getColumnCount() - 1; x >= 0; x--) {
      for (int y = getRowCount() - 1; y >= 0; y--) {
        if (cells[x][y] != null && cells[x][y].getType() == TableCell.TYPE_TEXT) {
          result.addAll(Arrays.asList(cells[x][y].getElements()));
        }
      }
    }
    return result.toArray(new Element[result.size()]);
  }

  /**
   * Filters getElements by selection. The HashSet does not keep any order.
   */
  public Element[] getSelectedElements() {
    Element[] elements = getElements();
    Set<Element> result = new HashSet<Element>();
    for (int i = 0; i < elements.length; i++) {
      if (elements[i].isSelected()) {
        result.add(elements[i]);
      }
    }
    return result.toArray(new Element[result.size()]);
  }

  /**
   * Union of the dependencies of every element in every anchor cell. The set removes duplicate
   * assets, and elements that return null add nothing.
   */
  public Asset[] getDependencies(PublishContext context) {
    Set<Asset> result = new HashSet<Asset>();
    for (int x = getColumnCount() - 1; x >= 0; x--) {
      for (int y = getRowCount() - 1; y >= 0; y--) {
        if (cells[x][y] != null) {
          Element[] elements = cells[x][y].getElements();
          for (int i = 0; i < elements.length; i++) {
            Asset[] dependencies = elements[i].getDependencies(context);
            if (dependencies != null) {
              result.addAll(Arrays.asList(dependencies));
            }
          }
        }
      }
    }
    return result.toArray(new Asset[result.size()]);
  }

  /**
   * Asks every element in every anchor cell to update its asset references and merges the returned
   * strings into one set. A null result adds nothing.
   */
  public Set<String> updateAssetReferences(Asset[] deleted, Asset[] renamedSrc, Asset[] renamedDest,
      Asset[] updated) {
    Set<String> result = new HashSet<String>();
    for (int x = getColumnCount() - 1; x >= 0; x--) {
      for (int y = getRowCount() - 1; y >= 0; y--) {
        if (cells[x][y] != null) {
          Element[] elements = cells[x][y].getElements();
          for (int i = 0; i < elements.length; i++) {
            Set updates = elements[i].updateAssetReferences(deleted, renamedSrc, renamedDest,
                updated);
            if (updates != null) {
              result.addAll(updates);
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Both counts come from the size arrays, not from cells[][], so every method that replaces cells
   * must replace the arrays with matching lengths.
   */
  public int getColumnCount() {
    return columnWidths.length;
  }

  public int getRowCount() {
    return rowHeights.length;
  }

  /**
   * Each cell fixes its element positions with updateTable false, so the table is not resized once
   * per cell. A single updateTableSize is then queued on the event thread to run after the cells
   * have settled.
   */
  public void validateElementLocations() {
    for (int x = 0; x < getColumnCount(); x++) {
      for (int y = 0; y < getRowCount(); y++) {
        TableCell cell = getTableCell(x, y);
        if (cell != null) {
          cell.validateElementLocations(false);
        }
      }
    }
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        updateTableSize();
      }
    });
  }

  // rebuilds the draggable bars between columns and rows
  private void updateResizeBars() {
    resizeBarsValid = true;
    for (int i = container.getComponentCount() - 1; i >= 0; i--) {
      if (container.getComponent(i) instanceof ResizeBar) {
        container.remove(i);
      }
    }
    Insets insets = container.getInsets();

    // bars between columns
    int x = columnWidths[0] + insets.left + cellSpacing;
    for (int column = 1; column < getColumnCount(); column++) {
      int top = -1;
      int bottom = -1;
      int y = insets.top + cellSpacing;
      int row = 0;
      while (row <= getRowCount()) {
        // A run closes at the bottom of the grid or at a covered slot. Its bottom edge drops the
        // trailing gap that was added after the last cell.
        if (top != -1 && bottom == -1 && (row == getRowCount() || cells[column][row] == null)) {
          bottom = y - cellSpacing;
        }
        if (top != -1 && bottom != -1) {
          ResizeBar bar = new ResizeBar(true, column);
          bar.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
          // Bars are at least 6 pixels thick and centred on the gap. Example: spacing 2 gives a
          // width of 6 and a shift of 2, so the bar runs from 2 pixels before the gap to 2 after
          // it.
          int width = Math.max(6, cellSpacing);
          int shift = width > cellSpacing ? (width - cellSpacing) / 2 : 0;
          bar.setBounds(x - shift, top, width, bottom - top);
          // Inserted at index 0 so the bar sits above the cells in Swing's z-order and receives
          // the mouse first.
          container.add(bar, 0);
          top = -1;
          bottom = -1;
        }
        if (row < getRowCount() && cells[column][row] != null) {
          if (top == -1) {
            top = y;
          }
          // Advances by the anchor's actual height, which already includes any rows it spans, and
          // then skips those rows using rowSpan.
          y += cells[column][row].getHeight() + cellSpacing;
          row += cells[column][row].getRowSpan();
          continue;
        }
        if (row < getRowCount()) {
          y += rowHeights[row] + cellSpacing;
        }
        row++;
      }
      x += cellSpacing + columnWidths[column];
    }

    // bars between rows
    int y = rowHeights[0] + insets.top + cellSpacing;
    for (int row = 1; row < getRowCount(); row++) {
      int left = -1;
      int right = -1;
      x = insets.left + cellSpacing;
      int column = 0;
      while (column <= getColumnCount()) {
        // A horizontal run closes at the last column or at a covered slot, and its right edge
        // drops the trailing gap.
        if (left != -1 && right == -1 && (column == getColumnCount() || cells[column][row] == null)) {
          right = x - cellSpacing;
        }
        if (left != -1 && right != -1) {
          ResizeBar bar = new ResizeBar(false, row);
          bar.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
          int height = Math.max(6, cellSpacing);
          int shift = height > cellSpacing ? (height - cellSpacing) / 2 : 0;
          bar.setBounds(left, y - shift, right - left, height);
          container.add(bar, 0);
          left = -1;
          right = -1;
        }
        if (column < getColumnCount() && cells[column][row] != null) {
          if (left == -1) {
            left = x;
          }
          x += cells[column][row].getWidth() + cellSpacing;
          column += cells[column][row].getColSpan();
          continue;
        }
        if (column < getColumnCount()) {
          x += columnWidths[column] + cellSpacing;
        }
        column++;
      }
      y += cellSpacing + rowHeights[row];
    }
  }

  /**
   * Thin transparent handle over the gap between column index-1 and index (when column is true) or
   * between row index-1 and index. A drag moves every bar on that boundary, and the release moves
   * the size difference from one neighbour to the other.
   */
  private class ResizeBar extends JComponent {

    private boolean column;
    private int index;
    /**
     * anchor is the mouse offset inside the bar at press time, and start is the bar's position in
     * the container at press time. Motion events use both to compute the drag distance.
     */
    private int anchor;
    private int start;
    /**
     * Set only during a drag, so the XOR fill is painted only while the bar is being moved.
     */
    private boolean visible;
    /**
     * Every bar on the same boundary, split apart by spanning cells. They are moved together
     * during a drag.
     */
    private Set<ResizeBar> sameIndex;

    public ResizeBar(boolean column, int index) {
      super();
      setOpaque(false);
      this.column = column;
      this.index = index;

      addMouseListener(new MouseAdapter() {
        // A popup trigger opens the table menu at the point converted to table coordinates. A
        // plain left press, whose modifiers text is exactly "Button1", starts a drag: it gathers
        // the bars on this boundary, clears cell selection, records start and anchor, refreshes
        // the minimum sizes and enables motion events.
        public void mousePressed(MouseEvent e) {
          if (e.isPopupTrigger()) {
            Point p = SwingUtilities.convertPoint(ResizeBar.this, e.getX(), e.getY(),
                TableElement.this);
            showPopupMenu(p.x, p.y);
          } else if (MouseEvent.getMouseModifiersText(e.getModifiers()).equals("Button1")) {
            requestFocus();
            sameIndex = new HashSet<ResizeBar>();
            Container parent = getParent();
            for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
              Component c = parent.getComponent(i);
              if (c instanceof ResizeBar) {
                ResizeBar bar = (ResizeBar) c;
                if (bar.column == column && bar.index == index) {
                  bar.visible = true;
                  sameIndex.add(bar);
                }
              } else if (c instanceof TableCell && ((TableCell) c).isSelected()) {
                ((TableCell) c).setSelected(false);
              }
            }
            visible = true;
            if (ResizeBar.this.column) {
              start = getX();
              anchor = e.getX();
            } else {
              start = getY();
              anchor = e.getY();
            }
            ((TableLayout) container.getLayout()).computeMinimumSizes();
            // processMouseMotionEvent is only reached while these events are enabled. The release
            // turns them off again.
            enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
            repaint(); // new bar selected
          }
        }

        // On a left release, the final bar position gives delta = getX() - start. The left or
        // upper neighbour grows by delta and the other shrinks by the same amount. Example: widths
        // 40 and 60 with delta +10 become 50 and 50, so the total is unchanged.
        public void mouseReleased(MouseEvent e) {
          if (e.isPopupTrigger()) {
            Point p = SwingUtilities.convertPoint(ResizeBar.this, e.getX(), e.getY(),
                TableElement.this);
            showPopupMenu(p.x, p.y);
          } else if (MouseEvent.getMouseModifiersText(e.getModifiers()).equals("Button1")) {
            Page page = getTopLevelPage();
            // Undo listening is paused while the new sizes propagate. The finally block restarts
            // it and adds whatever edit startUndoListening returns, even if the resize throws.
            page.stopUndoListening();
            try {
              visible = false;
              disableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
              if (column) {
                int delta = getX() - start;
                int oldColumnWidths[] = columnWidths.clone();
                columnWidths[index - 1] += delta;
                columnWidths[index] -= delta;
                container.invalidate();
                TableElement.this.validate();
                // The width is kept, but the height is raised to the new minimum if changed widths
                // made some cell taller.
                TableElement.this.setSize(TableElement.this.getWidth(),
                    Math.max(TableElement.this.getHeight(), TableElement.this.getMinimumSize().height));
                TableElement.this.revalidate();
                TableElement.this.repaint();
                // Element positions inside cells are rechecked, because cells have new sizes.
                validateElementLocations();
                page.getUndoManager().addEdit(
                    new TableLayoutEdit(TableElement.this, oldColumnWidths,
                        rowHeights.clone(), columnWidths.clone(),
                        rowHeights.clone()));
              } else {
                int delta = getY() - start;
                int oldRowHeights[] = rowHeights.clone();
                rowHeights[index - 1] += delta;
                rowHeights[index] -= delta;
                container.invalidate();
                TableElement.this.validate();
                TableElement.this.setSize(TableElement.this.getWidth(),
                    Math.max(TableElement.this.getHeight(), TableElement.this.getMinimumSize().height));
                TableElement.this.revalidate();
                TableElement.this.repaint();
                validateElementLocations();
                page.getUndoManager().addEdit(
                    new TableLayoutEdit(TableElement.this, columnWidths.clone(),
                        oldRowHeights, columnWidths.clone(), rowHeights.clone()));
              }
            } finally {
              page.getUndoManager().addEdit(page.startUndoListening());
            }
            // resize bars are rebuilt on the next layout
            resizeBarsValid = false;
          }
        }
      });
    }

    /**
     * The bar's position plus the mouse x, minus anchor, is where the bar should be, and
     * subtracting start turns it into a drag distance. Example: widths 50 and 60 with minimums 20
     * and 30 allow deltas from -30 to +30, and every bar on the boundary follows.
     */
    public void processMouseMotionEvent(MouseEvent e) {
      super.processMouseMotionEvent(e);
      if (column) {
        int delta = getX() + e.getX() - anchor - start;
        if (delta < 0) {
          delta = Math.max(delta, minColumnWidths[index - 1] - columnWidths[index - 1]);
        } else {
          delta = Math.min(delta, columnWidths[index] - minColumnWidths[index]);
        }
        if (sameIndex != null) {
          Iterator i = sameIndex.iterator();
          while (i.hasNext()) {
            ResizeBar bar = (ResizeBar) i.next();
            bar.setLocation(start + delta, bar.getY());
          }
        }
      } else {
        int delta = getY() + e.getY() - anchor - start;
        if (delta < 0) {
          delta = Math.max(delta, minRowHeights[index - 1] - rowHeights[index - 1]);
        } else {
          delta = Math.min(delta, rowHeights[index] - minRowHeights[index]);
        }
        if (sameIndex != null) {
          Iterator i = sameIndex.iterator();
          while (i.hasNext()) {
            ResizeBar bar = (ResizeBar) i.next();
            bar.setLocation(bar.getX(), start + delta);
          }
        }
      }
    }

    /**
     * Paints an XOR block only while dragging. Otherwise the bar is invisible and only changes the
     * cursor.
     */
    public void paintComponent(Graphics g) {
      if (visible) {
        g.setColor(Color.BLACK);
        g.setXORMode(Color.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());
      }
    }
  }

  /**
   * Scales each RGB channel and truncates, so 220 * 0.75 gives 165. The alpha channel is not
   * carried over, so the result is opaque.
   */
  static private Color multiply(Color c, float factor) {
    return new Color((int) (c.getRed() * factor), (int) (c.getGreen() * factor),
        (int) (c.getBlue() * factor));
  }

  /**
   * Draws a border of the given thickness inside the rectangle and restores the caller's stroke
   * afterwards. A size of zero or less draws nothing, as does any style without a branch.
   */
  static private void paintTableBorder(Graphics gc, int x, int y, int width, int height,
      int borderStyle, int borderSize, Color borderColor) {
    if (borderSize <= 0) {
      return;
    }

    Graphics2D g = (Graphics2D) gc;
    Stroke old = g.getStroke();

    switch (borderStyle) {

    // Dash and gap lengths are twice the border size, with a minimum of 4. The rectangle is inset
    // by half the stroke so the thick line stays inside the bounds.
    case BORDER_DASHED: {
      g.setColor(borderColor);
      float dashSize = Math.max(4, borderSize * 2);
      g.setStroke(new BasicStroke(borderSize, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
          borderSize, new float[] { dashSize, dashSize }, 0.0f));
      g.drawRect(x + borderSize / 2, y + borderSize / 2, x + width - borderSize,
          y + height - borderSize);
      break;
    }

    case BORDER_SOLID: {
      g.setColor(borderColor);
      g.setStroke(new BasicStroke(borderSize));
      g.drawRect(x + borderSize / 2, y + borderSize / 2, x + width - borderSize,
          y + height - borderSize);
      break;
    }

    // Inset bevel: the top and left edges use the color at a quarter of its brightness and the
    // bottom and right edges use the color itself. Each edge is drawn as borderSize one-pixel
    // lines stepping inward.
    case BORDER_INSET: {
      g.setColor(multiply(borderColor, 0.25f));

      // top of outer bevel
      for (int i = 0; i < borderSize; i++) {
        g.drawLine(x + i, y + i, x + width - 1 - i, y + i);
      }
      // left of outer bevel
      for (int i = 0; i < borderSize; i++) {
        g.drawLine(x + i, y + i + 1, x + i, y + height - 1 - i);
      }

      g.setColor(borderColor);
      // right of outer bevel
      for (int i = 0; i < borderSize; i++) {
        g.drawLine(x + width - 1 - i, y + height - 1 - i, x + width - 1 - i, y + i + 1);
      }
      // bottom of outer bevel
      for (int i = 0; i < borderSize; i++) {
        g.drawLine(x + width - 1 - i, y + height - 1 - i, x + i + 1, y + height - 1 - i);
      }
      break;
    }

    // Outset bevel: the light and dark halves of the inset case swap. The top and left use the
    // color and the bottom and right use it at 0.75.
    case BORDER_OUTSET: {
      g.setColor(borderColor);

      // top of outer bevel
      for (int i = 0; i < borderSize; i++) {
        g.drawLine(x + i, y + i, x + width - 1 - i, y + i);
      }
      // left of outer bevel
      for (int i = 0; i < borderSize; i++) {
        g.drawLine(x + i, y + i + 1, x + i, y + height - 1 - i);
      }

      g.setColor(multiply(borderColor, 0.75f));

      // right of outer bevel
      for (int i = 0; i < borderSize; i++) {
        g.drawLine(x + width - 1 - i, y + height - 1 - i, x + width - 1 - i, y + i + 1);
      }
      // bottom of outer bevel
      for (int i = 0; i < borderSize; i++) {
        g.drawLine(x + width - 1 - i, y + height - 1 - i, x + i + 1, y + height - 1 - i);
      }
      break;
    }
    }

    g.setStroke(old);
  }

  /**
   * The "selected" event passes the opposite of the current state as its old value, so listeners
   * are always notified even though the table's selection may not have changed.
   */
  private void selectedElementsUpdated() {
    firePropertyChange("selectedElements", null, getSelectedElements());
    firePropertyChange("selected", !isSelected(), isSelected());
  }

  /**
   * Copies the outer array and each column array. The TableCell objects themselves are shared, not
   * cloned.
   */
  private TableCell[][] deepClone(TableCell[][] cells) {
    TableCell[][] result = new TableCell[cells.length][];
    for (int i = 0; i < cells.length; i++) {
      result[i] = cells[i].clone();
    }
    return result;
  }

  /**
   * The caller gets grid arrays it can change without affecting the table, but the cell objects
   * are the live ones.
   */
  public TableCell[][] getTableStructure() {
    return deepClone(cells);
  }

  /**
   * Replaces the whole grid. It removes every child of the container, including resize bars, adds
   * each non-null cell, and allocates zero-filled size arrays that the next layout raises to the
   * cell minimums.
   */
  public void setTableStructure(TableCell[][] cells) {
    assert Util.isRectangular(cells);
    while (container.getComponentCount() > 0) {
      container.remove(0);
    }
    this.cells = deepClone(cells);
    for (int i = 0; i < cells.length; i++) {
      for (int j = 0; j < cells[i].length; j++) {
        if (cells[i][j] != null) {
          container.add(cells[i][j]);
        }
      }
    }
    columnWidths = new int[cells.length];
    rowHeights = new int[cells[0].length];
    revalidate();
    assert cellLayoutValid();
  }

  /**
   * Copies another table into this one. The sizes and settings come first. Each source anchor then
   * gets a cell here, possibly a cached one for that position, and the source cell's content is
   * copied into it.
   */
  public void setDataFrom(Element src) {
    TableElement table = (TableElement) src;
    while (container.getComponentCount() > 0) {
      container.remove(0);
    }
    columnWidths = table.columnWidths.clone();
    rowHeights = table.rowHeights.clone();
    // The fresh grid is all null while the setters below run, so the cell-border setters only
    // store defaults. The copied cells take their borders from the source cells.
    cells = new TableCell[table.getColumnCount()][table.getRowCount()];
    setCellSpacing(table.getCellSpacing());
    setBorderSize(table.getBorderSize());
    setBorderStyle(table.getBorderStyle());
    setBorderColor(table.getBorderColor());
    setCellBorderSize(table.getCellBorderSize());
    setCellBorderColor(table.getCellBorderColor());
    setCellBorderStyle(table.getCellBorderStyle());
    for (int y = 0; y < getRowCount(); y++) {
      for (int x = 0; x < getColumnCount(); x++) {
        if (table.cells[x][y] != null) {
          cells[x][y] = createTableCell(x, y);
          cells[x][y].setDataFrom(table.cells[x][y]);
          container.add(cells[x][y]);
        }
      }
    }
    resizeBarsValid = false;
    super.setDataFrom(table);
  }

  /**
   * Selected anchor cells, in no particular order. The array is empty when nothing is selected.
   */
  public TableCell[] getSelectedTableCells() {
    Set<TableCell> result = new HashSet<TableCell>();
    for (int y = 0; y < getRowCount(); y++) {
      for (int x = 0; x < getColumnCount(); x++) {
        if (cells[x][y] != null && cells[x][y].isSelected()) {
          result.add(cells[x][y]);
        }
      }
    }
    return result.toArray(new TableCell[result.size()]);
  }

  /**
   * Returns null for a slot covered by a span. Coordinates outside the grid throw
   * ArrayIndexOutOfBoundsException.
   */
  public TableCell getTableCell(int x, int y) {
    return cells[x][y];
  }

  /**
   * Leaves the slot null, so some neighbour's span must cover it for cellLayoutValid to hold.
   */
  public void removeTableCell(int x, int y) {
    container.remove(cells[x][y]);
    cells[x][y] = null;
  }

  public int getColumnWidth(int column) {
    return columnWidths[column];
  }

  public int getRowHeight(int row) {
    return rowHeights[row];
  }

  /**
   * Only sets a starting value. The next layout may still raise it to the column minimum or
   * stretch or shrink it to fit the element width.
   */
  public void setColumnWidth(int column, int width) {
    columnWidths[column] = width;
    resizeBarsValid = false;
    container.revalidate();
  }

  public void setRowHeight(int row, int height) {
    rowHeights[row] = height;
    resizeBarsValid = false;
    container.revalidate();
  }

  /**
   * A cached cell at the same position is reused with its spans reset to 1. Its content, type and
   * borders are kept. Cells requested with a negative coordinate, as insertColumn and insertRow
   * do, are created fresh and never cached.
   */
  protected TableCell createTableCell(int column, int row) {
    for (Iterator i = storedCells.iterator(); i.hasNext();) {
      TableCell cell = (TableCell) i.next();
      if (cell.column == column && cell.row == row) {
        cell.setColSpan(1);
        cell.setRowSpan(1);
        return cell;
      }
    }
    TableCell cell = new TableCell(TableElement.this, column, row);
    if (column >= 0 && row >= 0) {
      storedCells.add(cell);
    }
    return cell;
  }

  /**
   * Does nothing when only one column is left. The cells in the removed column are deselected and
   * detached. Columns to the right move left one place, and with adjustSpans any anchor on the
   * left that spans into the column loses one column of span.
   */
  public void deleteColumn(int column, boolean adjustSpans) {
    if (getColumnCount() == 1) {
      return;
    }
    setEditMode(true);
    TableCell[][] newCells = new TableCell[getColumnCount() - 1][getRowCount()];
    int[] newColumnWidths = new int[getColumnCount() - 1];
    for (int x = 0; x < getColumnCount(); x++) {
      if (x == column) {
        for (int y = 0; y < getRowCount(); y++) {
          if (cells[x][y] != null) {
            if (cells[x][y].isSelected()) {
              cells[x][y].setSelected(false);
            }
            container.remove(cells[x][y]);
          }
        }
      } else {
        for (int y = 0; y < getRowCount(); y++) {
          if (adjustSpans) {
            if (cells[x][y] != null && x < column && x + cells[x][y].getColSpan() > column) {
              cells[x][y].setColSpan(cells[x][y].getColSpan() - 1);
            }
          }
          // Index mapping: for a deleted column 1, column 0 stays 0 and column 2 becomes 1. Each
          // moved cell's own column field is updated to match.
          newCells[x - (x > column ? 1 : 0)][y] = cells[x][y];
          if (cells[x][y] != null) {
            cells[x][y].column = x - (x > column ? 1 : 0);
          }
        }
        newColumnWidths[x - (x > column ? 1 : 0)] = columnWidths[x];
      }
    }
    // The element shrinks by the removed width plus one gap. Example: widths 40, 60, 50 with
    // spacing 2, deleting column 1, reduces the width by 62.
    setSize(getWidth() - columnWidths[column] - cellSpacing, getHeight());
    cells = newCells;
    columnWidths = newColumnWidths;
    resizeBarsValid = false;
    validate();
  }

  /**
   * Example: an anchor at (0,0) with colSpan 2, inserting at 1: since 0+2 > 1 it grows to colSpan
   * 3, its rows are marked covered, and those rows get a null slot instead of a new cell.
   */
  public void insertColumn(int column) {
    TableCell columnCells[] = new TableCell[getRowCount()];
    // A cell spanning across the new column grows by one column and covers it; deleteColumn with
    // adjustSpans shrinks it again.
    boolean covered[] = new boolean[getRowCount()];
    for (int x = 0; x < column; x++) {
      for (int y = 0; y < getRowCount(); y++) {
        if (cells[x][y] != null && x + cells[x][y].getColSpan() > column) {
          cells[x][y].setColSpan(cells[x][y].getColSpan() + 1);
          Arrays.fill(covered, y, y + cells[x][y].getRowSpan(), true);
        }
      }
    }
    for (int i = 0; i < columnCells.length; i++) {
      columnCells[i] = covered[i] ? null : createTableCell(-1, i);
    }
    insertColumn(column, columnCells, DEFAULT_COLUMN_WIDTH);
  }

  /**
   * columnCells must hold one entry per row, with null for slots that a widened span covers.
   * Columns at or after the insertion index move right, and the element grows by the new width
   * plus one gap.
   */
  public void insertColumn(int column, TableCell[] columnCells, int width) {
    setEditMode(true);
    TableCell[][] newCells = new TableCell[getColumnCount() + 1][getRowCount()];
    int[] newColumnWidths = new int[getColumnCount() + 1];
    for (int x = 0; x < getColumnCount() + 1; x++) {
      if (x == column) {
        for (int y = 0; y < getRowCount(); y++) {
          if (columnCells[y] != null) {
            container.add(columnCells[y]);
            columnCells[y].column = column;
          }
          newCells[x][y] = columnCells[y];
        }
        newColumnWidths[x] = width;
      } else {
        for (int y = 0; y < getRowCount(); y++) {
          newCells[x][y] = cells[x - (x >= column ? 1 : 0)][y];
          if (newCells[x][y] != null) {
            newCells[x][y].column = x;
          }
        }
        newColumnWidths[x] = columnWidths[x - (x >= column ? 1 : 0)];
      }
    }
    setSize(getWidth() + width + cellSpacing, getHeight());
    cells = newCells;
    columnWidths = newColumnWidths;
    resizeBarsValid = false;
    validate();
  }

  /**
   * Row counterpart of deleteColumn: does nothing for a single row, detaches the removed row's
   * cells, moves rows below it up, and shrinks vertical spans that cross the row when adjustSpans
   * is true.
   */
  public void deleteRow(int row, boolean adjustSpans) {
    if (getRowCount() == 1) {
      return;
    }
    setEditMode(true);
    TableCell[][] newCells = new TableCell[getColumnCount()][getRowCount() - 1];
    int[] newRowHeights = new int[getRowCount() - 1];
    for (int y = 0; y < getRowCount(); y++) {
      if (y == row) {
        for (int x = 0; x < getColumnCount(); x++) {
          if (cells[x][y] != null) {
            if (cells[x][y].isSelected()) {
              cells[x][y].setSelected(false);
            }
            container.remove(cells[x][y]);
          }
        }
      } else {
        for (int x = 0; x < getColumnCount(); x++) {
          if (adjustSpans) {
            if (cells[x][y] != null && y < row && y + cells[x][y].getRowSpan() > row) {
              cells[x][y].setRowSpan(cells[x][y].getRowSpan() - 1);
            }
          }
          newCells[x][y - (y > row ? 1 : 0)] = cells[x][y];
          if (cells[x][y] != null) {
            cells[x][y].row = y - (y > row ? 1 : 0);
          }
        }
        newRowHeights[y - (y > row ? 1 : 0)] = rowHeights[y];
      }
    }
    // The element height drops by the removed row height plus one gap.
    setSize(getWidth(), getHeight() - rowHeights[row] - cellSpacing);
    cells = newCells;
    rowHeights = newRowHeights;
    resizeBarsValid = false;
    validate();
  }

  /**
   * Anchors above the insertion point that span across it grow by one row, and the columns they
   * cover get null slots. Every other column gets a new, uncached cell.
   */
  public void insertRow(int row) {
    TableCell rowCells[] = new TableCell[getColumnCount()];
    boolean covered[] = new boolean[getColumnCount()];
    for (int x = 0; x < getColumnCount(); x++) {
      for (int y = 0; y < row; y++) {
        if (cells[x][y] != null && y + cells[x][y].getRowSpan() > row) {
          cells[x][y].setRowSpan(cells[x][y].getRowSpan() + 1);
          Arrays.fill(covered, x, x + cells[x][y].getColSpan(), true);
        }
      }
    }
    for (int i = 0; i < rowCells.length; i++) {
      rowCells[i] = covered[i] ? null : createTableCell(i, -1);
    }
    insertRow(row, rowCells, DEFAULT_ROW_HEIGHT);
  }

  /**
   * rowCells must hold one entry per column. Rows at or after the index move down, and the element
   * grows by the new height plus one gap.
   */
  public void insertRow(int row, TableCell[] rowCells, int height) {
    setEditMode(true);
    TableCell[][] newCells = new TableCell[getColumnCount()][getRowCount() + 1];
    int[] newRowHeights = new int[getRowCount() + 1];
    for (int y = 0; y < getRowCount() + 1; y++) {
      if (y == row) {
        for (int x = 0; x < getColumnCount(); x++) {
          if (rowCells[x] != null) {
            container.add(rowCells[x]);
            rowCells[x].row = row;
          }
          newCells[x][y] = rowCells[x];
        }
        newRowHeights[y] = height;
      } else {
        for (int x = 0; x < getColumnCount(); x++) {
          newCells[x][y] = cells[x][y - (y >= row ? 1 : 0)];
          if (newCells[x][y] != null) {
            newCells[x][y].row = y;
          }
        }
        newRowHeights[y] = rowHeights[y - (y >= row ? 1 : 0)];
      }
    }
    setSize(getWidth(), getHeight() + height + cellSpacing);
    cells = newCells;
    rowHeights = newRowHeights;
    resizeBarsValid = false;
    validate();
  }

  /**
   * Checks that every slot is covered by exactly one anchor's span. On a double cover or a gap it
   * prints the coordinates and the grid to standard error and returns false. The assertions in the
   * structural operations use it.
   */
  public boolean cellLayoutValid() {
    boolean filled[][] = new boolean[getColumnCount()][getRowCount()];
    for (int x = 0; x < getColumnCount(); x++) {
      for (int y = 0; y < getRowCount(); y++) {
        TableCell cell = getTableCell(x, y);
        if (cell == null) {
          continue;
        }
        for (int i = 0; i < cell.getColSpan(); i++) {
          for (int j = 0; j < cell.getRowSpan(); j++) {
            if (filled[x + i][y + j]) {
              System.err.println("double-fill on " + (x + i) + ", " + (y + j));
              debugPrint();
              return false;
            }
            filled[x + i][y + j] = true;
          }
        }
      }
    }
    for (int x = 0; x < getColumnCount(); x++) {
      for (int y = 0; y < getRowCount(); y++) {
        if (!filled[x][y]) {
          System.err.println("cell " + x + ", " + y + " is not filled");
          debugPrint();
          return false;
        }
      }
    }
    return true;
  }

  // check to see if the selected cells form a valid rectangle
  public boolean isSelectionRectangular() {
    TableCell selected[] = getSelectedTableCells();
    if (selected == null || selected.length == 0) {
      return false;
    }
    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxX = -1;
    int maxY = -1;
    for (int i = 0; i < selected.length; i++) {
      minX = Math.min(minX, selected[i].getColumnIndex());
      minY = Math.min(minY, selected[i].getRowIndex());
      maxX = Math.min(getColumnCount() - 1,
          Math.max(maxX, selected[i].getColumnIndex() + selected[i].getColSpan() - 1));
      maxY = Math.min(getRowCount() - 1,
          Math.max(maxY, selected[i].getRowIndex() + selected[i].getRowSpan() - 1));
    }
    // An unselected anchor in the box fails at once. An anchor outside the box whose span reaches
    // into it leaves a positive remainder, which also fails.
    int totalCells = (maxX - minX + 1) * (maxY - minY + 1);
    for (int x = minX; x <= maxX; x++) {
      for (int y = minY; y <= maxY; y++) {
        TableCell cell = getTableCell(x, y);
        if (cell != null) {
          if (!cell.isSelected()) {
            return false;
          }
          totalCells -= cell.getColSpan() * cell.getRowSpan();
        }
      }
    }
    return totalCells == 0;
  }

  /**
   * Throws IllegalStateException unless the selection is rectangular. The top-left anchor grows to
   * cover the whole box, and the content of the other cells moves into it. Rows and columns that
   * end up with no anchor are then removed.
   */
  public void mergeSelectedCells() {

    assert cellLayoutValid();

    if (!isSelectionRectangular()) {
      throw new IllegalStateException("cells to merge must be contiguous and rectangular");
    }

    TableCell selected[] = getSelectedTableCells();
    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxX = -1;
    int maxY = -1;
    for (int i = 0; i < selected.length; i++) {
      minX = Math.min(minX, selected[i].getColumnIndex());
      minY = Math.min(minY, selected[i].getRowIndex());
      maxX = Math.max(maxX, selected[i].getColumnIndex() + selected[i].getColSpan() - 1);
      maxY = Math.max(maxY, selected[i].getRowIndex() + selected[i].getRowSpan() - 1);
    }
    List mixedElements = new ArrayList();
    // The slot at (minX, minY) holds an anchor. In a rectangular selection that corner is covered
    // by a selected cell anchored inside the box, and only a cell anchored exactly there can cover
    // it.
    cells[minX][minY].setColSpan(maxX - minX + 1);
    cells[minX][minY].setRowSpan(maxY - minY + 1);
    for (int x = minX; x <= maxX; x++) {
      for (int y = minY; y <= maxY; y++) {
        if (x == minX && y == minY) {
          continue;
        }
        if (cells[x][y] == null) {
          continue;
        }
        // remove all elements from cell[x][y] and place moved
        // versions into cell[minX][minY]
        for (int i = 0; i < cells[x][y].getComponentCount(); i++) {
          Element element = (Element) cells[x][y].getComponent(i);
          if (element instanceof TableText) {
            // empty text strings can be ignored
            if (((TableText) element).getText().length() > 0) {
              Element old = element;
              element = new TextElement();
              element.setDataFrom(old);
              element.setLocation(SwingUtilities.convertPoint(old, 0, 0, cells[minX][minY]));
              element.setSelected(false);
              mixedElements.add(element);
            }
          } else {
            // Other elements keep their on-screen position by converting their origin into the
            // target cell's coordinates.
            element.setLocation(SwingUtilities.convertPoint(element, 0, 0, cells[minX][minY]));
            mixedElements.add(element);
          }
        }
        container.remove(cells[x][y]);
        cells[x][y] = null;

      }
    }
    for (int i = 0; i < mixedElements.size(); i++) {
      cells[minX][minY].add((Component) mixedElements.get(i));
    }
    // Merging can leave whole columns or rows covered by the new span and without their own
    // anchor, and this removes them.
    deleteEmptyRowsAndColumns();
    requestFocus();
    resizeBarsValid = false;
    validate();
    assert cellLayoutValid();
  }

  /**
   * True when no anchor starts in the column, meaning every slot is covered by a span from the
   * left.
   */
  private boolean columnIsEmpty(int x) {
    boolean empty = true;
    for (int y = getRowCount() - 1; y >= 0; y--) {
      if (getTableCell(x, y) != null) {
        empty = false;
        break;
      }
    }
    return empty;
  }

  /**
   * True when no anchor starts in the row, meaning every slot is covered by a span from above.
   */
  private boolean rowIsEmpty(int y) {
    boolean empty = true;
    for (int x = getColumnCount() - 1; x >= 0; x--) {
      if (getTableCell(x, y) != null) {
        empty = false;
        break;
      }
    }
    return empty;
  }

  /**
   * Walks from the last index downwards, so deleting a column or row never shifts one that has not
   * been checked yet.
   */
  public void deleteEmptyRowsAndColumns() {

    assert cellLayoutValid();

    for (int x = getColumnCount() - 1; x >= 0; x--) {
      if (columnIsEmpty(x)) {
        for (int i = x - 1; i >= 0; i--) {
          if (!columnIsEmpty(i)) {
            // Setting the width to -cellSpacing makes deleteColumn's width - (-cellSpacing) -
            // cellSpacing leave the element width unchanged. The spanning anchor on the left keeps
            // the space, and adjustSpans shrinks its span by one.
            columnWidths[x] = -cellSpacing;
          }
        }
        deleteColumn(x, true);
      }
    }

    for (int y = getRowCount() - 1; y >= 0; y--) {
      if (rowIsEmpty(y)) {
        for (int i = y - 1; i >= 0; i--) {
          if (!rowIsEmpty(i)) {
            // Same trick for rows, so deleting a row covered by a vertical span does not change
            // the element height.
            rowHeights[y] = -cellSpacing;
          }
        }
        deleteRow(y, true);
      }
    }

    assert cellLayoutValid();
  }

  /**
   * Prints the grid row by row to standard error. An anchor prints as its padded spans, for
   * example "( 2,  1)", and a covered slot as "(*)     ". Both entries are eight characters wide,
   * so the columns line up.
   */
  public void debugPrint() {
    for (int y = 0; y < getRowCount(); y++) {
      for (int x = 0; x < getColumnCount(); x++) {
        TableCell cell = getTableCell(x, y);
        String column, row;
        if (cell != null) {
          column = String.valueOf(cell.getColSpan());
          if (column.length() == 1) {
            column = " " + column;
          }
          row = String.valueOf(cell.getRowSpan());
          if (row.length() == 1) {
            row = " " + row;
          }
          System.err.print("(" + column + ", " + row + ")");
        } else {
          System.err.print("(*)     ");
        }
      }
      System.err.println();
    }
  }

  /**
   * Splits one anchor into columns x rows pieces. Both arguments must be at least 1, otherwise
   * IllegalArgumentException is thrown. The new pieces are created selected, so the user sees the
   * whole split region highlighted.
   */
  private void splitCell(TableCell cell, int columns, int rows) {

    if (columns < 1 || rows < 1) {
      throw new IllegalArgumentException("columns and rows must both be positive integers");
    }

    if (columns > 1) {
      // division of cell
      int splitBy = columns - 1 - Math.min(cell.getColSpan() - 1, columns - 1);
      if (splitBy > 0) {
        // expand colspan in columns that cross cell.column
        for (int y = 0; y < getRowCount(); y++) {
          for (int x = 0; x < getColumnCount(); x++) {
            if (cells[x][y] == null) {
              continue;
            }
            // Every anchor whose span crosses the split column widens by splitBy. Anchors to the
            // right keep their span and move their column index.
            if (x <= cell.getColumnIndex()
                && x + cells[x][y].getColSpan() - 1 >= cell.getColumnIndex()) {
              cells[x][y].setColSpan(cells[x][y].getColSpan() + splitBy);
            } else if (x > cell.getColumnIndex()) {
              cells[x][y].column += splitBy;
            }
          }
        }
        // clone the whole column array and expand it
        TableCell[][] newCells = new TableCell[getColumnCount() + splitBy][getRowCount()];
        for (int y = 0; y < getRowCount(); y++) {
          for (int x = 0; x < getColumnCount(); x++) {
            newCells[x + (x > cell.getColumnIndex() ? splitBy : 0)][y] = cells[x][y];
          }
        }
        cells = newCells;
        // expand the columnWidths array to include the new columns
        int[] newColumnWidths = new int[getColumnCount() + splitBy];
        // The columns before and after the split column are copied to their shifted places. The
        // split column's width is then divided, with the remainder of the division added to the
        // first part.
        System.arraycopy(columnWidths, 0, newColumnWidths, 0, cell.getColumnIndex());
        if (cell.getColumnIndex() + 1 < getColumnCount()) {
          System.arraycopy(columnWidths, cell.getColumnIndex() + 1, newColumnWidths,
              cell.getColumnIndex() + 1 + splitBy, getColumnCount() - cell.getColumnIndex() - 1);
        }
        int width = columnWidths[cell.getColumnIndex()];
        newColumnWidths[cell.getColumnIndex()] = width / splitBy + (width % splitBy);
        for (int j = cell.getColumnIndex() + 1; j < cell.getColumnIndex() + splitBy + 1; j++) {
          newColumnWidths[j] = width / splitBy;
        }
        columnWidths = newColumnWidths;

        assert cellLayoutValid();
      }

      // creation of cells
      int y = cell.getRowIndex();
      // After any expansion the cell spans at least columns grid columns. Its span is cut to leave
      // room, and the new cells are created from right to left. Example: at column 2 with colSpan
      // 3 split into 3, the span becomes 1 and cells are created at columns 4 and then 3.
      int reduceBy = columns - 1;
      assert reduceBy < cell.getColSpan();
      assert cellLayoutValid();
      cell.setColSpan(cell.getColSpan() - reduceBy);
      while (reduceBy > 0) {
        int x = cell.getColumnIndex() + cell.getColSpan() + reduceBy - 1;
        cells[x][y] = createTableCell(x, y);
        cells[x][y].setRowSpan(cell.getRowSpan());
        container.add(cells[x][y]);
        cells[x][y].setSelected(true);
        if (rows > 1) {
          // Each new column piece is split vertically on its own, with columns 1, so the result is
          // a full columns x rows grid.
          splitCell(cells[x][y], 1, rows);
        }
        reduceBy--;
      }
      assert cellLayoutValid();
    }

    if (rows > 1) {

      // division of cell
      int splitBy = rows - 1 - Math.min(cell.getRowSpan() - 1, rows - 1);
      if (splitBy > 0) {
        // expand rowspan of all rows that cross cell.row
        for (int x = 0; x < getColumnCount(); x++) {
          for (int y = 0; y < getRowCount(); y++) {
            if (cells[x][y] == null) {
              continue;
            }
            // Anchors whose vertical span crosses the split row grow by splitBy. Anchors below
            // keep their span and move their row index.
            if (y <= cell.getRowIndex() && y + cells[x][y].getRowSpan() - 1 >= cell.getRowIndex()) {
              cells[x][y].setRowSpan(cells[x][y].getRowSpan() + splitBy);
            } else if (y > cell.getRowIndex()) {
              cells[x][y].row += splitBy;
            }
          }
        }
        // clone the whole cell array and expand it
        TableCell[][] newCells = new TableCell[getColumnCount()][getRowCount() + splitBy];
        for (int y = 0; y < getRowCount(); y++) {
          for (int x = 0; x < getColumnCount(); x++) {
            newCells[x][y + (y > cell.getRowIndex() ? splitBy : 0)] = cells[x][y];
          }
        }
        cells = newCells;
        // expand the rowHeights array to include the new rows
        int[] newRowHeights = new int[getRowCount() + splitBy];
        System.arraycopy(rowHeights, 0, newRowHeights, 0, cell.getRowIndex());
        if (cell.getRowIndex() + 1 < getRowCount()) {
          System.arraycopy(rowHeights, cell.getRowIndex() + 1, newRowHeights, cell.getRowIndex() + 1
              + splitBy, getRowCount() - cell.getRowIndex() - 1);
        }
        int height = rowHeights[cell.getRowIndex()];
        newRowHeights[cell.getRowIndex()] = height / splitBy + (height % splitBy);
        for (int j = cell.getRowIndex() + 1; j < cell.getRowIndex() + splitBy + 1; j++) {
          newRowHeights[j] = height / splitBy;
        }
        rowHeights = newRowHeights;
      }

      // creation of cells only
      int x = cell.getColumnIndex();
      int reduceBy = rows - 1;
      cell.setRowSpan(cell.getRowSpan() - reduceBy);
      while (reduceBy > 0) {
        int y = cell.getRowIndex() + cell.getRowSpan() + reduceBy - 1;
        cells[x][y] = createTableCell(x, y);
        cells[x][y].setColSpan(cell.getColSpan());
        container.add(cells[x][y]);
        cells[x][y].setSelected(true);
        reduceBy--;
      }
    }
  }

  /**
   * Each cell selected at the start is split. The list is taken before the loop, so pieces created
   * and selected during the loop are not split again. Afterwards the element grows to its new
   * minimum and the page re-checks element locations.
   */
  public void splitSelectedCells(int columns, int rows) {
    assert cellLayoutValid();
    TableCell selected[] = getSelectedTableCells();
    for (int i = 0; i < selected.length; i++) {
      splitCell(selected[i], columns, rows);
      assert cellLayoutValid();
    }
    resizeBarsValid = false;
    setSize(Math.max(getMinimumSize().width, getWidth()),
        Math.max(getMinimumSize().height, getHeight()));
    validate();
    getPage().validateElementLocations();
    assert cellLayoutValid();
  }

  /**
   * Clears the selection of every anchor cell.
   */
  public void deselectAll() {
    for (int x = 0; x < getColumnCount(); x++) {
      for (int y = 0; y < getRowCount(); y++) {
        if (cells[x][y] != null && cells[x][y].isSelected()) {
          cells[x][y].setSelected(false);
        }
      }
    }
  }

  /**
   * Layout manager of the container. Each pass recomputes the minimums, adjusts columnWidths and
   * rowHeights until they fill the element, and places every anchor over its spanned columns and
   * rows.
   */
  private class TableLayout implements LayoutManager {

    public void addLayoutComponent(String name, Component comp) {
      // do nothing
    }

    /**
     * For each spanning cell, the spanned columns must add up to at least the cell's minimum width
     * minus the inner gaps. Example: colSpan 2 with minimum 100 and spacing 2 needs 98, so widths
     * 30 and 40 (deficit 28) become 44 and 54.
     */
    private void fixColumnWidths() {
      for (int x = 0; x < getColumnCount(); x++) {
        for (int y = 0; y < getRowCount(); y++) {
          if (cells[x][y] == null || cells[x][y].getColSpan() <= 1) {
            continue;
          }
          int colSpan = cells[x][y].getColSpan();
          int cellMinWidth = cells[x][y].getMinimumSize().width - (colSpan - 1) * cellSpacing;
          int totalColWidths = 0;
          for (int i = 0; i < Math.min(colSpan, getColumnCount() - x); i++) {
            totalColWidths += columnWidths[x + i];
          }
          if (totalColWidths < cellMinWidth) {
            for (int i = 0; i < Math.min(colSpan, getColumnCount() - x); i++) {
              columnWidths[x + i] += (cellMinWidth - totalColWidths) / colSpan;
            }
            columnWidths[x] += (cellMinWidth - totalColWidths) % colSpan;
          }
        }
      }
    }

    /**
     * Same correction for row heights under vertically spanning cells. The deficit is split evenly
     * and the remainder goes to the top row.
     */
    private void fixRowHeights() {
      for (int x = 0; x < getColumnCount(); x++) {
        for (int y = 0; y < getRowCount(); y++) {
          if (cells[x][y] == null || cells[x][y].getRowSpan() <= 1) {
            continue;
          }
          int rowSpan = cells[x][y].getRowSpan();
          int cellMinHeight = cells[x][y].getMinimumSize().height - (rowSpan - 1) * cellSpacing;
          int totalRowHeights = 0;
          for (int i = 0; i < Math.min(rowSpan, getRowCount() - y); i++) {
            totalRowHeights += rowHeights[y + i];
          }
          if (totalRowHeights < cellMinHeight) {
            for (int i = 0; i < Math.min(rowSpan, getRowCount() - y); i++) {
              rowHeights[y + i] += (cellMinHeight - totalRowHeights) / rowSpan;
            }
            rowHeights[y] += (cellMinHeight - totalRowHeights) % rowSpan;
          }
        }
      }
    }

    /**
     * Round-robin positions that persist across layout passes, so repeated shrinking or growing is
     * spread over all columns and rows instead of always hitting the first one.
     */
    private int lastColIndex = 0;
    private int lastRowIndex = 0;

    public void layoutContainer(Container parent) {
      Insets insets = parent.getInsets();

      // Wrapped on entry, because columns or rows may have been deleted since the last pass.
      lastColIndex %= getColumnCount();
      lastRowIndex %= getRowCount();

      computeMinimumSizes();

      // firePropertyChange only fires when the value actually changed, so an unchanged grid
      // produces no event.
      boolean oldOverlappable = overlappable;
      overlappable = true;
      search: for (int x = 0; x < getColumnCount(); x++) {
        for (int y = 0; y < getRowCount(); y++) {
          if (cells[x][y] != null && !cells[x][y].isOverlappable()) {
            overlappable = false;
            break search;
          }
        }
      }
      firePropertyChange("overlappable", oldOverlappable, overlappable);

      // Widens the spanned columns so each spanning cell's full minimum width fits. The deficit is
      // shared evenly and the remainder goes to the first column.
      for (int x = 0; x < getColumnCount(); x++) {
        for (int y = 0; y < getRowCount(); y++) {
          if (cells[x][y] == null || cells[x][y].getColSpan() <= 1) {
            continue;
          }
          int colSpan = cells[x][y].getColSpan();
          int cellMinWidth = cells[x][y].getMinimumSize().width;
          int totalColWidths = 0;
          for (int i = 0; i < Math.min(colSpan, getColumnCount() - x); i++) {
            totalColWidths += columnWidths[x + i];
          }
          if (totalColWidths < cellMinWidth) {
            for (int i = 0; i < colSpan; i++) {
              columnWidths[x + i] += (cellMinWidth - totalColWidths) / colSpan;
            }
            columnWidths[x] += (cellMinWidth - totalColWidths) % colSpan;
          }
        }
      }
      // Total container width. Example: insets 2 and 2, spacing 2, widths 40 and 60 give 4 + 2 +
      // 42 + 62 = 110.
      int totalWidth = insets.left + insets.right + cellSpacing;
      for (int x = 0; x < getColumnCount(); x++) {
        columnWidths[x] = Math.max(columnWidths[x], minColumnWidths[x]);
        totalWidth += columnWidths[x] + cellSpacing;
      }
      int width = getElementWidth();
      // Shrinking happens only when the element is narrower than the columns but not below
      // tableMinWidth. One pixel at a time is taken from columns above their minimum, moving
      // round-robin, for at most 100 steps in a pass. Spans are then corrected and the total
      // recomputed.
      if (width < totalWidth && width >= tableMinWidth) {
        int lastWidth = -1;
        while (lastWidth != width && width != totalWidth) {
          lastWidth = width;
          int delta = totalWidth - width;
          for (int iter = 0; delta > 0 && iter < 100; iter++) {
            if (columnWidths[lastColIndex] > minColumnWidths[lastColIndex]) {
              columnWidths[lastColIndex]--;
              delta--;
            }
            lastColIndex = (lastColIndex + 1) % getColumnCount();
          }
          fixColumnWidths(); // correct for cell spans
          totalWidth = insets.left + insets.right + cellSpacing;
          for (int x = 0; x < getColumnCount(); x++) {
            totalWidth += columnWidths[x] + cellSpacing;
          }
        }
      } else if (width > totalWidth) {
        for (int delta = width - totalWidth; delta > 0; delta--) {
          columnWidths[lastColIndex]++;
          lastColIndex = (lastColIndex + 1) % getColumnCount();
        }
      }

      // Rows follow the same scheme as columns: spans are corrected, each row is raised to its
      // minimum, then rows shrink within the minimum or grow round-robin to match the element
      // height.
      fixRowHeights();
      int totalHeight = insets.top + insets.bottom + cellSpacing;
      for (int y = 0; y < getRowCount(); y++) {
        rowHeights[y] = Math.max(rowHeights[y], minRowHeights[y]);
        totalHeight += rowHeights[y] + cellSpacing;
      }
      int height = getElementHeight();
      if (height < totalHeight && height >= tableMinHeight) {
        int lastHeight = -1;
        while (lastHeight != height && height != totalHeight) {
          lastHeight = height;
          int delta = totalHeight - height;
          for (int iter = 0; delta > 0 && iter < 100; iter++) {
            if (rowHeights[lastRowIndex] > minRowHeights[lastRowIndex]) {
              rowHeights[lastRowIndex]--;
              delta--;
            }
            lastRowIndex = (lastRowIndex + 1) % getRowCount();
          }
          fixRowHeights();// correct for cell spans
          totalHeight = insets.top + insets.bottom + cellSpacing;
          for (int y = 0; y < getRowCount(); y++) {
            totalHeight += rowHeights[y] + cellSpacing;
          }
        }
      } else if (height > totalHeight) {
        // Before the extra height is handed out, rows below their minimum are raised and the cost
        // comes out of the surplus.
        int delta = height - totalHeight;
        for (int i = 0; i < getRowCount(); i++) {
          if (rowHeights[i] < minRowHeights[i]) {
            delta -= minRowHeights[i] - rowHeights[i];
            rowHeights[i] = minRowHeights[i];
          }
        }
        while (delta > 0) {
          rowHeights[lastRowIndex]++;
          lastRowIndex = (lastRowIndex + 1) % getRowCount();
          delta--;
        }
      }

      // Cells are placed row by row from the inset corner plus one gap. x advances by every
      // column's width and gap even when the slot is covered, so each anchor lands at its own grid
      // position.
      int xPos = insets.left + cellSpacing;
      int yPos = insets.top + cellSpacing;
      for (int y = 0; y < getRowCount(); y++) {
        for (int x = 0; x < getColumnCount(); x++) {
          if (cells[x][y] != null) {
            // An anchor's size is its spanned widths or heights plus the gaps between them.
            // Indices past the array end are skipped.
            int cellWidth = cellSpacing * (cells[x][y].getColSpan() - 1);
            for (int i = x + cells[x][y].getColSpan() - 1; i >= x; i--) {
              if (i < columnWidths.length) {
                cellWidth += columnWidths[i];
              }
            }
            int cellHeight = cellSpacing * (cells[x][y].getRowSpan() - 1);
            for (int i = y + cells[x][y].getRowSpan() - 1; i >= y; i--) {
              if (i < rowHeights.length) {
                cellHeight += rowHeights[i];
              }
            }
            cells[x][y].setBounds(xPos, yPos, cellWidth, cellHeight);
            // Each anchor's column and row fields are re-synced from its actual grid slot on every
            // pass.
            cells[x][y].column = x;
            cells[x][y].row = y;
          }
          xPos += columnWidths[x] + cellSpacing;
        }
        xPos = insets.left + cellSpacing;
        yPos += rowHeights[y] + cellSpacing;
      }
      // Bars are rebuilt later on the event thread, because updateResizeBars reads the cell sizes
      // that setBounds has just assigned.
      if (!resizeBarsValid) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            updateResizeBars();
          }
        });
      }
    }

    /**
     * Fills minColumnWidths and minRowHeights from single-span cells, then works out tableMinWidth
     * and tableMinHeight by adding up, per row or per column, the larger of each slot's minimum
     * and the minimum of the cell occupying it.
     */
    private void computeMinimumSizes() {
      Insets insets = container.getInsets();
      minColumnWidths = new int[getColumnCount()];
      for (int x = 0; x < getColumnCount(); x++) {
        for (int y = 0; y < getRowCount(); y++) {
          if (cells[x][y] != null && cells[x][y].getColSpan() == 1) {
            minColumnWidths[x] = Math.max(minColumnWidths[x], cells[x][y].getMinimumSize().width);
          }
        }
      }
      int[] tempColumnWidths = minColumnWidths.clone();
      for (int x = 0; x < getColumnCount(); x++) {
        for (int y = 0; y < getRowCount(); y++) {
          if (cells[x][y] == null || cells[x][y].getColSpan() <= 1) {
            continue;
          }
          int colSpan = cells[x][y].getColSpan();
          int cellMinWidth = cells[x][y].getMinimumSize().width;
          int colWidths = (colSpan - 1) * getCellSpacing();
          for (int i = 0; i < colSpan; i++) {
            if (x + i < tempColumnWidths.length) {
              colWidths += tempColumnWidths[x + i];
            }
          }
          if (colWidths < cellMinWidth) {
            for (int i = 0; i < colSpan; i++) {
              tempColumnWidths[x + i] += (cellMinWidth - colWidths) / colSpan;
            }
            tempColumnWidths[x] += (cellMinWidth - colWidths) % colSpan;
          }
        }
      }
      tableMinWidth = 0;
      // rowCells keeps, for each column, the cell currently occupying it. An anchor in this row
      // replaces it and clears the columns its span covers. A covered slot keeps the cell from an
      // earlier row, which is how vertical spans stay counted.
      TableCell[] rowCells = new TableCell[getColumnCount()];
      for (int i = 0; i < getRowCount(); i++) {
        int rowWidth = 0;
        for (int j = 0; j < getColumnCount(); j++) {
          if (cells[j][i] != null) {
            rowCells[j] = cells[j][i];
            for (int k = 1; k < Math.min(rowCells[j].getColSpan(), getColumnCount() - j); k++) {
              rowCells[j + k] = null;
            }
          }
          if (rowCells[j] != null) {
            // Example: a row with two single cells of minimum width 30 and 50 and spacing 2 adds
            // 32 + 52 = 84. The widest row wins, and insets plus one more gap are added after the
            // loop.
            rowWidth += Math.max(minColumnWidths[j], rowCells[j].getMinimumSize().width);
            rowWidth += cellSpacing;
          }
        }
        tableMinWidth = Math.max(tableMinWidth, rowWidth);
      }
      tableMinWidth += insets.left + insets.right + cellSpacing;
      minRowHeights = new int[getRowCount()];
      for (int x = 0; x < getColumnCount(); x++) {
        for (int y = 0; y < getRowCount(); y++) {
          if (cells[x][y] != null && cells[x][y].getRowSpan() == 1) {
            minRowHeights[y] = Math.max(minRowHeights[y], cells[x][y].getMinimumSize().height);
          }
        }
      }
      int[] tempRowHeights = minRowHeights.clone();
      for (int x = 0; x < getColumnCount(); x++) {
        for (int y = 0; y < getRowCount(); y++) {
          if (cells[x][y] == null || cells[x][y].getRowSpan() <= 1) {
            continue;
          }
          int rowSpan = cells[x][y].getRowSpan();
          int cellMinHeight = cells[x][y].getMinimumSize().height;
          int rowHeights = (rowSpan - 1) * getCellSpacing();
          for (int i = 0; i < rowSpan; i++) {
            if (y + i < tempRowHeights.length) {
              rowHeights += tempRowHeights[y + i];
            }
          }
          if (rowHeights < cellMinHeight) {
            for (int i = 0; i < rowSpan; i++) {
              tempRowHeights[y + i] += (cellMinHeight - rowHeights) / rowSpan;
            }
            tempRowHeights[y] += (cellMinHeight - rowHeights) % rowSpan;
          }
        }
      }

      tableMinHeight = 0;
      // columnCells plays the same role per column: an anchor replaces the entry for its row and
      // clears the rows its vertical span covers.
      TableCell[] columnCells = new TableCell[getRowCount()];
      for (int i = 0; i < getColumnCount(); i++) {
        int columnHeight = 0;
        for (int j = 0; j < getRowCount(); j++) {
          if (cells[i][j] != null) {
            columnCells[j] = cells[i][j];
            for (int k = 1; k < Math.min(columnCells[j].getRowSpan(), getRowCount() - j); k++) {
              columnCells[j + k] = null;
            }
          }
          if (columnCells[j] != null) {
            columnHeight += Math.max(minRowHeights[j], columnCells[j].getMinimumSize().height);
            columnHeight += cellSpacing;
          }
        }
        tableMinHeight = Math.max(tableMinHeight, columnHeight);
      }
      tableMinHeight += insets.top + insets.bottom + cellSpacing;
    }

    /**
     * The minimum is recomputed on every call, and the preferred size is the same as the minimum.
     */
    public Dimension minimumLayoutSize(Container parent) {
      computeMinimumSizes();
      return new Dimension(tableMinWidth, tableMinHeight);
    }

    public Dimension preferredLayoutSize(Container parent) {
      return minimumLayoutSize(parent);
    }

    public void removeLayoutComponent(Component comp) {
      // do nothing
    }

  }

  /**
   * Lazily loaded Class objects used with SwingUtilities.getAncestorOfClass. Each is filled
   * through loadClass the first time it is needed.
   */
  private static Class tableCellClass;

  /**
   * Page subclass for one grid cell. In TYPE_TEXT it holds exactly one TableText, stretched over
   * its inner area. In TYPE_MIXED it holds freely placed elements and the TableText is kept aside
   * for a later switch back.
   */
  public static class TableCell extends Page {

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_MIXED = 1;

    /**
     * Either TYPE_TEXT or TYPE_MIXED. setType rejects anything else.
     */
    private int type;

    /**
     * Table that owns the cell. addNotify refreshes it to the nearest TableElement ancestor.
     */
    private TableElement tableElement;
    /**
     * The cell's text element. It is reused each time the cell returns to TYPE_TEXT, so listeners
     * and the keymap stay attached to the same instance.
     */
    private TableText text;
    private int column;
    private int row;
    private int colSpan = 1;
    private int rowSpan = 1;
    private int borderStyle;

    /**
     * Stored clamped to the range 0 to 200.
     */
    private int borderSize;
    private Color borderColor;
    /**
     * Drawn highlight, which isSelected reports. A drag across cells sets it directly, and the
     * mouse release turns it into real selection.
     */
    private boolean selectedAppearance;
    private boolean overlappable = true;

    protected TableCell(TableElement table, int column, int row) {
      // Builds the cell around a new TableText tied to the table and gives it the default arrow
      // cursor.
      this(table, column, row, new TableText(table));
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    protected TableCell(TableElement table, int column, int row, TableText text) {
      // The cell starts in TYPE_TEXT and takes its border settings from the table defaults.
      super(0, 0);
      setOpaque(false);
      type = TYPE_TEXT;
      tableElement = table;
      this.column = column;
      this.row = row;
      setBorderStyle(table.defaultCellBorderStyle);
      setBorderSize(table.defaultCellBorderSize);
      setBorderColor(table.defaultCellBorderColor);
      this.text = text;
      add(text);
    }

    /**
     * Listens to the text element's "selected" property. Selecting always highlights the cell,
     * deselecting affects only text cells, and selecting a cell also selects the table if it is
     * not already selected.
     */
    private PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        boolean selected = ((Boolean) e.getNewValue()).booleanValue();
        if (selected || getType() == TYPE_TEXT) {
          setSelected(selected);
        }
        if (selected && !getTableElement().isSelected()) {
          getTableElement().setSelected(true);
        }
      }
    };

    /**
     * Adding a plain TextElement or TableText (exact class, not a subclass) to a text cell that is
     * empty or whose text is empty copies its data into the existing text element instead. Adding
     * anything else to a text cell turns it into a mixed cell.
     */
    protected void addImpl(Component comp, Object constraints, int index) {
      if (comp instanceof Element && getType() == TYPE_TEXT) {
        if ((getComponentCount() == 0
            || ((TextElement) getComponent(0)).getTextPane().getText().length() == 0)
                && (comp.getClass() == (textElementClass == null ? (textElementClass = loadClass(
                    "com.yahoo.sitebuilder.elements.TextElement")) : textElementClass)
                    || comp.getClass() == (tableTextClass == null ? (tableTextClass = loadClass(
                        "com.yahoo.sitebuilder.elements.TableElement$TableText")) : tableTextClass))) {
          // The incoming component is swapped for the cell's own text element after its data is
          // copied, so only that text element is ever added to a text cell.
          if (comp != text) {
            if (text.getParent() == this) {
              remove(text);
            }
            if (comp instanceof TableText) {
              text.setDataFrom((TableText) comp);
              comp = text;
            } else {
              TextElement textComp = (TextElement) comp;
              Util.createDummyPeers(textComp);
              text.setDataFrom(textComp);
              Util.removeDummyPeers(textComp);
              comp = text;
            }
            // When the table is the active container, the text enters edit mode once the current
            // event has finished, so the user can type straight away.
            if (ApplicationFrame.getInstance().getActiveElementContainer() == getTableElement()) {
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  text.setEditMode(true);
                }
              });
            }
          }
        } else {
          setType(TYPE_MIXED);
        }
        // Selection mirroring applies only while the cell is still text-only.
        if (getType() == TYPE_TEXT) {
          comp.addPropertyChangeListener("selected", propertyChangeListener);
        }
      } else if (getType() == TYPE_MIXED && getComponentCount() == 0 && comp instanceof TableText) {
        type = TYPE_TEXT;
        text = (TableText) comp;
      }
      assert getType() == TYPE_TEXT || !(comp instanceof TableText) : "adding " + comp
          + " to cell of type " + getType();

      super.addImpl(comp, constraints, index);
    }

    /**
     * A detached table has no page to inherit fonts and colors from, so fixed fallback values are
     * returned.
     */
    public String getDefaultFontFamily() {
      if (getTableElement().getPage() != null) {
        return getTableElement().getPage().getDefaultFontFamily();
      } else {
        return "NON_EXISTENT_FONT";
      }
    }

    public int getDefaultFontSize() {
      if (getTableElement().getPage() != null) {
        return getTableElement().getPage().getDefaultFontSize();
      } else {
        return 0;
      }
    }

    public Color getTextColor() {
      if (getTableElement().getPage() != null) {
        return getTableElement().getPage().getTextColor();
      } else {
        return new Color(0, 0, 0, 0);
      }
    }

    /**
     * Detaches the selection listener, and tells the top-level page when a form element leaves the
     * cell.
     */
    public void remove(Component comp) {
      super.remove(comp);
      comp.removePropertyChangeListener("selected", propertyChangeListener);
      if (comp instanceof Element && ((Element) comp).isFormElement()
          && getTableElement().getTopLevelPage() != null) {
        getTableElement().getTopLevelPage().formElementRemoved();
      }
    }

    public void validateElementLocations() {
      validateElementLocations(isShowing());
    }

    /**
     * Only mixed cells with children are adjusted. If content starts left of or above the inner
     * edge, every element moves right or down by that overhang. Otherwise, if the content extent
     * passes the inner right or bottom edge, the elements move back by the overflow.
     */
    public void validateElementLocations(boolean updateTable) {
      if (isDisplayable() && getType() == TYPE_MIXED && getComponentCount() > 0) {
        Point origin = getContentOrigin();
        Insets insets = getInsets();
        origin.x -= insets.left;
        origin.y -= insets.top;
        int xShift = Math.min(0, origin.x);
        int yShift = Math.min(0, origin.y);
        Dimension size = getContentDimensions();
        int cellWidth = getWidth() - insets.right;
        int cellHeight = getHeight() - insets.bottom;
        // Example: an element at x = -5 gives xShift = -5, so every element moves 5 to the right.
        // A vertical overhang is handled the same way.
        if (xShift == 0) {
          xShift = Math.max(0, size.width - cellWidth);
        }
        if (yShift == 0) {
          yShift = Math.max(0, size.height - cellHeight);
        }
        if (xShift != 0 || yShift != 0) {
          // move contained elements to fill left top
          Element[] elements = getElements();
          for (int i = 0; i < elements.length; i++) {
            Rectangle oldBounds = elements[i].getElementBounds();
            elements[i].setLocation(elements[i].getX() - xShift, elements[i].getY() - yShift);
            // Each move is recorded as a bounds edit, so undo also restores positions that were
            // adjusted automatically.
            if (getTopLevelPage() != null) {
              getTopLevelPage().getUndoManager().addEdit(
                  new ChangeBoundsEdit(elements[i], oldBounds, elements[i].getElementBounds()));
            }
          }
        }
      }
      // go ahead and tell the tableElement that we may have expanded
      if (updateTable) {
        // The table is rechecked only when the caller asks, which lets validateElementLocations on
        // the table batch the updates.
        getTableElement().updateTableSize();
      }
    }

    /**
     * Inserts a centred, unselected FormElement on the top-level page, and only when that page has
     * no element of category "Form". invokeAndWait makes the insert finish before this call
     * returns.
     */
    protected void firstFormElementInserted(final Element element) {
      if (!element.getTopLevelPage().containsElementOfCategory("Form")) {
        final FormElement form = new FormElement();
        Util.invokeAndWait(new Runnable() {
          public void run() {
            element.getTopLevelPage().insertElementCentered(form);
            form.setSelected(false);
          }
        });
      }
    }

    public void insert(Transferable transferable) {
      insert(transferable, 0, 0);
    }

    public void updateBackgroundElement() {
      // overridden to do nothing
    }

    public TableElement getTableElement() {
      return tableElement;
    }

    /**
     * The table reference is refreshed from the component tree each time the cell is attached, so
     * a cell moved or copied into another table points at its new owner.
     */
    public void addNotify() {
      super.addNotify();
      tableElement = (TableElement) SwingUtilities.getAncestorOfClass(
          tableElementClass == null
              ? (tableElementClass = loadClass("com.yahoo.sitebuilder.elements.TableElement"))
              : tableElementClass,
          this);
    }

    public int getType() {
      return type;
    }

    /**
     * Switching to TYPE_MIXED turns each TableText child into a TextElement carrying its
     * background. Empty text is dropped. A displayable cell sizes the new element to its preferred
     * width, capped at its current width, and then to the height that width needs.
     */
    public void setType(int type) {
      this.type = type;
      if (type == TYPE_MIXED) {
        for (int i = 0; i < getComponentCount(); i++) {
          Component c = getComponent(i);
          if (c instanceof TableText) {
            TextElement e = new TextElement();
            e.setDataFrom((TableText) c);
            remove(c);
            setBackground(((TableText) c).getPublishBackgroundColor());
            if (e.getTextPane().getText().length() > 0) {
              add(e);
              if (isDisplayable()) {
                e.setSize(Math.min(e.getPreferredElementWidth(760) + 10, e.getWidth()), 30);
                e.setSize(e.getWidth(), e.getElementHeightForWidth(e.getWidth()) + 5);
              }
            }
          }
        }
      } else if (type == TYPE_TEXT) {
        // Switching to TYPE_TEXT discards every child unless the text element is already the only
        // one. The text element is then re-added with its text cleared.
        if (getComponentCount() != 1 || getComponent(0) != text) {
          while (getComponentCount() > 0) {
            remove(0);
          }
          add(text);
          text.setText("");
        }
      } else {
        throw new IllegalArgumentException("type must be TYPE_TEXT or TYPE_MIXED");
      }
      // Re-applying the border size refreshes the insets for the new content layout before
      // revalidation.
      setBorderSize(getBorderSize()); // trigger border insets update kludge
      revalidate();
    }

    /**
     * Only text cells have text. Mixed cells throw IllegalStateException.
     */
    public String getText() {
      if (type != TYPE_TEXT) {
        throw new IllegalStateException("type must be TYPE_TEXT for getText()");
      }
      return (text != null) ? text.getText() : "";
    }

    public void setText(String newText) {
      if (type != TYPE_TEXT) {
        throw new IllegalStateException("type must be TYPE_TEXT for setText()");
      }
      text.setText(newText);
    }

    public int getColumnIndex() {
      return column;
    }

    public int getRowIndex() {
      return row;
    }

    public int getColSpan() {
      return colSpan;
    }

    public void setColSpan(int colSpan) {
      this.colSpan = colSpan;
    }

    public int getRowSpan() {
      return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
      this.rowSpan = rowSpan;
    }

    private static Class pageClass;

    // walks up to the outermost enclosing page
    public Page getTopLevelPage() {
      Page page = (Page) SwingUtilities.getAncestorOfClass(
          pageClass == null
              ? (pageClass = loadClass("com.yahoo.sitebuilder.Page"))
              : pageClass,
          this);
      for (;;) {
        Page parent = (Page) SwingUtilities.getAncestorOfClass(
            pageClass == null
                ? (pageClass = loadClass("com.yahoo.sitebuilder.Page"))
                : pageClass,
            page);
        if (parent == null) {
          break;
        }
        page = parent;
      }
      return page;
    }

    /**
     * Translates to the coordinate space of the table's page, snaps there, and translates back.
     * Example: cell x 10, table x 100 and border 1 give xDelta 109, so 20 is snapped as 129.
     */
    public int getNearestXGridLine(int xCoordinate) {
      // translate table coordinate to position in elementContainer
      int xDelta = getX() + getTableElement().getElementX() - borderSize;
      // now translate back to table coordinate system
      return getTableElement().getPage().getNearestXGridLine(xCoordinate + xDelta) - xDelta;
    }

    public int getNearestYGridLine(int yCoordinate) {
      // translate table coordinate to position in elementContainer
      int yDelta = getY() + getTableElement().getElementY() - borderSize;
      // now translate back to table coordinate system
      return getTableElement().getPage().getNearestYGridLine(yCoordinate + yDelta) - yDelta;
    }

    /**
     * Undo calls are forwarded to the outermost page. When the cell is detached they do nothing or
     * return null.
     */
    public void stopUndoListening() {
      Page page = getTopLevelPage();
      if (page != null) {
        page.stopUndoListening();
      }
    }

    public CompoundEdit startUndoListening() {
      Page page = getTopLevelPage();
      if (page != null) {
        return page.startUndoListening();
      } else {
        return null;
      }
    }

    public UndoManager getUndoManager() {
      Page page = getTopLevelPage();
      if (page != null) {
        return page.getUndoManager();
      } else {
        return null;
      }
    }

    public UndoableEditListener getTextUndoManager() {
      Page page = getTopLevelPage();
      if (page != null) {
        return page.getTextUndoManager();
      } else {
        return null;
      }
    }

    /**
     * Ctrl-click toggles this cell's selection without affecting the others. Other presses follow
     * the normal page handling.
     */
    protected void mousePressed(MouseEvent e) {
      if (e.isControlDown()) {
        setSelected(!isSelected());
      } else {
        super.mousePressed(e);
      }
    }

    public boolean isHighlighted() {
      return selectedAppearance;
    }

    public void setHighlighted(boolean highlighted) {
      selectedAppearance = highlighted;
      repaint();
    }

    public boolean isOverlappable() {
      return overlappable;
    }

    /**
     * Copies the bounds, spans and borders of another cell. For text content, the type is forced
     * to TYPE_TEXT and the text element's data is copied. For mixed content, clones of the source
     * elements are added to whatever the cell already holds.
     */
    public void setDataFrom(TableCell cell) {
      setBounds(cell.getBounds());
      setColSpan(cell.getColSpan());
      setRowSpan(cell.getRowSpan());
      setBorderSize(cell.getBorderSize());
      setBorderStyle(cell.getBorderStyle());
      setBorderColor(cell.getBorderColor());
      if (cell.getType() == TYPE_TEXT) {
        if (getType() != TYPE_TEXT) {
          setType(TYPE_TEXT);
        }
        text.setDataFrom(cell.text);
      } else {
        if (getType() != cell.getType()) {
          setType(cell.getType());
        }
        // copy in clones of the source cell's elements
        Element[] elements = cell.getElements();
        for (int i = 0; i < elements.length; i++) {
          add((Element) elements[i].clone());
        }
      }
    }

    public int getBorderSize() {
      return borderSize;
    }

    /**
     * The stored size is clamped to 0 to 200, and an empty border of the requested size gives the
     * cell the matching inset.
     */
    public void setBorderSize(int borderSize) {
      this.borderSize = Math.max(0, Math.min(200, borderSize));
      setBorder(BorderFactory.createEmptyBorder(borderSize, borderSize, borderSize, borderSize));
    }

    public Color getBorderColor() {
      return borderColor;
    }

    public void setBorderColor(Color borderColor) {
      this.borderColor = borderColor;
      repaint();
    }

    public int getBorderStyle() {
      return borderStyle;
    }

    public void setBorderStyle(int borderStyle) {
      this.borderStyle = borderStyle;
      repaint();
    }

    protected String getPopupMenuKey() {
      return "menu.context.table.cell.actions";
    }

    /**
     * Same mapping as the table's border CSS, applied to this cell's own settings.
     */
    protected String getBorderCSS() {
      StringBuffer result = new StringBuffer("border:");
      result.append(borderSize);
      result.append("px ");
      switch (borderStyle) {
      case BORDER_NONE:
        result.append("none");
        break;
      case BORDER_DOTTED:
        result.append("dotted");
        break;
      case BORDER_DASHED:
        result.append("dashed");
        break;
      case BORDER_SOLID:
        result.append("solid");
        break;
      case BORDER_INSET:
        result.append("inset");
        break;
      case BORDER_OUTSET:
        result.append("outset");
        break;
      default:
        break;
      }
      result.append(" #");
      result.append(Util.hexSix(borderColor));
      return result.toString();
    }

    /**
     * Recomputes overlappable, then tidies the model. An empty mixed cell reverts to text. A mixed
     * cell left with a single plain text element reverts to text and keeps that text. A text cell
     * stretches its text element over the inner area.
     */
    public void doLayout() {
      overlappable = true;
      for (int i = 0; i < getComponentCount(); i++) {
        Component c = getComponent(i);

        assert type == TYPE_TEXT || !(c instanceof TableText) : "found " + c
            + " in cell of type " + type;

        if (c instanceof Element && !((Element) c).defaultOverlappable()) {
          overlappable = false;
          break;
        }
      }

      getInsets();
      if (getType() == TYPE_MIXED) {
        if (getComponentCount() == 0) {
          setType(TYPE_TEXT);
        } else if (getComponentCount() == 1
            && (getComponent(0).getClass() == (textElementClass == null ? (textElementClass = loadClass("com.yahoo.sitebuilder.elements.TextElement"))
                : textElementClass) || getComponent(0).getClass() == (tableTextClass == null ? (tableTextClass = loadClass("com.yahoo.sitebuilder.elements.TableElement$TableText"))
                : tableTextClass))) {
          // if this is a text-only cell, clean up the model
          String oldText = ((TextElement) getComponent(0)).getText();
          // setType clears the text element, so the saved text is written back, but only after
          // checking that the switch took effect.
          setType(TYPE_TEXT);
          if (getType() == TYPE_TEXT) {
            // verify that the setType() succeeded before setting the text
            setText(oldText);
          }
        }
      }
      if (getType() == TYPE_TEXT) {
        Rectangle bounds = SwingUtilities.calculateInnerArea(this, null);
        // Element locations are rechecked only when the text bounds actually changed, which avoids
        // a recheck on every layout.
        if (text != null && !text.getBounds().equals(bounds)) {
          text.setBounds(bounds);
          // kludge: fix up elements whose locations can become invalid
          // after the size of the contained text element is changed
          validateElementLocations();
        }
      }
    }

    /**
     * Top-left corner of the visible elements' bounds, used by getMinimumSize and
     * validateElementLocations. A cell with no children reports (0, 0).
     */
    private Point getContentOrigin() {
      if (getComponentCount() > 0) {
        int x = Integer.MAX_VALUE;
        int y = Integer.MAX_VALUE;
        for (int i = 0; i < getComponentCount(); i++) {
          Component c = getComponent(i);
          if (c instanceof Element) {
            Element element = (Element) c;
            if (element.isVisible()) {
              Point loc = element.getElementLocation();
              x = Math.min(x, loc.x);
              y = Math.min(y, loc.y);
            }
          }
        }
        return new Point(x, y);
      }
      return new Point(0, 0);
    }

    /**
     * A text cell needs its text's minimum size. A mixed cell needs the content extent measured
     * from the content origin. Insets are added only while the cell belongs to a table.
     */
    public Dimension getMinimumSize() {
      Insets insets = getInsets();
      Dimension size;
      if (getType() == TYPE_TEXT && text != null) {
        size = text.getMinimumSize();
      } else {
        size = getContentDimensions();

        Point origin = getContentOrigin();
        size.width -= origin.x;
        size.height -= origin.y;
      }
      if (getTableElement() != null) {
        return new Dimension(size.width + insets.left + insets.right, size.height + insets.top
            + insets.bottom);
      }
      return size;
    }

    public Dimension getPreferredSize() {
      return getMinimumSize();
    }

    public boolean isFormElement() {
      for (int i = 0; i < getComponentCount(); i++) {
        Component c = getComponent(i);
        if (c instanceof Element && ((Element) c).isFormElement()) {
          return true;
        }
      }
      return false;
    }

    public boolean isSelected() {
      return isHighlighted();
    }

    /**
     * Highlights the cell. A text cell passes the selection on to its text. Deselecting a mixed
     * cell also deselects its elements. The table is then told so it fires its selection events.
     */
    public void setSelected(boolean selected) {
      setHighlighted(selected);
      if (getType() == TYPE_TEXT) {
        text.setSelected(selected);
      } else if (!selected) {
        // deselect any selected elements
        for (int i = 0; i < getComponentCount(); i++) {
          if (getComponent(i) instanceof Element) {
            ((Element) getComponent(i)).setSelected(false);
          }
        }
      }
      getTableElement().selectedElementsUpdated();
      repaint();
    }

    /**
     * Activating a cell puts the table into edit mode and makes this cell the only selected one.
     */
    public void setActive(boolean active) {
      if (active) {
        if (!getTableElement().isEditMode()) {
          getTableElement().setEditMode(true);
        }
        getTableElement().deselectAll();
        setSelected(true);
      }
    }

    /**
     * In a text cell, deselecting clears the selection of every cell in the table. Mixed or
     * detached cells use the normal page behaviour.
     */
    public void deselectAll() {
      if (tableElement == null || getType() != TYPE_TEXT) {
        super.deselectAll();
      } else {
        for (int x = tableElement.getColumnCount() - 1; x >= 0; x--) {
          for (int y = tableElement.getRowCount() - 1; y >= 0; y--) {
            TableCell cell = tableElement.getTableCell(x, y);
            if (cell != null && cell.isSelected()) {
              cell.setSelected(false);
            }
          }
        }
      }
    }

    /**
     * Mixed cells use the page's border handling. A text cell passes a fixed border code to each
     * child element.
     */
    public void updateBorders() {
      if (getType() == TYPE_MIXED) {
        super.updateBorders();
      } else {
        for (int i = 0; i < getComponentCount(); i++) {
          Component c = getComponent(i);
          if (c instanceof Element) {
            ((Element) c).setBorder(103);
          }
        }
      }
    }

    /**
     * Fills the background when there is one, paints the page background, then draws either the
     * real cell border or, if the preference is on and the cell has no border, a dashed guide.
     */
    public void paintComponent(Graphics gc) {
      Graphics2D g = (Graphics2D) gc;
      if (hasBackground()) {
        g.setColor(getPublishBackgroundColor());
        g.fillRect(0, 0, getWidth(), getHeight());
      }
      Rectangle bounds = g.getClipBounds();
      if (bounds == null) {
        bounds = new Rectangle(0, 0, getWidth(), getHeight());
      }
      super.paintBackground(g, bounds);

      Stroke stroke = g.getStroke();
      try {
        if (borderSize > 0 && borderStyle != BORDER_NONE) {
          paintTableBorder(g, 0, 0, getWidth(), getHeight(), borderStyle, borderSize, borderColor);
        } else if (Preferences.getBoolean(Preferences.KEY_ELEMENT_BORDERS)) {
          g.setColor(UIManager.getColor("Element.borderColor"));
          g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
              new float[] { XORLineBorder.DASH_LENGTH, XORLineBorder.DASH_SPACING }, 0));
          // With no spacing, neighbouring cells share edges, so only the bottom edge (above the
          // last row) and the right edge (before the last column) are drawn, and each shared edge
          // is drawn once.
          if (tableElement.cellSpacing > 0) {
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
          } else {
            if (row < tableElement.getRowCount() - 1) {
              g.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
            }
            if (column < tableElement.getColumnCount() - 1) {
              g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1);
            }
          }
        }
      } finally {
        g.setStroke(stroke);
      }
    }

    public void paint(Graphics g) {
      super.paint(g);
      // After the children are painted, a selected cell gets an XOR overlay: a fill for text cells
      // and three nested outlines for mixed cells. The overlay is skipped while the text is being
      // edited so the caret stays visible.
      if (isHighlighted() && !(getType() == TYPE_TEXT && text.isEditMode())) {
        Insets insets = getInsets();
        g.setXORMode(Color.WHITE);
        g.setColor(UIManager.getColor("TextArea.selectionBackground"));

        ((Graphics2D) g).setStroke(new BasicStroke(1));
        if (getType() == TYPE_TEXT) {
          g.fillRect(insets.left, insets.top, getWidth() - insets.left - insets.right, getHeight()
              - insets.top - insets.bottom);
        } else {
          g.drawRect(insets.left, insets.top, getWidth() - insets.left - insets.right - 1,
              getHeight() - insets.top - insets.bottom - 1);
          g.drawRect(insets.left + 1, insets.top + 1, getWidth() - insets.left - insets.right - 3,
              getHeight() - insets.top - insets.bottom - 3);
          g.drawRect(insets.left + 2, insets.top + 2, getWidth() - insets.left - insets.right - 5,
              getHeight() - insets.top - insets.bottom - 5);
        }
        g.setPaintMode();
      }
    }

    /**
     * A text cell's background belongs to its text element. A mixed cell uses its own flag, which
     * setBackground sets.
     */
    public boolean hasBackground() {
      if (getType() == TYPE_TEXT) {
        return text.hasBackground();
      } else {
        return hasBackground;
      }
    }

    public Color getPublishBackgroundColor() {
      if (getType() == TYPE_TEXT) {
        return text.getPublishBackgroundColor();
      } else {
        return hasBackground() ? getBackground() : null;
      }
    }

    private boolean hasBackground;

    public void setBackground(Color background) {
      super.setBackground(background);
      hasBackground = background != null;
      repaint();
    }

    public int getPublishHorizontalAlignment() {
      return (text != null) ? text.getPublishHorizontalAlignment() : SwingConstants.CENTER;
    }

    public int getPublishVerticalAlignment() {
      return (text != null) ? text.getPublishVerticalAlignment() : SwingConstants.CENTER;
    }

    /**
     * Blank text publishes a non-breaking space plus a marker comment, so the table cell is never
     * empty. Other text cells publish their text, and mixed cells go through PublishingEngine.
     */
    public void publish(PublishContext context, PrintWriter out) throws PublishException {
      if (type == TYPE_TEXT && text.getText(context).trim().length() == 0) {
        out.print("&nbsp;<!--$emptyText$-->");
      } else if (type == TYPE_TEXT) {
        text.publish(context, out);
      } else {
        PublishingEngine.publishTableCell(TableCell.this, context, out);
      }
    }

    /**
     * Adds grid position and spans to the component's debug string.
     */
    public String paramString() {
      return "column=" + getColumnIndex() + ", row=" + getRowIndex() + ", colspan=" + getColSpan()
          + ", rowspan=" + getRowSpan();
    }

  }

  private static Class tableElementClass;

  /**
   * Text element for text cells. It always uses tableKeymap so TAB moves between cells, and it can
   * drag-select a range of cells.
   */
  public static class TableText extends TextElement {

    public TableText() {
      // The table is unknown at construction and is found in addNotify.
      this(null);
    }

    // tableElement specified at creation time if this is a TableText
    // created explicitly within TableElement.TableCell
    public TableText(TableElement tableElement) {
      // A known table is stored at once, and the cell-navigation keymap is installed.
      this.tableElement = tableElement;
      getTextPane().setKeymap(tableKeymap);
    }

    /**
     * The keymap is reinstalled after the UI update has finished, so the TAB bindings survive a
     * look-and-feel change.
     */
    public void updateUI() {
      super.updateUI();
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          getTextPane().setKeymap(tableKeymap);
        }
      });
    }

    /**
     * A TableText belongs only inside a TableCell, and the assertion reports any other parent. The
     * table is then found from the component tree.
     */
    public void addNotify() {
      super.addNotify();
      assert getParent() instanceof TableCell : "TableText added to " + getParent().getClass().getName();
      tableElement = (TableElement) SwingUtilities.getAncestorOfClass(
          tableElementClass == null
              ? (tableElementClass = loadClass("com.yahoo.sitebuilder.elements.TableElement"))
              : tableElementClass,
          this);
    }

    // table cells never show the empty appearance
    public void setEmptyAppearance(boolean empty) {
      super.setEmptyAppearance(false);
    }

    /**
     * Enforces a minimum width of 12, so an empty cell stays wide enough to click.
     */
    public Dimension getMinimumSize() {
      Dimension size = super.getMinimumSize();
      size.width = Math.max(size.width, 12);
      return size;
    }

    /**
     * Highlights every cell whose span meets the rectangle from this text's cell to the cell under
     * the mouse. Example: from (0,0) to a single cell at (2,1) the rectangle is (0,0,3,2), so a
     * 2x1 cell at (1,1) is also highlighted.
     */
    protected void elementDrag(MouseEvent e) {
      // select any cells in the drag bounds
      Point tablePoint = SwingUtilities.convertPoint(TableText.this, e.getX(), e.getY(),
          tableElement);
      Component c = SwingUtilities.getDeepestComponentAt(tableElement, tablePoint.x, tablePoint.y);
      if (c != null) {
        TableCell mouseCell = (c instanceof TableCell) ? (TableCell) c
            : (TableCell) SwingUtilities.getAncestorOfClass(
                tableCellClass == null
                    ? (tableCellClass = loadClass("com.yahoo.sitebuilder.elements.TableElement$TableCell"))
                    : tableCellClass,
                c);
        if (mouseCell != null) {
          TableCell myCell = (TableCell) SwingUtilities.getAncestorOfClass(
              tableCellClass == null
                  ? (tableCellClass = loadClass("com.yahoo.sitebuilder.elements.TableElement$TableCell"))
                  : tableCellClass,
              TableText.this);
          // Cells with the same parent belong to the same container panel, which means the same
          // table.
          if (mouseCell.getParent() == myCell.getParent()) {
            // must be in the same table to select a range
            int minX = Math.min(mouseCell.getColumnIndex(), myCell.getColumnIndex());
            int minY = Math.min(mouseCell.getRowIndex(), myCell.getRowIndex());
            int maxX = Math.max(mouseCell.getColumnIndex() + mouseCell.getColSpan(),
                myCell.getColumnIndex() + myCell.getColSpan());
            int maxY = Math.max(mouseCell.getRowIndex() + mouseCell.getRowSpan(),
                myCell.getRowIndex() + myCell.getRowSpan());
            Rectangle dragBounds = new Rectangle(minX, minY, maxX - minX, maxY - minY);
            for (int x = tableElement.getColumnCount() - 1; x >= 0; x--) {
              for (int y = tableElement.getRowCount() - 1; y >= 0; y--) {
                TableCell cell = tableElement.getTableCell(x, y);
                if (cell != null) {
                  tableElement.getTableCell(x, y).setHighlighted(
                      dragBounds.intersects(new Rectangle(x, y, cell.getColSpan(), cell
                          .getRowSpan())));
                }
              }
            }
          }
        }
      }
      tableElement.repaint();
    }

    private TableElement tableElement;

    public TableElement getTableElement() {
      return tableElement;
    }

    /**
     * Ends a drag-select: every highlighted cell becomes properly selected.
     */
    protected void elementMouseReleased(MouseEvent e) {
      super.elementMouseReleased(e);
      for (int x = tableElement.getColumnCount() - 1; x >= 0; x--) {
        for (int y = tableElement.getRowCount() - 1; y >= 0; y--) {
          TableCell cell = tableElement.getTableCell(x, y);
          if (cell != null && cell.isHighlighted()) {
            cell.setSelected(true);
          }
        }
      }
    }

    protected String getPopupMenuKey() {
      return "menu.context.table.text.actions";
    }

    /**
     * Includes the text in quotes for debugging.
     */
    public String toString() {
      return getClass().getName() + "[\"" + getText() + "\"]";
    }
  }

  /**
   * Snapshots taken by resizeBorderMousePressed and read by resizeBorderMouseReleased to build one
   * undo step.
   */
  private Rectangle oldTableBounds;
  private Map<Element, Rectangle> oldElementBounds;
  private int[] oldColumnWidths;
  private int[] oldRowHeights;

  /**
   * Value computed by the most recent layout pass.
   */
  public boolean isOverlappable() {
    return overlappable;
  }

  /**
   * True when any anchor cell holds a form element.
   */
  public boolean isFormElement() {
    for (int x = 0; x < getColumnCount(); x++) {
      for (int y = 0; y < getRowCount(); y++) {
        if (cells[x][y] != null && cells[x][y].isFormElement()) {
          return true;
        }
      }
    }

    return false;
  }

  protected String getPopupMenuKey() {
    return "menu.context.table.actions";
  }

  /**
   * The page becomes the active container before the table menu opens, so menu actions apply at
   * page level.
   */
  public void showPopupMenu(int x, int y) {
    ApplicationFrame.getInstance().setActiveElementContainer(getPage());
    super.showPopupMenu(x, y);
  }

  /**
   * Makes (x, y) the only selected cell, gives it focus and, for a text cell, starts editing.
   * Nothing happens for a covered slot.
   */
  private void selectCell(int x, int y) {
    deselectAll();
    TableCell cell = getTableCell(x, y);
    if (cell != null) {
      cell.setSelected(true);
      cell.requestFocus();
      if (cell.getType() == TableCell.TYPE_TEXT) {
        cell.text.setEditMode(true);
      }
    }
  }

  /**
   * Intentionally inert: the table needs no extra setup when first inserted.
   */
  public void initialInsert() {
    // do nothing
  }

  /**
   * Exposes the seven listed properties through a ReflectivePropertySet and lays out the dialog as
   * markup. Spinners allow 0 to 200, and the two style combos offer none, solid, dashed, inset and
   * outset. Returns the result of PropertySetDialog.show.
   */
  public boolean showPropertiesDialog() {
    final PropertySet propertySet = new ReflectivePropertySet(this, new String[] { "cellSpacing",
        "borderSize", "borderStyle", "borderColor", "cellBorderSize", "cellBorderStyle",
        "cellBorderColor" });
    return PropertySetDialog.show(Util.msg("table.properties.dialog.title"), propertySet,
        "<table>" + "<row>" + "<cell><label labelFor='cellSpacing'>"
            + Util.msg("table.dialog.cellSpacing") + "</label></cell>"
            + "<cell><spinner id='cellSpacing' min='0' max='200'/></cell>" + "</row>" + "<row "
            + "insets='12, 3, 3, 3'>" + "<cell><label labelFor='borderStyle'>"
            + Util.msg("table.dialog.border.style") + "</label></cell>"
            + "<cell><comboBox id='borderStyle'>" + "<item>" + "  <text>"
            + Util.msg("table.border.none") + "</text>" + "      <value>" + BORDER_NONE + "</value>"
            + "  </item>" + "<item>" + "  <text>" + Util.msg("table.border.solid") + "</text>"
            + "     <value>" + BORDER_SOLID + "</value>" + "  </item>" + "<item>" + "  <text>"
            + Util.msg("table.border.dashed") + "</text>" + "    <value>" + BORDER_DASHED
            + "</value>" + "  </item>" + "<item>" + "  <text>" + Util.msg("table.border.inset")
            + "</text>" + "     <value>" + BORDER_INSET + "</value>" + "  </item>" + "<item>"
            + "  <text>" + Util.msg("table.border.outset") + "</text>" + "    <value>"
            + BORDER_OUTSET + "</value>" + "  </item>" + "</comboBox></cell>" + "</row>" + "<row>"
            + "<cell><label labelFor='borderSize'>" + Util.msg("table.dialog.border.size")
            + "</label></cell>" + "<cell><spinner id='borderSize' min='0' max='200'/></cell>"
            + "</row>" + "<row>" + "<cell><label labelFor='borderColor'>"
            + Util.msg("table.dialog.border.color") + "</label></cell>"
            + "<cell><colorChooser id='borderColor'/></cell>" + "</row>" + "<row "
            + "insets='12, 3, 3, 3'>" + "<cell><label labelFor='cellBorderStyle'>"
            + Util.msg("table.dialog.cell.border.style") + "</label></cell>"
            + "<cell><comboBox id='cellBorderStyle'>" + "<item>" + "  <text>"
            + Util.msg("table.border.none") + "</text>" + "      <value>" + BORDER_NONE + "</value>"
            + "  </item>" + "<item>" + "  <text>" + Util.msg("table.border.solid") + "</text>"
            + "     <value>" + BORDER_SOLID + "</value>" + "  </item>" + "<item>" + "  <text>"
            + Util.msg("table.border.dashed") + "</text>" + "    <value>" + BORDER_DASHED
            + "</value>" + "  </item>" + "<item>" + "  <text>" + Util.msg("table.border.inset")
            + "</text>" + "     <value>" + BORDER_INSET + "</value>" + "  </item>" + "<item>"
            + "  <text>" + Util.msg("table.border.outset") + "</text>" + "    <value>"
            + BORDER_OUTSET + "</value>" + "  </item>" + "</comboBox></cell>" + "</row>" + "<row>"
            + "<cell><label labelFor='cellBorderSize'>" + Util.msg("table.dialog.cell.border.size")
            + "</label></cell>" + "<cell><spinner id='cellBorderSize' min='0' max='200'/></cell>"
            + "</row>" + "<row>" + "<cell><label labelFor='cellBorderColor'>"
            + Util.msg("table.dialog.cell.border.color") + "</label></cell>"
            + "<cell><colorChooser id='cellBorderColor'/></cell>" + "</row>" + "</table>",
        "context.table.properties.dialog");
  }

  static Class tableTextClass;
  static Class textElementClass;

  /**
   * A missing class is rethrown as NoClassDefFoundError with the original exception as its cause,
   * so callers need no checked-exception handling.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
