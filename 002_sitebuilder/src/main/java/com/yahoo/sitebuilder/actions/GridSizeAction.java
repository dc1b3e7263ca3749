/*
 * Opens a dialog that edits the application frame's gridSize property through a reflective
 * property set, laid out from a markup string with one label and an integer field. While the
 * dialog is shown, undo listening on the active page, if there is one, is suspended and then
 * resumed in finally, even if the dialog throws.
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

public class GridSizeAction extends AbstractAction{
    /** Creates a new instance of GridSizeAction */
    public GridSizeAction(SiteBuilderWindow window, String action) {
        super(window, action);
    }

    public void actionPerformed(ActionEvent actionEvent){
        PropertySet propertySet =
            new ReflectivePropertySet(ApplicationFrame.getInstance(), new String[]{"gridSize"});
        Page page = ApplicationFrame.getInstance().getActivePage();
        if (page != null)
            page.stopUndoListening();
        try{
            // The field id uses the same name as the property listed in the ReflectivePropertySet
            // above.
            PropertySetDialog.show(Util.msg("grid.size.dialog.title"),propertySet,
                 "<table><row><cell><label labelFor='gridSize'>"+Util.msg("grid.size.dialog.grid.size")+"</label></cell>" +
                 "<cell><integerField id='gridSize'/></cell><cell weightx='1'/></row></table>");
        }finally{
            if (page != null)
                page.startUndoListening();
        }
    }
}
