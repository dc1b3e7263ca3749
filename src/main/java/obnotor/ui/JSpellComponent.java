package obnotor.ui;

import obnotor.engine.DictionaryManagerItem;
import obnotor.engine.SpellChecker;
import obnotor.engine.SpellException;
import obnotor.engine.Suggestions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PreferencesDialog;
import com.yahoo.sitebuilder.elements.AbstractTextElement;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/** *<p>Generic spelling user interface component.</p>
  */
public class JSpellComponent extends JComponent
  implements ActionListener, ListSelectionListener, DocumentListener
  {
    private JTextField status_;
    JTextField faultyWord_, inputWord_;
    JList suggestionList_;
    private JViewport suggestionPort_;
    private JComboBox dictionaryBox_;
    private JButton buttons_[];
    private JLabel copyrightLabel_;

    // Spelling checker
    SpellControl checker_;
    int checkStatus_;

    // Text source
    TextSource source_;

    // Available dictionaries and their codes.
    private DictionaryManagerItem [] languages_;
    private String [] dictCodes_;

    // Static data
    public static boolean displayDoneMessage = true;
    private Component oldGlassPane;

    /** Creates a new JSpellComponent for the given TextSource.
      *@param source Text source where to get and store data.
      *@param dictPath File system location of data dictionaries.
      *Please note, this constructor may involve potentially
      *long lasting dictionary checkups.
      *@throws SpellException if dictionaries are missing or broken.
      *@throws IOException on I/O problem while checking dictionaries.
      */
    public JSpellComponent(TextSource source, String dictPath)
        throws SpellException, IOException {

        source_ = source;
        checker_ = SpellControl.getSpellControl(dictPath);

        createInterface();
    }

    /** Creates a new JSpellComponent for the given TextSource,
      *with already instanciated underlying spelling checker.
      *@param source Text source where to get and store data.
      *@param checker Single precise dictionary checker.
      */
    public JSpellComponent(TextSource source, SpellControl checker)
        throws SpellException {

        source_ = source;
        checker_ = checker;

        createInterface();
    }

    /** Gets the current text source for this component, as passed
      *to the constructor or set by setSource().
      */
    public TextSource getSource() {
        return source_;
    }

    /** Resets the <code>TextSource</code> that this component checks.
      *This allows to reuse this component for different text ranges
      *of the same text element.
      *
      *@param source <code>TextSource</code> object, already set and
      *positioned on element range to check.
      *@see #getSource()
      */
    public void setSource(TextSource source) {
        source_ = source;
    }

    /** Gets the checker used internally by this component.
      */
    public SpellControl getChecker() {
        return checker_;
    }

    /** Sets the mouse cursor to "wait mode", waiting for waitCursorDown()
      *to restore it back.
      *
      *@see #waitCursorDown()
      */
    public void waitCursorUp()
    {
        // The top-level ancestor must be a JDialog or these casts throw ClassCastException. The
        // current glass pane is saved so waitCursorDown() can put it back.
        oldGlassPane = ((JDialog)getTopLevelAncestor()).getGlassPane();
        JPanel glassPane = new JPanel();
        glassPane.setOpaque(false);
        // An empty mouse listener makes the visible glass pane swallow mouse events, so clicks
        // cannot reach the dialog while the wait cursor shows.
        glassPane.addMouseListener(new MouseAdapter() {});
        ((JDialog)getTopLevelAncestor()).setGlassPane(glassPane);
        glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        glassPane.setVisible(true);
    }

    /** Restore mouse waiting cursor to standard mouse cursor this component.
      *@see #waitCursorUp()
      */
    final void waitCursorDown()
    {
        ((JDialog)getTopLevelAncestor()).setGlassPane(oldGlassPane);
        // The saved pane is restored and hidden. This is only valid after waitCursorUp(), because
        // no pane is saved otherwise.
        oldGlassPane.setVisible(false);
        oldGlassPane = null;
    }

    /** Boolean set while SpellCheckThread is running.
      * @see #check
      */
    boolean runningCheck = false;

    /** Start a background spelling check using the current
      *<code>TextSource</code>.
      *The check is only started if no previous check is still running.
      */
    public synchronized void check()
        throws SpellException
    {
        // Checked and set under this object's lock, as is the reset in CheckResultRunnable; a call
        // made while a check runs is dropped, not queued.
        if(runningCheck) return;
        runningCheck = true;

        // The check runs on this worker thread, off the event thread, and CheckResultRunnable
        // hands the result back to the dialog.
        SpellCheckThread thread =
            new SpellCheckThread(
                this, ApplicationFrame.THREAD_GROUP, "SpellChecker");
        thread.start();
    }

    /** Set up a personal dictionary in the 'spell' subdirectory
      *of the application home.
      *If the directory does not exist, it is created by this method.
      */
    public void setPersonalDictionary(String pattern)
        throws IOException {

        try {
            // Let's reuse the home directory
            File homedir = Util.getHomeDirectory();
            // The result of mkdirs() is not used; isDirectory() below decides. A home that is not
            // a directory is only printed, and the personal dictionary stays unset.
            homedir.mkdirs();

            if(!homedir.isDirectory()) {
                (new IOException(
                    "Path is not a directory: " + homedir))
                    .printStackTrace();
                return;
            }

            // Refer to the 'spell' subdirectory in the application home
            // (named 'spell' on Windows, but '.spell' on Unix)
            final String spellName;
            // A ';' path separator marks Windows, which uses 'spell'; elsewhere the leading dot
            // makes '.spell' hidden. The result is <home>/.spell/ followed by pattern on Unix.
            if (File.pathSeparatorChar == ';') {
                spellName = "spell";
            } else {
                spellName = ".spell";
            }

            File spelldir =
                new File(homedir.getPath() + File.separatorChar + spellName);

            if(!spelldir.isDirectory()
                && !spelldir.mkdir())
                throw new IOException(
                    "Could not create spell directory: " + spelldir);

            // Done... now we setup the personal dictionary.
            checker_.setPersonalDictionaryPath(
                spelldir.getAbsolutePath() + File.separatorChar + pattern);

        } catch(Exception ex) {
            // Every failure here, including the IOException thrown above, is reported and
            // swallowed, so it never reaches the caller.
            Util.reportException(ex);
        }
    }

    /** Function explicitly selects a dictionary using a fixed dictionary
      *code. Use that function to select a specific dictionary.
      *@param dict Dictionary locale name.
      */
    public void selectDictionary(String dict)
    {
        try {
            // A failed selection is only reported; the drop-down is still moved to dict below.
            checker_.selectDictionary(dict);
        } catch(Exception ex) {
            JOptionPane.showMessageDialog(this,
                Util.msg("spellcheck.dialog.message.dictionary.error")
                + ": " + ex.getMessage());
        }

        // Update the drop-down box with so-selected language
        final int L = languages_.length;
        // languages_ and the box share indices. The box fires its action event when the index is
        // set, which also runs selectedDictionary() for this entry. An unknown code leaves the box
        // unchanged.
        for(int l = L; --l >= 0;) {
            if(languages_[l].name.equals(dict)) {
                dictionaryBox_.setSelectedIndex(l);
                break;
            }
        }
    }

    /** Stops the checker and resets the check status.
      */
    public void done()
    {
        checker_.stop();
        // Status ERR_NONE means no check is in progress; selectedDictionary() resumes checking only
        // when it is another status.
        checkStatus_ = SpellChecker.ERR_NONE;
    }

    /** Adds an action listener for catching spell_done and
      *spell_language events.
      */
    public void addActionListener(ActionListener listener) {
        actionListeners_.add(listener);
    }

    /** Removes an action listener for spell_done and spell_language events.
      */
    public void removeActionListener(ActionListener listener) {
        actionListeners_.remove(listener);
    }

    private Vector actionListeners_ = new Vector();

    private void fireSpellEvent(String s) {
        // Listeners are called in registration order, synchronously on the calling thread.
        ActionEvent e = new ActionEvent(this, 0, s);
        for (int i=0; i < actionListeners_.size(); i++) {
            ActionListener l = (ActionListener) actionListeners_.get(i);
            l.actionPerformed(e);
        }
    }

    /** Sets status bar to <code>msg</code>. */
    void status(String msg)
    {
        try {
            // When Util.msg rejects the key with IllegalArgumentException, the local bundle
            // through lmsg() supplies the text.
            status_.setText(Util.msg(msg));
        } catch (IllegalArgumentException exArg) {
            status_.setText(lmsg(msg));
        }
    }

    /** Sets status bar to <code>msg, arg</code>. */
    final void status(String msg, String arg)
    {
        try {
            status_.setText(Util.msg(msg) + " : " + arg);
        } catch (IllegalArgumentException exArg) {
            status_.setText(lmsg(msg) + " : " + arg);
        }
    }

    /**
     * A null word shows suggestions for the word the checker stopped at; otherwise the suggestions
     * are for the given word. The first suggestion is preset as the replacement.
     */
    final void showSuggestions(String status, String word)
    throws SpellException
    {
		status(Util.msg(status));

        Suggestions suggestions =
            null == word
            ? (checker_.getSuggestions())
            : (checker_.getSuggestions(word))
            ;

        suggestionList_.setListData(suggestions.toArray());
        // Scroll back to the top so the first suggestion is visible for each new word.
        suggestionPort_.setViewPosition(new Point(0, 0));

        clearText(faultyWord_);
        faultyWord_.setText(suggestions.getWord());

        clearText(inputWord_);
        inputWord_.setText(suggestions.getSuggestion(0));

        // Enter now acts as the replace button.
        getRootPane().setDefaultButton(getButton("replace"));
    }

    /** Defines ActionListener.actionPerformed() method.
      */
    public void actionPerformed(ActionEvent evt)
    {
        String cmd = evt.getActionCommand();
        try {
            // Except for ban, check, done and the dialog openers, each command moves the check on
            // to the next problem after acting.
            if (cmd.equals("ignore")) {
                check();
            } else if (cmd.equals("ignore_all")) {
                checker_.ignoreAll(faultyWord_.getText());
                check();
            } else if (cmd.equals("replace")) {
                simpleReplace();
            } else if (cmd.equals("replace_all")) {
                // The same call as simpleReplace(), but with the flag set to true for replace-all.
                checker_.replace(inputWord_.getText(),true);
                check();
            } else if (cmd.equals("learn")) {
                checker_.add(faultyWord_.getText());
                check();
            } else if (cmd.equals("ban")) {
                // Banning does not move on; the check stays on the current word.
                checker_.learnBannedWord(faultyWord_.getText(),"<personal>");
            } else if (cmd.equals("check")) {
                checkTypedWord();
            } else if (cmd.equals("done")) {
                displayDoneMessage = true; // reset done message flag
                done();
                fireSpellEvent("spell_done");
            } else if (cmd.equals("options")) {
                options();
            } else if (cmd.equals("dictionaries")) {
                dictionaries();
            } else if (cmd.equals("select_language")) {
                selectedDictionary();
            }
        } catch (SpellException e1) {
            status("Error: " + e1);
            e1.printStackTrace();
        } catch (Exception e1) {
            status("Error: " + e1);
            e1.printStackTrace();
        }
    }

    /** Defines ListSelectionListener.valueChanged().
      */
    public void valueChanged(ListSelectionEvent e)
    {
        // A cleared selection yields null, which empties the input field. Learning is turned off
        // because the input now holds a suggestion, not the word from the text.
        inputWord_.setText((String) suggestionList_.getSelectedValue());
        enableReplace(true);
        enableLearning(false);
    }

    /** Defines DocumentListener.insertUpdate() method.
      */
    public void insertUpdate(DocumentEvent e) {
        // Any edit of the replacement text makes replacing and learning available again; the two
        // methods below do the same.
        enableReplace(true);
        enableLearning(true);
    }

    /** Defines DocumentListener.removeUpdate() method.
      */
    public void removeUpdate(DocumentEvent e) {
        enableReplace(true);
        enableLearning(true);
    }

    /** Defines DocumentListener.changedUpdate() method.
      */
    public void changedUpdate(DocumentEvent e) {
        enableReplace(true);
        enableLearning(true);
    }

    /** Enables/disables replace, replace all, check and ban buttons.
      *The ban button is only enabled for an unrecognized word.
      */
    final void enableReplace(boolean on)
    {
        // replace and replace_all must exist. check and ban are not in the button list built by
        // createInterface(), so getButton() returns null for them and they are skipped.
        getButton("replace").setEnabled(on);
        getButton("replace_all").setEnabled(on);

        JButton b = getButton("check");
        if(null != b) b.setEnabled(on);

        b = getButton("ban");
        // Ban applies only to a word the checker reported as unrecognized, ERR_UNKNOWN_WORD.
        if(null != b) b.setEnabled(on && checkStatus_ == SpellChecker.ERR_UNKNOWN_WORD);
    }

    /** Enables/disables learning buttons.
      */
    final void enableLearning(boolean on)
    {
        getButton("ignore_all").setEnabled(on);
        getButton("learn").setEnabled(on);
    }

    private void simpleReplace()
    {
        try {
            checker_.replace(inputWord_.getText(), false);
            check();
        } catch (SpellException e1) {
            status("Error: " + e1.getMessage());
        }
    }

    private void checkTypedWord()
    {
        try {
            String input = inputWord_.getText().trim();
            // The input is trimmed first. Codes match the background check: 0 correct, 2
            // unrecognized, 3 capitalization. Any other code leaves the dialog unchanged.
            switch(checker_.checkWord(input))
            {
                case 0 : // word is correct
                    status("OK");
                    break;

                case 2 : // unrecognized word
                    showSuggestions(
                        "spellcheck.dialog.message.unrecognized.word", input);
                    break;

                case 3 : // capitalization problem
                    showSuggestions("spellcheck.dialog.message.capitalize.word",
                        input);
                    break;

                default :
                    break;
            }
        } catch(SpellException e1) {
            status("Error: " + e1.getMessage());
        }
    }

    /**
     * Class objects are looked up by name on first use and then cached.
     */
    static Class jSpellDialogClass, jDialogClass, jSpellOptionsClass,
        jFrameClass, windowClass;

    private void options()
    {
        JDialog where = (JDialog) SwingUtilities.getAncestorOfClass(
            jDialogClass == null ? (jDialogClass=classForName(
                "javax.swing.JDialog")) : jDialogClass
            , this);

        PreferencesDialog dialog = new PreferencesDialog(where, 
            jSpellOptionsClass == null ? (jSpellOptionsClass = classForName(
                "obnotor.ui.JSpellOptions")) : jSpellOptionsClass);

        // The tab holding the spell check options
        JSpellOptions spellcheckOptions = (JSpellOptions)
            dialog.getPreferenceTabFor(jSpellOptionsClass == null
            ? (jSpellOptionsClass = classForName(
                "obnotor.ui.JSpellOptions")) : jSpellOptionsClass);

        // Re-check the current text editor when the options change.
        spellcheckOptions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                try {
                    // When the options change, the current text editor is rechecked with the new
                    // settings and the dialog check restarts. Other element types are skipped.
                    Element element = AbstractTextElement.getActiveTextElement();
                    if(null != element) {
                        if(element instanceof TextElement) {
                            AbstractDocument doc = (AbstractDocument)
                            ((TextElement) element).getTextPane().getDocument();

                            DocumentListener [] docListeners = doc.getDocumentListeners();
                            final int Z = docListeners.length;
                            for(int z = 0; z < Z; ++z) {
                                if(docListeners[z] instanceof JTextAutoSpellCheck) {
                                    // Just need one
                                    ((JTextAutoSpellCheck) docListeners[z]).eraseHighlights();
                                    ((JTextAutoSpellCheck) docListeners[z]).checkAll();
                                    break;
                                }
                            }

                            // Checks locally
                            check();
                        }
                    }
                } catch(Exception ex) {
                    Util.reportException(ex);
                }
            }
        });

        dialog.setVisible(true);
    }

    private void dictionaries() {
        JFrame parent = (JFrame) SwingUtilities.getAncestorOfClass(
            jFrameClass == null
            ? (jFrameClass = classForName("javax.swing.JFrame"))
            : jFrameClass, this);

        JSpellDictEdit dicos = new JSpellDictEdit(parent, checker_);

        // Place the editor relative to our window
        Window hook = (Window) SwingUtilities.getAncestorOfClass(
            windowClass == null
            ? (windowClass = classForName("java.awt.Window"))
            : windowClass, this);

        JSpellDialog.place(dicos
            , hook
            , 0
            , 2
            );

        dicos.setVisible(true);
    }

    private void selectedDictionary()
    {
        // A new dictionary has been selected, let's alter our checker
        String dict = dictCodes_[dictionaryBox_.getSelectedIndex()];
        // The box entries and dictCodes_ share indices, so the selected index gives the dictionary
        // code.
        try {
            checker_.selectDictionary(dict);
            status("");

            // Update copyright text
            String copyright = checker_.getCopyright();

            if(null != copyright
                && 0 < copyright.length())
            {
                copyright =
                    Util.msg("spellcheck.dialog.dictionary.copyright.label")
                    + copyright;
            } else {
                copyright = "";
            }
            copyrightLabel_.setText(copyright);

            // Reset the highlight at the current position
            if(null != source_)
                source_.highlight(
                    checker_.getPosition(), 0);

            // Listeners learn of the language change before checking resumes.
            fireSpellEvent("spell_language");

            // Continue checking the document,
            // if it is currently running a check
            if(checkStatus_
                != SpellChecker.ERR_NONE)
                check();

        } catch (Exception ex) {
            JOptionPane.showMessageDialog(
                this, "Error for dictionary " +
                lmsg(dict) + ": " + ex);
            ex.printStackTrace();
        }
    }

    final JButton getButton(String cmd)
    {
        // Spacer slots in buttons_ are null. An unknown command returns null, so callers check for
        // null unless the button surely exists.
        for(int c = buttons_.length; --c >= 0;)
        {
            if(null != buttons_[c]
                && cmd.equals(buttons_[c].getActionCommand()))
            {
                return buttons_[c];
            }
        }
        return null;
    }

    private void createInterface()
    {
        final int TEXT_FIELD_SIZE = 20;
        final int V_INSET = 4;
        final int H_INSET = 8;

        // This Insets object becomes c.insets and is changed in place below. GridBagLayout copies
        // the constraints on each add(), so later changes never affect components already added.
        final Insets L_INSETS = new Insets(V_INSET, H_INSET, 0, H_INSET);

        // Rows: 0 status, 1 faulty word, 2 label, 3 input, 4 label, 5 suggestion list, 6 language.
        // Columns 0 and 1 hold the controls and column 2 holds the buttons.
        setLayout(new GridBagLayout());

        // The GBC will be used for the whole layout
        GridBagConstraints c = new GridBagConstraints();

        // Status box
        c.insets = L_INSETS;
        c.gridy = 0; // y location in grid
        c.gridx = 0; // x location in grid

        status_ = new JTextField(TEXT_FIELD_SIZE);
        status_.setBorder(null);
        status_.setEditable(false);
        status_.setForeground(new Color(13631488)); // == 208 << 16, dark red
        c.fill = c.HORIZONTAL;
        c.anchor = c.WEST;
        c.gridwidth = 2;
        add(status_, c);
        c.gridy++;

        // Faulty word from the text to check
        faultyWord_ = new JTextField(TEXT_FIELD_SIZE);
        
        ThinBorder brdr = new ThinBorder(status_.getBackground(), false);

        faultyWord_.setEditable(false);
        faultyWord_.setBackground(status_.getBackground());
        faultyWord_.setBorder(brdr);

        faultyWord_.addMouseListener(
            new
                MouseAdapter()
                {
                    public void mouseClicked(MouseEvent e)
                    {
                        // A click copies the faulty word into the input field so it can be edited
                        // by hand.
                        inputWord_.setText(faultyWord_.getText());
                    }
                }
            );

        c.weightx = 1.0; // for full width
        add(faultyWord_, c);
        c.gridy++;

        // Input to change a word into something new.
        JLabel replLabel = new JLabel(Util.msg("spellcheck.dialog.replace.by.label"));
        // Labels sit directly on the field below them: zero bottom inset, then V_INSET again for
        // the field.
        c.insets.bottom = 0;
        add(replLabel, c);
        c.gridy++;
        c.insets.bottom = V_INSET;

        inputWord_ = new JTextField(TEXT_FIELD_SIZE);
        inputWord_.setBorder(BorderFactory.createLoweredBevelBorder());
        inputWord_.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    simpleReplace();
                }
            });

        // Edits in the input field set the button states through the DocumentListener methods.
        inputWord_.getDocument().addDocumentListener(this);

        add(inputWord_, c);
        c.gridy++;

        // Suggestions area and label
        JLabel suggLabel = new JLabel(Util.msg("spellcheck.dialog.suggestions.label"));
        c.insets.bottom = 0;
        add(suggLabel, c);
        c.gridy++;

        // Smallest suggestion list area
        final int minDataSize = 10;
        // Ten placeholder rows make the preferred height, which is also used as the minimum, ten
        // lines.
        String [] data = new String[minDataSize];
        for(int i = 0; i < minDataSize; ++i)
            data[i] = "\u00A0"; // unbreakable space to make sure height is OK

        suggestionList_ = new JList(data);
        suggestionList_.setBorder(BorderFactory.createLoweredBevelBorder());
        suggestionList_.addListSelectionListener(this);
        suggestionList_.setMinimumSize(suggestionList_.getPreferredSize());
        suggestionList_.addMouseListener(
            new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // A double click replaces with the clicked suggestion, which valueChanged()
                    // has already copied to the input.
                    if(e.getClickCount() > 1)
                        simpleReplace();
                }
            });

        JScrollPane suggPane = new JScrollPane(suggestionList_);
        suggestionPort_ = suggPane.getViewport();

        c.fill = c.BOTH;
        c.weighty = 2.0; // so that suggestion list is higher than the rest
        add(suggPane, c);
        c.gridy++;

        // Language selector
        c.fill = c.NONE;
        c.weighty = 0.0; // reset weight
        c.gridwidth = 1;
        JLabel langLabel = new JLabel(Util.msg("spellcheck.dialog.dictionary.label"));
        add(langLabel, c);

        // Get languages from dictionary manager
        try {
            languages_ = checker_.listLanguages();
        } catch(IOException ioex) {
            JOptionPane.showMessageDialog(this,
                "Error on dictionary lookup: " + ioex.getMessage());
            languages_ = new DictionaryManagerItem[0];
        }
        final int dictCnt = languages_.length;
        String [] dictNames = new String[dictCnt];
        dictCodes_ = new String[dictCnt];
        // dp always equals l, so dictCodes_[i] is the code for box entry i. selectedDictionary()
        // and selectDictionary() rely on this shared index.
        for(int l = 0, dp = 0; l < languages_.length; ++l) {
            DictionaryManagerItem lgItem = languages_[l];
            dictCodes_[dp] = lgItem.name;
            dictNames[dp++] = lgItem.local;
        }

        dictionaryBox_ = new JComboBox(dictNames);
        dictionaryBox_.setEditable(false);
        ++c.gridx;
        c.fill = c.HORIZONTAL;
        // Twice V_INSET, 8 pixels, above and below the drop-down.
        c.insets.bottom = c.insets.top = V_INSET*2;
        add(dictionaryBox_, c);

        dictionaryBox_.setActionCommand("select_language");
        dictionaryBox_.addActionListener(this);

        // Copyright label
        c.gridy++;
        copyrightLabel_ = new JLabel("");
        final Font clfont = inputWord_.getFont();
        // Two points smaller than the input font; for example, 12 becomes 10.
        copyrightLabel_.setFont(clfont.deriveFont(clfont.getSize() - 2.f));
        c.gridwidth = 2;
        c.gridx = 0;
        add(copyrightLabel_, c);

        // Buttons
        //
        // The button panel starts at the top row, right of the other
        // controls, and spans the remaining height.
        //
        GridBagLayout buttonL = new GridBagLayout();
        JPanel buttons = new JPanel(buttonL);

        c.gridwidth = 1;
        c.gridx = 2;
        c.gridy = 0;
        c.insets.left = 15;
        c.insets.top = V_INSET;
        c.fill = c.VERTICAL;
        // The button panel starts in column 2 at row 0, spans all remaining rows, and sits 15
        // pixels right of the other controls.
        c.gridheight = c.REMAINDER;
        add(buttons, c);

        /* If you add a button, add it to the list below.
          * A null entry adds a stretching spacer.
          * You need to create a resource property named
          * "spellcheck.dialog.<command>.button.label".
          * The <command> must be in lower case, with _ instead of spaces.
          */
        String [] buttonNames = {
            "replace", "replace_all", "ignore", "ignore_all",
            "learn", null, "options", "dictionaries", null, "done"};

        // Sized like buttonNames, so the spacer slots stay null.
        buttons_ = new JButton[buttonNames.length];

        GridBagConstraints bc = new GridBagConstraints();

        bc.gridy = 0;
        // The update clause sets the top inset to V_INSET - 1 = 3 from the second row on, so the
        // first button keeps 0.
        for(int b = 0
            ; b < buttonNames.length
            ; ++b
            , bc.insets.top = V_INSET - 1 /* make all buttons the same height */
            , ++bc.gridy)
        {
            bc.gridx = 0;
            bc.fill = bc.HORIZONTAL;
            bc.ipady = 1;
            bc.weightx = 1.0;
            bc.gridwidth = 1;
            String name = buttonNames[b];
            if(name == null) {
                JLabel lab = new JLabel(" ");
                bc.fill = bc.BOTH;
                // Each null entry is a spacer that takes the spare height; the two spacers push
                // done to the bottom of the panel.
                bc.weighty = 1.0;
                buttons.add(lab, bc);
                bc.fill = bc.HORIZONTAL;
                bc.weighty = 0.0; // reset weight
            } else {
                JButton but = new JButton(Util.msg("spellcheck.dialog." + name + ".button.label"));
                but.setActionCommand(name);
                but.addActionListener(this);
                buttons.add(but, bc);
                buttons_[b] = but; // record for access
            }
        }
    }

    /** Clears content of a text component.
      */
    final void clearText(JTextComponent comp)
    {
        try {
            Document doc = comp.getDocument();
            // Failures are ignored. An empty document is removed from offset 0 with length 0.
            doc.remove(0, doc.getLength());
        } catch(Exception ex) {}
    }

    // *****************************************************
    // *                                                   *
    // *        U t i l i t y   f u n c t i o n s          *
    // *                                                   *
    // *****************************************************

    private static ResourceBundle resources = null;
    static {
        try {
            // If the bundle is missing, resources stays null and lmsg() falls back to the id for
            // every message.
            resources = ResourceBundle.getBundle(
                "obnotor.ui.JSpellComponent");
        } catch(MissingResourceException resex) {}
    }

    // Utility function for parts translations.
    // Looks the message up in the local resource bundle; if it is
    // missing, returns the id with underscores replaced by spaces.
    static String lmsg(String msg)
    {
        try {
            return resources.getString(msg);
        } catch(Exception ex) {
            // Fall back to the id itself
        }

        // For example, "select_language" becomes "select language".
        return msg.replace('_', ' ');
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch(ClassNotFoundException exCnf) {
            // A missing class becomes an Error with the lookup failure as its cause, so callers
            // need not catch a checked exception.
            throw (NoClassDefFoundError)
                new NoClassDefFoundError().initCause(exCnf);
        }
    }
}
