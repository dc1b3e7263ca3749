/*
 * Opens a site whose index page holds the given HTML, selects its text element and runs formatting
 * actions by their keys. Each test then checks the element's HTML, its properties, the state of
 * the toolbar actions or the page as saved. text must run before save, because it stores the site
 * folder from which save reads the written page. After each test every window is closed, so each
 * test starts on a fresh site.
 */
package com.yahoo.sitebuilder.elements;

import static com.yahoo.sitebuilder.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The text formatting jobs: styles, fonts, colours, backgrounds, alignment, lists and indents, dialog text buttons. */
public class TextFormattingTest {
	@ClassRule
	public static final TestRule PREFERENCES = preferencesKept();
	/**
	 * Set by text on each call and read by save, so it points at the most recently opened site.
	 */
	private static File site;

	@After
	public void close() {
		closeAll();
	}

	/** Opens a new site whose index page holds the html, and selects the text of the page. */
	static TextElement text(String html) {
		Page page = openSitePage(site = newFolder(), "index.html", html);
		// The first text element of the page is the one formatted; it is selected as a whole, not
		// opened for editing.
		TextElement text = call(() -> elements(page, TextElement.class).get(0));
		edt(() -> text.setSelected(true));
		return text;
	}

	static String html(TextElement text) {
		return call(text::getText);
	}

	/** Saves the active page and returns its file. */
	static String save() {
		// Marking the page modified makes savePage write it even when nothing changed, and waiting
		// for the flag to clear makes sure the file is written before it is read.
		edt(() -> frame().getActivePage().setModified(true));
		perform("savePage");
		waitFor(() -> !frame().getActivePage().isModifiedSinceLastSave());
		return read(new File(site, "index.html"));
	}

	static void chooseColor(String key, Color color) {
		perform(key);
		JDialog dialog = dialog(null);
		// The first colour chooser in the dialog gets the colour before OK is pressed.
		JColorChooser chooser = find(dialog, JColorChooser.class, c -> true);
		edt(() -> chooser.setColor(color));
		press(dialog, "OK");
	}

	@Test
	public void boldItalicUnderlineToggle() throws IOException {
		TextElement text = text("Hello world");
		perform("bold");
		idle();
		assertTrue(state("bold"));
		perform("italic");
		perform("underline");
		// Each style adds its own tag, nested bold, italic, underline, outside the span holding
		// the text; bold again removes only the b tag.
		assertTrue(html(text).startsWith("<b><i><u><span"));
		perform("bold");
		idle();
		assertFalse(state("bold"));
		assertTrue(html(text).startsWith("<i><u><span"));
	}

	@Test
	public void fontFamilyAndSizeCombos() throws IOException {
		TextElement text = text("Hello world");
		JComboBox<?> fonts = Util.getFontChooser(frame()), sizes = Util.getSizeChooser(frame());
		// The font list fills in after the combo appears, so the test waits for a second entry and
		// uses entry 1 as a real family.
		waitFor(() -> fonts.getItemCount() > 1);
		Object family = call(() -> fonts.getItemAt(1));
		edt(() -> fonts.setSelectedItem(family));
		edt(() -> sizes.setSelectedItem("24"));
		assertEquals(family, call(text::getFontFamily));
		// Size 24 is written both as HTML font size 5 and as CSS font-size 24 on the inner span.
		assertTrue(html(text).startsWith("<font face=\"" + family + "\" size=\"5\"><span style=\"font-size:24;"));
		edt(() -> sizes.setSelectedItem("8"));
		// Deselecting and reselecting the text makes the combos show the element's own values,
		// which must be the size 8 and the family just set.
		edt(() -> {
			text.setSelected(false);
			text.setSelected(true);
		});
		idle();
		assertEquals("8", call(sizes::getSelectedItem));
		assertEquals(family, call(fonts::getSelectedItem));
		// the blank entry puts back the default family where the system has one, and else is ignored
		edt(() -> fonts.setSelectedItem(""));
		idle();
	}

	@Test
	public void textColor() throws IOException {
		TextElement text = text("Hello world");
		chooseColor("textColor", Color.RED);
		assertEquals(Color.RED, call(text::getFontColor));
		assertTrue(html(text).startsWith("<font color=\"#FF0000\">"));
	}

	@Test
	public void textBackgroundAndItsRemoval() throws IOException {
		TextElement text = text("Hello world");
		// With no background set, the removal action starts disabled and is disabled again after
		// removal.
		assertFalse(call(() -> Util.getAction(frame(), "removeTextBackground").isEnabled()));
		chooseColor("textBackground", Color.YELLOW);
		assertEquals(Color.YELLOW, call(text::getPublishBackgroundColor));
		// The saved page carries the yellow as bgcolor="#FFFF00".
		assertTrue(save().contains("bgcolor=\"#FFFF00\""));
		perform("removeTextBackground");
		assertNull(call(text::getPublishBackgroundColor));
		assertFalse(call(() -> Util.getAction(frame(), "removeTextBackground").isEnabled()));
	}

	@Test
	public void cellBackgroundAndItsRemoval() throws IOException {
		text("Hello");
		TableElement table = new TableElement(2, 2);
		TableElement.TableCell cell = table.getTableStructure()[1][0];
		edt(() -> {
			frame().getActivePage().deselectAll();
			frame().getActivePage().insertElementCentered(table, false);
			// The cell gets an HTML code element and is then made the active container with
			// nothing selected, so the background actions act on the cell itself.
			cell.insertElementCentered(new HTMLCodeElement(), false);
			cell.deselectAll();
			frame().setActiveElementContainer(cell);
		});
		chooseColor("textBackground", Color.GREEN);
		assertEquals(Color.GREEN, call(cell::getPublishBackgroundColor));
		assertTrue(call(() -> Util.getAction(frame(), "removeTextBackground").isEnabled()));
		perform("removeTextBackground");
		assertFalse(call(cell::hasBackground));
	}

	@Test
	public void paragraphAndVerticalAlignment() throws IOException {
		TextElement text = text("Hello world");
		perform("centerJustify");
		// Horizontal and vertical alignment are independent: center and bottom stay on together
		// while left and top are off.
		perform("bottomJustify");
		assertTrue(state("centerJustify") && state("bottomJustify"));
		assertFalse(state("leftJustify") || state("topJustify"));
		assertEquals(SwingConstants.CENTER, (int) call(text::getPublishHorizontalAlignment));
		String page = save();
		// The saved page writes them as align="center" valign="bottom".
		assertTrue(page, page.contains(" align=\"center\" valign=\"bottom\""));
		perform("rightJustify");
		perform("middleJustify");
		// Right replaces center, and middle is reported as the vertical SwingConstants.CENTER.
		assertTrue(state("rightJustify") && state("middleJustify") && !state("centerJustify"));
		assertEquals(SwingConstants.CENTER, (int) call(text::getPublishVerticalAlignment));
	}

	@Test
	public void bulletedAndNumberedLists() throws IOException {
		TextElement text = text("One<br>Two");
		// Repeating a list action steps through styles: the first bulleted list is a disc and the
		// second a circle, and numbered goes from 1 to I.
		perform("bulletedList");
		assertTrue(html(text).matches("<ul type=\"disc\"[^>]*><li>.*One.*<li>.*Two.*</ul>"));
		perform("bulletedList");
		assertTrue(html(text).startsWith("<ul type=\"circle\""));
		perform("numberedList");
		assertTrue(html(text).startsWith("<ol type=\"1\""));
		perform("numberedList");
		assertTrue(html(text).startsWith("<ol type=\"I\""));
	}

	@Test
	public void imageList() throws IOException {
		TextElement text = text("One<br>Two");
		perform("imageList");
		// The file chooser is answered with a freshly written dot.png, which the list then uses as
		// its bullet image.
		choose(null, image(newFolder(), "dot.png"));
		assertTrue(html(text), html(text).matches("<ul style=\"[^\"]*list-style-image:url\\([^)]*dot.png\\)\"><li>.*<li>.*</ul>"));
	}

	@Test
	public void listPropertiesDialog() throws IOException {
		TextElement text = text("One<br>Two");
		perform("listProperties");
		JDialog dialog = dialog(null);
		JComboBox<?> type = find(dialog, JComboBox.class, c -> true);
		// The margin spinner is found by its starting value of 40; combo index 2 gives a square
		// list, and the margin becomes 60 pixels.
		JSpinner left = find(dialog, JSpinner.class, s -> "40".equals(String.valueOf(s.getValue())));
		edt(() -> {
			type.setSelectedIndex(2);
			left.setValue(60);
		});
		press(dialog, "OK");
		assertTrue(html(text), html(text).startsWith("<ul type=\"square\" style=\"margin:0px 0px 0px 60px;"));
	}

	@Test
	public void increaseAndDecreaseIndent() throws IOException {
		TextElement text = text("One");
		// Each indent step is a bulletless list with 40 more pixels of left margin: two steps give
		// 80, one decrease gives 40, and a second leaves a plain span with no list.
		perform("increaseIndent");
		perform("increaseIndent");
		assertTrue(html(text).startsWith("<ul style=\"margin:0px 0px 0px 80px;padding:0px;list-style-type:none\"><li>"));
		perform("decreaseIndent");
		assertTrue(html(text).startsWith("<ul style=\"margin:0px 0px 0px 40px;"));
		perform("decreaseIndent");
		assertTrue(html(text).startsWith("<span"));
	}

	@Test
	public void dialogTextCutCopyPaste() throws IOException {
		text("Hello");
		perform("insertHTML");
		JDialog dialog = dialog(null);
		JTextArea area = find(dialog, JTextArea.class, a -> true);
		edt(() -> area.setText("<b>code</b>"));
		// a button moves the focus to the area before it acts, which takes effect once the dialog is the active window
		activate(dialog);
		press(dialog, "Cut");
		waitFor(() -> area.getText().isEmpty());
		press(dialog, "Paste");
		waitFor(() -> area.getText().equals("<b>code</b>"));
		// The clipboard is emptied first, so finding the code on it later proves the Copy button
		// put it there.
		edt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection(""), null));
		press(dialog, "Copy");
		waitFor(() -> {
			try {
				return "<b>code</b>".equals(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
			} catch (Exception e) {
				return false;
			}
		});
		// Cancel closes the dialog without inserting the code.
		press(dialog, "Cancel");
	}

	@Test
	public void listsAreSavedAndReadBack() throws IOException {
		TextElement text = text("<ol type=\"a\"><li>A<li>B</ol>Plain<br>C");
		edt(() -> {
			text.setEditMode(true);
			// Only a one-character selection is made in edit mode, so the two list actions turn
			// just the line holding C into a circle list; the ordered list keeps type a and gains
			// a 40 pixel margin.
			text.getTextPane().select(12, 13);
		});
		perform("bulletedList");
		perform("bulletedList");
		String written = html(text);
		assertTrue(written, written.matches("<ol type=\"a\" style=\"margin:0px 0px 0px 40px;padding:0px\"><li>.*A.*<li>.*B.*</ol><span[^>]*>Plain.*<ul type=\"circle\".*C.*</ul>"));
		// After saving, closing and reopening the page, the text's HTML must read back exactly as
		// written.
		save();
		closePages();
		Page page = openPage("/index.html");
		assertEquals(written, html(call(() -> elements(page, TextElement.class).get(0))));
	}

	@Test
	public void returnContinuesAListAndEndsItOnAnEmptyItem() throws IOException {
		TextElement text = text("<ul><li>One</ul>");
		JTextComponent pane = text.getTextPane();
		edt(() -> {
			text.setEditMode(true);
			// Return at the end of the only item starts a second item, which then holds Two.
			pane.setCaretPosition(pane.getDocument().getLength());
			pane.replaceSelection("\n");
			pane.replaceSelection("Two");
		});
		assertTrue(html(text), html(text).matches("<ul[^>]*><li>.*One.*<li>.*Two.*</ul>"));
		// Two more returns, the second on an empty item, must leave One and Two as the list's
		// items.
		edt(() -> pane.replaceSelection("\n"));
		edt(() -> pane.replaceSelection("\n"));
		assertTrue(html(text), html(text).matches("<ul[^>]*><li>.*One.*<li>.*Two.*</ul>"));
	}

	@Test
	public void whileEditingStylesGoToTheSelectionAndOutliveDeletingAllText() throws IOException {
		TextElement text = text("Hello world");
		JTextComponent pane = text.getTextPane();
		edt(() -> {
			text.setEditMode(true);
			// Offsets 6 to 11 select world in "Hello world", so bold wraps only that word in b.
			pane.select(6, 11);
		});
		perform("bold");
		assertTrue(html(text), html(text).matches("<span[^>]*>Hello </span><b><span[^>]*>world</span></b>"));
		// Bold then goes over all the text; once it is all deleted and New is typed, the text
		// still starts in b, so the style outlived the deletion.
		edt(pane::selectAll);
		perform("bold");
		edt(() -> {
			pane.replaceSelection("");
		});
		idle();
		edt(() -> pane.replaceSelection("New"));
		assertTrue(html(text), html(text).startsWith("<b><span"));
	}

	@Test
	public void textRenderedAsImageKeepsItsPicture() throws IOException {
		// The $imageText comment marks the text to be shown as a picture.
		TextElement text = text("<!--$imageText <b>Title</b>$-->");
		assertTrue(call(text::isRenderedAsImage));
		String page = save();
		// The saved page keeps the marker, adds an imageTextFile marker and an img under images
		// named text...png, whose alt is the text without its tags.
		assertTrue(page, page.matches("(?s).*<!--\\$imageText <b>.*Title.*\\$--><!--\\$imageTextFile [^$]*\\$-->.*<img src=\"[^\"]*/images/text[^\"]*\\.png\".* alt=\"Title\".*"));
		closePages();
		Page again = openPage("/index.html");
		assertTrue(call(() -> ((TextElement) again.getElements()[0]).isRenderedAsImage()));
		// Reopening and saving again must leave a single text picture in images, so the saved one
		// is reused rather than written again.
		save();
		assertEquals(1, new File(site, "images").list((d, n) -> n.startsWith("text")).length);
	}
}
