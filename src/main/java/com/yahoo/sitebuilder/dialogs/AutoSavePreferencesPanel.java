package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AutoSavePagesAction;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Class implementing the auto save preference panel
 */
public class AutoSavePreferencesPanel extends AbstractPreferencesPanel {

    JCheckBox enable;

    JSpinner interval;

    AdvancedLabel intervalLabel;

    JLabel minutesLabel;

    /**
     * Build the auto save preference panel
     * 
     */
    public AutoSavePreferencesPanel() {
        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();

        // add check box
        enable = new JCheckBox();
        // The stored setting decides the starting state. The listener below only reacts to later
        // changes.
        enable.setSelected(Preferences.getBoolean(Preferences.KEY_AUTOSAVE_ENABLED));
        LabelInfo.configureButton(enable, Util.msg("preferences.autoSave.enable.label"));
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(9, 9, 3, 3);
        enable.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                intervalSetEnabled(enable.isSelected());
            }
        });
        add(enable, c);

        // add label
        intervalLabel = new AdvancedLabel(Util.msg("preferences.autoSave.interval.label"));
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 1;
        // The larger left inset indents the interval row under the check box.
        c.insets = new Insets(3, 13, 3, 3);
        add(intervalLabel, c);

        // add spinner with correct value
        interval = new JSpinner(
                                new SpinnerNumberModel(
                                                       Preferences
                                                           .getInt(Preferences.KEY_AUTOSAVE_INTERVAL), 1, 300, 1));
        c.insets = new Insets(3, 3, 3, 3);
        add(interval, c);
        intervalLabel.setLabelFor(interval);

        minutesLabel = new JLabel(Util.msg("preferences.autoSave.time.unit.label"));
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.insets = new Insets(0, 3, 3, 3);
        add(minutesLabel, c);

        // make sure components are enabled correctly
        intervalSetEnabled(enable.isSelected());

        // add empty component to fill the panel space
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weighty = 1;

        // The glue takes all extra vertical space, which keeps the rows at the top of the panel.
        Component dummy = Box.createGlue();
        add(dummy, c);
    }

    /**
     * Set the correct enabled state of the interval selection components
     * 
     * @param enable
     *            whether components should be enabled
     */
    private void intervalSetEnabled(boolean enable) {
        if (enable) {
            intervalLabel.setEnabled(true);
            interval.setEnabled(true);
            minutesLabel.setEnabled(true);
        } else {
            intervalLabel.setEnabled(false);
            interval.setEnabled(false);
            minutesLabel.setEnabled(false);
        }
    }

    /**
     * Apply changes on the panel
     * 
     */
    public void apply() {
        // save settings in the preferences
        Integer selectedInterval = (Integer)interval.getValue();
        // The interval is saved even when auto save is turned off, so the value stays stored for
        // later.
        Preferences.setInt(Preferences.KEY_AUTOSAVE_INTERVAL, selectedInterval);
        Preferences.setBoolean(Preferences.KEY_AUTOSAVE_ENABLED, enable.isSelected());
        // the Tools menu item shows the same state
        ((AutoSavePagesAction) Util.getAction(ApplicationFrame.getInstance(), "autoSavePages")).setState(enable.isSelected());

        // switch auto save on or off
        if (enable.isSelected())
            AutoSavePagesAction.enableAutoSave();
        else
            AutoSavePagesAction.disableAutoSave();
    }

}
