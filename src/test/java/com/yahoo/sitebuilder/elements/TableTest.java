/*
 * Drives a TableElement through the application's actions, mouse events and dialogs, then checks
 * its column and row counts, cell spans, selection and undo. Before each test, setUp puts a fresh
 * 3x2 table on a new site's blank page and double-clicks it into cell editing. After each test
 * every window is closed, so no test sees another's table. Cells are addressed as column, row:
 * cell and pick take x as the column, so the table has columns 0 to 2 and rows 0 and 1. Most tests
 * change the table, undo, and check that the earlier state comes back.
 */
package com.yahoo.sitebuilder.elements;

import static com.yahoo.sitebuilder.TestSupport.*;
import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.MouseEvent.MOUSE_CLICKED;
import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static java.awt.event.MouseEvent.MOUSE_RELEASED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Tables: inserting one, editing its rows, columns and cells, borders and moving between cells. */
public class TableTest {
	private Page page;
	private TableElement table;

	/** A 3x2 table on a blank page, opened for cell editing with a double-click. */
	@Before
	public void setUp() {
		page = openSitePage(newFolder(), "index.html", "");
		table = call(() -> new TableElement(3, 2));
		edt(() -> page.insertElement(table, 20, 20, false));
		mouse(table, MOUSE_CLICKED, 5, 5, 0, 2);
	}

	@After
	public void tearDown() {
		closeAll();
	}

	private TableElement.TableCell cell(int x, int y) {
		return table.getTableCell(x, y);
	}

	/** Clicks the cells given as x, y pairs, the first plainly and the others with Ctrl. */
	private void pick(int... xy) {
		// Clearing first lets the plain click below start the selection afresh instead of adding
		// to what an earlier step left selected.
		edt(table::deselectAll);
		for (int i = 0; i < xy.length; i += 2) {
			// The clicks go to the cell's first element, the text each new cell holds, not to the
			// cell itself.
			Element text = cell(xy[i], xy[i + 1]).getElements()[0];
			// Only the first pair, where i is 0, has no modifier; every later pair carries Ctrl,
			// so pick(0, 0, 1, 1) ends with the two diagonal cells selected.
			mouse(text, MOUSE_PRESSED, 3, 3, i == 0 ? 0 : CTRL_DOWN_MASK, 1);
			mouse(text, MOUSE_RELEASED, 3, 3, i == 0 ? 0 : CTRL_DOWN_MASK, 1);
		}
	}

	/** The spinners of a dialog, in layout order. */
	private static List<JSpinner> spinners(JDialog dialog) {
		List<JSpinner> result = new ArrayList<>();
		// List.add returns true here, so the predicate is always false and the search never stops
		// on a match; it walks every spinner of the dialog, and each one is added to result.
		find(dialog, JSpinner.class, s -> !result.add(s));
		return result;
	}

	private String text(int x, int y) {
		// The cell's text comes back with its tags cut out and trimmed, so "<span
		// style=...>abc</span>" reads as abc.
		return call(() -> ((TextElement) cell(x, y).getElements()[0]).getText().replaceAll("<[^>]*>", "").trim());
	}

	private void assertLayout(int columns, int rows) {
		assertEquals(columns, table.getColumnCount());
		assertEquals(rows, table.getRowCount());
		// Besides the counts, the table's own check of its cell grid must pass after each change.
		assertTrue(call(table::cellLayoutValid));
	}

	@Test
	public void insertTableDialogBuildsTheTable() {
		// This test starts from a page without the setUp table, so the new table is the page's
		// only element.
		closePages();
		page = openPage("/index.html");
		perform("insertTable");
		JDialog dialog = dialog("Insert Table");
		List<JSpinner> spinners = spinners(dialog);
		edt(() -> {
			// The first three spinners set columns, rows and cell spacing, in that order, as the
			// assertions below read them back.
			spinners.get(0).setValue(4);
			spinners.get(1).setValue(3);
			spinners.get(2).setValue(5);
		});
		press(dialog, "OK");
		TableElement inserted = (TableElement) page.getElements()[0];
		assertEquals(4, inserted.getColumnCount());
		assertEquals(3, inserted.getRowCount());
		assertEquals(5, inserted.getCellSpacing());
		perform("undo");
		assertEquals(0, page.getElements().length);
	}

	@Test
	public void rowsAndColumnsAreInsertedAndDeletedWithUndo() {
		pick(1, 0);
		perform("tableInsertColumn");
		assertLayout(4, 2);
		// After the insert, the cells of column 1 in both rows are selected.
		assertTrue(cell(1, 0).isSelected() && cell(1, 1).isSelected());
		perform("undo");
		assertLayout(3, 2);
		// The very same object, not an equal copy, must be back in place once the row deletion is
		// undone.
		TableElement.TableCell kept = cell(0, 1);
		pick(2, 0);
		perform("tableDeleteRow");
		press(dialog("Delete Row"), "OK");
		assertLayout(3, 1);
		perform("undo");
		assertLayout(3, 2);
		assertSame(kept, cell(0, 1));
	}

	@Test
	public void insertingThroughAMergedCellWidensItAndUndoNarrowsIt() {
		// Merging column 0 over both rows gives one cell with row span 2; inserting a row from
		// cell 1, 1 crosses it, so its span grows to 3, and undo brings it back to 2.
		pick(0, 0, 0, 1);
		perform("tableMergeCells");
		pick(1, 1);
		perform("tableInsertRow");
		assertLayout(3, 3);
		assertEquals(3, cell(0, 0).getRowSpan());
		perform("undo");
		assertLayout(3, 2);
		assertEquals(2, cell(0, 0).getRowSpan());
		// Columns 1 and 2 of row 0 merge into a cell of column span 2; inserting a column from
		// cell 2, 1 cuts through it, giving 4 columns and a span of 3.
		pick(1, 0, 2, 0);
		perform("tableMergeCells");
		pick(2, 1);
		perform("tableInsertColumn");
		assertLayout(4, 2);
		assertEquals(3, cell(1, 0).getColSpan());
		perform("undo");
		assertLayout(3, 2);
		assertEquals(2, cell(1, 0).getColSpan());
	}

	@Test
	public void mergeOnlyRectanglesDropColumnsLeftWithoutCellsAndSplitAgain() {
		// Two diagonal cells do not form a rectangle, so the merge action stays disabled.
		pick(0, 0, 1, 1);
		assertFalse(Util.getAction(frame(), "tableMergeCells").isEnabled());
		pick(0, 0, 1, 0);
		perform("tableMergeCells");
		assertEquals(2, cell(0, 0).getColSpan());
		assertLayout(3, 2);
		perform("undo");
		assertEquals(1, cell(0, 0).getColSpan());
		// Merging the two top-left squares of both rows leaves no cell starting in column 1.
		pick(0, 0, 1, 0, 0, 1, 1, 1);
		perform("tableMergeCells");
		// With no cell starting in column 1, the table drops that column, leaving 2 columns and
		// one cell spanning both rows.
		assertLayout(2, 2);
		assertEquals(2, cell(0, 0).getRowSpan());
		perform("undo");
		assertLayout(3, 2);
		// Column 2 is merged over both rows and then split; with counts 1 and 2 in the Split Cells
		// dialog, the cell is back to a row span of 1 in an unchanged 3x2 grid.
		pick(2, 0, 2, 1);
		perform("tableMergeCells");
		pick(2, 0);
		perform("tableSplitCells");
		JDialog split = dialog("Split Cells");
		List<JSpinner> counts = spinners(split);
		edt(() -> {
			counts.get(0).setValue(1);
			counts.get(1).setValue(2);
		});
		press(split, "OK");
		assertEquals(1, cell(2, 0).getRowSpan());
		assertLayout(3, 2);
	}

	@Test
	public void propertiesDialogSetsBordersAndSpacing() {
		// With cell editing off, the properties action opens the table's own dialog.
		edt(() -> table.setEditMode(false));
		perform("properties");
		JDialog dialog = dialog("Table Properties");
		List<JSpinner> spinners = spinners(dialog);
		edt(() -> {
			spinners.get(0).setValue(10);
			spinners.get(2).setValue(3);
		});
		press(dialog, "OK");
		assertEquals(10, table.getCellSpacing());
		assertEquals(3, table.getCellBorderSize());
		// The gap from the right edge of cell 0, 0 to the left edge of cell 1, 0 must equal the
		// spacing of 10 pixels.
		assertEquals(10, (int) call(() -> cell(1, 0).getX() - cell(0, 0).getX() - cell(0, 0).getWidth()));
	}

	@Test
	public void draggingAColumnBarMovesWidthBetweenItsNeighboursInOneUndoStep() {
		int left = table.getColumnWidth(0), right = table.getColumnWidth(1);
		// The bar wanted is a vertical resize bar, taller than wide, lying left of the second
		// column's cell.
		JComponent bar = find(table, JComponent.class, c -> c.getClass().getSimpleName().equals("ResizeBar")
				&& c.getHeight() > c.getWidth() && c.getX() < cell(1, 0).getX());
		// Pressing at x 2 and dragging to x 12 moves the bar 10 pixels, which the first column
		// gains and the second loses; one undo restores both.
		mouse(bar, MOUSE_PRESSED, 2, 2, 0, 1);
		mouse(bar, MOUSE_DRAGGED, 12, 2, 0, 0);
		mouse(bar, MOUSE_RELEASED, 12, 2, 0, 1);
		assertEquals(left + 10, table.getColumnWidth(0));
		assertEquals(right - 10, table.getColumnWidth(1));
		perform("undo");
		assertEquals(left, table.getColumnWidth(0));
	}

	@Test
	public void tabMovesToTheNextCellAndWrapsAround() {
		pick(2, 0);
		JComponent t = table;
		// The action bound to TAB in the table's ancestor input map is looked up and run directly,
		// with no key event sent.
		Runnable tab = () -> t.getActionMap().get(t.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.get(KeyStroke.getKeyStroke("TAB"))).actionPerformed(new ActionEvent(t, 0, "tab"));
		// Tab from the last cell of row 0 wraps to the first cell of row 1.
		edt(tab);
		assertEquals(cell(0, 1), table.getSelectedTableCells()[0]);
		// Three more tabs pass 1, 1 and 2, 1, then wrap from the last cell back to 0, 0, with only
		// that cell selected.
		edt(tab);
		edt(tab);
		edt(tab);
		assertEquals(cell(0, 0), table.getSelectedTableCells()[0]);
		assertEquals(1, table.getSelectedTableCells().length);
	}

	@Test
	public void elementInsertedIntoACellIsUndoneAndRedoneThere() {
		pick(1, 1);
		perform("insertHTML");
		press(dialog("HTML Code"), "OK");
		// An HTML code element turns a text cell into a mixed cell; undo makes it a text cell
		// again.
		assertEquals(TableElement.TableCell.TYPE_MIXED, cell(1, 1).getType());
		perform("undo");
		assertEquals(TableElement.TableCell.TYPE_TEXT, cell(1, 1).getType());
		perform("redo");
		assertTrue(cell(1, 1).getElements()[0] instanceof HTMLCodeElement);
		// The page still holds only the table, so redo put the element back in the cell, not on
		// the page.
		assertEquals(1, page.getElements().length);
	}

	@Test
	public void cellContentsAreCopiedAndPastedIntoOtherCells() {
		edt(() -> ((TextElement) cell(0, 0).getElements()[0]).setText("abc"));
		pick(0, 0);
		perform("copy");
		pick(1, 1);
		perform("paste");
		assertEquals("abc", text(1, 1));
		// An element from the page makes the cell a mixed one.
		Element box = call(HTMLCodeElement::new);
		edt(() -> page.insertElement(box, 300, 200, false));
		perform("copy");
		// A new double-click returns the table to cell editing before a cell is picked for the
		// paste.
		mouse(table, MOUSE_CLICKED, 5, 5, 0, 2);
		pick(2, 1);
		perform("paste");
		assertEquals(TableElement.TableCell.TYPE_MIXED, cell(2, 1).getType());
		assertTrue(cell(2, 1).getElements()[0] instanceof HTMLCodeElement);
		perform("undo");
		assertEquals(TableElement.TableCell.TYPE_TEXT, cell(2, 1).getType());
	}
}
