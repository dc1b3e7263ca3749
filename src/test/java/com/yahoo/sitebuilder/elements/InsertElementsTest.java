/*
 * Inserts each kind of element through its named action or the add-on palette and checks what
 * lands on the page and in the site. setUp opens an empty index page in a new folder and keeps
 * folder, site and page, so the tests can write files beside the site and look up the assets an
 * insert creates; on filters the page's elements by class. Inserts that take a file go through
 * choose, and those with a properties dialog finish only on OK.
 */
package com.yahoo.sitebuilder.elements;

import static com.yahoo.sitebuilder.TestSupport.*;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.media.QuickTimePlayer;
import com.yahoo.sitebuilder.site.Site;
import java.awt.Rectangle;
import java.io.File;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** Inserting the kinds of elements from the Insert menu and the add-on palette into a page. */
public class InsertElementsTest {
	/**
	 * A per-test rule, so the rule from preferencesKept wraps each test on its own.
	 */
	@Rule
	public final TestRule preferences = preferencesKept();
	private File folder;
	private Site site;
	private Page page;

	@Before
	public void setUp() {
		page = openSitePage(folder = newFolder(), "index.html", "");
		site = frame().getActiveSite();
	}

	@After
	public void tearDown() {
		closeAll();
	}

	/** The elements of a type on the page. */
	private <T extends Element> List<T> on(Class<T> type) {
		return elements(page, type);
	}

	@Test
	public void textIsInsertedSelectedInsideThePageAndUndone() {
		perform("insertText");
		TextElement text = on(TextElement.class).get(0);
		assertTrue(text.isSelected());
		// The new text lies wholly inside the page's size.
		assertTrue(new Rectangle(page.getSize()).contains(text.getElementBounds()));
		perform("undo");
		assertTrue(on(TextElement.class).isEmpty());
	}

	@Test
	public void pictureFileIsImportedIntoTheSiteAndInserted() throws Exception {
		perform("insertPicture");
		// from a folder beside the site whose name begins with the site's, which the chooser lists from the disk
		File logo = image(new File(folder.getPath() + "-pictures"), "logo.png");
		// The chooser's file system view lists logo.png first in that folder, read from the disk.
		assertEquals(logo, new SiteBuilderFileChooser().getFileSystemView().getFiles(logo.getParentFile(), true)[0]);
		choose("Insert", logo);
		// Waits for the picture to load, when the element takes the image's size of 20x10.
		waitFor(() -> !on(PictureElement.class).isEmpty() && on(PictureElement.class).get(0).getElementWidth() == 20);
		// The chosen file is copied into the site's images folder.
		assertEquals(site.getAsset("/images/logo.png"), on(PictureElement.class).get(0).getImageAsset());
		assertEquals(10, on(PictureElement.class).get(0).getElementHeight());
	}

	@Test
	public void audioAndVideoFilesBecomeMediaElementsPlayedByTheirExtension() throws Exception {
		perform("insertAudio");
		// Each file comes from its own new folder outside the site; the .wav lands at the site
		// root.
		choose("Insert", write(newFolder(), "song.wav", "x"));
		perform("insertVideo");
		choose("Insert", write(newFolder(), "clip.mov", "x"));
		waitFor(() -> on(MediaElement.class).size() == 2);
		// The video, inserted last, comes first in page order, so the audio is at index 1.
		MediaElement video = on(MediaElement.class).get(0), audio = on(MediaElement.class).get(1);
		assertEquals(site.getAsset("/song.wav"), audio.getMediaAsset());
		// The type follows the extension: 0 for .wav, 1 for .mov, which is played by
		// QuickTimePlayer.
		assertEquals(0, audio.getMediaType());
		assertEquals(1, video.getMediaType());
		assertTrue(video.getMediaPlayer() instanceof QuickTimePlayer);
	}

	@Test
	public void firstFormFieldBringsTheFormEffectAndTheLastTakesItAway() {
		perform("insertTextField");
		JDialog dialog = dialog("Text Field Properties");
		press(dialog, "OK");
		// The name is required.
		press(dialog("Warning"), "OK");
		JTextComponent name = find(dialog, JTextComponent.class, t -> true);
		edt(() -> name.setText("email"));
		press(dialog, "OK");
		perform("insertSubmitButton");
		press(dialog("Submit Button Properties"), "OK");
		assertEquals("email", on(TextFieldElement.class).get(0).getName());
		assertEquals(1, on(SubmitButtonElement.class).size());
		// One form element holds both the field and the button.
		assertEquals(1, on(FormElement.class).size());
		perform("selectAll");
		perform("delete");
		// Deleting every element removes the form too.
		assertTrue(on(FormElement.class).isEmpty());
		// Cancelling the first insert takes the field and its form away again.
		perform("insertTextArea");
		press(dialog("Text Area Properties"), "Cancel");
		assertEquals(0, call(page::getElements).length);
	}

	@Test
	public void radioButtonDialogShowsItsLabelsAndSetsTheInitialState() throws Exception {
		perform("insertRadioButton");
		JDialog dialog = dialog("Radio Button Properties");
		assertNotNull(find(dialog, JLabel.class, l -> "Group name:".equals(l.getText())));
		press(dialog, "Selected when the page opens");
		press(dialog, "OK");
		AddOnElement radio = on(AddOnElement.class).get(0);
		// Selected when the page opens makes the element show the checked icon.
		assertEquals("resource:/resources/addons/radioButton/icon-checked.gif", radio.getCompositePropertySet().getProperty("element.icon"));
		// The radio button brings its form with it.
		assertEquals(1, on(FormElement.class).size());
	}

	@Test
	public void htmlCodeIsInsertedFromItsDialog() {
		perform("insertHTML");
		JDialog dialog = dialog("HTML Code");
		JTextArea code = find(dialog, JTextArea.class, t -> true);
		edt(() -> code.setText("<marquee>hi</marquee>"));
		press(dialog, "OK");
		assertEquals("<marquee>hi</marquee>", on(HTMLCodeElement.class).get(0).getText());
		perform("insertHTML");
		press(dialog("HTML Code"), "Cancel");
		// Cancel on the second dialog inserts nothing.
		assertEquals(1, on(HTMLCodeElement.class).size());
	}

	@Test
	public void backgroundSoundIsChosenFromTheSiteAndStaysOnePerPage() throws Exception {
		write(folder, "song.wav", "x");
		// Refreshing makes the site see song.wav, written straight to disk.
		edt(site::refresh);
		perform("insertBackgroundSound");
		JDialog dialog = dialog("Background Sound");
		press(dialog, "Browse...");
		choose("Choose Sound", new File(folder, "song.wav"));
		press(dialog, "OK");
		assertEquals(site.getAsset("/song.wav"), on(BackgroundSoundElement.class).get(0).getSoundAsset());
		// A second insert edits the sound already there.
		perform("insertBackgroundSound");
		press(dialog("Background Sound"), "Cancel");
		assertEquals(1, on(BackgroundSoundElement.class).size());
	}

	@Test
	public void addOnPaletteInsertsTheChosenElement() {
		perform("addOnPalette");
		JDialog palette = dialog("Add-Ons");
		// The first icon view in the palette is the one for text.
		Element.IconView text = find(palette, Element.IconView.class, v -> true);
		// The press selects the icon and Insert then adds its element.
		mouse(text, MOUSE_PRESSED, 5, 5, 0, 1);
		press(palette, "Insert");
		press(palette, "Close");
		assertEquals(1, on(TextElement.class).size());
	}
}
