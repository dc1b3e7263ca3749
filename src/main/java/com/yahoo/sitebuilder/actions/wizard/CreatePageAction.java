/*
 * Completes the new-page wizard from the layout's "page" and "pageType" values. A non-blank page
 * with no chosen type shows a warning and leaves the picker open. Otherwise the picker's window
 * closes, and the chosen category and template are saved to Preferences. The page is then created
 * from a TemplateFactory template.
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.templates.Template;
import com.yahoo.sitebuilder.templates.TemplateFactory;
import com.yahoo.sitebuilder.wizards.WizardXMLHandler;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

public class CreatePageAction extends WizardStepAction {
	public CreatePageAction(XMLLayout context, Element element) {
		super(context, element);
	}

	public void actionPerformed(ActionEvent e) {
		XMLLayout context = getXMLContext();
		WizardXMLHandler.TemplatePicker picker = (WizardXMLHandler.TemplatePicker)context.getComponent("templateKey");
		Map values = context.getValues();

		// The picker's window is closed before the template is created; without a chosen page
		// type it stays open with a warning.
		Window window = SwingUtilities.getWindowAncestor(picker);
		// For example, page "custom" with pageType "" warns and returns. A null pageType is not
		// equal to "" and passes, and page "blank" skips the check.
		if (!"blank".equals(values.get("page")) && "".equals(values.get("pageType"))) {
			JOptionPane.showMessageDialog(window, Util.msg("template.chooser.dialog.please.choose.warning"),
				Util.msg("template.chooser.dialog.title"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		if(window != null) {
			window.dispose();
		}

		Preferences.set(Preferences.KEY_TEMPLATE_CATEGORY, picker.getSelectedTemplateCategory());
		// A null selection is stored as an empty string.
		Preferences.set(Preferences.KEY_TEMPLATE, picker.getSelectedTemplate() == null ? "" : picker.getSelectedTemplate().toString());

		// "page" must be non-null here, since equals is called on it directly. A blank page uses
		// the "blank" template; any other page looks its template up by the pageType name.
		Template template = ((String)values.get("page")).equals("blank") ? TemplateFactory.getTemplate("blank") : TemplateFactory.getTemplateByName((String)values.get("pageType"));
		template.create();
	}
}
