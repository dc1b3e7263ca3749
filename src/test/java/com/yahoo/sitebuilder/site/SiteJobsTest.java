/*
 * Exercises the site commands of the main window: the new-site wizard and the simpler new-site
 * form, open, close and refresh, and the actions run on assets of the site tree. linkedSite builds
 * a small site whose home page refers to an image and a page; most tests start from it, so renames
 * and deletes can be checked against index.html. The wizard tests go through startWizard, nameStep
 * and step. step asserts that the buttons beside the one clicked are laid out at their preferred
 * width before it clicks. The class rule and tearDown keep preferences and open sites from
 * reaching other tests.
 */
package com.yahoo.sitebuilder.site;

import static com.yahoo.sitebuilder.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteDirectoryChooser;
import com.yahoo.sitebuilder.SiteBuilderRadioButton;
import com.yahoo.sitebuilder.SiteTree;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.NewSiteAction;
import com.yahoo.sitebuilder.dialogs.ExceptionDialog;
import com.yahoo.sitebuilder.dialogs.SiteDirectoryChooserDialog;
import com.yahoo.sitebuilder.elements.BackgroundSoundElement;
import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.messaging.MessageAsset;
import com.yahoo.sitebuilder.wizards.WizardPanel;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The site jobs of the main window: new, open, close, refresh, and the assets of the site tree. */
public class SiteJobsTest {
	/**
	 * Wraps every test of the class in preferencesKept().
	 */
	@ClassRule
	public static final TestRule PREFERENCES = preferencesKept();

	@After
	public void tearDown() {
		// Closes everything after each test, so the next one starts with no site open.
		closeAll();
	}

	/** A new site whose home page shows /images/a.png and links to /about.html. */
	static Site linkedSite() {
		// images/a.png and about.html are both referred to by index.html, which later lets rename
		// and delete be checked through the home page's markup.
		File folder = newFolder();
		image(folder, "images/a.png");
		write(folder, "about.html", "<html><body><p>About</p></body></html>");
		write(folder, "index.html", "<html><body><img src=\"images/a.png\"><a href=\"about.html\">About</a></body></html>");
		return openSite(folder);
	}

	/** Opens a fresh site, then starts the new-site wizard, which closes it and shows itself in the help pane. */
	private static WizardPanel startWizard() {
		// A site is opened first, so that newSite has one to close after its Warning; the wizard
		// is the showing WizardPanel in the help pane.
		openSite(newFolder());
		perform("newSite");
		press(dialog(Util.msg("warning")), "OK");
		waitFor(() -> frame().getActiveSite() == null);
		return find(frame().getHelpPane(), WizardPanel.class, Component::isShowing);
	}

	/** Fills the first step of the wizard and goes on. */
	private static void nameStep(WizardPanel wizard, String name, File parent) {
		// Only the showing name field and folder chooser are used, since the wizard may hold steps
		// that are not visible.
		JTextField field = find(wizard, JTextField.class, Component::isShowing);
		SiteDirectoryChooser folder = find(wizard, SiteDirectoryChooser.class, Component::isShowing);
		edt(() -> {
			field.setText(name);
			folder.setSelectedFile(parent.getPath());
		});
		step(wizard, "Next");
	}

	/** Clicks a button of the step the wizard shows, once it and the buttons beside it show in full. */
	private static void step(WizardPanel wizard, String text) {
		AbstractButton button = find(wizard, AbstractButton.class, b -> b.isShowing() && text.equals(b.getText()));
		// Every button next to the one clicked must be at least as wide as its preferred width, so
		// no step shows a cut-off button.
		assertTrue(call(() -> Arrays.stream(button.getParent().getComponents()).allMatch(c -> !(c instanceof AbstractButton) || c.getWidth() >= c.getPreferredSize().width)));
		// The click is queued and idle() waits for it, because a step may open a modal dialog that
		// would block a direct click.
		SwingUtilities.invokeLater(button::doClick);
		idle();
	}

	@Test
	public void newSiteWizardMakesTheSiteWithABlankHomePage() throws Exception {
		File parent = newFolder();
		WizardPanel wizard = startWizard();
		nameStep(wizard, "Wizard Site", parent);
		step(wizard, "One blank page");
		step(wizard, "Next");
		// Finish is pressed only once the home page is open.
		waitFor(() -> frame().getActivePage() != null);
		step(wizard, "Finish");
		File site = new File(parent, "Wizard Site");
		assertEquals(site, frame().getActiveSite().getLocalPath());
		assertSame(frame().getActiveSite().getAsset("/index.html"), frame().getActivePage().getPageAsset());
		assertTrue(new File(site, "index.html").isFile());
		// The File menu is enabled again and the wizard is hidden.
		assertTrue(call(() -> frame().getJMenuBar().getMenu(0).isEnabled() && !wizard.isShowing()));
	}

	@Test
	public void newSiteWizardMakesTemplatePagesWithTheDefaultNavbar() throws Exception {
		// installTemplate takes the template name, its page list and a page body holding a navbar
		// placeholder; the finally block removes the template zip it returns.
		File zip = installTemplate("qasite", "home, aboutus, services",
			"<html><body><p>From the template</p><!--$navbarPlaceholder \ntext=Home|About\n$--></body></html>");
		try {
			File parent = newFolder();
			WizardPanel wizard = startWizard();
			nameStep(wizard, "Shop", parent);
			step(wizard, "Pages from a template");
			step(wizard, "Next");
			// The radio button is matched by its SiteBuilderRadioButton parent's action command
			// "qasite".
			JRadioButton template = waitFind(wizard, JRadioButton.class, b -> b.getParent() instanceof SiteBuilderRadioButton
				&& "qasite".equals(((SiteBuilderRadioButton) b.getParent()).getActionCommand()));
			SwingUtilities.invokeLater(template::doClick);
			idle();
			AbstractButton create = find(wizard, AbstractButton.class, b -> b.isShowing() && "Create".equals(b.getText()));
			SwingUtilities.invokeLater(create::doClick);
			// Create opens the three template pages.
			waitFor(() -> frame().getOpenPages().length == 3);
			step(wizard, "Finish");
			File site = new File(parent, "Shop");
			assertTrue(new File(site, "navbars/navbar.nav").isFile());
			for (String name : new String[] { "index.html", "aboutus.html", "services.html" }) {
				String html = read(new File(site, name));
				// the navbar has a button for each page and no more
				assertTrue(name, html.contains("From the template") && html.contains("/Shop/index.html\"><span")
					&& html.contains("/Shop/aboutus.html\"><span") && html.contains("/Shop/services.html\"><span") && html.split("<span").length == 5);
			}
		} finally {
			zip.delete();
		}
	}

	@Test
	public void newSiteWizardRefusesAFolderThatIsNotEmptyOrInsideASite() throws Exception {
		File parent = newFolder();
		// The Full folder already holds a file, so the wizard shows an error.
		write(parent, "Full/x.txt", "x");
		WizardPanel wizard = startWizard();
		nameStep(wizard, "Full", parent);
		press(dialog(Util.msg("error")), "OK");
		// A site.xml in the parent makes Inner a folder inside a site, which is refused as well,
		// and Inner is never created.
		write(parent, "site.xml", "");
		nameStep(wizard, "Inner", parent);
		press(dialog(Util.msg("error")), "OK");
		assertFalse(new File(parent, "Inner").exists());
		step(wizard, "Cancel");
		assertFalse(call(wizard::isShowing));
	}

	@Test
	public void newSiteFromTheSimpleFormOpensTheChosenEmptyFolder() throws Exception {
		File folder = newFolder();
		CountDownLatch opened = new CountDownLatch(1);
		openSite(newFolder());
		// newSiteOld is given a callback that counts the latch down once the site opens; it runs
		// through invokeLater because its dialogs are modal.
		SwingUtilities.invokeLater(() -> ((NewSiteAction) Util.getAction(frame(), "newSite")).newSiteOld(null, null, opened::countDown));
		press(dialog(Util.msg("warning")), "OK");
		SiteDirectoryChooserDialog chooser = (SiteDirectoryChooserDialog) dialog(Util.msg("create.new.site.dialog.title"));
		// a folder that is not empty, refused in Browse, leaves OK to check the folder shown
		File full = newFolder();
		write(full, "x.txt", "x");
		edt(() -> chooser.setSelectedPath(full));
		press(chooser, Util.msg("browse"));
		choose(Util.msg("newSite.dialog.title"), folder.getParentFile());
		// Cancel in Browse keeps the chooser on the full folder, so OK then warns about that
		// folder.
		press(dialog(Util.msg("warning")), Util.msg("cancel"));
		press(chooser, Util.msg("ok"));
		press(dialog(Util.msg("warning")), Util.msg("ok"));
		edt(() -> chooser.setSelectedPath(folder));
		press(chooser, "OK");
		// Waits for the callback rather than polling the frame.
		await(opened);
		assertEquals(folder, frame().getActiveSite().getLocalPath());
	}

	@Test
	public void openSiteOpensTheChosenFolder() throws Exception {
		File folder = newFolder();
		write(folder, "index.html", "<html><body>Hi</body></html>");
		openSite(newFolder());
		perform("openSite");
		// The Warning is answered before the open dialog appears.
		press(dialog(Util.msg("warning")), "OK");
		choose(Util.msg("open.site.dialog.title"), folder);
		waitFor(() -> frame().getActiveSite() != null && folder.equals(frame().getActiveSite().getLocalPath()));
		// index.html of the opened folder becomes a PageAsset.
		assertTrue(frame().getActiveSite().getAsset("/index.html") instanceof PageAsset);
	}

	@Test
	public void closeSiteClosesPagesAndSavesSiteXml() throws Exception {
		Site site = linkedSite();
		openPage("/about.html");
		// Closing the site closes the open about.html as well and writes site.xml into the folder.
		perform("closeSite");
		press(dialog(Util.msg("warning")), "OK");
		waitFor(() -> frame().getActiveSite() == null);
		assertEquals(0, (int) call(() -> frame().getOpenPages().length));
		assertTrue(new File(site.getLocalPath(), "site.xml").isFile());
	}

	@Test
	public void refreshSiteFollowsTheFolderAndKeepsUnchangedAssets() throws Exception {
		Site site = linkedSite();
		Asset about = site.getAsset("/about.html");
		// One new file and one deleted file are made behind the program's back, to be picked up by
		// refresh.
		write(site.getLocalPath(), "news.html", "<html></html>");
		new File(site.getLocalPath(), "index.html").delete();
		perform("refreshSite");
		waitFor(() -> frame().getSiteTree().getTreePath(site.getAsset("/news.html")) != null);
		assertTrue(site.getAsset("/news.html") instanceof PageAsset);
		assertNull(site.getAsset("/index.html"));
		// The unchanged about.html keeps the same Asset object after the refresh.
		assertSame(about, site.getAsset("/about.html"));
	}

	@Test
	public void siteTreeFindsTheAssetsOfASiteOpenedAfterAnotherOfTheSamePaths() throws Exception {
		linkedSite();
		Site site = linkedSite();
		// Five rounds of System.gc and idle give garbage from the first site, which has the same
		// paths, a chance to be collected before the lookup.
		for (int i = 0; i < 5; i++) {
			System.gc();
			idle();
		}
		assertNotNull(frame().getSiteTree().getTreePath(site.getAsset("/about.html")));
	}

	@Test
	public void assetFactoryChoosesTheAssetByExtension() throws Exception {
		File folder = newFolder();
		// Upper-case extensions, a file with no extension and a directory named like a page are
		// included.
		for (String path : new String[] { "a.HTML", "b.htm", "c.tms", "d.nav", "e.GIF", "f.wav", "g.mov", "h.txt", "i" }) {
			write(folder, path, "");
		}
		new File(folder, "j.html").mkdir();
		Site site = openSite(folder);
		assertTrue(site.getAsset("/a.HTML") instanceof PageAsset);
		assertTrue(site.getAsset("/b.htm") instanceof PageAsset);
		assertTrue(site.getAsset("/c.tms") instanceof MessageAsset);
		assertTrue(site.getAsset("/d.nav") instanceof NavbarAsset);
		assertTrue(site.getAsset("/e.GIF") instanceof ImageAsset);
		assertTrue(site.getAsset("/f.wav") instanceof SoundAsset);
		assertTrue(site.getAsset("/g.mov") instanceof MediaAsset);
		// .txt and a name with no extension both get the plain LocalAsset class, not a subclass.
		assertEquals(LocalAsset.class, site.getAsset("/h.txt").getClass());
		assertEquals(LocalAsset.class, site.getAsset("/i").getClass());
		// A folder named j.html is a LocalDirectoryAsset, not a page.
		assertTrue(site.getAsset("/j.html") instanceof LocalDirectoryAsset);
		// The clear pixel asset exists even though the test never wrote it.
		assertTrue(site.getAsset(Site.CLEAR_PIXEL_PATH) instanceof ImageAsset);
	}

	@Test
	public void importAssetKeepsSiteFilesAndCopiesOthersUnderAFreeName() throws Exception {
		Site site = linkedSite();
		File outside = image(newFolder(), "p.png");
		// A file already inside the site gives back its existing asset.
		assertSame(site.getAsset("/images/a.png"), site.importImageAsset(new File(site.getLocalPath(), "images/a.png"), null));
		assertEquals("/images/p.png", ((RelativePathAsset) site.importImageAsset(outside, null)).getRelativePath());
		// Importing the same outside picture again takes the next free name, p_2.png.
		assertEquals("/images/p_2.png", ((RelativePathAsset) site.importImageAsset(outside, null)).getRelativePath());
	}

	/** Types a name into the editor the site tree shows and ends the edit. */
	private static void rename(SiteTree tree, String name) {
		// Waits until the tree is editing, then types the name into its edit field and ends the
		// edit.
		waitFor(tree::isEditing);
		JTextField field = find(tree, JTextField.class, f -> true);
		edt(() -> {
			field.setText(name);
			tree.stopEditing();
		});
	}

	@Test
	public void renameInTheSiteTreeRewritesTheReferencesOfPages() throws Exception {
		Site site = linkedSite();
		performOn(site.getAsset("/images/a.png"), "renameLocalAsset");
		SiteTree tree = frame().getSiteTree();
		// Only "b" is typed and the .png extension is kept, so the asset becomes /images/b.png.
		rename(tree, "b");
		waitFor(() -> tree.getTreePath(site.getAsset("/images/b.png")) != null);
		assertNull(site.getAsset("/images/a.png"));
		// index.html now refers to images/b.png, and no a.png text is left in it.
		assertTrue(read(site.getAsset("/index.html").getLocalPath()).contains("images/b.png"));
		assertFalse(read(site.getAsset("/index.html").getLocalPath()).contains("a.png"));
	}

	@Test
	public void deleteAsksOnceMoreForTheHomePageAndTakesFolderContentsButTheClearPixel() throws Exception {
		Site site = linkedSite();
		SiteTree tree = frame().getSiteTree();
		// The home page and the images folder are selected together.
		edt(() -> tree.setSelectionPaths(new TreePath[] {
			tree.getTreePath(site.getAsset("/index.html")), tree.getTreePath(site.getAsset("/images")) }));
		Asset a = site.getAsset("/images/a.png");
		perform("deleteLocalAsset");
		press(dialog(Util.msg("delete.warning.title")), "OK");
		// Cancel on the extra warning for the home page keeps index.html, while the contents of
		// images are still deleted.
		press(dialog(Util.msg("warning")), "Cancel");
		waitFor(() -> tree.getTreePath(a) == null);
		assertFalse(new File(site.getLocalPath(), "images/a.png").exists());
		// The clear pixel file survives the folder delete, and index.html no longer refers to
		// a.png.
		assertTrue(site.getAsset(Site.CLEAR_PIXEL_PATH).getLocalPath().isFile());
		assertFalse(read(site.getAsset("/index.html").getLocalPath()).contains("a.png"));
		// Deleting index.html on its own asks both warnings again, and OK removes it.
		performOn(site.getAsset("/index.html"), "deleteLocalAsset");
		press(dialog(Util.msg("delete.warning.title")), "OK");
		press(dialog(Util.msg("warning")), "OK");
		waitFor(() -> site.getAsset("/index.html") == null);
		assertFalse(new File(site.getLocalPath(), "index.html").exists());
	}

	@Test
	public void copyAssetOffersACopyBesideIt() throws Exception {
		Site site = linkedSite();
		performOn(site.getAsset("/about.html"), "copyLocalAsset");
		JDialog d = dialog(Util.msg("copy.dialog.file.title"));
		JFileChooser chooser = find(d, JFileChooser.class, c -> true);
		// The chooser starts on copy_of_about.html beside the original, and the copy's content
		// matches it.
		assertEquals(new File(site.getLocalPath(), "copy_of_about.html"), chooser.getSelectedFile());
		press(d, Util.msg("copy.dialog.file.approve"));
		waitFor(() -> site.getAsset("/copy_of_about.html") instanceof PageAsset);
		assertEquals(read(site.getAsset("/about.html").getLocalPath()), read(site.getAsset("/copy_of_about.html").getLocalPath()));
	}

	@Test
	public void newFolderIsNamedInPlace() throws Exception {
		Site site = linkedSite();
		performOn(site.getAsset("/"), "newFolder");
		SiteTree tree = frame().getSiteTree();
		rename(tree, "docs");
		waitFor(() -> site.getAsset("/docs") instanceof LocalDirectoryAsset);
		assertTrue(new File(site.getLocalPath(), "docs").isDirectory());
		// The new folder takes the typed name, so no folder keeps the default name.
		assertNull(site.getAsset("/" + Util.msg("new.folder.name")));
	}

	@Test
	public void playSoundAssetPlaysWithoutError() throws Exception {
		Site site = linkedSite();
		File wav = new File(site.getLocalPath(), "beep.wav");
		// 800 zero bytes at 8000 Hz, 8-bit, mono, signed, little-endian make 800 frames, which is
		// 0.1 s of silence.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]), new AudioFormat(8000, 8, 1, true, false), 800), AudioFileFormat.Type.WAVE, wav);
		site.addAsset(wav);
		performOn(site.getAsset("/beep.wav"), "playSoundAsset");
		// Passes if no ExceptionDialog is showing after playback.
		assertNull(call(() -> showing(ExceptionDialog.class)));
	}

	@Test
	public void previewPageAssetWritesThePreviewAndShowsAValidAddress() throws Exception {
		// The site folder's name has a space, which the preview address has to encode.
		File folder = new File(newFolder(), "My Site");
		write(folder, "about.html", "<html><body><p>About</p></body></html>");
		Site site = openSite(folder);
		performOn(site.getAsset("/about.html"), "previewPageAsset");
		JDialog d = dialog(Util.msg("warning"));
		String address = find(d, JTextField.class, f -> true).getText();
		edt(d::dispose);
		// new URI throws on an address that is not valid, and the file it names must exist.
		assertTrue(new File(new URI(address)).isFile());
		// The preview is written under Site.PREVIEW_PATH.
		assertNotNull(site.getAsset(Site.PREVIEW_PATH + "/about.html"));
	}

	@Test
	public void insertImageAssetPlacesAPictureOrABackground() throws Exception {
		Site site = linkedSite();
		// A picture under clipart/backgrounds is inserted as the page background rather than as a
		// picture element.
		site.addAsset(image(site.getLocalPath(), "clipart/backgrounds/paper.png"));
		Page page = openPage("/about.html");
		performOn(site.getAsset("/images/a.png"), "insertImageAsset");
		performOn(site.getAsset("/clipart/backgrounds/paper.png"), "insertImageAsset");
		// Only a.png becomes a PictureElement on about.html.
		assertEquals(Arrays.asList(site.getAsset("/images/a.png")), elements(page, PictureElement.class).stream().map(PictureElement::getImageAsset).collect(Collectors.toList()));
		assertSame(site.getAsset("/clipart/backgrounds/paper.png"), page.getBackgroundImageAsset());
	}

	@Test
	public void setImageAssetAsBackgroundSetsThePageBackground() throws Exception {
		Site site = linkedSite();
		Page page = openPage("/about.html");
		performOn(site.getAsset("/images/a.png"), "setImageAssetAsBackground");
		assertSame(site.getAsset("/images/a.png"), page.getBackgroundImageAsset());
	}

	@Test
	public void insertSoundAndMediaAssetsAddTheirElements() throws Exception {
		Site site = linkedSite();
		// Empty files are enough to make the sound and media assets that these insert actions
		// take.
		site.addAsset(write(site.getLocalPath(), "beep.wav", ""));
		site.addAsset(write(site.getLocalPath(), "movie.mov", ""));
		Page page = openPage("/about.html");
		performOn(site.getAsset("/beep.wav"), "insertSoundAsset");
		performOn(site.getAsset("/movie.mov"), "insertMediaAsset");
		assertTrue(elements(page, BackgroundSoundElement.class).stream().anyMatch(e -> e.getSoundAsset() == site.getAsset("/beep.wav")));
		assertTrue(elements(page, MediaElement.class).stream().anyMatch(e -> e.getMediaAsset() == site.getAsset("/movie.mov")));
	}

	/** A navbar file with buttons to the home and about pages. */
	static NavbarAsset navbar(Site site) {
		// Two buttons, Home and About, linking to index.html and about.html, with editorType 0 and
		// columnLayout 0.
		write(site.getLocalPath(), "navbars/main.nav", "editorType=0\ncolumnLayout=0\nbutton.0.pageName=Home\nbutton.0.linkAsset=index.html\n"
			+ "button.1.pageName=About\nbutton.1.linkAsset=about.html\n");
		// The file is added to the site so that getAsset returns it as a NavbarAsset.
		site.addAsset(new File(site.getLocalPath(), "navbars/main.nav"));
		return (NavbarAsset) site.getAsset("/navbars/main.nav");
	}

	@Test
	public void insertNavbarAssetPutsTheNavbarOnThePage() throws Exception {
		Site site = linkedSite();
		NavbarAsset navbar = navbar(site);
		Page page = openPage("/about.html");
		performOn(navbar, "insertNavbarAsset");
		// The page holds a navbar whose NavbarPage refers to this same asset object.
		waitFor(() -> elements(page, NavbarElement.class).stream().anyMatch(e -> e.getNavbarPage().getNavbarAsset() == navbar));
	}

	@Test
	public void filesDroppedOnTheSiteTreeAreCopiedIntoTheFolder() throws Exception {
		Site site = linkedSite();
		File outside = write(newFolder(), "notes.txt", "n");
		SiteTree tree = frame().getSiteTree();
		// The images folder is selected as the place for the drop.
		edt(() -> tree.select(site.getAsset("/images")));
		// A copy drop of a Java file list holding the outside file is built and handed straight to
		// the tree's drop target.
		edt(() -> tree.getDropTarget().drop(drop(tree.getDropTarget(), DataFlavor.javaFileListFlavor, Arrays.asList(outside), DnDConstants.ACTION_COPY)));
		waitFor(() -> site.getAsset("/images/notes.txt") != null);
		assertTrue(new File(site.getLocalPath(), "images/notes.txt").isFile());
		// The file is copied into images and the original stays where it was.
		assertTrue(outside.exists());
	}
}
