/*
 * Tests help features against the running main frame through the TestSupport helpers. perform runs
 * a named command, dialog waits for a titled dialog, press clicks a button by its text, edt and
 * call run code on the event thread, and waitFor polls until a condition holds. Help state is read
 * from the shared help broker and help set of ApplicationFrame. Page URLs are resolved from help
 * IDs, so the checks follow the help set's map rather than fixed file names.
 */
package com.yahoo.sitebuilder;

import static com.yahoo.sitebuilder.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.dialogs.TipOfTheDayDialog;
import com.yahoo.sitebuilder.dialogs.WelcomeDialog;

import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.Map;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * The help jobs: the help panel and its commands, the help buttons of dialogs, the about box, the
 * tip of the day and the welcome screen.
 */
public class HelpTest {
	/**
	 * An instance rule, so it wraps each test on its own; the tests here change stored preferences
	 * for the tip of the day and the welcome screen.
	 */
	@Rule
	public final TestRule preferences = preferencesKept();

	@After
	public void closeHelp() {
		// Hiding help makes the waitFor(isDisplayed) checks in the next test show a new display,
		// not one left from before.
		edt(() -> help().setDisplayed(false));
		// the main window is active again before the next dialog is shown over it
		activate(frame());
	}

	@Test
	public void helpCommandsShowTheirTopicInTheHelpPanel() throws Exception {
		JEditorPane viewer = find(frame().getHelpPane(), JEditorPane.class, e -> true);
		// Pairs of a command name and the help ID its page must come from, read two at a time.
		String[] commands = { "helpContents", "contents", "helpPanel", "contents", "helpHome", "overview", "helpUserGuide", "overview",
				"helpWhatsNew", "overview.whatsnew", "helpDesignGuidelines", "introduction", "helpShortcuts", "shortcuts",
				"helpTroubleshooting", "online.publishing.troubleshoot" };
		for (int i = 0; i < commands.length; i += 2) {
			// The west panel is minimized first, so the assertion below shows that the command
			// itself opened the help panel.
			edt(() -> frame().getMainPanel().setPanelMinimized(SwingConstants.WEST, true));
			perform(commands[i]);
			// Waits until the viewer's page URL equals the URL the help set gives for the ID.
			shows(viewer, commands[i + 1]);
			assertFalse(commands[i], call(() -> frame().getMainPanel().isPanelMinimized(SwingConstants.WEST)));
		}
	}

	@Test
	public void helpPanelGoesBackAndForward() throws Exception {
		HelpPane pane = frame().getHelpPane();
		JEditorPane viewer = find(pane, JEditorPane.class, e -> true);
		// History after the three commands: overview, shortcuts, contents. Back twice reaches
		// overview, and Next returns to shortcuts.
		perform("helpHome");
		shows(viewer, "overview");
		perform("helpShortcuts");
		shows(viewer, "shortcuts");
		perform("helpContents");
		shows(viewer, "contents");
		press(pane, "Back");
		shows(viewer, "shortcuts");
		// the same page without a reference is shown from its top again
		press(pane, "Back");
		shows(viewer, "overview");
		press(pane, "Next");
		shows(viewer, "shortcuts");
		// a new topic drops the pages ahead of the current one
		perform("helpWhatsNew");
		// A disabled Next shows that the forward entry (contents) was dropped when the new topic
		// was shown.
		assertFalse(find(pane, AbstractButton.class, b -> "Next".equals(b.getText())).isEnabled());
		press(pane, "Back");
		shows(viewer, "shortcuts");
	}

	@Test
	public void helpButtonOfADialogShowsItsTopic() {
		perform("preferences");
		JDialog preferences = dialog("Preferences");
		press(preferences, "Help");
		waitFor(() -> help().isDisplayed());
		// The dialog's Help button sets the broker's current ID, read here on the event thread.
		assertEquals("context.preferences.dialog", call(() -> help().getCurrentID().id));
		press(preferences, "Cancel");
	}

	/** The help IDs the program's dialogs and commands use lead to pages of the help set. */
	@Test
	public void helpIdsOfTheProgramResolveInTheHelpSet() throws Exception {
		HelpSet helpSet = ApplicationFrame.getHelpSet();
		String[] ids = { "contents", "overview", "introduction", "overview.whatsnew", "shortcuts", "online.publishing.troubleshoot",
				"getting.started", "importing.site", "creating.site", "context.no.site.open.warning", "context.site.directory.chooser.dialog",
				"context.template.chooser.dialog", "context.download.content.dialog", "context.close.site.dialog",
				"context.close.site.publish.now.dialog", "context.exit.publish.now.dialog", "context.import.warning",
				"context.import.directory.chooser.dialog", "context.page.properties.dialog", "context.background.dialog",
				"context.preferences.dialog", "context.align.dialog", "context.html.code.dialog", "context.picture.dialog",
				"context.picture.advanced.dialog", "context.audio.properties.dialog", "context.video.properties.dialog", "context.link.dialog",
				"context.table.properties.dialog", "context.insert.table.dialog", "context.navbar.create", "context.navbar.add_dialog",
				"context.navbar.edit", "context.navbar.edit.dialog", "context.navbar.edit.button", "context.navbar.customize",
				"context.signin.dialog", "context.publish.directory.chooser.dialog", "context.open.control.panel",
				"context.error.contacting.server", "merchant", "context.store.import", "context.store.insert", "context.store.viewcart" };
		// Each ID must be valid in the combined map. When its URL has a fragment, the page must
		// contain an anchor of that name.
		for (String id : ids) {
			assertTrue(id, helpSet.getCombinedMap().isValidID(id, helpSet));
			URL url = url(id);
			// ISO-8859-1 maps every byte to one character, so any page can be read and searched
			// for an ASCII anchor.
			String page = new String(url.openStream().readAllBytes(), "ISO-8859-1");
			assertTrue(id, url.getRef() == null || page.contains("name=\"" + url.getRef() + "\""));
		}
		assertNotNull(url(helpSet.getHomeID().id));
	}

	@Test
	public void aboutBoxShowsTheCredits() {
		perform("about");
		JDialog about = dialog("About");
		assertNotNull(find(about, JLabel.class, l -> "Version".equals(l.getText())));
		assertNotNull(find(about, JLabel.class, l -> "Purpose".equals(l.getText())));
		press(about, "OK");
		waitFor(() -> !about.isShowing());
	}

	@Test
	public void tipOfTheDayGoesRoundTheTipsAndKeepsTheStartupChoice() {
		// The stored startup choice is read first, because pressing the checkbox once must flip
		// it.
		boolean showAtStart = Preferences.getBoolean(Preferences.KEY_SHOW_TIP_OF_THE_DAY);
		perform("tipOfTheDay");
		JDialog tips = dialog("Tip of the Day");
		JTextComponent tip = find(tips, JEditorPane.class, e -> true);
		String first = text(tip);
		// One press here and size minus one in the loop make as many presses as there are tips, so
		// the text wraps back to the first tip. With three tips, that is one press plus two.
		press(tips, "Next Tip");
		assertNotEquals(first, text(tip));
		for (int i = 1; i < ApplicationFrame.getTips().size(); i++) {
			press(tips, "Next Tip");
		}
		assertEquals(first, text(tip));
		press(tips, "Show tips at startup");
		press(tips, "Close");
		assertEquals(!showAtStart, Preferences.getBoolean(Preferences.KEY_SHOW_TIP_OF_THE_DAY));
	}

	@Test
	public void welcomeScreenLeadsToHelpAndCanBeTurnedOff() {
		// An array, so the callback lambda can set the flag from the event thread.
		boolean[] closed = { false };
		// Turned on first, so the later check that the checkbox turns it off has something to
		// change.
		Preferences.setBoolean(Preferences.KEY_SHOW_WELCOME, true);
		// Queued rather than run through edt, so the test thread goes on and dialog() waits for
		// the window to appear.
		SwingUtilities.invokeLater(() -> WelcomeDialog.show(frame(), () -> closed[0] = true));
		JDialog welcome = dialog("Welcome");
		// the last line of text is laid out as one line
		JEditorPane bottom = find(welcome, JEditorPane.class, e -> true);
		// A height below two line heights means the text was laid out on one line.
		assertTrue(call(() -> bottom.getHeight() < 2 * bottom.getFontMetrics(bottom.getFont()).getHeight()));
		// The link button's text is HTML, and press matches it exactly.
		press(welcome, "<html><u>Getting started</u></html>");
		waitFor(() -> help().isDisplayed());
		assertEquals("getting.started", call(() -> help().getCurrentID().id));
		press(welcome, "Do not show this message again");
		assertFalse(Preferences.getBoolean(Preferences.KEY_SHOW_WELCOME));
		press(welcome, "Close");
		assertTrue(closed[0]);
		// the close box of the window closes it as Close does
		closed[0] = false;
		SwingUtilities.invokeLater(() -> WelcomeDialog.show(frame(), () -> closed[0] = true));
		JDialog again = dialog("Welcome");
		// Sends the same event a window manager's close box would send; the close callback must
		// run again.
		edt(() -> again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> closed[0]);
	}

	@Test
	public void aLongTipScrollsAndTheCloseBoxDisposesTheTip() {
		// One hundred copies of an eleven-character sentence joined by spaces: 1199 characters,
		// far more than the tip area shows at once.
		String text = String.join(" ", Collections.nCopies(100, "A long tip."));
		SwingUtilities.invokeLater(() -> TipOfTheDayDialog.show(frame(), Arrays.asList(text), null));
		JDialog tips = dialog("Tip of the Day");
		JEditorPane tip = find(tips, JEditorPane.class, e -> true);
		// the tip keeps the height of its text, more than the area shows
		waitFor(() -> tip.getHeight() >= tip.getUI().getPreferredSize(tip).height && tip.getHeight() > tip.getParent().getHeight());
		// isDisplayable turns false only after dispose, so a dialog that was only hidden would
		// fail this wait.
		edt(() -> tips.dispatchEvent(new WindowEvent(tips, WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> !tips.isDisplayable());
	}

	private static HelpBroker help() {
		return ApplicationFrame.getHelpBroker();
	}

	private static URL url(String id) throws Exception {
		// Pairs the ID with the application's help set and takes the page URL the set maps it to.
		return Map.ID.create(id, ApplicationFrame.getHelpSet()).getURL();
	}

	/** Waits until the help panel shows the page of the help ID. */
	private static void shows(JEditorPane viewer, String id) throws Exception {
		String url = url(id).toString();
		// String.valueOf turns a viewer with no page yet into "null", so the comparison keeps
		// polling instead of throwing.
		waitFor(() -> url.equals(String.valueOf(viewer.getPage())));
	}

	private static String text(JTextComponent text) {
		// Reads the whole document on the event thread and trims surrounding whitespace before
		// comparing.
		return call(() -> text.getDocument().getText(0, text.getDocument().getLength()).trim());
	}
}
