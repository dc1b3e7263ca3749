package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.wizards.WizardPanel;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.event.ActionEvent;

import org.w3c.dom.Element;

/**
 * Shows the previous step in a wizard panel.
 */
public class PrevStepAction extends WizardStepAction {

    /**
     * Constructor. See <code>WizardStepAction#WizardStepAction</code>.
     */
    public PrevStepAction(XMLLayout xmlContext, Element el) {
        super(xmlContext, el);
    }

    /**
     * Shows the previous step in the wizard panel. Note that the current step
     * doesn't perform any task by going back to the previous step.
     */
    public void actionPerformed(ActionEvent ev) {
        // The panel is looked up by the "wizard" id in the layout. Nothing on the current step is
        // validated or saved.
        WizardPanel wizard
            = (WizardPanel) getXMLContext().getComponent("wizard");
        wizard.showPreviousPanel();
    }
}
