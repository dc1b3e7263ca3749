/*
 * Cancels the new-site wizard. It re-enables the application frame's toolbar and menu items
 * through Util, removes the site-wizard help history and sends the help pane to its home page. It
 * then disposes the UI held by the frame's "newSite" action.
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.NewSiteAction;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.event.ActionEvent;

import org.w3c.dom.Element;

public class CancelNewSiteAction extends WizardStepAction {

	private XMLLayout context;

	public CancelNewSiteAction(XMLLayout context, Element element) {
		super(context, element);
	}

	public void actionPerformed(ActionEvent e) {

		Util.enableAllToolBarItems(ApplicationFrame.getInstance().getToolBar());
		Util.enableAllMenuItems(ApplicationFrame.getInstance().getJMenuBar());

		FinishAction.removeSiteWizardHelpHistory();
		ApplicationFrame.getInstance().getHelpPane().navigateHome(false);
		((NewSiteAction)ApplicationFrame.getInstance().getAction("newSite")).disposeUI();
	}

}
