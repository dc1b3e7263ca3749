/*
 * Tests the spelling features through the program and through the shared checker directly. Dialog
 * tests start a check with open() and check(), then follow it word by word with stopsAt(), field()
 * and replaceWith(), and finish with ends(), which answers the closing message. Other tests cover
 * learning words, the dictionary editor, the spelling preference, underlining while typing, and
 * how the checker ranks suggestions and treats case and repeated words. The personal dictionary
 * file is saved before all tests and written back after them, because Learn and the dictionary
 * editor write to it, and any spelling dialog left open is closed after each test.
 */
package obnotor;

import static com.yahoo.sitebuilder.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TextElement;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.text.JTextComponent;
import obnotor.engine.EditableWord;
import obnotor.engine.SpellChecker;
import obnotor.ui.JSpellDialog;
import obnotor.ui.SpellControl;
import obnotor.ui.TextSource;
import obnotor.util.StringCharSeq;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The spelling jobs: the spelling dialog over a page, a selection, the open pages and the site, checking while typing, the options and the dictionary editor. */
public class SpellCheckTest {
	@ClassRule
	public static final TestRule PREFERENCES = preferencesKept();
	/**
	 * The personal dictionary for en_US, which Learn and the editor's Set both write to.
	 */
	private static File personal;
	/**
	 * null means no such file existed before the tests, so restore deletes it instead of rewriting
	 * it.
	 */
	private static byte[] personalWords;
	/**
	 * The folder of the last site open() made; the site test reads a saved page back from it.
	 */
	private static File site;

	@BeforeClass
	public static void keep() throws IOException {
		personal = new File(Util.getHomeDirectory(), ".spell/en_US.tdi");
		personalWords = personal.exists() ? Files.readAllBytes(personal.toPath()) : null;
	}

	@AfterClass
	public static void restore() throws Exception {
		SpellControl checker = SpellControl.getSpellControl(null);
		for (String word : new String[] { "Blorpt", "zzqx" }) {
			// Selects the personal dictionary before each change for the two words the tests add,
			// Blorpt by Learn and zzqx by the editor, so the loaded checker is changed as well as
			// the file written back below.
			if (checker.manageEditableDictionary(SpellChecker.PERSONAL_DICT, SpellChecker.SELECT)) {
				checker.changeWord(new EditableWord(word, -1, null));
			}
		}
		if (personalWords != null) {
			Files.write(personal.toPath(), personalWords);
		} else {
			personal.delete();
		}
	}

	@After
	public void close() {
		// A test that fails part way can leave the spelling dialog open; Done closes it before the
		// frame is cleared.
		JDialog dialog = showing(JSpellDialog.class);
		if (dialog != null) {
			press(dialog, "Done");
		}
		closeAll();
	}

	/** Opens a new site of pages (name, body text, ...) and the first page, and returns its text. */
	static TextElement open(String... pages) {
		// Each call makes a fresh folder; the arguments alternate between a page name and that
		// page's body text.
		Page page = openSitePage(site = newFolder(), pages);
		return call(() -> elements(page, TextElement.class).get(0));
	}

	/** Starts a check and waits for its dialog. */
	static JDialog check(String key) {
		perform(key);
		// A one-slot array carries the found dialog out of the lambda.
		JDialog[] found = new JDialog[1];
		waitFor(() -> (found[0] = showing(JSpellDialog.class)) != null);
		return found[0];
	}

	/** The text fields of the dialog: 0 the message, 1 the word, 2 the replacement. */
	static JTextComponent field(JDialog dialog, int index) {
		List<JTextComponent> fields = new ArrayList<>();
		// The predicate adds each field and returns false, so find never stops at a match and ends
		// up visiting every text component; the indexes follow that visiting order.
		find(dialog, JTextComponent.class, f -> !fields.add(f));
		return fields.get(index);
	}

	/** Waits until the check stops at the word, and returns the suggestions. */
	static List<Object> stopsAt(JDialog dialog, String word) {
		JTextComponent field = field(dialog, 1);
		// The check runs on its own, so the word field is polled until it shows the expected word.
		waitFor(() -> word.equals(field.getText()));
		JList<?> list = find(dialog, JList.class, l -> true);
		return call(() -> Arrays.asList(suggestions(list)));
	}

	static Object[] suggestions(JList<?> list) {
		Object[] result = new Object[list.getModel().getSize()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.getModel().getElementAt(i);
		}
		return result;
	}

	/** Waits for the end of the check, answers its message and waits until its dialog is gone. */
	static void ends() {
		JDialog[] message = new JDialog[1];
		waitFor(() -> {
			// The closing message is a dialog whose content pane starts with a JOptionPane; the
			// spelling dialog itself does not match that test.
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					message[0] = (JDialog) w;
					return true;
				}
			}
			return false;
		});
		press(message[0], "OK");
		waitFor(() -> showing(JSpellDialog.class) == null);
	}

	static void replaceWith(JDialog dialog, String text, String button) {
		// Field 2 takes the replacement; the button is either Replace or Replace All.
		JTextComponent input = field(dialog, 2);
		edt(() -> input.setText(text));
		press(dialog, button);
	}

	@Test
	public void checkPageFindsWordsAndReplacesThemWithSuggestions() throws IOException {
		TextElement text = open("index.html", "Helo wrld, this is text.");
		JDialog dialog = check("spellCheckPage");
		assertTrue(stopsAt(dialog, "Helo").contains("Hello"));
		replaceWith(dialog, "Hello", "Replace");
		assertTrue(stopsAt(dialog, "wrld").contains("world"));
		replaceWith(dialog, "world", "Replace");
		ends();
		assertEquals("Hello world, this is text.", call(() -> text.getTextPane().getText()));
	}

	@Test
	public void checkSelectionChecksOnlyTheSelectedWords() throws IOException {
		TextElement text = open("index.html", "Onne and twoo and thre");
		edt(() -> {
			text.setSelected(true);
			text.setEditMode(true);
			// Offsets 6 to 12 cover part of and plus most of twoo; the check still stops at the
			// whole word twoo and then ends, never stopping at Onne or thre outside the selection.
			text.getTextPane().select(6, 12);
		});
		JDialog dialog = check("spellCheckText");
		stopsAt(dialog, "twoo");
		press(dialog, "Ignore");
		ends();
	}

	@Test
	public void checkOpenPagesVisitsEachOpenPage() throws IOException {
		// Only index is opened and two.html is opened next, so three.html stays closed and Threee
		// is never reached.
		open("index.html", "Onne page", "two.html", "Twoo page", "three.html", "Threee page");
		Page two = openPage("/two.html");
		JDialog dialog = check("spellCheckOpenPages");
		stopsAt(dialog, "Onne");
		press(dialog, "Ignore");
		stopsAt(dialog, "Twoo");
		press(dialog, "Ignore");
		ends();
		// The open-pages check neither opens nor closes pages: index and two are still the only
		// ones open.
		assertEquals(2, (int) call(() -> frame().getOpenPages().length));
		assertTrue(call(() -> Arrays.asList(frame().getOpenPages()).contains(two)));
	}

	@Test
	public void checkSiteOpensSavesAndClosesTheOtherPages() throws IOException {
		// Only index is open; the site check opens two.html, saves the replacement in it and
		// closes it again, leaving one open page.
		open("index.html", "One page", "two.html", "Twoo page");
		JDialog dialog = check("spellCheckSite");
		stopsAt(dialog, "Twoo");
		replaceWith(dialog, "Two", "Replace");
		ends();
		waitFor(() -> frame().getOpenPages().length == 1);
		String saved = read(new File(site, "two.html"));
		// The saved page holds the replacement inside a span.
		assertTrue(saved, saved.contains(">Two</span>") && !saved.contains("Twoo"));
	}

	@Test
	public void ignoreAllLearnAndReplaceAll() throws IOException {
		TextElement text = open("index.html", "Zyzzq a Zyzzq, Blorpt qwxv. Blorpt qwxv.");
		JDialog dialog = check("spellCheckPage");
		stopsAt(dialog, "Zyzzq");
		// Ignore All also skips the second Zyzzq.
		press(dialog, "Ignore All");
		stopsAt(dialog, "Blorpt");
		press(dialog, "Learn");
		stopsAt(dialog, "qwxv");
		// Learn writes Blorpt to the personal file right away, before the check ends, and the
		// second Blorpt is not stopped at.
		assertTrue(read(personal).contains("Blorpt"));
		// Replace All changes both qwxv, so the check ends without stopping at the second one.
		replaceWith(dialog, "cat", "Replace All");
		ends();
		assertEquals("Zyzzq a Zyzzq, Blorpt cat. Blorpt cat.", call(() -> text.getTextPane().getText()));
	}

	@Test
	public void dictionaryEditorSetsAndRemovesWords() throws IOException {
		open("index.html", "Zzqx here.");
		JDialog dialog = check("spellCheckPage");
		stopsAt(dialog, "Zzqx");
		press(dialog, "Dictionaries...");
		JDialog editor = dialog("Dictionaries");
		JTextField word = find(editor, JTextField.class, f -> true);
		// Sets zzqx and qqzz, then removes qqzz, so only zzqx stays in the file.
		for (String w : new String[] { "zzqx", "qqzz" }) {
			edt(() -> word.setText(w));
			press(editor, "Set");
		}
		edt(() -> word.setText("qqzz"));
		press(editor, "Remove");
		press(editor, "Close");
		press(dialog, "Done");
		waitFor(() -> showing(JSpellDialog.class) == null);
		// The second check ends without a single stop, since the learned lowercase zzqx also
		// accepts Zzqx at the start of a sentence.
		check("spellCheckPage");
		ends();
		String saved = read(personal);
		assertTrue(saved.contains("zzqx") && !saved.contains("qqzz"));
	}

	@Test
	public void spellingOptionsInThePreferences() throws IOException {
		open("index.html", "Model abc123 here.");
		perform("preferences");
		JDialog dialog = dialog("Preferences");
		JTabbedPane tabs = find(dialog, JTabbedPane.class, t -> true);
		edt(() -> tabs.setSelectedIndex(tabs.indexOfTab("Spelling")));
		JCheckBox digits = find(dialog, JCheckBox.class, c -> c.getText().equals("Ignore words with numbers"));
		// With the default setting, words with digits are skipped, so abc123 would not be stopped
		// at.
		assertTrue(call(digits::isSelected));
		edt(digits::doClick);
		press(dialog, "OK");
		assertFalse(Preferences.getBoolean(Preferences.KEY_SPELL_IGNORE_WORDS_WITH_DIGITS));
		JDialog check = check("spellCheckPage");
		stopsAt(check, "abc123");
		press(check, "Done");
		waitFor(() -> showing(JSpellDialog.class) == null);
	}

	@Test
	public void checkWhileTypingUnderlinesAndOffersSuggestions() throws IOException {
		// Turned off first, so the following toggle turns checking while typing on.
		Preferences.setBoolean(Preferences.KEY_ENABLE_AUTO_SPELLCHECK, false);
		TextElement text = open("index.html", "Hello wrld here");
		JTextComponent pane = text.getTextPane();
		perform("autoSpellCheck");
		assertTrue(state("autoSpellCheck"));
		edt(() -> {
			text.setSelected(true);
			text.setEditMode(true);
		});
		// Only wrld is underlined: it starts at offset 6, after Hello and the space.
		waitFor(() -> pane.getHighlighter().getHighlights().length == 1 && pane.getHighlighter().getHighlights()[0].getStartOffset() == 6);
		Rectangle word = call(() -> pane.modelToView2D(7).getBounds());
		// A right-button press with the popup flag set, at a point inside wrld (offset 7), opens
		// the suggestion menu.
		edt(() -> pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0, 0, word.x, word.y + 2, 1, true, MouseEvent.BUTTON3)));
		JMenuItem world = call(() -> {
			// The open popup is reached through the menu selection path, and its world item is
			// picked from there.
			for (MenuElement menu : MenuSelectionManager.defaultManager().getSelectedPath()) {
				for (Component item : ((JPopupMenu) menu).getComponents()) {
					if (item instanceof JMenuItem && "world".equals(((AbstractButton) item).getText())) {
						return (JMenuItem) item;
					}
				}
			}
			return null;
		});
		edt(world::doClick);
		waitFor(() -> pane.getText().equals("Hello world here") && pane.getHighlighter().getHighlights().length == 0);
		edt(() -> pane.replaceSelection(" moar"));
		// Typing an unknown word brings back exactly one underline.
		waitFor(() -> pane.getHighlighter().getHighlights().length == 1);
		perform("autoSpellCheck");
		// Toggling again turns the preference off and removes every underline.
		assertFalse(Preferences.getBoolean(Preferences.KEY_ENABLE_AUTO_SPELLCHECK));
		assertEquals(0, (int) call(() -> pane.getHighlighter().getHighlights().length));
	}

	/** The shared checker of the program, with the dictionary of the preferences, set up as a spelling dialog sets it up (personal dictionary first). */
	static SpellControl checker() throws Exception {
		SpellControl checker = SpellControl.getSpellControl(null);
		// With no language chosen yet, building and disposing a spelling dialog sets the checker
		// up in the same way a real check does.
		if (checker.getSelectedLanguage() == null) {
			call(() -> {
				new JSpellDialog(frame(), (TextSource) null, null, Preferences.get(Preferences.KEY_SPELL_LANGUAGE), true).dispose();
				return null;
			});
		}
		return checker;
	}

	static List<Object> suggest(String word) throws Exception {
		// Copied into a List so the tests can use indexOf and contains.
		return Arrays.asList(checker().getSuggestions(word).toArray());
	}

	@Test
	public void suggestionsAreRankedByTheCostOfTheSlip() throws Exception {
		assertEquals("the", suggest("teh").get(0));
		assertEquals("receive", suggest("recieve").get(0));
		assertEquals("blue", suggest("bleu").get(0));
		List<Object> kog = suggest("kog");
		// keg has to rank above bog, so in this ranking a changed first letter costs more than a
		// changed vowel.
		assertTrue(kog.toString(), kog.indexOf("keg") < kog.indexOf("bog"));
		assertTrue(suggest("Helo").contains("Hello") && suggest("HELO").contains("HELLO"));
		// Case follows the typed word for Helo and HELO, while mable is offered as the capitalized
		// dictionary word Mable.
		assertEquals("Mable", suggest("mable").get(0));
	}

	@Test
	public void caseRepeatedWordsAndWhatIsIgnored() throws Exception {
		SpellControl checker = checker();
		checker.setInput(new StringCharSeq("The end. the cat saw London and london, NASA THE nasa the the iPod ipod www.example.com "
				+ "readme.txt well-known helloo abc123 it's"));
		List<String> stops = new ArrayList<>();
		// checkNext returns a result for each stop until ERR_NONE; each stop is recorded as the
		// word and its result.
		for (int result; (result = checker.checkNext()) != SpellChecker.ERR_NONE;) {
			stops.add(checker.getWord() + " " + result);
		}
		// Capitalized words, THE in capitals, the web address, the file name, the hyphenated word,
		// abc123 and it's are not stopped at. The stops are lowercase words after a sentence end
		// or for capitalized names (the, london, nasa, ipod), the second the of the doubled pair
		// with its own result, and helloo.
		assertEquals(Arrays.asList("the 3", "london 3", "nasa 3", "the 4", "ipod 3", "helloo 2"), stops);
		// a word checked alone, as the dialog checks a typed word, is no start of a text
		assertEquals(SpellChecker.ERR_NONE, checker.checkWord("the"));
		// Checked alone, lowercase london is still reported for its capitalization.
		assertEquals(SpellChecker.ERR_WRONG_CAP, checker.checkWord("london"));
	}
}
