/*
 * Drives selection, moving and arranging of elements on a freshly opened page with synthetic mouse
 * events and named actions, then checks bounds, stacking order and selection. setUp inserts c,
 * then b, then a, each new element going in front, so getElements lists a, b, c. box builds 100x40
 * HTMLCodeElements on the event thread, and the helpers click, drag, select and the two assert
 * methods share the page and the three elements held in fields. Many tests follow an action with
 * undo to check it was recorded as a single step.
 */
package com.yahoo.sitebuilder.elements;

import static com.yahoo.sitebuilder.TestSupport.*;
import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static java.awt.event.MouseEvent.MOUSE_RELEASED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.Arrays;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Selecting, moving, sizing and arranging the elements of a page, their dialogs, the clipboard and
 * undo. Each test starts with three overlapping 100x40 elements a (20,20), b (50,40) and c (80,60),
 * a in front.
 */
public class EditingTest {
	private Page page;
	private Element a, b, c;

	@Before
	public void setUp() {
		page = openSitePage(newFolder(), "index.html", "");
		// Inserted back to front: each insert goes in front, so a, added last, comes first in
		// getElements.
		c = add(box(), 80, 60);
		b = add(box(), 50, 40);
		a = add(box(), 20, 20);
	}

	@After
	public void tearDown() {
		closeAll();
	}

	private static Element box() {
		return call(() -> {
			Element e = new HTMLCodeElement();
			e.setElementSize(100, 40);
			return e;
		});
	}

	private <T extends Element> T add(T e, int x, int y) {
		edt(() -> page.insertElement(e, x, y, false));
		return e;
	}

	private void click(Component on, int modifiers) {
		// Press and release at the centre with the same modifiers make one click; no drag event is
		// sent.
		mouse(on, MOUSE_PRESSED, on.getWidth() / 2, on.getHeight() / 2, modifiers, 1);
		mouse(on, MOUSE_RELEASED, on.getWidth() / 2, on.getHeight() / 2, modifiers, 1);
	}

	private void select(Element... elements) {
		edt(() -> {
			page.deselectAll();
			for (Element e : elements) {
				e.setSelected(true);
			}
		});
	}

	private void assertSelected(Element... expected) {
		// Lists are compared in order, so the selection must come back in page order.
		assertEquals(Arrays.asList(expected), Arrays.asList(call(page::getSelectedElements)));
	}

	private void assertOrder(Element... expected) {
		assertEquals(Arrays.asList(expected), Arrays.asList(call(page::getElements)));
	}

	/** Presses at (x, y) of the element, drags by (dx, dy) and releases there. */
	private void drag(Element e, int x, int y, int dx, int dy) {
		mouse(e, MOUSE_PRESSED, x, y, 0, 1);
		// One drag event goes straight to the end point; the coordinates are in the element's own
		// space.
		mouse(e, MOUSE_DRAGGED, x + dx, y + dy, 0, 0);
		mouse(e, MOUSE_RELEASED, x + dx, y + dy, 0, 1);
	}

	@Test
	public void clickCtrlClickShiftClickAndMarqueeSelect() {
		click(a, 0);
		assertSelected(a);
		click(c, CTRL_DOWN_MASK);
		assertSelected(a, c);
		click(a, CTRL_DOWN_MASK);
		assertSelected(c);
		// Shift selects what lies between the last click and this one.
		click(a, 0);
		click(c, SHIFT_DOWN_MASK);
		assertSelected(a, b, c);
		// 400,300 is empty page, beyond c at 80..180, 60..100, so the press clears the selection.
		mouse(page, MOUSE_PRESSED, 400, 300, 0, 1);
		assertSelected();
		// The marquee from 5,5 to 60,50 touches a and the corner of b at 50,40 but not c at 80,60,
		// so touching, not containing, is enough.
		mouse(page, MOUSE_PRESSED, 5, 5, 0, 1);
		mouse(page, MOUSE_DRAGGED, 60, 50, 0, 0);
		mouse(page, MOUSE_RELEASED, 60, 50, 0, 1);
		assertSelected(a, b);
	}

	@Test
	public void selectAllNoneAndInverse() {
		perform("selectAll");
		assertSelected(a, b, c);
		perform("deselectAll");
		assertSelected();
		select(b);
		perform("selectInverse");
		assertSelected(a, c);
	}

	@Test
	public void draggingMovesTheSelectionTogetherInOneUndoStepAndStopsAtThePageEdge() {
		select(a, b);
		// Pressing b at 50,20 and dragging by 30,20 moves a and b alike: a from 20,20 to 50,40.
		drag(b, 50, 20, 30, 20);
		assertEquals(new Rectangle(50, 40, 100, 40), a.getElementBounds());
		assertEquals(new Rectangle(80, 60, 100, 40), b.getElementBounds());
		perform("undo");
		assertEquals(new Rectangle(20, 20, 100, 40), a.getElementBounds());
		assertEquals(new Rectangle(50, 40, 100, 40), b.getElementBounds());
		// With the grid on, the first element snaps to its lines.
		boolean grid = frame().isGridEnabled();
		int size = frame().getGridSize();
		edt(() -> {
			frame().setGridSize(20);
			frame().setGridEnabled(true);
		});
		// Unsnapped, a would land at 33,47; with a 20 pixel grid its offset from the page margins
		// is a multiple of 20.
		drag(b, 50, 20, 13, 27);
		edt(() -> {
			frame().setGridSize(size);
			frame().setGridEnabled(grid);
		});
		assertEquals(0, (a.getElementX() - page.getXMargin()) % 20);
		assertEquals(0, (a.getElementY() - page.getYMargin()) % 20);
		perform("undo");
		// a reaches the page margin first, and b stops with it.
		drag(b, 50, 20, -100, -100);
		int margin = page.getInsets().left;
		assertEquals(new Rectangle(margin, margin, 100, 40), a.getElementBounds());
		assertEquals(new Rectangle(30 + margin, 20 + margin, 100, 40), b.getElementBounds());
	}

	@Test
	public void resizeHandleChangesTheSizeAndUndoes() {
		select(c);
		// Resize handles show as insets once the element is selected; waiting for them makes the
		// corner press hit a handle.
		waitFor(() -> c.getInsets().right > 0);
		// The press is on the last pixel of the corner; dragging by 20,10 grows 100x40 to 120x50
		// and keeps the origin.
		drag(c, c.getWidth() - 1, c.getHeight() - 1, 20, 10);
		assertEquals(new Rectangle(80, 60, 120, 50), c.getElementBounds());
		perform("undo");
		assertEquals(new Rectangle(80, 60, 100, 40), c.getElementBounds());
	}

	@Test
	public void nudgeMovesTheSelectionByOnePixelUnlessOneWouldLeaveThePage() {
		select(a, c);
		perform("nudgeRight");
		perform("nudgeDown");
		assertEquals(new Rectangle(21, 21, 100, 40), a.getElementBounds());
		assertEquals(new Rectangle(81, 61, 100, 40), c.getElementBounds());
		// Each nudge is its own undo step, so undo reverts only nudgeDown.
		perform("undo");
		assertEquals(new Rectangle(21, 20, 100, 40), a.getElementBounds());
		edt(() -> a.setElementLocation(page.getInsets().left, 20));
		// a is at the left inset, so nudging left would take it off the page; neither element
		// moves, and c stays at 81.
		perform("nudgeLeft");
		assertEquals(page.getInsets().left, a.getElementX());
		assertEquals(81, c.getElementX());
	}

	@Test
	public void propertiesDialogAppliesItsTabsAndKeepsElementsOnThePage() {
		TextFieldElement field = add(call(TextFieldElement::new), 300, 200);
		select(field);
		perform("properties");
		JDialog dialog = dialog("Text Field Properties");
		JTextComponent name = find(dialog, JTextComponent.class, t -> true);
		edt(() -> name.setText("email"));
		JTabbedPane tabs = find(dialog, JTabbedPane.class, t -> true);
		// The second tab holds the position spinners; the first spinner found there sets x.
		edt(() -> tabs.setSelectedIndex(1));
		JSpinner left = find(dialog, JSpinner.class, s -> true);
		// 700 would put the field off the page, so OK brings a Warning and the dialog stays open.
		edt(() -> left.setValue(700));
		press(dialog, "OK");
		press(dialog("Warning"), "OK");
		assertTrue(dialog.isShowing());
		edt(() -> left.setValue(100));
		press(dialog, "OK");
		assertEquals("email", field.getName());
		assertEquals(100, field.getElementX());
	}

	@Test
	public void htmlPropertiesDialogPreviewsAndSetsTheElementHtml() {
		TextFieldElement field = add(call(TextFieldElement::new), 300, 200);
		edt(() -> field.setName("email"));
		select(field);
		perform("htmlProperties");
		JDialog dialog = dialog("HTML Properties");
		JTextComponent before = find(dialog, JTextArea.class, t -> t.isEditable());
		edt(() -> before.setText("<hr>"));
		// The preview publishes the element at its own size: 118 pixels make 15 columns.
		String preview = find(dialog, JTextArea.class, t -> !t.isEditable()).getText();
		assertTrue(preview, preview.contains("<hr>") && preview.contains("size=\"15\""));
		press(dialog, "OK");
		assertEquals("<hr>", field.getHtmlBefore());
	}

	@Test
	public void alignMatchSizeAndSpaceEdgeToEdgeAreOneUndoStep() {
		edt(() -> c.setElementSize(60, 40));
		select(a, b, c);
		perform("align");
		JDialog dialog = dialog("Align");
		press(dialog, "Left edges");
		press(dialog, "Width");
		press(dialog, "OK");
		// Left edges and Width bring every element to x 20 and width 100.
		for (Element e : new Element[] { a, b, c }) {
			assertEquals(20, e.getElementX());
			assertEquals(100, e.getElementWidth());
		}
		// One undo restores both c's place and its 60 width.
		perform("undo");
		assertEquals(new Rectangle(80, 60, 60, 40), c.getElementBounds());
		perform("align");
		dialog = dialog("Align");
		press(dialog, "Top edges");
		press(dialog, "Space edge to edge");
		press(dialog, "OK");
		// Top edges gives y 20; edge to edge puts b right after a at 20+100=120 and c after b at
		// 120+100=220, c keeping width 60.
		assertEquals(new Rectangle(120, 20, 100, 40), b.getElementBounds());
		assertEquals(new Rectangle(220, 20, 60, 40), c.getElementBounds());
	}

	@Test
	public void groupAndUngroupKeepThePlaces() {
		select(a, c);
		perform("group");
		GroupElement group = (GroupElement) call(page::getSelectedElements)[0];
		// The group covers a (20..120, 20..60) and c (80..180, 60..100): 20 to 180 by 20 to 100,
		// hence 160x80.
		assertEquals(new Rectangle(20, 20, 160, 80), group.getElementBounds());
		// a sits two levels under the group, inside a container that the group holds.
		assertEquals(group, a.getParent().getParent());
		perform("ungroup");
		assertEquals(page, a.getParent());
		assertEquals(new Rectangle(80, 60, 100, 40), c.getElementBounds());
		assertSelected(a, c);
		perform("undo");
		// Undoing the ungroup brings the group back, now behind b.
		assertOrder(b, group);
	}

	@Test
	public void stackingOrderMovesPastOverlappingElementsOnly() {
		select(c);
		// a does not overlap c, so one step forward puts c just before b.
		perform("bringForward");
		assertOrder(a, c, b);
		perform("sendBackward");
		assertOrder(a, b, c);
		perform("bringToFront");
		// bringToFront puts c ahead of every element, past a too.
		assertOrder(c, a, b);
		perform("sendToBack");
		assertOrder(a, b, c);
		// Undo reverts only sendToBack.
		perform("undo");
		assertOrder(c, a, b);
	}

	@Test
	public void duplicateOffsetsTheCopiesInFrontAndRedoKeepsTheirOrder() {
		select(a, c);
		perform("duplicate");
		Element[] copies = call(page::getSelectedElements);
		// Copies are offset by 15 each way: a at 20,20 gives 35,35 and c at 80,60 gives 95,75.
		assertEquals(new Rectangle(35, 35, 100, 40), copies[0].getElementBounds());
		assertEquals(new Rectangle(95, 75, 100, 40), copies[1].getElementBounds());
		// The copies go in front of every original, in the originals' own order.
		assertOrder(copies[0], copies[1], a, b, c);
		perform("undo");
		assertOrder(a, b, c);
		perform("redo");
		assertOrder(copies[0], copies[1], a, b, c);
	}

	@Test
	public void deleteAndItsUndoKeepTheStackingOrder() {
		select(a, b);
		perform("delete");
		assertOrder(c);
		Action undo = Util.getAction(frame(), "undo");
		// The undo action's name follows the last edit.
		assertEquals("Undo Delete", undo.getValue(Action.NAME));
		perform("undo");
		assertOrder(a, b, c);
		// Undo also restores the selection of the deleted elements.
		assertSelected(a, b);
	}

	@Test
	public void cutCopyAndPasteElements() {
		select(b);
		perform("cut");
		assertOrder(a, c);
		// The pasted copy takes the cut element's bounds and goes to the front.
		perform("paste");
		Element pasted = call(page::getSelectedElements)[0];
		assertEquals(b.getElementBounds(), pasted.getElementBounds());
		assertOrder(pasted, a, c);
		select(c);
		perform("copy");
		perform("paste");
		// Copy leaves c in place, so paste makes a fourth element at c's bounds.
		assertEquals(4, page.getElements().length);
		assertEquals(c.getElementBounds(), call(page::getSelectedElements)[0].getElementBounds());
	}

	@Test
	public void overlapCountsOnlyWhereAnElementMayNotBeOverlapped() {
		edt(() -> {
			for (Element e : page.getElements()) {
				page.removeElement(e);
			}
		});
		add(call(TextElement::new), 20, 20).setElementSize(100, 40);
		add(call(TextElement::new), 50, 40).setElementSize(100, 40);
		// Two overlapping texts yield no overlap region at all.
		assertNull(page.getOverlapRegions());
		// A text field may not be overlapped: where it meets the second text is an overlap.
		add(call(TextFieldElement::new), 100, 50);
		// The bounds of the overlap areas: the field from x 100 meets the texts up to x 150, and
		// its 22 pixel height lies within the second text's y range of 40 to 80.
		assertEquals(new Rectangle(100, 50, 50, 22), page.getOverlapRegions().getBounds());
	}
}
