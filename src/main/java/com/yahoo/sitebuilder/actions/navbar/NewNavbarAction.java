/*
 * Adds a new NavbarPage, built with its no-argument constructor, to the navbar frame.
 */
package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.actions.AbstractSiteAction;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.awt.event.ActionEvent;

public class NewNavbarAction extends AbstractSiteAction {
	public NewNavbarAction(SiteBuilderWindow window, String id) {
		super(window, id);
	}

	public void actionPerformed(ActionEvent e) {
		ApplicationFrame.getInstance().getActiveSite();
		NavbarFrame.getInstance().addNavbar(new NavbarPage());
	}
}
