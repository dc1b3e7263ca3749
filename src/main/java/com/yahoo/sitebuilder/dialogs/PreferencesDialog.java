package com.yahoo.sitebuilder.dialogs;

import obnotor.ui.JSpellOptions;

import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The Preferences Dialog allows the user to configure the application.
 *
 * @see Preferences
 */
public class PreferencesDialog extends ModalDialog {

    /** The selected tab. */
    private AbstractPreferencesPanel selectedTab;

    /** The component holding all the tabs. */
    private JTabbedPane tabs;

    /** The buttons on the bottom bar like OK and Cancel. */
    private OKCancelButtonPanel buttons;

    /** The apply button which applies the tab but the dialog still remains open. */
    private JButton apply;

    /**
     * Shows the preference dialog with the default tab selected.
     */
    public static void show(Window parent) {
        // Passing null opens the dialog on the tab JTabbedPane selects first, which is the General
        // tab.
        show(parent, null);
    }

    /**
     * Static method to show the preferences dialog. If the selectedClass is not null, then it
     * opens up the specified {@link AbstractPreferencesPanel}.
     */
    public static void show(Window parent, Class selectedClass) {
        PreferencesDialog dialog;
        // A parent that is neither a Frame nor a Dialog fails the cast with a ClassCastException.
        // A null parent passes the cast and goes to the Dialog constructor.
        if (parent instanceof Frame) {
            dialog = new PreferencesDialog((Frame) parent, selectedClass);
        } else {
            dialog = new PreferencesDialog((Dialog) parent, selectedClass);
        }

        dialog.setVisible(true);
    }

    /**
     * We attach the listenerForChanges to any check boxes and spinners so when they are edited it
     * activates the 'Apply' button.
     */
    ChangeListener listenerForChanges = new ChangeListener() {
        /**
         * The state of a component changed implies that the 'Apply' button must be enabled.
         */
        @Override
        public void stateChanged(ChangeEvent e) {
            PreferencesDialog.this.apply.setEnabled(true);
        }
    };

    /**
     * We attach the listenerForItems to combo boxes so when an item in the list is selected it
     * activates the 'Apply' button.
     */
    ItemListener listenerForItems = new ItemListener() {
        /**
         * The item selected in the combo box implies that the 'Apply' button must be enabled.
         */
        public void itemStateChanged(ItemEvent e) {
            PreferencesDialog.this.apply.setEnabled(true);
        }
    };

    /**
     * This constructor creates the preferences dialog specifying the parent as a frame.
     */
    public PreferencesDialog(Frame parent, Class selectedClass) {
        super(parent, Util.msg("preferences.dialog.title"));
        init(parent, selectedClass);
    }

    /**
     * This constructor creates the preferences dialog specifying the parent as another dialog.
     */
    public PreferencesDialog(Dialog parent, Class selectedClass) {
        super(parent, Util.msg("preferences.dialog.title"));
        init(parent, selectedClass);
    }

    /**
     * Sets up the dialog with the initial tabs (General, Look and Feel, Autosave, Spellcheck).
     */
    private void init(Window parent, Class selectedClass) {
        setResizable(false);
        Container pane = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        tabs = new JTabbedPane();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(3, 3, 3, 3);

        // General tab
        addTab(Util.msg("preferences.general.title"), new GeneralPreferencesPanel());

        // Look and Feel tab is only shown on one operating system
        if (Util.getOS() == 0) {
            addTab(Util.msg("preferences.lookAndFeel.title"), new LookAndFeelPreferencesPanel());
        }

        // Auto Save Tab
        addTab(Util.msg("preferences.autoSave.title"), new AutoSavePreferencesPanel());

        // Spellcheck tab (JSpellOptions)
        addTab(Util.msg("preferences.spellcheck.title"), new JSpellOptions());

        // Every tab is a panel passed through addTab, so the cast holds. The walk covers each
        // panel's whole component tree.
        for (int i = 0; i < tabs.getComponentCount(); i++) {
            AbstractPreferencesPanel app = (AbstractPreferencesPanel) tabs.getComponentAt(i);
            attachChangeListeners(app);
        }

        // Keeps one panel active at a time: the previous one is deactivated before the new one is
        // activated. The listener is registered before the initial selection below, so selecting a
        // non-default tab there also runs it. JTabbedPane fires this only when the selected index
        // actually changes.
        tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (selectedTab != null) {
                    selectedTab.setActive(false);
                }
                selectedTab = (AbstractPreferencesPanel) tabs.getSelectedComponent();
                selectedTab.setActive(true);
            }
        });
        pane.add(tabs, c);

        // If a panel class was passed in, open the dialog on that tab.
        // E.g. PreferencesDialog.show(ApplicationFrame.getInstance(), JSpellOptions.class);
        if (selectedClass != null) {
            // An unmatched class falls back to the first tab. See getPreferenceTabFor.
            selectedTab = getPreferenceTabFor(selectedClass);
        } else {
            selectedTab = (AbstractPreferencesPanel) tabs.getSelectedComponent();
        }
        // The first tab was selected before the listener was added and no change fired for it.
        if (tabs.getSelectedIndex() == 0) {
            selectedTab.setActive(true);
        }

        // When the user selects OK we apply the changes and dispose() this dialog.
        buttons = new OKCancelButtonPanel(this, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // OK applies every tab, not just the visible one, and disposes each panel before
                // the dialog itself.
                for (int i = 0, tabCount = tabs.getTabCount(); i < tabCount; i++) {
                    // apply and dispose tab
                    ((AbstractPreferencesPanel) tabs.getComponentAt(i)).apply();
                    ((AbstractPreferencesPanel) tabs.getComponentAt(i)).dispose();
                }

                dispose();
            }
        }, "context.preferences.dialog");

        // When the user selects the Apply button we apply the changes but do not dispose of the
        // dialog.
        apply = new JButton(Util.msg("apply"));
        // Apply commits only the tab currently shown. Edits on other tabs stay pending until OK,
        // or until Apply is pressed while that tab is shown.
        apply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ((AbstractPreferencesPanel) tabs.getSelectedComponent()).apply();
                // Disable the apply button
                apply.setEnabled(false);
            }
        });
        // Starts disabled. Only the change and item listeners turn it on again.
        apply.setEnabled(false);
        buttons.addButton(apply, 1);

        c.weightx = 1;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 3;
        c.anchor = Util.getButtonAlignment();
        pane.add(buttons, c);
        Container contentPane = getContentPane();
        contentPane.setLayout(new GridBagLayout());
        c = new GridBagConstraints();
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        // Weights with no fill and a NORTH anchor keep the panel at its packed size at the top of
        // the content pane.
        c.anchor = GridBagConstraints.NORTH;
        contentPane.add(pane, c);
    }

    /**
     * Only check boxes, spinners and combo boxes are wired. Radio buttons and text fields do not
     * enable Apply. The checks are not exclusive: spinners and combo boxes are Containers too, so
     * their child components are also walked. Calling this twice on the same tree registers the
     * listeners twice.
     */
    public void attachChangeListeners(Component comp) {
        if (comp instanceof JCheckBox) {
            ((JCheckBox) comp).addChangeListener(listenerForChanges);
        }
        // Spinners also enable the 'Apply' button when their value changes.
        if (comp instanceof JSpinner) {
            ((JSpinner) comp).addChangeListener(listenerForChanges);
        }

        if (comp instanceof JComboBox) {
            ((JComboBox) comp).addItemListener(listenerForItems);
        }

        if (comp instanceof Container) {
            for (int i = 0; i < ((Container) comp).getComponentCount(); i++) {
                Component subComp = ((Container) comp).getComponent(i);

                attachChangeListeners(subComp);
            }
        }
    }

    /**
     * Helper method to add tab panes.
     */
    private void addTab(String title, AbstractPreferencesPanel pane) {
        // We create a LabelInfo object that determines our tab label text
        // and mnemonic index. For example:
        //
        // &General = General + underline G
        // Vi&sual Editor = Visual Editor + underline s
        LabelInfo info = LabelInfo.parse(title);
        // The tab count before adding equals the index the new tab is appended at. For example,
        // with two tabs present the new tab is index 2.
        int i = tabs.getTabCount();
        // Create tab and add to tab bar
        tabs.addTab(info.getText(), pane);
        // Set accelerator for tab. Example alt + G for General. When clicked it brings focus to the
        // active tab pane
        tabs.setMnemonicAt(i, info.getMnemonic());
        // The index position of the underlined letter in the tab text
        tabs.setDisplayedMnemonicIndexAt(i, info.getMnemonicIndex());
    }

    /**
     * Find the preference tab pane to expose to the user.
     *
     * @param selectedClass The class of the panel to select.
     * @return The panel
     */
    public AbstractPreferencesPanel getPreferenceTabFor(Class selectedClass) {
        // Assumes every component of the tab pane is a tab panel. panes[0] always exists because
        // the General tab is always added. selectedClass must be non-null or isInstance throws.
        Component[] panes = tabs.getComponents();
        // We take the tab panes we created (General, Look&Feel, Auto Save,
        // etc.) and search through to find which one to display.
        // For example, if we pass in JSpellOptions.class, which corresponds
        // to the Spell Check tab, we want to display that to the user
        // when the dialog opens.
        for (int i = 0; i < panes.length; i++) {
            // isInstance also matches subclasses. The first matching tab in tab order wins.
            if (selectedClass.isInstance(panes[i])) {
                tabs.setSelectedComponent(panes[i]);
                // Matches, return the panel.
                return (AbstractPreferencesPanel) panes[i];
            }
        }

        // Return the default selected (General tab).
        tabs.setSelectedComponent(panes[0]);
        return (AbstractPreferencesPanel) panes[0];
    }

    /**
     * @return the selected tab
     */
    public AbstractPreferencesPanel getSelectedPanel() {
        // Returns the live selected panel; null only if there were no tabs.
        return (AbstractPreferencesPanel) this.tabs.getSelectedComponent();
    }

}
