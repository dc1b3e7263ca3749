package com.yahoo.sitebuilder.messaging;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.actions.AbstractAction;

import java.awt.event.ActionEvent;

/**
 * Action that opens a new message page, making sure a site is opened first.
 */
public class NewMessageAction extends AbstractAction {

	public NewMessageAction(SiteBuilderWindow owner, String name) {
		super(owner, name);
	}
	
	public void actionPerformed(ActionEvent event) {
		ApplicationFrame appFrame = ApplicationFrame.getInstance();
		appFrame.ensureSiteOpened(appFrame, new Runnable() {
			public void run() {
				ApplicationFrame appFrame = ApplicationFrame.getInstance();
				appFrame.addPage( new MessagePage());
			}
		});
	}
}
