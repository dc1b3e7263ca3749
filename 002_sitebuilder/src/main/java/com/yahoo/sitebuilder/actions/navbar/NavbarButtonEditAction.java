/*
 * Switches the first selected element of the active navbar page into edit mode when it is a navbar
 * button, and does nothing for any other element.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.actions.AbstractSingleElementAction;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.NavbarButton;

import java.awt.event.ActionEvent;

public class NavbarButtonEditAction extends AbstractSingleElementAction {
	int xShift, yShift;
	
	public NavbarButtonEditAction(SiteBuilderWindow window, String id) {
		super(window, id);
	}
	
	public void actionPerformed(ActionEvent e) {
		NavbarPage page = (NavbarPage)((SiteBuilderPageWindow)window).getActivePage();
		// Only index 0 is read, which assumes at least one element is selected; an empty array
		// would throw.
		Element[] selected = page.getSelectedElements();
		if(selected[0] instanceof NavbarButton) {
			NavbarButton element = (NavbarButton)selected[0];
			element.setEditMode(true);
		}
	}
}
