/*
 * Exercises navigation bars end to end. Navbars are made with the New Navigation Bar dialog,
 * changed through the Edit dialog or the NavbarFrame editor, placed on pages, and kept in .nav
 * files that the test reads back as Properties. Each test starts from setUp's four-page site with
 * index.html open, and create("main", ...) is the usual first step. Helpers find dialogs, fields
 * and elements, and waitFor polls conditions such as nav(...) values or navbarOn(...), because
 * many of these steps finish asynchronously. tearDown disposes the editor singleton and hides
 * help, so no window outlives a test.
 */
package com.yahoo.sitebuilder.navbar;

import static com.yahoo.sitebuilder.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.elements.NavbarPlaceholderElement;
import com.yahoo.sitebuilder.site.NavbarAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The navigation bar jobs: making a navbar with the dialog and putting it on pages, editing it in
 * the dialog or the navbar editor window, and the .nav file it is kept in.
 */
public class NavbarTest {
	/**
	 * The site folder, used directly when reading .nav files.
	 */
	private File folder;
	private Site site;
	/**
	 * The open index page; several tests check navbars on it or check that it was swapped for a
	 * new page.
	 */
	private Page page;

	/** A site of three pages and one with a navbar placeholder, with its index page open. */
	@Before
	public void setUp() {
		// The arguments after the folder are name and content pairs; start.html holds only a
		// navbarPlaceholder comment with text=Home|About.
		folder = newFolder();
		page = openSitePage(folder, "index.html", "Page index", "about.html", "Page about", "contact.html", "Page contact",
			"start.html", "<!--$navbarPlaceholder \ntext=Home|About\n$-->");
		site = frame().getActiveSite();
	}

	@After
	public void tearDown() {
		// Closes everything and then disposes NavbarFrame, because it is reached through
		// getInstance() and would otherwise survive into the next test.
		closeAll();
		edt(() -> {
			if (NavbarFrame.getInstance() != null) {
				NavbarFrame.getInstance().dispose();
			}
			ApplicationFrame.getHelpBroker().setDisplayed(false);
		});
		// The main frame is made active again so that later actions go to it.
		activate(frame());
	}

	@Test
	public void createPutsTheNavbarOnThePage() throws IOException {
		// a navbar style of three button pictures, which the dialog takes
		for (String name : new String[] { "inactive", "active", "mouseover" }) {
			// Each of inactive, active and mouseover is a 60 by 20 picture under the bluebox style
			// folder, and each is added to the site.
			File gif = new File(folder, "clipart/navbars/bluebox/" + name + ".gif");
			gif.getParentFile().mkdirs();
			ImageIO.write(new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB), "gif", gif);
			site.addAsset(gif);
		}
		create("main", null);
		// The navbar placed on index.html points at the asset of /navbars/main.nav.
		assertEquals(site.getAsset("/navbars/main.nav"), call(() -> navbarOn(page).getNavbarPage().getNavbarAsset()));
		Properties nav = nav("main");
		// The four pages are added in list order, so about.html is button 0, contact.html button
		// 1, index.html button 2 and start.html button 3.
		assertEquals("about.html", nav.getProperty("button.0.linkAsset"));
		assertEquals("index.html", nav.getProperty("button.2.linkAsset"));
		// A navbar made in the dialog records editorType 0; saving from the editor later writes 1.
		assertEquals("0", nav.getProperty("editorType"));
		// the buttons are published as pictures painted from the style's, with a mouse-over script
		edt(() -> page.setModified(true));
		perform("savePage");
		waitFor(() -> !page.isModifiedSinceLastSave());
		String html = read(new File(folder, "index.html"));
		String pictures = new File(site.getLocalPath(), "images/navbars").toURI().toString();
		// Pattern.quote keeps the dots and other characters of the file URI literal inside the
		// regular expression.
		assertTrue(html, Pattern.compile("<img name=\"i0\" src=\"" + Pattern.quote(pictures + "main_nav_0_inactive.png") + "\"[^>]* alt=\"\"/>").matcher(html).find());
		assertTrue(html, html.contains("onMouseOver=\"document.images['i0'].src='" + pictures + "main_nav_0_mouseover.png'"));
		// Button 2 links to index.html, the page being saved, so it is published with its active
		// picture.
		assertTrue(html, html.contains("<img name=\"i2\" src=\"" + pictures + "main_nav_2_active.png\""));
		assertTrue(new File(site.getLocalPath(), "images/navbars/main_nav_3_mouseover.png").exists());
		// The .nav file keeps the painted picture's path relative to the site.
		assertEquals("images/navbars/main_nav_1_active.png", nav("main").getProperty("button.1.activeButtonAsset"));
	}

	@Test
	public void createAddsToLinkedPagesOrOpensTheEditor() {
		create("main", "Add to all linked pages");
		// "Add to all linked pages" puts the navbar on all four pages, each of them open.
		waitFor(() -> Arrays.stream(frame().getOpenPages()).filter(p -> navbarOn(p) != null).count() == 4);
		create("side", "Edit in the navigation bar editor");
		// The Warning shown before the editor opens is dismissed with OK.
		press(dialog("Warning"), "OK");
		waitFor(() -> NavbarFrame.getInstance() != null && NavbarFrame.getInstance().getActiveNavbar() != null);
		assertEquals("side.nav", call(() -> NavbarFrame.getInstance().getActiveNavbar().getNavbarAsset().getName()));
	}

	@Test
	public void modifyChangesTheNavbarAndItsPages() {
		create("main", null);
		performOn(site.getAsset("/navbars/main.nav"), "modifyNavbar");
		// Horizontal is chosen first, which later shows as columnLayout 0.
		press(dialog("Edit Navigation Bar main.nav"), "Horizontal");
		// the first two of the four pages are taken off
		JDialog edit = dialog("Edit Navigation Bar main.nav");
		JTable picked = find(edit, JTable.class, t -> true);
		edt(() -> picked.setRowSelectionInterval(0, 1));
		// The remove button is the enabled one that has an icon and no text.
		edt(find(edit, JButton.class, b -> b.isEnabled() && b.getIcon() != null && "".equals(b.getText()))::doClick);
		press(dialog("Edit Navigation Bar"), "OK");
		press(dialog("Warning"), "Yes");
		// Horizontal is stored as columnLayout 0.
		waitFor(() -> "0".equals(nav("main").getProperty("columnLayout")));
		// With about and contact removed, index.html is now button 0, and only two buttons are
		// left, so button 2 has no pageName.
		assertEquals("index.html", nav("main").getProperty("button.0.linkAsset"));
		assertNull(nav("main").getProperty("button.2.pageName"));
		// the update swaps in a new page for the open one
		waitFor(() -> navbarOn(opened("/index.html")).getNavbarPage().getColumnLayout() == NavbarPage.ROW_LAYOUT);
	}

	@Test
	public void editorOpensSavesAndClosesNavbars() {
		create("main", null);
		NavbarFrame editor = editor();
		perform(editor, "openNavbar");
		choose("Open", new File(folder, "navbars/main.nav"));
		// Each editor step below that touches the file answers a Warning; Yes on save also updates
		// the pages that show the navbar.
		press(dialog("Warning"), "OK");
		waitFor(() -> editor.getActiveNavbar() != null);
		// saving updates the pages that show the navbar
		perform(editor, "insertNavbarButton");
		perform(editor, "saveNavbar");
		press(dialog("Warning"), "Yes");
		// 4 page buttons plus the inserted one make 5 elements in the navbar on index.html.
		waitFor(() -> navbarOn(opened("/index.html")).getNavbarPage().getElements().length == 5);
		assertEquals("1", nav("main").getProperty("editorType"));
		perform(editor, "insertNavbarButton");
		perform(editor, "saveAllNavbars");
		// saveAllNavbars writes the second inserted button as well, so the count reaches 6.
		waitFor(() -> navbarOn(opened("/index.html")).getNavbarPage().getElements().length == 6);

		activate(editor);
		perform(editor, "saveNavbarAs");
		JTextField name = find(dialog("Save As"), JTextField.class, f -> true);
		edt(() -> name.setText("copy"));
		press(dialog("Save As"), "Save");
		// The copy holds all six buttons, numbered 0 to 5.
		waitFor(() -> nav("copy").getProperty("button.5.pageName") != null);
		perform(editor, "insertNavbarButton");
		perform(editor, "closeNavbar");
		// No discards the seventh button when the navbar closes, so copy.nav has no button.6.
		press(dialog("Warning"), "No");
		waitFor(() -> editor.getOpenPages().length == 0);
		assertNull(nav("copy").getProperty("button.6.pageName"));
		// the window's close button
		edt(() -> editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> NavbarFrame.getInstance() == null);
	}

	@Test
	public void buttonsAreAddedEditedAndReordered() {
		NavbarPage navbar = openInEditor();
		NavbarFrame editor = NavbarFrame.getInstance();
		select(navbar, 0);
		perform(editor, "moveDown");
		// Moving button 0 down swaps it with button 1: "About Contact" becomes "Contact About",
		// and undo restores it.
		assertEquals("Contact About Index Start", texts(navbar));
		perform(editor, "undo");
		assertEquals("About Contact Index Start", texts(navbar));
		select(navbar, 3);
		perform(editor, "moveDown");
		// Button 3 is already last, so moveDown changes nothing, and neither does moveLeft.
		perform(editor, "moveLeft");
		assertEquals("About Contact Index Start", texts(navbar));
		perform(editor, "moveUp");
		// moveUp on the last button swaps Start and Index.
		assertEquals("About Contact Start Index", texts(navbar));

		// The inserted button has empty text, so the join of texts below shows two spaces before
		// the About button added after it.
		perform(editor, "insertNavbarButton");
		// a page of the site tree that has a button already is added after a warning (the tree takes
		// the focus as a click does, or the page taking it would clear the tree's selection)
		edt(editor.getSiteTree()::requestFocus);
		waitFor(editor.getSiteTree()::isFocusOwner);
		edt(() -> editor.getSiteTree().select(site.getAsset("/about.html")));
		perform(editor, "insertPageAsset");
		// The warning offers "Do not show this message again".
		assertNotNull(find(dialog("Warning"), AbstractButton.class, b -> "Do not show this message again".equals(b.getText())));
		press(dialog("Warning"), "OK");
		assertEquals("About Contact Start Index  About", texts(navbar));
		activate(editor);
		select(navbar, 0);
		perform(editor, "navbarButtonEdit");
		// Selecting button 0 and running navbarButtonEdit puts it into edit mode.
		assertTrue(call(() -> navbar.getElements()[0].isEditMode()));
		perform(editor, "modify");
		setField(dialog("Button Properties"), "Text for visitors without pictures:", "Go to About");
		press(dialog("Button Properties"), "OK");
		// The dialog's "Text for visitors without pictures" value becomes the button's alt text.
		assertEquals("Go to About", call(() -> ((NavbarButton) navbar.getElements()[0]).getAltText()));
	}

	@Test
	public void propertiesAndCustomizeChangeTheStyle() {
		NavbarPage navbar = openInEditor();
		perform(NavbarFrame.getInstance(), "navbarProperties");
		// The gap of 7 and Bold set in the editor's properties dialog go straight to the open
		// NavbarPage.
		setField(dialog("Navigation Bar Properties"), "Space between buttons:", "7");
		edt(((AbstractButton) labelled(dialog("Navigation Bar Properties"), "Bold"))::doClick);
		press(dialog("Navigation Bar Properties"), "OK");
		assertEquals(7, call(navbar::getGap).intValue());
		assertTrue(call(navbar::isBold));
		// Closes the editor so that createNewNavbar below works from the main window.
		edt(() -> NavbarFrame.getInstance().dispose());

		perform("createNewNavbar");
		addAllPages(dialog("New Navigation Bar"));
		// Customize... opens the same properties dialog from the new-navbar dialog, and its gap of
		// 9 is written to styled.nav.
		press(dialog("New Navigation Bar"), "Customize...");
		setField(dialog("Navigation Bar Properties"), "Space between buttons:", "9");
		press(dialog("Navigation Bar Properties"), "OK");
		setField(dialog("New Navigation Bar"), "Name:", "styled");
		press(dialog("New Navigation Bar"), "OK");
		press(dialog("Add Page"), "OK");
		waitFor(() -> "9".equals(nav("styled").getProperty("gap")));
	}

	@Test
	public void editorPutsTheNavbarIntoPages() {
		create("main", "Edit in the navigation bar editor");
		press(dialog("Warning"), "OK");
		waitFor(() -> NavbarFrame.getInstance() != null && NavbarFrame.getInstance().getActiveNavbar() != null);
		NavbarFrame editor = NavbarFrame.getInstance();
		// insertNavbarToPage adds the navbar to the active page, index.html, once.
		perform(editor, "insertNavbarToPage");
		assertEquals(1, call(() -> navbarsOn("/index.html")).intValue());
		perform(editor, "insertNavbarToAllRefPages");
		// insertNavbarToAllRefPages puts one more on index.html and one on about.html and
		// start.html, giving 2, 1 and 1.
		waitFor(() -> navbarsOn("/about.html") == 1 && navbarsOn("/start.html") == 1 && navbarsOn("/index.html") == 2);
		perform(editor, "insertNavbarToAllPages");
		// insertNavbarToAllPages adds another to each page, giving 3, 2 and 2.
		waitFor(() -> navbarsOn("/start.html") == 2 && navbarsOn("/about.html") == 2 && navbarsOn("/index.html") == 3);
	}

	@Test
	public void setLocationPlacesTheNavbarOnPages() {
		create("main", null);
		edt(() -> {
			// The navbar is moved and left selected, so setNavbarLocation takes its position.
			navbarOn(page).setElementLocation(200, 150);
			navbarOn(page).setSelected(true);
		});
		perform("setNavbarLocation");
		press(dialog("Warning"), "Yes");
		// The position is stored in the .nav file as defaultX 200 and defaultY 150.
		waitFor(() -> "200".equals(nav("main").getProperty("defaultX")) && "150".equals(nav("main").getProperty("defaultY")));
		// the pages showing the navbar are updated with it, then the page is made active again
		waitFor(() -> opened("/index.html") != page && !((NavbarAsset) site.getAsset("/navbars/main.nav")).isUpdateLocation());
		// Lets pending work finish before another page is opened.
		idle();
		Page about = openPage("/about.html");
		performOn(site.getAsset("/navbars/main.nav"), "insertNavbarAsset");
		waitFor(() -> navbarOn(about) != null);
		// A navbar inserted afterwards on about.html lands at the stored default position of (200,
		// 150).
		assertEquals(new Point(200, 150), call(() -> navbarOn(about).getElementLocation()));
	}

	@Test
	public void placeholderBecomesARealNavbar() {
		Page start = openPage("/start.html");
		// The first placeholder element on start.html, made from the comment in setUp.
		Element placeholder = call(() -> elements(start, NavbarPlaceholderElement.class).get(0));
		edt(() -> placeholder.setSelected(true));
		// Modify on the selected placeholder opens the New Navigation Bar dialog.
		perform("modify");
		addAllPages(dialog("New Navigation Bar"));
		setField(dialog("New Navigation Bar"), "Name:", "main");
		press(dialog("New Navigation Bar"), "OK");
		press(dialog("Add Page"), "OK");
		waitFor(() -> navbarOn(start) != null);
		assertTrue(call(() -> elements(start, NavbarPlaceholderElement.class).isEmpty()));
		// The placeholder object still answers getElementLocation after it is removed, and the
		// real navbar takes its place at that location.
		assertEquals(call(placeholder::getElementLocation), call(() -> navbarOn(start).getElementLocation()));
	}

	@Test
	public void helpShowsTheHelpWindow() {
		// Opens the editor and runs its help command; the help broker reports the window as
		// displayed.
		perform(editor(), "navbarHelpContents");
		waitFor(() -> ApplicationFrame.getHelpBroker().isDisplayed());
	}

	/** Saving a navbar to its .nav file and loading it again keeps its buttons and settings. */
	@Test
	public void navFileKeepsButtonsAndSettings() throws Exception {
		// Builds the navbar inside call, with buttons for contact and then about and non-default
		// layout, gap, text margin, colour and italic values.
		NavbarPage navbar = call(() -> {
			NavbarPage p = new NavbarPage();
			for (String path : new String[] { "/contact.html", "/about.html" }) {
				NavbarButton button = p.createNavbarButton(site.getAsset(path));
				button.setAltText("to " + path);
				p.add(button);
			}
			p.setColumnLayout(NavbarPage.ROW_LAYOUT);
			p.setGap(4);
			p.setXTextMargin(6);
			p.setTextColor(Color.RED);
			p.setItalic(true);
			return p;
		});
		NavbarAsset asset = call(() -> site.createNavbarAsset("/navbars/kept.nav"));
		try (Writer out = new FileWriter(asset.getLocalPath())) {
			// publish writes the navbar to the .nav file through the Writer, and the try block
			// closes the file before it is read back.
			asset.publish(PublishContext.createLocalContext(), null, navbar, out, false);
		}
		// A new NavbarAsset for the same path reads only what the file holds.
		NavbarPage loaded = new NavbarAsset(site, "/navbars/kept.nav").loadNavbarPage(false);
		assertEquals("Contact About", texts(loaded));
		assertEquals(site.getAsset("/about.html"), call(() -> ((NavbarButton) loaded.getElements()[1]).getLinkAsset()));
		assertEquals("to /contact.html", call(() -> ((NavbarButton) loaded.getElements()[0]).getAltText()));
		// Layout, gap, text margin, text colour and italic go into one list, so a single assertion
		// checks all five.
		assertEquals(Arrays.asList(NavbarPage.ROW_LAYOUT, 4, 6, Color.RED, true), call(() -> Arrays.asList(loaded.getColumnLayout(), loaded.getGap(), loaded.getXTextMargin(), loaded.getTextColor(), loaded.isItalic())));
		// The size saved in the file equals the preferred size of the navbar that was written.
		assertEquals(call(navbar::getPreferredSize), new NavbarAsset(site, "/navbars/kept.nav").getSavedSize());
		// A path with no file gives null instead of a navbar.
		assertNull(new NavbarAsset(site, "/navbars/missing.nav").loadNavbarPage(false));
	}

	/** Makes a navbar of all pages with the new-navbar dialog; choice is the Add Page option (null: the current page, waited for). */
	private void create(String name, String choice) {
		// Adds every listed page, names the navbar, and confirms. With choice null only OK is
		// pressed in Add Page, and the helper waits until the navbar is on index.html; otherwise
		// the option's button is pressed before OK and the caller does its own waiting.
		perform("createNewNavbar");
		addAllPages(dialog("New Navigation Bar"));
		setField(dialog("New Navigation Bar"), "Name:", name);
		press(dialog("New Navigation Bar"), "OK");
		if (choice != null) {
			press(dialog("Add Page"), choice);
		}
		press(dialog("Add Page"), "OK");
		if (choice == null) {
			waitFor(() -> navbarOn(page) != null);
		}
	}

	private static void addAllPages(JDialog dialog) {
		JList<?> pages = find(dialog, JList.class, l -> true);
		edt(() -> {
			// Selects every row, then runs the "add" action from the list's ActionMap with a null
			// event.
			pages.setSelectionInterval(0, pages.getModel().getSize() - 1);
			pages.getActionMap().get("add").actionPerformed(null);
		});
	}

	/** The component a label of the dialog is for. */
	private static Component labelled(JDialog dialog, String label) {
		// Finds the JLabel by its exact text and returns the component it labels.
		return find(dialog, JLabel.class, x -> label.equals(x.getText())).getLabelFor();
	}

	/** Types into the field a label of the dialog is for. */
	private static void setField(JDialog dialog, String label, String text) {
		// The block goes through call and returns null, because commitEdit declares the checked
		// ParseException. commitEdit then turns the typed text of a formatted field into its
		// value.
		JTextComponent field = (JTextComponent) labelled(dialog, label);
		call(() -> {
			field.setText(text);
			if (field instanceof JFormattedTextField) {
				((JFormattedTextField) field).commitEdit();
			}
			return null;
		});
	}

	/** Opens the navbar editor window and waits until it is the active window. */
	private static NavbarFrame editor() {
		// Waits until the editor exists and is showing, then makes it the active window.
		perform("navbarBuilder");
		waitFor(() -> NavbarFrame.getInstance() != null && NavbarFrame.getInstance().isShowing());
		activate(NavbarFrame.getInstance());
		return NavbarFrame.getInstance();
	}

	/** Makes the navbar "main" and opens it in the editor from the editor's site tree. */
	private NavbarPage openInEditor() {
		create("main", null);
		NavbarFrame editor = editor();
		// Selecting main.nav in the editor's site tree and running modifyNavbar opens it after a
		// Warning.
		edt(() -> editor.getSiteTree().select(site.getAsset("/navbars/main.nav")));
		perform(editor, "modifyNavbar");
		press(dialog("Warning"), "OK");
		waitFor(() -> editor.getActiveNavbar() != null);
		activate(editor);
		return call(editor::getActiveNavbar);
	}

	private static void select(NavbarPage navbar, int index) {
		edt(() -> {
			// Clears the selection first, so only the element at the index is selected.
			navbar.deselectAll();
			navbar.getElements()[index].setSelected(true);
		});
	}

	private static String texts(NavbarPage navbar) {
		// Each element is cast to NavbarButton, so this expects a navbar that holds only buttons.
		return call(() -> String.join(" ", Arrays.stream(navbar.getElements()).map(e -> ((NavbarButton) e).getPlainText()).toArray(String[]::new)));
	}

	private static NavbarElement navbarOn(Page page) {
		// The first element that is a real navbar, not a placeholder, or null when there is none.
		return (NavbarElement) Arrays.stream(page.getElements()).filter(NavbarTest::isNavbar).findFirst().orElse(null);
	}

	private static boolean isNavbar(Element e) {
		// Placeholders are also NavbarElements, so they have to be excluded by type.
		return e instanceof NavbarElement && !(e instanceof NavbarPlaceholderElement);
	}

	private Page opened(String path) {
		// The open page whose asset is the same object as the site's asset for the path, or null
		// when that page is not open.
		return Arrays.stream(frame().getOpenPages()).filter(p -> p.getPageAsset() == site.getAsset(path)).findFirst().orElse(null);
	}

	private long navbarsOn(String path) {
		Page p = opened(path);
		// A page that is not open counts as having 0 navbars.
		return p == null ? 0 : Arrays.stream(p.getElements()).filter(NavbarTest::isNavbar).count();
	}

	private Properties nav(String name) {
		// Returns empty Properties while the file does not exist, so getProperty gives null and
		// the waitFor calls keep polling.
		Properties result = new Properties();
		try (Reader in = new FileReader(new File(folder, "navbars/" + name + ".nav"))) {
			result.load(in);
		} catch (IOException e) {
			// not written yet
		}
		return result;
	}
}
