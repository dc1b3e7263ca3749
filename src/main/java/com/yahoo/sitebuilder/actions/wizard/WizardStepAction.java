package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.wizards.WizardPanel;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.w3c.dom.Element;

/**
 * Action to move through the XML defined wizard stages.
 *  
 */
public class WizardStepAction extends AbstractAction {

    private XMLLayout context;

    private String nextStep;

    /**
     * Constructor
     * 
     * @param context
     *            The context to use
     * @param element
     *            The Element from the XML
     */
    public WizardStepAction(XMLLayout context, Element element) {
        this.context = context;
        // DOM getAttribute returns an empty string, not null, when the attribute is missing.
        this.nextStep = element.getAttribute("nextStep");
    }

    /**
     * Performs the action (showing the next step in the XML).
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // The base action advances with no checks. Subclasses validate before calling
        // showNextStep.
        showNextStep();
    }

    /**
     * @return The XMLContext
     */
    protected XMLLayout getXMLContext() {
        return context;
    }

    /**
     * @return The nextStep to take
     */
    protected String getNextStep() {
        return nextStep;
    }

    /**
     * Displays the next step in the current wizard
     */
    protected void showNextStep() {
        // The layout must register a WizardPanel under "wizard". A null nextStep leaves the
        // current panel shown.
        WizardPanel wizard = (WizardPanel) context.getComponent("wizard");
        if (nextStep != null) {
            wizard.showPanel(nextStep);
        }
    }
}
