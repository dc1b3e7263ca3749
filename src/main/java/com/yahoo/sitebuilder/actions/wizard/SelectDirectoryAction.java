package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Action for handling the new Site Wizard Directory selection
 *  
 */
public class SelectDirectoryAction extends WizardStepAction {
    /**
     * Constructor
     * 
     * @param context
     *            The XMLLayout to use
     * @param element
     *            The Element from the XML.
     */
    public SelectDirectoryAction(XMLLayout context, Element element) {
        super(context, element);
    }

    /**
     * Performs this action, determining if the directory is valid, and
     * advancing to the next wizard step if it is.
     * 
     * @see com.yahoo.sitebuilder.actions.wizard.WizardStepAction#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        XMLLayout context = getXMLContext();
        Map values = (Map) context.getValues();
        // The check reports problems using the messages below, and the wizard only advances when
        // it passes.
        boolean isValid = CreateSiteAction.isDirectoryValid(values,
                getMessageMap());
        if (!isValid) {
            return;
        }

        showNextStep();
    }

    /**
     * Builds a new map on each call, from the problem keys given to
     * CreateSiteAction.isDirectoryValid to their localized messages.
     */
    private Map<String, String> getMessageMap() {
        Map<String, String> result = new HashMap<String, String>();
        result.put("empty.site.name", Util.msg("newSite.empty.site.name"));
        result.put("empty.site.directory", Util
                .msg("newSite.empty.site.directory"));
        result.put("directory.not.exists", Util
                .msg("newSite.site.directory.not.exists"));
        result.put("directory.not.dir", Util
                .msg("newSite.site.directory.not.dir"));
        result.put("directory.not.empty", Util
                .msg("newSite.directory.not.empty"));
        result.put("sitebuilder.subdirectory", Util
                .msg("newSite.directory.sitebuilder.directory"));
        result.put("mkdir.error.generic", Util.msg("mkdir.error.generic"));
        return result;
    }
}
