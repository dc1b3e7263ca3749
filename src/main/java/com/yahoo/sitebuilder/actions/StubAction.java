/*
 * Shows a fixed information dialog titled "Stub Action" over the active window each time it runs,
 * and changes nothing on the page.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class StubAction extends AbstractAction {

    public StubAction(SiteBuilderWindow sb, String key) {
        super(sb, key);
    }

    public void actionPerformed(ActionEvent evt) {
        JOptionPane.showMessageDialog(
            Util.getActiveWindow(),
            "Vohaul is looking for you Roger.", "Stub Action",
            JOptionPane.INFORMATION_MESSAGE
        );
    }
}
