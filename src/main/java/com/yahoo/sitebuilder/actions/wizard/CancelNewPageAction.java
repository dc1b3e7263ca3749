/*
 * Cancels the new-page wizard by closing the window that holds the template picker registered as
 * "templateKey".
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.wizards.WizardXMLHandler;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

public class CancelNewPageAction extends WizardStepAction {
	public CancelNewPageAction(XMLLayout context, Element element) {
		super(context, element);
	}

	public void actionPerformed(ActionEvent e) {
		XMLLayout context = getXMLContext();

		WizardXMLHandler.TemplatePicker picker = (WizardXMLHandler.TemplatePicker)context.getComponent("templateKey");
		Window window = SwingUtilities.getWindowAncestor(picker);

        System.err.println(window);
        // getWindowAncestor returns null when the picker is not inside a window, so disposal
        // happens only when a window was found.
        if (window != null) {
            window.dispose();
        }
	}
}
