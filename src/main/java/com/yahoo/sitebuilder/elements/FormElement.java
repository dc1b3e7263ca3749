/*
 * Lets the user edit a page's form-submission settings. The element publishes no markup itself and
 * is limited to one per page. createGeneralTab builds a panel with two mutually exclusive modes.
 * The first is a default action with e-mail, confirmation page and error page. The second is a
 * custom action URL with GET or POST. The panel is filled from the page's current form properties.
 * Its tab's apply writes all five form properties back to the page as one undoable edit.
 * processAdd and processRemove base their result on which form elements the page holds.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.LinkChooser;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.xml.DefaultXMLHandler;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * <p>
 * This class represents information relating to users sending form data.  
 * It doesn't have an actual HTML equivalent on the page itself.  Instead, 
 * its settings control the form data published for its containing page.</p>
 */
public class FormElement extends Element {
    public FormElement() {
        setPageEffect(true);
        setOnePerPage(true);
    }

    public String getElementType() {
        return "Form";
    }

    public void initialInsert() {
    }

    protected PropertiesTab createGeneralTab() {
        JPanel root = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);

        // Each row ends with a REMAINDER component. Labels use RELATIVE, so they sit in the
        // next-to-last column while the chooser or field fills the rest of the row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        final JRadioButton selDefault =
            new JRadioButton(Util.msg("form.settings.dialog.default.url"));
        root.add(selDefault, c);

        c.gridwidth = 1;
        // The 50-pixel left inset indents the mode's sub-fields under their radio button.
        c.insets = new Insets(3, 50, 3, 3);
        c.gridwidth = GridBagConstraints.RELATIVE;
        final AdvancedLabel emailLabel =
            new AdvancedLabel(Util.msg("form.settings.dialog.email.label"));
        root.add(emailLabel, c);

        c.insets = new Insets(3, 3, 3, 3);

        c.weightx = 1;
        final LinkChooser.MailtoChooser email =
            new LinkChooser.MailtoChooser(null);
        email.setColumns(30);
        c.gridwidth = GridBagConstraints.REMAINDER;
        root.add(email, c);

        c.weightx = 0;
        c.insets = new Insets(3, 50, 3, 3);
        c.gridwidth = GridBagConstraints.RELATIVE;
        final AdvancedLabel confirmLabel =
            new AdvancedLabel(
                Util.msg("form.settings.dialog.confirmPage.label"));
        root.add(confirmLabel, c);

        c.insets = new Insets(3, 3, 3, 3);

        c.weightx = 1;
        // Fill stays HORIZONTAL for the rest of the root panel, so the error chooser, custom
        // button, URL field, method label and nested panel also stretch across their cells.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        final LinkChooser.PageChooser pageChooser =
            new LinkChooser.PageChooser();
        root.add(pageChooser, c);
        c.weightx = 0;
        c.insets = new Insets(3, 50, 3, 3);
        c.gridwidth = GridBagConstraints.RELATIVE;
        final AdvancedLabel errorLabel =
            new AdvancedLabel(Util.msg("form.settings.dialog.errorPage.label"));
        root.add(errorLabel, c);

        c.insets = new Insets(3, 3, 3, 3);

        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        final LinkChooser.PageChooser errorChooser =
            new LinkChooser.PageChooser();
        root.add(errorChooser, c);

        final JRadioButton selCustom =
            new JRadioButton(Util.msg("form.settings.dialog.custom.url"));
        root.add(selCustom, c);
        c.gridwidth = 1;

        // Grouping makes default and custom mutually exclusive, so selecting one deselects the
        // other and fires both change listeners below.
        ButtonGroup url = new ButtonGroup();
        url.add(selDefault);
        url.add(selCustom);

        c.insets = new Insets(3, 50, 3, 3);
        final AdvancedLabel urlLabel =
            new AdvancedLabel(Util.msg("form.settings.dialog.action.label"));
        c.gridwidth = GridBagConstraints.RELATIVE;
        root.add(urlLabel, c);

        c.insets = new Insets(3, 3, 3, 3);
        c.gridwidth = GridBagConstraints.REMAINDER;
        final JTextField customURL = new JTextField();
        root.add(customURL, c);
        c.gridwidth = 1;

        final JLabel methodLabel =
            new JLabel(Util.msg("form.settings.dialog.method.label"));
        c.insets = new Insets(3, 50, 3, 3);
        root.add(methodLabel, c);

        // The GET and POST buttons share a nested panel so that both fit in the single remaining
        // cell of the method row.
        JPanel panel = new JPanel(new GridBagLayout());
        c.insets = new Insets(3, 3, 3, 0);
        root.add(panel, c);

        // A fresh constraints object keeps root's insets, fill and weights from carrying over into
        // the nested panel.
        c = new GridBagConstraints();
        c.insets = new Insets(3, 0, 3, 3);

        final JRadioButton post = new JRadioButton();
        LabelInfo.configureButton(post, Util.msg("form.settings.dialog.post.label"));
        final JRadioButton get = new JRadioButton();
        LabelInfo.configureButton(get, Util.msg("form.settings.dialog.get.label"));
        c.anchor = GridBagConstraints.WEST;
        panel.add(post, c);
        // Giving the last button the extra width keeps both buttons packed to the left.
        c.weightx = 1;
        panel.add(get, c);

        ButtonGroup method = new ButtonGroup();
        method.add(get);
        method.add(post);

        // Custom mode greys out the default-mode fields (e-mail, confirmation page, error page).
        // The default listener below does the reverse for the custom URL and method fields, so
        // only the chosen mode's fields are editable.
        selCustom.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (selCustom.isSelected()) {
                    emailLabel.setEnabled(false);
                    email.setEnabled(false);
                    confirmLabel.setEnabled(false);
                    pageChooser.setEnabled(false);
                    errorLabel.setEnabled(false);
                    errorChooser.setEnabled(false);
                } else {
                    emailLabel.setEnabled(true);
                    email.setEnabled(true);
                    confirmLabel.setEnabled(true);
                    pageChooser.setEnabled(true);
                    errorLabel.setEnabled(true);
                    errorChooser.setEnabled(true);
                }
            }
        });

        selDefault.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (selDefault.isSelected()) {
                    customURL.setEnabled(false);
                    methodLabel.setEnabled(false);
                    get.setEnabled(false);
                    post.setEnabled(false);
                    urlLabel.setEnabled(false);
                    selCustom.setSelected(false);
                } else {
                    customURL.setEnabled(true);
                    methodLabel.setEnabled(true);
                    get.setEnabled(true);
                    post.setEnabled(true);
                    urlLabel.setEnabled(true);
                    selCustom.setSelected(true);
                }
            }
        });

        // initialize from page
        final Page page = getPage();
        // The page counts as default mode only when its action equals the localized default form
        // URL; any other action is shown as a custom URL. Selecting a button here fires the
        // listeners above, which set the enabled states to match.
        if (page.getFormAction().equals(Util.msg("default.form.url"))) {
            selDefault.setSelected(true);
            email.setSelectedHREF(page.getFormEmail());
            // Confirmation and error pages are optional, and a null page leaves its chooser empty.
            if (page.getFormConfirmPage() != null) {
                pageChooser.setSelectedHREF(page.getFormConfirmPage().getHREF());
            }
            if (page.getFormErrorPage() != null) {
                errorChooser.setSelectedHREF(page.getFormErrorPage().getHREF());
            }
        } else {
            selCustom.setSelected(true);
            customURL.setText(page.getFormAction());
        }

        // Any method value other than the localized GET string selects POST.
        if (page.getFormMethod().equals(Util.msg("form.method.get"))) {
            get.setSelected(true);
        } else {
            post.setSelected(true);
        }

        return new PropertiesTab(Util.msg("form.settings.dialog.title"), root) {
            public boolean apply() {
                // Snapshot of the five page properties taken before writing, so the recorded edit
                // can restore them.
                PropertySet oldValues = new ReflectivePropertySet(page,
                    new String[] {"formAction", "formMethod", "formEmail",
                            "formConfirmPage", "formErrorPage"});

                Map newValues = new TreeMap();
                // Default mode forces the method to POST and stores empty strings rather than null
                // for unset values. For example, with no confirmation page chosen, a null path
                // becomes formConfirmPage "".
                if (selDefault.isSelected()) {
                    newValues.put("formAction", Util.msg("default.form.url"));
                    newValues.put("formMethod", Util.msg("form.method.post"));
                    newValues.put("formEmail", email.getSelectedHREF() != null
                        ? email.getSelectedHREF().getLinkString(null) : "");
                    String confirm = DefaultXMLHandler
                        .getPathFromFileChooser(pageChooser, "/");
                    newValues.put("formConfirmPage", confirm == null ? ""
                        : confirm);
                    String error = DefaultXMLHandler
                        .getPathFromFileChooser(errorChooser, "/");
                    newValues.put("formErrorPage", error == null ? ""
                        : error);
                } else {
                    // custom
                    newValues.put("formAction", customURL.getText());

                    // Custom mode keeps the user's URL text as entered and takes the method from
                    // the selected radio button.
                    if (get.isSelected()) {
                        newValues.put("formMethod", Util.msg("form.method.get"));
                    } else {
                        newValues.put("formMethod", Util.msg("form.method.post"));
                    }

                    // empty values for the fields used by default form action
                    newValues.put("formEmail", "");
                    newValues.put("formConfirmPage", "");
                    newValues.put("formErrorPage", "");
                }

                // an edit is recorded even if nothing changed
                page.getUndoManager().addEdit(Util.applyUndoableProperties(newValues, oldValues));
                // Returns true on every path once the edit is applied.
                return true;
            }
        };
    }

    public void setDataFrom(Element src) {
        super.setDataFrom(src);
        FormElement formSrc = (FormElement) src;
    }

    /**
     * Returns true only if the superclass accepts the add and the page then holds at least one
     * element whose isFormElement is true; otherwise it returns false.
     */
    public boolean processAdd(Page page) {
        if (super.processAdd(page)) {
            Element[] elements = page.getElements();
            for (int i = 0; i < elements.length; ++i) {
                if (elements[i].isFormElement()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public boolean processRemove(Page page) {
        if (super.processRemove(page)) {
            Element[] elements = page.getElements();
            // Store product and store elements are skipped here. The method returns true when the
            // only form elements left are store ones, and false when any other form element
            // remains.
            for (int i = 0; i < elements.length; ++i) {
                // check for other form elements excluding store elements
                if (elements[i].isFormElement() && 
                    !(elements[i] instanceof StoreProductElement) &&
                    !(elements[i] instanceof StoreElement)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public void publish(PublishContext context, PrintWriter out) {
        // Nothing to do here
    }
    
    protected String getPopupMenuKey() {
        return "menu.context.form.actions";
    }
    
    public String toString() {
        return getClass().getName() + "[]";
    }
}
