/*
 * Builds a small site of two linked pages, a PNG image, an empty folder and a page thumbnail, then
 * shows the file manager window on it. Tests drive that window with posted mouse events, its
 * in-place rename editor, key bindings and direct DropTarget drops. Checks go to the site's
 * assets, the files on disk and the links inside pages that the site rewrites when files move. The
 * file manager is one shared instance, so after each test it is hidden as well as every window
 * closed. Any step that waits on a dialog is posted with invokeLater, which keeps the test thread
 * free to answer it.
 */
package com.yahoo.sitebuilder.filemanager;

import static com.yahoo.sitebuilder.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.TestSupport;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.site.VirtualLocalAsset;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The file manager window: icons, double-click, rename, new folder, delete, drag and drop. */
public class FileManagerTest {
	@ClassRule
	public static final TestRule PREFERENCES = preferencesKept();
	/**
	 * The site of the current test, set by open and used to look assets up.
	 */
	private Site site;

	@After
	public void close() {
		closeAll();
		edt(() -> FileManager.getInstance().setVisible(false));
	}

	/** Opens the file manager on a site with pages, an image and a folder. */
	private FileManager open() {
		File folder = newFolder();
		image(folder, "images/a.png");
		new File(folder, "docs").mkdir();
		write(folder, "about.html", "<html><body><p>About</p></body></html>");
		// index.html links to both the image and about.html, so moves and renames can be checked
		// through the rewritten links.
		write(folder, "index.html", "<html><body><img src=\"images/a.png\"><a href=\"about.html\">About</a></body></html>");
		// A thumbnail for about.html, which copying that page must carry along.
		image(folder, "_auto/preview/thumbnails/about_html.png");
		site = openSite(folder);
		perform("fileManager");
		// Returns only once the window shows its about.html icon.
		waitFor(() -> FileManager.getInstance().isShowing() && view("about.html") != null);
		return FileManager.getInstance();
	}

	/** The icon of the folder panel with this name, or null; on the event thread. */
	private static RelativePathAssetIconView view(String name) {
		// Only the panel's own components are scanned, matched by asset name, and the first match
		// is returned.
		for (Component c : folderPanel().getComponents()) {
			if (c instanceof RelativePathAssetIconView && ((RelativePathAssetIconView) c).getAsset().getName().equals(name)) {
				return (RelativePathAssetIconView) c;
			}
		}
		return null;
	}

	private static FolderPanel folderPanel() {
		return search(FileManager.getInstance().getContentPane(), FolderPanel.class, p -> true);
	}

	/** Clicks an icon with the mouse, as often as count says (2 = double-click). */
	private static void click(String name, int count) {
		// Each round posts a press, release and click with click count i, so count 2 sends a
		// single click and then a double click, as a real mouse would; idle after each round lets
		// it be handled.
		for (int i = 1; i <= count; i++) {
			int clicks = i;
			// Posted to the event thread, since view must run there.
			SwingUtilities.invokeLater(() -> {
				Component c = view(name);
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
					c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, 5, 5, clicks, false, MouseEvent.BUTTON1));
				}
			});
			idle();
		}
	}

	/**
	 * Types a name into the icon's rename editor and presses Enter; returns once the rename is done,
	 * the pages' references included (the file manager may show the new name before).
	 */
	private static void rename(String name, String newName) {
		// The rename editor appears inside the icon as a text field, which is awaited before
		// typing.
		waitFor(() -> Arrays.stream(view(name).getComponents()).anyMatch(c -> c instanceof JTextField));
		JTextField editor = find(call(() -> view(name)), JTextField.class, f -> true);
		edt(() -> editor.setText(newName));
		// postActionEvent fires the field's action listeners, as pressing Enter would.
		edt(editor::postActionEvent);
	}

	/** The text of a file of the site. */
	private String read(String path) {
		return TestSupport.read(site.getAsset(path).getLocalPath());
	}

	@Test
	public void fileManagerShowsTheSiteFolderAsIcons() throws Exception {
		open();
		// the site's own files; a content package installed by an earlier test adds virtual folders
		assertEquals(Arrays.asList("about.html", "docs", "images", "index.html"), call(() -> Arrays.stream(folderPanel().getComponents())
			.map(c -> ((RelativePathAssetIconView) c).getAsset()).filter(a -> !(a instanceof VirtualLocalAsset))
			.map(a -> a.getName()).sorted().collect(Collectors.toList())));
		// A double-click on a folder opens it and shows its image.
		click("images", 2);
		waitFor(() -> view("a.png") != null);
	}

	@Test
	public void fileManagerAsksForASiteWhenNoneIsOpen() throws Exception {
		// The folder to open is a separate new folder, not the site that is opened and then
		// closed.
		File folder = newFolder();
		openSite(newFolder());
		perform("closeSite");
		press(dialog(Util.msg("warning")), "OK");
		perform("fileManager");
		// With no site open, the file manager first asks for one; choosing the folder opens it,
		// and then the window shows.
		press(dialog(Util.msg("no.site.title")), "Open an Existing Site");
		choose(Util.msg("open.site.dialog.title"), folder);
		waitFor(() -> frame().getActiveSite() != null && FileManager.getInstance().isShowing());
		assertEquals(folder, frame().getActiveSite().getLocalPath());
	}

	@Test
	public void doubleClickOpensAPageOrInsertsAnImage() throws Exception {
		open();
		click("about.html", 2);
		waitFor(() -> frame().getActivePage() != null && frame().getActivePage().getPageAsset() == site.getAsset("/about.html"));
		Page page = frame().getActivePage();
		// The file manager is pointed at the images folder directly; double-clicking the image
		// there inserts a picture of that asset into the active page.
		edt(() -> FileManager.getInstance().setPath((LocalDirectoryAsset) site.getAsset("/images")));
		click("a.png", 2);
		assertTrue(elements(page, PictureElement.class).stream().anyMatch(e -> e.getImageAsset() == site.getAsset("/images/a.png")));
	}

	@Test
	public void renameInPlaceMovesAFolderWithItsFilesAndRewritesReferences() throws Exception {
		open();
		// A first click selects the icon, and a second click on the selected icon opens the rename
		// editor.
		click("images", 1);
		click("images", 1);
		rename("images", "pictures");
		waitFor(() -> view("pictures") != null);
		// The old path is gone, the file sits under the new folder on disk, and index.html now
		// links to pictures/a.png.
		assertNull(site.getAsset("/images/a.png"));
		assertTrue(new File(site.getLocalPath(), "pictures/a.png").isFile());
		assertTrue(read("/index.html").contains("pictures/a.png"));
	}

	@Test
	public void newFolderIsNamedInPlace() throws Exception {
		FileManager fm = open();
		// A new folder comes up with the default name and its rename editor open, which is then
		// used to name it downloads.
		perform(fm, "newFolderFolderPanel");
		rename(Util.msg("new.folder.name"), "downloads");
		waitFor(() -> site.getAsset("/downloads") instanceof LocalDirectoryAsset);
		assertNull(site.getAsset("/" + Util.msg("new.folder.name")));
	}

	@Test
	public void deleteKeyDeletesTheSelectedIcons() throws Exception {
		FileManager fm = open();
		click("about.html", 1);
		JComponent root = fm.getRootPane();
		// The action bound to DELETE in the root pane's ancestor map is run through invokeLater,
		// since it waits for the confirmation that the test answers next.
		Object key = root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(KeyStroke.getKeyStroke("DELETE"));
		SwingUtilities.invokeLater(() -> root.getActionMap().get(key).actionPerformed(new ActionEvent(fm, 0, "delete")));
		press(dialog(Util.msg("delete.warning.title")), "OK");
		waitFor(() -> site.getAsset("/about.html") == null);
		assertFalse(new File(site.getLocalPath(), "about.html").exists());
	}

	@Test
	public void dragMovesAssetsIntoAFolderAndCopiesFilesFromOutsideAfterAsking() throws Exception {
		open();
		DropTarget docs = call(() -> view("docs").getDropTarget());
		// Moving about.html within the site asks nothing, so the drop runs straight on the event
		// thread; the site then rewrites index.html's link to the new path.
		edt(() -> docs.drop(drop(docs, Asset.ASSET_ARRAY_DATA_FLAVOR, new Asset[] { site.getAsset("/about.html") }, DnDConstants.ACTION_MOVE)));
		waitFor(() -> site.getAsset("/docs/about.html") != null);
		assertNull(site.getAsset("/about.html"));
		assertTrue(read("/index.html").contains("docs/about.html"));
		// A same-named file from outside the site is dropped as a copy; answering No keeps the
		// site's page and leaves the outside file in place.
		File outside = write(newFolder(), "about.html", "<html><body>new</body></html>");
		SwingUtilities.invokeLater(() -> docs.drop(drop(docs, DataFlavor.javaFileListFlavor, Arrays.asList(outside), DnDConstants.ACTION_COPY)));
		press(dialog(Util.msg("warning")), "No");
		waitFor(() -> showing(JDialog.class) == null);
		assertTrue(read("/docs/about.html").contains("About"));
		assertTrue(outside.exists());
	}

	@Test
	public void copyingAPageTakesItsThumbnailAndMovingTheHomePageAsksFirst() throws Exception {
		open();
		DropTarget docs = call(() -> view("docs").getDropTarget());
		SwingUtilities.invokeLater(() -> docs.drop(drop(docs, Asset.ASSET_ARRAY_DATA_FLAVOR, new Asset[] { site.getAsset("/about.html") }, DnDConstants.ACTION_COPY)));
		// A copy keeps the original page and also copies its thumbnail to the matching path under
		// docs.
		waitFor(() -> site.getAsset("/docs/about.html") != null && showing(JDialog.class) == null);
		assertNotNull(site.getAsset("/about.html"));
		assertTrue(new File(site.getLocalPath(), "_auto/preview/thumbnails/docs/about_html.png").isFile());
		// The drop returns once the site has updated the pages' references, which must not run on into the next test's site.
		CountDownLatch dropped = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			docs.drop(drop(docs, Asset.ASSET_ARRAY_DATA_FLAVOR, new Asset[] { site.getAsset("/index.html") }, DnDConstants.ACTION_MOVE));
			dropped.countDown();
		});
		// Moving the home page asks first, and Cancel leaves index.html where it was.
		press(dialog(Util.msg("warning")), "Cancel");
		await(dropped);
		waitFor(() -> showing(JDialog.class) == null);
		assertNotNull(site.getAsset("/index.html"));
		assertNull(site.getAsset("/docs/index.html"));
	}
}
