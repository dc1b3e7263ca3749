/*
 * Modal dialog for editing the editable dictionaries that the checker lists. The constructor fills
 * a combo box with those dictionaries, showing translated names for the personal and temporary
 * ones, and selects the last one. Selecting a dictionary fires the "select" command, which loads
 * its words into the list. For every command except close, actionPerformed first makes the chosen
 * dictionary current in the checker, then sends one EditableWord change, saves the dictionary
 * unless it is the temporary one, and reloads the list. Clicking a list entry copies it into the
 * fields so it can be edited and set again.
 */
package obnotor.ui;

import obnotor.engine.EditableWord;
import obnotor.engine.SpellChecker;
import obnotor.engine.SpellException;

import com.yahoo.sitebuilder.Util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Editor of the editable dictionaries of the selected language, such as the personal
  * dictionary: lists the words of one dictionary and sets or removes entries. Each change
  * is saved at once.
  */
public class JSpellDictEdit extends JDialog implements ActionListener, ListSelectionListener {

    private final SpellControl checker_;
    /**
     * Kept parallel to the combo box items by index, so a selected index at 548 maps a shown label
     * back to the internal dictionary name.
     */
    private String[] dictionaries_ = new String[0];
    private JComboBox dictionaryBox_ = new JComboBox();
    private JList words_ = new JList();
    private JTextField word_ = new JTextField(20), value_ = new JTextField(20);
    /** Entry types 0 to 3: learned, auto-replacement, suggestions, banned. */
    private JComboBox type_ = new JComboBox();

    public JSpellDictEdit(JFrame owner, SpellControl checker) {
        super(owner, Util.msg("spellcheck.dictionaries.title"), true);
        checker_ = checker;
        try {
            dictionaries_ = checker.listEditableDictionaries();
        } catch (SpellException e) {
            Util.reportException(e);
        }
        for (int d = 0; d < dictionaries_.length; d++) {
            dictionaryBox_.addItem(dictionaries_[d].equals(SpellChecker.PERSONAL_DICT)
                ? Util.msg("spellcheck.dictionaries.personal")
                : dictionaries_[d].equals(SpellChecker.TEMPORARY_DICT)
                ? Util.msg("spellcheck.dictionaries.temporary") : dictionaries_[d]);
        }
        // The type's index in this box is used directly as the entry type at 537 and 553, so the
        // order 0 to 3 must match EditableWord's types.
        for (int t = 0; t < 4; t++) {
            type_.addItem(Util.msg("spellcheck.dictionaries.type." + t));
        }

        JPanel pane = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 8, 4, 8);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        String[] labels = {"dictionary", "word", "type", "value"};
        java.awt.Component[] fields = {dictionaryBox_, word_, type_, value_};
        // c.gridy serves as the row counter, so after the loop it is 4: the word list goes on row
        // 4 and the buttons on row 5 (see 519).
        for (c.gridy = 0; c.gridy < labels.length; c.gridy++) {
            c.gridx = 0;
            pane.add(new JLabel(Util.msg("spellcheck.dictionaries." + labels[c.gridy] + ".label")), c);
            c.gridx = 1;
            pane.add(fields[c.gridy], c);
        }
        c.gridx = 0;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = c.weighty = 1;
        words_.setVisibleRowCount(12);
        pane.add(new JScrollPane(words_), c);

        JPanel buttons = new JPanel();
        String[] commands = {"set", "remove", "close"};
        for (int b = 0; b < commands.length; b++) {
            JButton button = new JButton(Util.msg("spellcheck.dictionaries." + commands[b] + ".button.label"));
            button.setActionCommand(commands[b]);
            button.addActionListener(this);
            buttons.add(button);
        }
        c.gridy++;
        c.weighty = 0;
        pane.add(buttons, c);
        setContentPane(pane);

        words_.addListSelectionListener(this);
        dictionaryBox_.setActionCommand("select");
        // The listener is registered before the selection at 528, so that selection fires "select"
        // and fills the word list when the dialog opens; with three dictionaries, index 2 is
        // selected.
        dictionaryBox_.addActionListener(this);
        if (dictionaries_.length > 0) {
            dictionaryBox_.setSelectedIndex(dictionaries_.length - 1);
        }
    }

    /** Shows the selected entry in the fields. */
    public void valueChanged(ListSelectionEvent e) {
        EditableWord w = (EditableWord) words_.getSelectedValue();
        // The selection is empty after setListData replaces the list, and in that case the fields
        // keep what was typed.
        if (w != null) {
            word_.setText(w.word);
            type_.setSelectedIndex(w.type);
            value_.setText(w.value);
        }
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        // With no dictionary selected, only close has any effect.
        if (cmd.equals("close") || dictionaryBox_.getSelectedIndex() < 0) {
            if (cmd.equals("close")) dispose();
            return;
        }
        String dict = dictionaries_[dictionaryBox_.getSelectedIndex()];
        try {
            // Selecting the dictionary before every command makes both changeWord and
            // getEditableWords act on the dictionary shown in the box.
            checker_.manageEditableDictionary(dict, SpellChecker.SELECT);
            // A blank word changes nothing, and the list is only reloaded.
            if (!cmd.equals("select") && word_.getText().trim().length() > 0) {
                // An empty value field is sent as null, not as an empty string.
                String value = value_.getText().length() > 0 ? value_.getText() : null;
                // Remove sends type -1, which EditableWord defines as a request to delete the
                // word.
                checker_.changeWord(new EditableWord(word_.getText().trim(),
                    cmd.equals("remove") ? -1 : type_.getSelectedIndex(), value));
                // The temporary dictionary cannot be saved; the others are saved at once.
                if (!dict.equals(SpellChecker.TEMPORARY_DICT)
                    && !checker_.manageEditableDictionary(dict, SpellChecker.SAVE)) {
                    JOptionPane.showMessageDialog(this, Util.msg("spellcheck.dictionaries.save.error"));
                }
            }
            // Runs after every command, including a plain select, so the list always shows the
            // current contents of the dictionary.
            words_.setListData(checker_.getEditableWords());
        } catch (SpellException ex) {
            Util.reportException(ex);
        }
    }
}
