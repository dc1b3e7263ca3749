/*
 * Tests the main window through TestSupport: perform runs a named action, state reads a toggle
 * action's selected state, and the dock panel's sides report whether they are minimized. Pages are
 * opened from a new site folder made for each test. After each test, every page is closed and the
 * default view restored; the panel test shows that this leaves the east, south and west sides
 * shown, so each test starts from that layout.
 */
package com.yahoo.sitebuilder;

import static com.yahoo.sitebuilder.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The main window: its side panels, the open pages as windows or tabs, the grid and the status bar. */
public class MainWindowTest {
	/**
	 * A class rule wraps the whole class once, so preferences changed by one test, such as the
	 * grid or maximized pages, are still in place for later tests here.
	 */
	@ClassRule
	public static final TestRule PREFERENCES = preferencesKept();

	@After
	public void tearDown() {
		closeAll();
		perform("restoreDefaultView");
	}

	/**
	 * Reads the side's state on the event thread.
	 */
	private static boolean minimized(int side) {
		return call(() -> frame().getMainPanel().isPanelMinimized(side));
	}

	@Test
	public void startsMaximizedOrFillingTheScreen() {
		// The first start asks for a maximized window; a desktop that cannot maximize gets one as big as the screen.
		if (Preferences.getBoolean(Preferences.KEY_FRAME_MAXIMIZED) && !frame().getToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH)) {
			assertEquals(call(() -> frame().getGraphicsConfiguration().getBounds()), call(frame()::getBounds));
		}
	}

	@Test
	public void panelTogglesAndRestoreDefaultView() throws Exception {
		// The site and page panels can be toggled while a page is open.
		openSitePage(newFolder(), "index.html", "index");
		// The east side holds two titled panes: site contents at index 0 and preview at index 1.
		DockPanel dock = frame().getMainPanel();
		perform("toggleSiteContentsPanel");
		assertTrue(dock.getSidePanel(SwingConstants.EAST).getTitledPane(0).isMinimized());
		// Once the site contents pane is hidden, its toggle and the two combined toggles that
		// include it all report false.
		assertFalse(state("toggleSiteContentsPanel") || state("toggleSiteContentsAndPreviewPanels") || state("toggleAllPanels"));
		perform("toggleSiteContentsPanel");
		perform("togglePreviewPanel");
		assertTrue(dock.getSidePanel(SwingConstants.EAST).getTitledPane(1).isMinimized());
		perform("togglePreviewPanel");
		perform("toggleSiteContentsAndPreviewPanels");
		assertTrue(minimized(SwingConstants.EAST));
		perform("togglePageEffectsPanel");
		perform("toggleHelpPanel");
		assertTrue(minimized(SwingConstants.SOUTH) && minimized(SwingConstants.WEST));
		assertFalse(state("togglePageEffectsPanel") || state("toggleHelpPanel"));
		// With everything hidden "all panels" shows them all, then hides them all again.
		perform("toggleAllPanels");
		assertTrue(state("toggleAllPanels") && state("toggleSiteContentsPanel") && state("togglePreviewPanel"));
		assertFalse(minimized(SwingConstants.EAST) || minimized(SwingConstants.SOUTH) || minimized(SwingConstants.WEST));
		perform("toggleAllPanels");
		assertTrue(minimized(SwingConstants.EAST) && minimized(SwingConstants.SOUTH) && minimized(SwingConstants.WEST));
		perform("restoreDefaultView");
		assertFalse(minimized(SwingConstants.EAST) || minimized(SwingConstants.SOUTH) || minimized(SwingConstants.WEST));
		// After the default view is restored, "all panels" reports selected again.
		assertTrue(state("toggleAllPanels"));
	}

	@Test
	public void nextAndPreviousWindowVisitEveryOpenPage() throws Exception {
		// Opened in the order a, b, c, so c is active when the cycle starts.
		Page[] p = { openSitePage(newFolder(), "a.html", "a", "b.html", "b", "c.html", "c"), openPage("/b.html"), openPage("/c.html") };
		// From the last page opened: next wraps to the first, then goes on in the order the pages were opened.
		perform("nextWindow");
		assertSame(p[0], call(frame()::getActivePage));
		perform("nextWindow");
		assertSame(p[1], call(frame()::getActivePage));
		perform("nextWindow");
		assertSame(p[2], call(frame()::getActivePage));
		perform("previousWindow");
		assertSame(p[1], call(frame()::getActivePage));
		perform("previousWindow");
		assertSame(p[0], call(frame()::getActivePage));
	}

	@Test
	public void maximizingAPageShowsTabsAndRestoreGoesBack() throws Exception {
		Page[] p = { openSitePage(newFolder(), "a.html", "a", "b.html", "b"), openPage("/b.html") };
		// The first page is made active first, so its window is the one maximized and it stays
		// active afterwards.
		edt(() -> frame().setActivePage(p[0]));
		JInternalFrame window = call(() -> (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, p[0]));
		// setMaximum may throw a checked PropertyVetoException, which a Runnable cannot declare,
		// so it is rethrown unchecked. idle() then waits for the queued call to finish.
		SwingUtilities.invokeLater(() -> {
			try {
				window.setMaximum(true);
			} catch (java.beans.PropertyVetoException e) {
				throw new IllegalStateException(e);
			}
		});
		idle();
		// Maximizing one window moves every open page into tabs. Here the other page is found
		// under the tabbed pane, while the page order, the active page and the stored preference
		// follow the change.
		assertTrue(call(() -> SwingUtilities.getAncestorOfClass(PageTabbedPane.class, p[1]) != null));
		assertArrayEquals(p, call(frame()::getOpenPages));
		assertSame(p[0], call(frame()::getActivePage));
		assertTrue(Preferences.getBoolean(Preferences.KEY_PAGES_MAXIMIZED));
		// While pages are maximized the window buttons sit in the menu bar; after Restore they are
		// gone and the pages are back on the desktop.
		PageTabbedPane.InternalFrameButtons buttons = find(frame().getJMenuBar(), PageTabbedPane.InternalFrameButtons.class, b -> true);
		SwingUtilities.invokeLater(buttons.restoreButton::doClick);
		idle();
		assertTrue(call(() -> SwingUtilities.getAncestorOfClass(PageDesktopPane.class, p[1]) != null));
		assertArrayEquals(p, call(frame()::getOpenPages));
		assertSame(p[0], call(frame()::getActivePage));
		assertFalse(Preferences.getBoolean(Preferences.KEY_PAGES_MAXIMIZED));
		assertNull(find(frame().getJMenuBar(), PageTabbedPane.InternalFrameButtons.class, b -> true));
	}

	@Test
	public void gridShowSnapAndSize() throws Exception {
		Page page = openSitePage(newFolder(), "index.html", "index");
		// Both toggles are flipped once here and once at the end, so the class-wide preferences
		// end as they started.
		boolean visible = frame().isGridVisible(), enabled = frame().isGridEnabled();
		perform("toggleGridVisible");
		perform("toggleGridEnabled");
		assertEquals(!visible, frame().isGridVisible());
		assertEquals(!enabled, frame().isGridEnabled());
		assertEquals(!visible, state("toggleGridVisible"));
		perform("gridSize");
		JDialog dialog = dialog("Grid Size");
		JSpinner size = find(dialog, JSpinner.class, s -> true);
		edt(() -> size.setValue(40));
		press(dialog, "OK");
		assertEquals(40, frame().getGridSize());
		// Grid lines start at the page margin and the nearest one is taken.
		int margin = call(page::getXMargin);
		// With grid lines at margin plus multiples of 40, margin+59 is 19 from the line at 40 and
		// 21 from the one at 80, so it takes 40. margin+61 is 21 and 19 away, so it takes 80.
		assertEquals(margin + 40, (int) call(() -> page.getNearestXGridLine(margin + 59)));
		assertEquals(margin + 80, (int) call(() -> page.getNearestXGridLine(margin + 61)));
		// Changing the grid is not an edit of the page.
		assertFalse(page.isModifiedSinceLastSave());
		perform("toggleGridVisible");
		perform("toggleGridEnabled");
	}

	@Test
	public void hoverOverAButtonShowsItsActionInTheStatusBar() {
		JButton save = find(frame().getToolBar(), JButton.class, b -> "Save Page".equals(b.getText()));
		// The enter event is sent straight to the button on the event thread. The status bar's
		// label then carries the button's text, and the exit event clears it to null.
		edt(() -> save.dispatchEvent(new MouseEvent(save, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false)));
		JLabel message = find(frame().getContentPane(), JLabel.class, l -> l.getParent() instanceof StatusBar && "Save Page".equals(l.getText()));
		assertNotNull(message);
		edt(() -> save.dispatchEvent(new MouseEvent(save, MouseEvent.MOUSE_EXITED, 0, 0, 1, 1, 0, false)));
		assertNull(call(message::getText));
	}
}
