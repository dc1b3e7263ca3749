package com.yahoo.sitebuilder.dialogs;

import javax.swing.JPanel;

/**
 * A tab of the preferences dialog.
 */
public abstract class AbstractPreferencesPanel extends JPanel {
    /**
     * Stores the settings of the panel; called when the user confirms the dialog.
     */
    public abstract void apply();

    /**
     * Called when the dialog closes.
     */
    public void dispose() {
    }

    /**
     * Called when the panel's tab is selected (true) or left (false).
     */
    public void setActive(boolean active) {
    }
}
