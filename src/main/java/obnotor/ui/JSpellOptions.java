/*
 * Spell checking tab of the preferences dialog. The constructor reads the current preferences into
 * check boxes, a spinner for the suggestion force, and a combo box of the languages that the
 * shared SpellControl lists, with the stored language preselected. apply writes these values back
 * to Preferences and SpellChecker. It switches the checker's dictionary only when the checker
 * already has a language selected, then sends an "options" ActionEvent to each registered listener
 * in the order they were added.
 */
package obnotor.ui;

import obnotor.engine.DictionaryManagerItem;
import obnotor.engine.SpellChecker;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.AbstractPreferencesPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The spell checking tab of the preferences dialog: the checking options, how hard suggestions
 * are searched for, and the dictionary.
 */
public class JSpellOptions extends AbstractPreferencesPanel {

    /** The options shown as check boxes. */
    private static final Preferences.Key[] KEYS = {
        Preferences.KEY_SPELL_IGNORE_CASE, Preferences.KEY_SPELL_IGNORE_MIXED_CASE_WORDS,
        Preferences.KEY_SPELL_IGNORE_WORDS_WITH_DIGITS, Preferences.KEY_SPELL_IGNORE_URL,
        Preferences.KEY_SPELL_IGNORE_DUPLICATES, Preferences.KEY_SPELL_CHECK_PUNCTUATION,
        Preferences.KEY_SPELL_ALLOW_COMPOUND_WORDS, Preferences.KEY_SPELL_ALLOW_GENERAL_PREFIXES,
        Preferences.KEY_SPELL_ALLOW_FILE_EXTENSIONS};

    /** The labels of the check boxes: message "preferences.spellcheck.&lt;name&gt;.label". */
    private static final String[] NAMES = {
        "ignore.case", "ignore.mixed.case", "ignore.digits", "ignore.url", "ignore.duplicates",
        "check.punctuation", "allow.compound", "allow.prefixes", "allow.file.extensions"};

    /**
     * Parallel to KEYS and NAMES by index, so the three arrays must stay the same length and in
     * the same order.
     */
    private JCheckBox[] boxes_ = new JCheckBox[KEYS.length];
    private JSpinner force_;
    private JComboBox dictionary_ = new JComboBox();
    /**
     * Parallel by index to the combo box items, and stays empty if listing fails (648), which
     * leaves the combo box empty.
     */
    private DictionaryManagerItem[] languages_ = new DictionaryManagerItem[0];
    private Vector listeners_ = new Vector();

    public JSpellOptions() {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(3, 9, 3, 3);
        // Because gridwidth is REMAINDER, each check box gets a row of its own.
        for (int i = 0; i < KEYS.length; i++) {
            boxes_[i] = new JCheckBox();
            boxes_[i].setSelected(Preferences.getBoolean(KEYS[i]));
            LabelInfo.configureButton(boxes_[i], Util.msg("preferences.spellcheck." + NAMES[i] + ".label"));
            add(boxes_[i], c);
        }

        // Suggestion force, 0 to FORCE_MAX
        c.gridwidth = 1;
        AdvancedLabel forceLabel = new AdvancedLabel(Util.msg("preferences.spellcheck.force.label"));
        add(forceLabel, c);
        // SpinnerNumberModel requires the current force to lie between 0 and FORCE_MAX, or its
        // constructor throws IllegalArgumentException.
        force_ = new JSpinner(new SpinnerNumberModel(SpellChecker.getSuggestionForce(), 0,
                                                     SpellChecker.FORCE_MAX, 1));
        forceLabel.setLabelFor(force_);
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(force_, c);

        // Dictionary
        c.gridwidth = 1;
        AdvancedLabel dictionaryLabel = new AdvancedLabel(Util.msg("preferences.spellcheck.dictionary.label"));
        add(dictionaryLabel, c);
        try {
            languages_ = SpellControl.getSpellControl(null).listLanguages();
        } catch (IOException e) {
            Util.reportException(e);
        }
        for (int i = 0; i < languages_.length; i++) {
            dictionary_.addItem(languages_[i].local);
            // If no language name matches the stored preference, the combo box keeps its first
            // item, which JComboBox selects automatically when that item is added. In that case
            // apply stores the first language.
            if (languages_[i].name.equals(Preferences.get(Preferences.KEY_SPELL_LANGUAGE))) {
                dictionary_.setSelectedIndex(i);
            }
        }
        dictionaryLabel.setLabelFor(dictionary_);
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(dictionary_, c);

        // The glue takes the extra height, which keeps the rows at the top.
        c.weightx = 1;
        c.weighty = 1;
        add(Box.createGlue(), c);
    }

    /**
     * Adds a listener told when the options are applied.
     */
    public void addActionListener(ActionListener listener) {
        listeners_.add(listener);
    }

    /**
     * Stores the options, selects the dictionary in the shared checker if it has one selected,
     * and tells the listeners.
     */
    public void apply() {
        for (int i = 0; i < KEYS.length; i++) {
            Preferences.setBoolean(KEYS[i], boxes_[i].isSelected());
        }
        // The value is an Integer because the model was built from int arguments.
        SpellChecker.setSuggestionForce(((Integer) force_.getValue()).intValue());
        int d = dictionary_.getSelectedIndex();
        // The index is negative only when no languages are listed, and then the stored language is
        // left unchanged.
        if (d >= 0) {
            Preferences.set(Preferences.KEY_SPELL_LANGUAGE, languages_[d].name);
            try {
                SpellControl checker = SpellControl.getSpellControl(null);
                // When no language is selected yet, only the preference is stored.
                if (checker.getSelectedLanguage() != null) {
                    checker.selectDictionary(languages_[d].name);
                }
            } catch (Exception e) {
                Util.reportException(e);
            }
        }
        // One event object is shared by all listeners and carries the command "options".
        ActionEvent e = new ActionEvent(this, 0, "options");
        for (int i = 0; i < listeners_.size(); i++) {
            ((ActionListener) listeners_.get(i)).actionPerformed(e);
        }
    }
}
