/*
 * Opens a dialog that edits the ApplicationFrame's gridSize property through a
 * ReflectivePropertySet, with a spinner limited to 4 to 200.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;

import java.awt.event.ActionEvent;

public class GridSizeAction extends AbstractAction {
    public GridSizeAction(SiteBuilderWindow sbw, String key) {
        super(sbw, key);
    }

    public void actionPerformed(ActionEvent e) {
        PropertySet set = new ReflectivePropertySet(
                ApplicationFrame.getInstance(),
                new String[] {"gridSize"});

        Page page = ApplicationFrame.getInstance().getActivePage();
        // Undo listening on the active page is paused while the dialog is open. With no active
        // page the dialog still opens, and nothing is paused or resumed.
        if (page != null) {
            page.stopUndoListening();
        }
        try {
            PropertySetDialog.show(Util.msg("grid.size.dialog.title"), set,
                    "<table>" +
                    "<row><cell><label labelFor='gridSize'>" + Util.msg("grid.size.dialog.grid.size") + "</label></cell>" +
                    "<cell><spinner id='gridSize' min=\"4\" max=\"200\"/></cell><cell weightx='1'/></row>" +
                    "</table>");
        } finally {
            // The finally block resumes undo listening even if the dialog throws.
            if (page != null) {
                page.startUndoListening();
            }
        }
    }
}
