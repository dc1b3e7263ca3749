/*
 * Opens a dialog that previews the template chosen in the wizard's template picker. The picker's
 * key selects the template, and the "pageType" value can override that choice. The dialog shows
 * the template's logical path as a title label above a preview panel, with a close button below
 * them.
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.templates.AbstractTemplate;
import com.yahoo.sitebuilder.templates.StaticTemplate;
import com.yahoo.sitebuilder.templates.Template;
import com.yahoo.sitebuilder.templates.TemplateFactory;
import com.yahoo.sitebuilder.templates.WizardTemplate;
import com.yahoo.sitebuilder.wizards.TemplatePreviewPanel;
import com.yahoo.sitebuilder.wizards.WizardXMLHandler;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * Action for Previewing a template
 *  
 */
public class PreviewTemplateAction extends WizardStepAction {
    /**
     * Constructor
     * 
     * @param context
     *            The XMLLayout to use
     * @param element
     *            The Element from the XML
     */
    public PreviewTemplateAction(XMLLayout context, Element element) {
        // The superclass keeps the layout context, which actionPerformed reads the picker and
        // pageType value from.
        super(context, element);
    }

    /**
     * Performs the action of previewing the template.
     * 
     * @see com.yahoo.sitebuilder.actions.wizard.WizardStepAction#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        XMLLayout context = getXMLContext();
        WizardXMLHandler.TemplatePicker picker = (WizardXMLHandler.TemplatePicker) context
                .getComponent("templateKey");
        String templateKey = picker.getSelectedTemplateKey();
        // With no selection, no dialog is built.
        if (templateKey == null || templateKey.equals("")) {
            return;
        }
        Template template = TemplateFactory.getTemplate(templateKey);
        // When pageType is a combo box, the template named by its value replaces the keyed one,
        // unless that named template is a WizardTemplate.
        if (context.getComponent("pageType") instanceof JComboBox) {
            Template temp = TemplateFactory.getTemplateByName(context
                    .getValues().get("pageType"));
            if (!(temp instanceof WizardTemplate))
                template = temp;
        }

        Window parent = Util.getActiveWindow();
        final ModalDialog dialog;
        // The dialog's owner is cast to Frame or Dialog, so the active window must be one of the
        // two.
        if (parent instanceof Frame) {
            dialog = new ModalDialog((Frame) parent, Util
                    .msg("preview.template"));
        } else {
            dialog = new ModalDialog((Dialog) parent, Util
                    .msg("preview.template"));
        }

        dialog.getContentPane().setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints innerConstraints = new GridBagConstraints();
        innerConstraints.fill = GridBagConstraints.HORIZONTAL;
        innerConstraints.weightx = 1;
        innerConstraints.gridwidth = GridBagConstraints.REMAINDER;
        innerConstraints.insets = new Insets(10, 10, 10, 10);
        // The cast requires an AbstractTemplate here.
        String templateName = ((AbstractTemplate) template).getLogicalPath();
        // A leading slash is dropped and each remaining slash becomes ": ", so "/business/shop" is
        // shown as "business: shop"; paths without a leading slash stay unchanged.
        if (templateName.startsWith("/")) {
            templateName = templateName.substring(1).replaceAll("/", ": ");
        }
        panel.add(new JLabel(templateName), innerConstraints);

        // The preview panel takes a StaticTemplate, so the chosen template must be one.
        TemplatePreviewPanel previewPanel = new TemplatePreviewPanel(
                (StaticTemplate) template);
        // The same constraints are reused, but the preview row alone gets vertical weight and
        // fills both ways, so it takes the extra height while the label row stays compact.
        innerConstraints.weighty = 1;
        innerConstraints.fill = GridBagConstraints.BOTH;
        panel.add(previewPanel, innerConstraints);
        panel.setBorder(BorderFactory.createTitledBorder(Util.msg("preview")));
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(10, 10, 10, 10);
        dialog.getContentPane().add(panel, c);
        JButton close = new JButton();
        LabelInfo.configureButton(close, Util.msg("close"));
        // Pressing Enter in the dialog triggers close.
        dialog.getRootPane().setDefaultButton(close);
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        // The button row keeps its preferred size and does not stretch with the dialog.
        c.fill = GridBagConstraints.NONE;
        c.weighty = 0;
        dialog.getContentPane().add(close, c);
        dialog.setVisible(true);
    }

}
