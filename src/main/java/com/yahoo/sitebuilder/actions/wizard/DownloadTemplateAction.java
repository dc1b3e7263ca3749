/*
 * Starts a thread named "DownloadTemplates" in the application's thread group and returns at once,
 * so the caller doesn't wait for the download. That thread calls the content-package downloader
 * and passes it a callback. When the callback runs, it uses Util.invokeAndWait to refresh the
 * template picker held under "templateKey" in this step's layout.
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.DownloadContentPackagesAction;
import com.yahoo.sitebuilder.wizards.WizardXMLHandler;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.event.ActionEvent;

import org.w3c.dom.Element;

/**
 * Downloads the content packages in a background thread and then refreshes
 * the template picker.
 */
public class DownloadTemplateAction extends WizardStepAction {

    /**
     * Constructor. See <code>WizardStepAction#WizardStepAction</code>.
     */
    public DownloadTemplateAction(XMLLayout xmlContext, Element el) {
        super(xmlContext, el);
    }

    public void actionPerformed(ActionEvent ev) {
        new Thread(ApplicationFrame.THREAD_GROUP, "DownloadTemplates") {
                public void run() {
                    DownloadContentPackagesAction.downloadContentPackages
                        (new Runnable() {
                            public void run() {
                                Util.invokeAndWait(new Runnable() {
                                        public void run() {
                                            XMLLayout context
                                                = getXMLContext();
                                            // The component under "templateKey" must be a
                                            // TemplatePicker, or this cast throws
                                            // ClassCastException inside the callback.
                                            WizardXMLHandler.TemplatePicker picker
                                                = (WizardXMLHandler.TemplatePicker) context.getComponent("templateKey");
                                            picker.refresh();
                                        }
                                    });
                            }
                        });
                }
            }.start();
    }
}
