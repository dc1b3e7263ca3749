/*
 * Opens the preferences dialog with the action's window, cast to a Frame, as its owner, so the
 * window must be a Frame.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.dialogs.PreferencesDialog;

import java.awt.Frame;
import java.awt.event.ActionEvent;

public class PreferencesAction extends AbstractAction
{
        public PreferencesAction(SiteBuilderWindow window, String key)
        {
                super(window, key);
        }

        public void actionPerformed(ActionEvent e)
        {
                PreferencesDialog.show((Frame)window);
        }
}
