package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

public class ModifyAction extends AbstractSingleElementAction {
    public ModifyAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    /**
     * Uses only the first selected element; an empty selection would throw.
     */
    public void actionPerformed(ActionEvent e) {
        // There should always be only one selected element when this is called.
        getActivePage().getSelectedElements()[0].showPropertiesDialog();
    }
}
