/*
 * GUI tests that drive the program's single main window through its action keys and dialogs, using
 * the TestSupport helpers. Each test opens a fresh site in a new folder through open, which
 * records that folder so that read can check what the program wrote to disk. The class rule starts
 * the window and puts the preferences back afterwards, install adds a template package before any
 * test runs, and uninstall deletes it once all tests have run. Actions are started with perform,
 * dialogs are answered with press and choose, and waitFor polls on the event thread until the
 * program's deferred work shows.
 */
package com.yahoo.sitebuilder;

import static com.yahoo.sitebuilder.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.elements.BackgroundElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.elements.TextFieldElement;
import com.yahoo.sitebuilder.templates.TemplateFactory;
import com.yahoo.sitebuilder.templates.TemplateVariantCreator;
import com.yahoo.sitebuilder.wizards.TemplatePreviewPanel;
import java.awt.Color;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.stream.Stream;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The page jobs of the main window: new, save, close, preview, and the properties of a page. */
public class PagesTest {
	/**
	 * Preferences changed here, such as the recent pages list and the autosave toggle, are put
	 * back when the class ends.
	 */
	@ClassRule
	public static final TestRule PREFERENCES = preferencesKept();
	/**
	 * Set by each call to open, so read only works in a test that has already called open.
	 */
	private File folder;

	@BeforeClass
	public static void install() throws Exception {
		// A content package with one template in two page types.
		installTemplate("qapages", "home, blank", "<html><body bgcolor=\"#FFCC00\"><p>Page Title</p><p>From the template</p></body></html>");
	}

	@AfterClass
	public static void uninstall() {
		// The package was installed as "qapages.zip"; deleting that file under the install
		// directory removes the template again.
		new File(Util.getInstallDirectory(), "content/qapages.zip").delete();
	}

	@After
	public void tearDown() {
		// Dialogs are disposed before the pages are closed, so a test that fails with a modal
		// dialog open does not block the next test; pages are closed without saving.
		closeAll();
	}

	/** Opens a new site with the pages (each showing its name) and the first of them. */
	private Page open(String... names) {
		// Pairs each name with a body showing that name; for example, ("index.html", "a.html")
		// becomes ("index.html", "<p>index.html</p>", "a.html", "<p>a.html</p>"), and the page
		// returned is the one for "index.html".
		return openSitePage(folder = newFolder(), Arrays.stream(names).flatMap(n -> Stream.of(n, "<p>" + n + "</p>")).toArray(String[]::new));
	}

	/** The text of a file of the site. */
	private String read(String name) {
		return TestSupport.read(new File(folder, name));
	}

	private static Page active() {
		// Read on the event thread through call, because the frame's state is changed there.
		return call(frame()::getActivePage);
	}

	@Test
	public void newBlankPage() throws Exception {
		open("index.html");
		perform("newPage");
		JDialog dialog = dialog("New Page");
		press(dialog, "A blank page");
		press(dialog, "OK");
		// Polled because the new page may appear only after press has returned; the count of two
		// is index.html plus the new page.
		waitFor(() -> frame().getOpenPages().length == 2);
		assertNull(active().getPageAsset());
		assertEquals("blank", active().getTemplateKey());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void newPageFromATemplate() throws Exception {
		open("index.html");
		perform("newPage");
		JDialog dialog = dialog("New Page");
		// The template's radio button is matched by its SiteBuilderRadioButton parent, whose
		// action command is the package key; waitFind allows for the list being filled later.
		JRadioButton template = waitFind(dialog, JRadioButton.class, b -> b.getParent() instanceof SiteBuilderRadioButton
			&& "qapages".equals(((SiteBuilderRadioButton) b.getParent()).getActionCommand()));
		SwingUtilities.invokeLater(template::doClick);
		idle();
		// The page types come from the "home, blank" list given to installTemplate, hence the
		// count of two.
		JComboBox<?> types = find(dialog, JComboBox.class, c -> c.getModel() instanceof SortedComboBoxModel);
		assertEquals(2, types.getItemCount());
		// the preview shows the page once it is made, and lets it go when closed
		press(dialog, "Preview...");
		JDialog preview = dialog("Template Preview");
		TemplatePreviewPanel panel = waitFind(preview, TemplatePreviewPanel.class, p -> p.getComponentCount() == 0);
		press(preview, "Close");
		// A disposed window's components are no longer displayable, so this shows the preview
		// released its panel.
		waitFor(() -> !panel.isDisplayable());
		press(dialog, "OK");
		// Both conditions are needed, because the page count alone would also match a blank page.
		waitFor(() -> frame().getOpenPages().length == 2 && "qapages".equals(frame().getActivePage().getTemplateKey()));
		idle();
		Page page = active();
		// The colour comes from the bgcolor attribute of the installed template's body.
		assertEquals(new Color(0xFFCC00), page.getBackground());
		assertTrue(call(() -> elements(page, TextElement.class).stream().anyMatch(e -> e.getTextPane().getText().contains("From the template"))));
	}

	/** The page types of a template: its placeholder texts are found, replaced and coloured to be read. */
	@Test
	public void templateVariantsAdaptTheTemplatePage() throws Exception {
		Page page = open("index.html", "contact.html");
		Page contact = openPage("/contact.html");
		// Both pages are built and turned into variants in one call on the event thread, so no
		// other event runs between the steps.
		edt(() -> {
			// a bullet line without a body text above it
			TextElement bullet = new TextElement();
			bullet.setText("Bullet one");
			page.insertElement(bullet, 20, 100, false);
			TemplateVariantCreator.createVariant(page, TemplateFactory.VARIANT_HOTJOBS_HOME);
			// a light panel over a dark page
			contact.setBackground(Color.BLACK);
			TextElement panel = new TextElement();
			panel.setText("Panel");
			panel.setBackground(Color.WHITE);
			panel.setElementSize(420, 460);
			contact.insertElement(panel, 20, 20, false);
			TemplateVariantCreator.createVariant(contact, TemplateFactory.VARIANT_CONTACT_US);
		});
		// The job-listing home variant is expected to put this text into one of the page's text
		// elements.
		assertTrue(call(() -> elements(page, TextElement.class).stream().anyMatch(e -> e.getTextPane().getText().contains("Open positions"))));
		// the form on the panel is written in black
		assertEquals(Color.BLACK, contact.getTextColor());
	}

	@Test
	public void saveAsWritesANewFileAndSaveRewritesIt() throws Exception {
		Page page = open("index.html");
		perform("savePageAs");
		// The name is given without an extension; the file written is "copy.html".
		choose("Save As", new File(folder, "copy"));
		// The page is in the recent pages once it is written.
		File copy = new File(folder, "copy.html").getCanonicalFile();
		waitFor(() -> Arrays.asList(Preferences.getFileArray(Preferences.KEY_RECENT_PAGES)).contains(copy));
		assertEquals("copy.html", page.getPageAsset().getName());
		assertTrue(read("copy.html").startsWith("<!--$sitebuilder"));
		edt(() -> page.setTitle("Second title"));
		// Marked as modified so that savePage writes the file again; the wait below ends when the
		// save has cleared the flag.
		edt(() -> page.setModified(true));
		perform("savePage");
		waitFor(() -> !page.isModifiedSinceLastSave());
		assertTrue(read("copy.html").contains("<title>Second title</title>"));
		// The page is now bound to copy.html, so the second save does not touch the file it was
		// opened from.
		assertFalse(read("index.html").contains("Second title"));
	}

	@Test
	public void saveAsAsksBeforeReplacingAPageNamedWithoutItsExtension() throws Exception {
		Page page = open("index.html", "a.html");
		openPage("/a.html");
		perform("savePageAs");
		// "index" with the ".html" extension added names the existing index.html, which is what
		// makes the Warning dialog appear.
		choose("Save As", new File(folder, "index"));
		press(dialog("Warning"), "No");
		// The page is not written over index.html and the file dialog stays open.
		assertTrue(dialog("Save As").isShowing());
		assertTrue(read("index.html").contains("<p>index.html</p>"));
		// The site still holds the index page's own asset for "/index.html", so answering No
		// changed nothing.
		assertSame(page.getPageAsset(), frame().getActiveSite().getAsset("/index.html"));
	}

	@Test
	public void saveAllPagesSavesEveryModifiedPage() throws Exception {
		Page index = open("index.html", "a.html");
		Page a = openPage("/a.html");
		edt(() -> {
			index.setTitle("Index title");
			a.setTitle("A title");
			index.setModified(true);
			a.setModified(true);
		});
		perform("saveAllPages");
		waitFor(() -> !index.isModifiedSinceLastSave() && !a.isModifiedSinceLastSave());
		assertTrue(read("index.html").contains("Index title") && read("a.html").contains("A title"));
	}

	@Test
	public void autosaveBacksUpAModifiedPageUntilItIsSaved() throws Exception {
		Page page = open("index.html");
		edt(() -> page.setTitle("Unsaved title"));
		edt(() -> page.setModified(true));
		File backup = new File(folder, "_auto/autosave/index.html");
		// Switching autosave on backs the pages up at once.
		boolean on = state("autoSavePages");
		if (on) {
			perform("autoSavePages");
		}
		perform("autoSavePages");
		waitFor(() -> backup.isFile() && backup.length() > 0);
		assertTrue(TestSupport.read(backup).contains("Unsaved title"));
		assertFalse(read("index.html").contains("Unsaved title"));
		perform("savePage");
		// Saving the page removes its backup.
		waitFor(() -> !backup.exists());
		if (!on) {
			perform("autoSavePages");
		}
	}

	@Test
	public void closePageOffersToSaveTheChanges() throws Exception {
		Page page = open("index.html");
		edt(() -> page.setTitle("Changed"));
		edt(() -> page.setModified(true));
		perform("closePage");
		press(dialog("Warning"), "Cancel");
		assertEquals(1, call(() -> frame().getOpenPages().length).intValue());
		// closing the prompt (Esc, or its window's close button) cancels as well
		perform("closePage");
		JDialog warning = dialog("Warning");
		// Sent directly, as the window's close button would send it, instead of pressing a button.
		edt(() -> warning.dispatchEvent(new WindowEvent(warning, WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> !warning.isShowing());
		// Lets any handling of the close finish before the open pages are counted.
		idle();
		assertEquals(1, call(() -> frame().getOpenPages().length).intValue());
		perform("closePage");
		press(dialog("Warning"), "Yes");
		waitFor(() -> frame().getOpenPages().length == 0);
		assertTrue(read("index.html").contains("<title>Changed</title>"));
	}

	@Test
	public void closeAllPages() throws Exception {
		open("index.html", "a.html");
		openPage("/a.html");
		perform("closeAllPages");
		waitFor(() -> frame().getOpenPages().length == 0);
	}

	@Test
	public void recentPagesMenuOpensASavedPage() throws Exception {
		Page page = open("index.html");
		edt(() -> page.setModified(true));
		perform("savePage");
		waitFor(() -> !page.isModifiedSinceLastSave());
		// The page was saved above, so it is in the recent list even though it is closed here
		// without saving.
		closePages();
		// Recent items in the first menu are labelled with their position and the file name.
		JMenuItem recent = find(frame().getJMenuBar().getMenu(0).getPopupMenu(), JMenuItem.class, i -> "1 index.html".equals(i.getText()));
		assertTrue(recent.isEnabled());
		SwingUtilities.invokeLater(recent::doClick);
		// The page opened from the menu is compared by the identity of its asset, which the site
		// keeps.
		waitFor(() -> frame().getActivePage() != null && frame().getActivePage().getPageAsset() == page.getPageAsset());
	}

	@Test
	public void previewWritesThePreviewPageAndShowsItsAddressWithoutABrowser() throws Exception {
		Page page = open("index.html");
		perform("preview");
		JDialog warning = dialog("Warning");
		File preview = PublishingEngine.getPreviewAsset(page.getPageAsset()).getLocalPath();
		// The text field of the Warning dialog holds the file URL of the preview copy of the page.
		assertEquals(preview.toURI().toURL().toString(), find(warning, JTextField.class, f -> true).getText());
		assertTrue(TestSupport.read(preview).contains("index.html"));
		press(warning, "OK");
	}

	@Test
	public void pagePropertiesAreAnUndoableChangeOfThePage() throws Exception {
		Page page = open("index.html");
		perform("pageProperties");
		JDialog dialog = dialog("Page Properties");
		// The editable text field of this dialog is taken to be the title.
		JTextField title = find(dialog, JTextField.class, f -> f.isEditable());
		edt(() -> title.setText("New title"));
		press(dialog, "OK");
		assertEquals("New title", page.getTitle());
		assertTrue(page.isModifiedSinceLastSave());
		perform("undo");
		// Undo is only checked to restore something other than the new title.
		assertFalse("New title".equals(page.getTitle()));
	}

	@Test
	public void pageHtmlPropertiesAreWrittenIntoThePage() throws Exception {
		Page page = open("index.html");
		perform("pageHtmlProperties");
		JDialog dialog = dialog("Page HTML Properties");
		JTextArea before = find(dialog, JTextArea.class, a -> true);
		edt(() -> before.setText("<meta name=\"qa\" content=\"pages\">"));
		press(dialog, "OK");
		perform("savePage");
		waitFor(() -> !page.isModifiedSinceLastSave());
		assertTrue(read("index.html").contains("<meta name=\"qa\" content=\"pages\">"));
	}

	@Test
	public void backgroundColour() throws Exception {
		Page page = open("index.html");
		// Cancelling the first dialog leaves no background effect on the page.
		perform("insertBackground");
		press(dialog("Background"), "Cancel");
		// Cancel must not leave a BackgroundElement behind.
		assertTrue(call(() -> elements(page, BackgroundElement.class).isEmpty()));
		perform("insertBackground");
		JDialog dialog = dialog("Background");
		ColorButton colour = find(dialog, ColorButton.class, b -> true);
		// The colour 0x336699 is expected in the saved page as bgcolor="#336699".
		edt(() -> colour.setColor(new Color(0x336699)));
		press(dialog, "OK");
		assertEquals(new Color(0x336699), page.getBackground());
		perform("savePage");
		waitFor(() -> !page.isModifiedSinceLastSave());
		assertTrue(read("index.html").contains("bgcolor=\"#336699\""));
	}

	@Test
	public void backgroundPictureFromOutsideTheSiteIsImportedOnce() throws Exception {
		Page page = open("index.html");
		perform("insertBackground");
		JDialog dialog = dialog("Background");
		press(dialog, "Browse...");
		// The picture lies in a second new folder, outside the site, so choosing it makes the
		// program import it into the site's images folder.
		choose("Choose Picture", image(newFolder(), "sky.png"));
		press(dialog, "OK");
		waitFor(() -> page.getBackgroundImageAsset() != null);
		assertSame(frame().getActiveSite().getAsset("/images/sky.png"), page.getBackgroundImageAsset());
		// A second copy would get a suffixed name, so the absence of sky_2.png shows the picture
		// was imported only once.
		assertFalse(new File(folder, "images/sky_2.png").exists());
	}

	@Test
	public void formSettingsSendToAnotherAddress() throws Exception {
		Page page = open("index.html");
		// The element is built on the event thread through call, since it is a Swing component.
		TextFieldElement field = call(TextFieldElement::new);
		edt(() -> page.insertElement(field, 20, 60, false));
		// The form effect came with the field; the menu item opens its settings.
		perform("insertForm");
		JDialog dialog = dialog("Form Settings");
		press(dialog, "Another address (URL)");
		press(dialog, "Get");
		// The fields of the standard mailer are switched off, the text fields in them too.
		assertFalse(find(dialog, LinkChooser.MailtoChooser.class, c -> true).getComponent(0).isEnabled());
		// The URL field is told apart from other text fields by being enabled and by having a
		// JTabbedPane as its grandparent.
		JTextField url = find(dialog, JTextField.class, f -> f.isEnabled() && f.getParent().getParent() instanceof JTabbedPane);
		edt(() -> url.setText("http://example.com/cgi"));
		press(dialog, "OK");
		assertEquals("http://example.com/cgi", page.getFormAction());
		// The method is compared with the localized text for GET, as the dialog stores it.
		assertEquals(Util.msg("form.method.get"), page.getFormMethod());
	}
}
