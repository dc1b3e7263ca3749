/*
 * Drives the link actions of the page editor through their Swing dialogs and checks the links they
 * leave on text and picture elements. Each test calls open to build a new site folder with a
 * second page, a picture and a text file, performs an action by name, fills the dialog in through
 * chooser and address, presses a button and reads the result back with links or getLink. The
 * helpers edt and call run the Swing work on the event thread. The static page field is shared
 * between open and the tests, and close shuts the windows after each test so the next open starts
 * from nothing.
 */
package com.yahoo.sitebuilder.actions;

import static com.yahoo.sitebuilder.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.LinkChooser;
import com.yahoo.sitebuilder.NewLinkChooser;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.site.AssetHREF;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The link jobs: the link dialog and its kinds of link, the link dialog of pictures, editing and removing links. */
public class LinksTest {
	/**
	 * The rule from preferencesKept wraps the whole class once, around all its tests together
	 * rather than around each one.
	 */
	@ClassRule
	public static final TestRule PREFERENCES = preferencesKept();
	/**
	 * Set by open and read by the tests that save, deselect or list elements; it is static, so
	 * only one page is current at a time.
	 */
	private static Page page;

	@After
	public void close() {
		// JUnit runs this after every test even when an assertion fails, so a dialog left open by
		// a failed test is closed too.
		closeAll();
	}

	/** Opens a new site with a second page, a picture and a file, and selects the first element of the index page of the given kind. */
	static <T extends Element> T open(String html, Class<T> kind) {
		// notes.txt and pic.png give the file-link and picture tests assets to point at;
		// openSitePage also writes two.html, titled Two, as the target of the page links.
		File site = newFolder();
		write(site, "notes.txt", "notes");
		image(site, "pic.png");
		page = openSitePage(site, "index.html", html, "two.html", "Two");
		// get(0) throws IndexOutOfBoundsException if the html yields no element of the requested
		// kind.
		T element = call(() -> elements(page, kind).get(0));
		// The link actions work on the selected element; with nothing selected insertLink inserts
		// new linked text instead, as linkWithNothingSelectedInsertsLinkedText shows.
		edt(() -> element.setSelected(true));
		return element;
	}

	/** Waits for the link dialog and returns its link chooser. */
	static NewLinkChooser chooser() {
		// The predicate accepts any component, so the first NewLinkChooser inside the Link dialog
		// is returned.
		return find(dialog("Link"), NewLinkChooser.class, c -> true);
	}

	/** Types the address into the chosen kind of link of the dialog's chooser. */
	static void address(LinkChooser chooser, String address) {
		// The last child of the chooser is taken as the panel of the kind now chosen; the address
		// field is that child itself or the first text component inside it.
		Container kind = (Container) call(() -> chooser.getComponent(chooser.getComponentCount() - 1));
		JTextComponent field = kind instanceof JTextComponent ? (JTextComponent) kind : find(kind, JTextComponent.class, f -> true);
		edt(() -> field.setText(address));
	}

	/** The links of the text as the page publishes them. */
	static String links(TextElement text) {
		// Removes every opening and closing span tag so the assertions compare only anchors and
		// text; for example <span class=x>Hello</span> becomes Hello.
		return call(text::getText).replaceAll("<span[^>]*>|</span>", "");
	}

	@Test
	public void eachLinkActionOpensTheDialogOnItsKindOfLink() throws IOException {
		TextElement text = open("Hello world", TextElement.class);
		// Each pair is an action name and the simple class name of the chooser it must select;
		// insertLink and insertPageLink both open on the page chooser.
		String[][] kinds = { { "insertLink", "PageChooser" }, { "insertPageLink", "PageChooser" }, { "insertHttpLink", "HttpChooser" },
				{ "insertMailtoLink", "MailtoChooser" }, { "insertFileLink", "FileChooser" }, { "insertOtherLink", "OtherChooser" } };
		for (String[] kind : kinds) {
			perform(kind[0]);
			NewLinkChooser chooser = chooser();
			// kind[0] is the assertion message, so a failure names the action.
			assertEquals(kind[0], kind[1], call(() -> chooser.getSelectedChooser().getClass().getSimpleName()));
			// Cancel each time leaves no link and no open dialog for the next action, which the
			// final assertNull relies on.
			press(dialog("Link"), "Cancel");
		}
		assertNull(call(text::getLink));
	}

	@Test
	public void linkTheTextToAPage() throws IOException {
		TextElement text = open("Hello world", TextElement.class);
		perform("insertPageLink");
		address(chooser(), "two.html");
		press(dialog("Link"), "Create Link");
		Link link = call(text::getLink);
		// A page link holds an AssetHREF that points at the site's two.html asset, not a plain
		// address string.
		assertEquals(frame().getActiveSite().getAsset("/two.html"), ((AssetHREF) link.getHREF()).getAsset());
		perform("savePage");
		// Waits for the save to finish so that the reopened page is read from the saved file.
		waitFor(() -> !page.isModifiedSinceLastSave());
		closePages();
		Page again = openPage("/index.html");
		// The equal link after closing and reopening shows the link survives a save and a load.
		assertEquals(link, call(() -> ((TextElement) again.getElements()[0]).getLink()));
	}

	@Test
	public void linkSelectedWordsToEachKindOfAddress() throws IOException {
		TextElement text = open("Hello world", TextElement.class);
		// Each row is an action, the text typed and the href expected; the http and mailto
		// choosers add their scheme, while the other chooser keeps the address as typed.
		String[][] kinds = { { "insertHttpLink", "example.com/a", "http://example.com/a" }, { "insertMailtoLink", "me@example.com", "mailto:me@example.com" },
				{ "insertOtherLink", "ftp://example.com/f", "ftp://example.com/f" } };
		for (String[] kind : kinds) {
			edt(() -> {
				text.setEditMode(true);
				// Offsets 6 to 11 select world in Hello world; selecting it again on each pass
				// lets every kind replace the previous link on the same word.
				text.getTextPane().select(6, 11);
			});
			perform(kind[0]);
			address(chooser(), kind[1]);
			press(dialog("Link"), "Create Link");
			assertEquals(kind[0], "Hello <a href=\"" + kind[2] + "\">world</a>", links(text));
		}
		// Offsets 0 to 5 select Hello, so the file link does not touch the word linked above.
		edt(() -> text.getTextPane().select(0, 5));
		perform("insertFileLink");
		address(chooser(), "notes.txt");
		press(dialog("Link"), "Create Link");
		HREF file = call(() -> {
			// Reselecting inside call reads the link of that selection on the event thread.
			text.getTextPane().select(0, 5);
			return text.getSelectionLink().getHREF();
		});
		assertEquals("notes.txt", ((AssetHREF) file).getAsset().getLocalPath().getName());
	}

	@Test
	public void linkWithNothingSelectedInsertsLinkedText() throws IOException {
		open("Hello world", TextElement.class);
		edt(page::deselectAll);
		perform("insertLink");
		NewLinkChooser chooser = chooser();
		edt(() -> chooser.setSelectedChooser("httpChooser"));
		address(chooser, "example.com");
		JDialog dialog = dialog("Link");
		// The link-text field is the JTextField placed directly in the content pane; the address
		// field lies deeper, inside the chooser.
		JTextField text = find(dialog, JTextField.class, f -> f.getParent() == dialog.getContentPane());
		edt(() -> text.setText("Go there"));
		press(dialog, "Create Link");
		// The new link lands in a text element, found as the first one carrying a link; get throws
		// if none was made.
		TextElement link = call(() -> elements(page, TextElement.class).stream().filter(e -> e.getLink() != null).findFirst().get());
		assertEquals("<a href=\"http://example.com\">Go there</a>", links(link));
	}

	@Test
	public void createNeedsAnAddressAnExistingFileAndText() throws IOException {
		TextElement text = open("Hello world", TextElement.class);
		perform("insertHttpLink");
		// An empty http address brings the Link Needed warning and leaves the Link dialog open.
		press(dialog("Link"), "Create Link");
		press(dialog("Link Needed"), "OK");
		NewLinkChooser chooser = chooser();
		edt(() -> chooser.setSelectedChooser("fileChooser"));
		// A file path that does not exist brings a Warning instead.
		address(chooser, "missing/nothing.txt");
		press(dialog("Link"), "Create Link");
		press(dialog("Warning"), "OK");
		edt(() -> chooser.setSelectedChooser("httpChooser"));
		address(chooser, "example.com");
		JDialog dialog = dialog("Link");
		JTextField text2 = find(dialog, JTextField.class, f -> f.getParent() == dialog.getContentPane());
		// Emptied link text is the third refusal, answered by Link Text Needed.
		edt(() -> text2.setText(""));
		press(dialog, "Create Link");
		press(dialog("Link Text Needed"), "OK");
		press(dialog("Link"), "Cancel");
		assertNull(call(text::getLink));
	}

	@Test
	public void linkDialogOfAPicture() throws IOException {
		PictureElement picture = open("<img src=\"pic.png\" width=\"20\" height=\"10\">", PictureElement.class);
		perform("link");
		JDialog dialog = dialog("Link");
		// Pictures use a plain LinkChooser whose combo box picks the kind of link.
		LinkChooser chooser = find(dialog, LinkChooser.class, c -> true);
		JComboBox<?> kinds = find(chooser, JComboBox.class, c -> true);
		edt(() -> kinds.setSelectedIndex(2));
		address(chooser, "example.com");
		press(dialog, "OK");
		assertEquals("http://example.com", call(() -> picture.getLink().getHREF().getLinkString(null)));
		perform("link");
		JComboBox<?> again = find(dialog("Link"), JComboBox.class, c -> true);
		// Index 5 is the choice that removes the link, so OK leaves the picture with none.
		edt(() -> again.setSelectedIndex(5));
		press(dialog("Link"), "OK");
		assertNull(call(picture::getLink));
	}

	@Test
	public void editTheLink() throws IOException {
		TextElement text = open("<a href=\"http://example.com\">world</a> hello", TextElement.class);
		// editLink is enabled because the selected text already holds a link.
		assertTrue(call(() -> Util.getAction(frame(), "editLink").isEnabled()));
		perform("editLink");
		NewLinkChooser chooser = chooser();
		// The dialog opens on the kind of the link already there.
		assertEquals("HttpChooser", call(() -> chooser.getSelectedChooser().getClass().getSimpleName()));
		address(chooser, "example.org");
		press(dialog("Link"), "Create Link");
		// Only the href changes; the linked word and the text after it stay as they were.
		assertEquals("<a href=\"http://example.org\">world</a> hello", links(text));
	}

	@Test
	public void removeLinkRemovesTheWholeLinkAtTheCaret() throws IOException {
		// Two adjacent anchors, the first with bold text nested inside it.
		TextElement text = open("<a href=\"http://a.com\">one<b>two</b></a><a href=\"http://b.com\">three</a> four", TextElement.class);
		assertTrue(call(() -> Util.getAction(frame(), "removeLink").isEnabled()));
		edt(() -> {
			text.setEditMode(true);
			// Offset 2 lies in one, inside the first anchor; removeLink drops that whole anchor,
			// bold two included, not only the word at the caret.
			text.getTextPane().setCaretPosition(2);
		});
		perform("removeLink");
		assertEquals("one<b>two</b><a href=\"http://b.com\">three</a> four", links(text));
		// In onetwothree, three covers offsets 6 to 10, so 9 lies inside the second anchor.
		edt(() -> text.getTextPane().setCaretPosition(9));
		perform("removeLink");
		assertEquals("one<b>two</b>three four", links(text));
		// With no link left, removeLink is disabled.
		assertFalse(call(() -> Util.getAction(frame(), "removeLink").isEnabled()));
	}
}
