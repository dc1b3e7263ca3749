/*
 * Opens the Preferences dialog through the preferences action and checks which settings reach
 * Preferences for each button. The fields read the original values when each test instance is
 * built, before its test runs; restore writes them back and brings the running auto-save and the
 * autoSavePages toggle in line with them. tab switches the tabbed pane on the event thread and
 * returns the panel shown, so its controls can be found.
 */
package com.yahoo.sitebuilder.dialogs;

import static com.yahoo.sitebuilder.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AutoSavePagesAction;

import java.awt.Container;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Test;

/** The preferences dialog: OK stores the settings of every tab, Apply those of the tab shown, Cancel none. */
public class PreferencesTest {
	/**
	 * JUnit builds a new instance for each test, so keepPreferences runs before every test and
	 * returns the Runnable that restore calls.
	 */
	private final Runnable restorePreferences = keepPreferences();

	/**
	 * Pressing a checkbox flips it, so the tests expect the negation of these originals; borders
	 * true, for example, must read false after OK.
	 */
	private final boolean borders = Preferences.getBoolean(Preferences.KEY_ELEMENT_BORDERS);

	private final boolean animate = Preferences.getBoolean(Preferences.KEY_ANIMATE_BORDERS);

	private final boolean autoSave = Preferences.getBoolean(Preferences.KEY_AUTOSAVE_ENABLED);

	@After
	public void restore() {
		restorePreferences.run();
		// Restoring the stored value is not enough here: these calls also start or stop auto-save
		// and set the action's state to match the original.
		if (autoSave) {
			AutoSavePagesAction.enableAutoSave();
		} else {
			AutoSavePagesAction.disableAutoSave();
		}
		edt(() -> ((AutoSavePagesAction) Util.getAction(frame(), "autoSavePages")).setState(autoSave));
		// Activates the main frame so later actions by name reach it rather than a closed dialog.
		activate(frame());
	}

	@Test
	public void okStoresTheSettingsOfEveryTab() {
		JDialog dialog = open();
		press(dialog, "Show element borders");
		Container autoSaveTab = tab(dialog, "Auto Save");
		press(autoSaveTab, "Save open pages automatically");
		JSpinner interval = find(autoSaveTab, JSpinner.class, s -> true);
		edt(() -> interval.setValue(5));
		press(dialog, "OK");
		assertFalse(dialog.isShowing());
		assertEquals(!borders, Preferences.getBoolean(Preferences.KEY_ELEMENT_BORDERS));
		assertEquals(!autoSave, Preferences.getBoolean(Preferences.KEY_AUTOSAVE_ENABLED));
		// After OK the autoSavePages toggle follows the stored setting.
		assertEquals(!autoSave, state("autoSavePages"));
		assertEquals(5, Preferences.getInt(Preferences.KEY_AUTOSAVE_INTERVAL));
	}

	@Test
	public void applyStoresTheTabShownAndCancelDropsTheRest() {
		JDialog dialog = open();
		AbstractButton apply = find(dialog, AbstractButton.class, b -> "Apply".equals(b.getText()));
		// Apply starts disabled and turns on only once a setting changes.
		assertFalse(apply.isEnabled());
		press(dialog, "Animate the borders of selected elements");
		assertTrue(apply.isEnabled());
		press(dialog, "Apply");
		assertEquals(!animate, Preferences.getBoolean(Preferences.KEY_ANIMATE_BORDERS));
		// After Apply it is disabled again until the next change.
		assertFalse(apply.isEnabled());
		press(tab(dialog, "Auto Save"), "Save open pages automatically");
		// The auto-save change made after Apply is dropped by Cancel.
		press(dialog, "Cancel");
		assertFalse(dialog.isShowing());
		assertEquals(autoSave, Preferences.getBoolean(Preferences.KEY_AUTOSAVE_ENABLED));
	}

	/** The look and feel tab (shown on one operating system only) is built and disposed without an internal error. */
	@Test
	public void lookAndFeelTabBuildsWithoutErrors() {
		frame();
		// Built and disposed on the event thread; idle waits for that, and an error reported
		// meanwhile would show an ExceptionDialog.
		SwingUtilities.invokeLater(() -> new LookAndFeelPreferencesPanel().dispose());
		idle();
		assertNull(showing(ExceptionDialog.class));
	}

	private static JDialog open() {
		perform("preferences");
		return dialog("Preferences");
	}

	/** Shows the tab of the dialog and returns it. */
	private static Container tab(JDialog dialog, String title) {
		JTabbedPane tabs = find(dialog, JTabbedPane.class, t -> true);
		return call(() -> {
			tabs.setSelectedIndex(tabs.indexOfTab(title));
			return (Container) tabs.getSelectedComponent();
		});
	}
}
