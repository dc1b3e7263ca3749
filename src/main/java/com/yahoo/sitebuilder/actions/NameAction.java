/*
 * Opens a property dialog titled "Change Name" on the property set of the single selected element.
 * The layout is an XML table holding one labelled text field with the id name.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.elements.Element;

import java.awt.event.ActionEvent;

public class NameAction extends AbstractSingleElementAction {
    public NameAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    public void actionPerformed(ActionEvent evt) {
        Element elem = getSelectedElement();

        PropertySetDialog.show("Change Name", elem.getElementPropertySet(),
                               "<table><row><cell><label labelFor='name'>_N_ame:</label></cell><cell><textField id='name'/></cell></row></table>");
    }
}
