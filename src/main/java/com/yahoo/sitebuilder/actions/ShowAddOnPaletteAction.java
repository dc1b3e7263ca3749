/*
 * Opens the add-on dialog; neither the active page nor the event plays any part.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.dialogs.AddOnDialog;

import java.awt.event.ActionEvent;

public class ShowAddOnPaletteAction extends AbstractPageAction {
	public ShowAddOnPaletteAction(SiteBuilderWindow window, String name) {
		super(window, name);
	}

	public void actionPerformed(ActionEvent evt) {
		AddOnDialog.showDialog();
	}
}
