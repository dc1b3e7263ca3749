package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

/** 
 * Selects all currently un-selected objects for moving.
 * For any selected object the selection mode will be
 * deactivated, for any other object it will be activated.
 */
public class SelectInverseAction extends AbstractPageAction {
	public SelectInverseAction(SiteBuilderWindow window, String name) {
		super(window, name);
	}

	public void actionPerformed(ActionEvent evt) {
		// Every element's selected state is flipped, so with nothing selected everything becomes
		// selected.
		getActivePage().invertSelection();
	}
}
