/*
 * Shows a Swing button in the editor and publishes an HTML submit input. The label drives both the
 * on-screen button text and the published value, and every label change recomputes margins and
 * resizes the element around its center. The general properties tab edits the label through a
 * reflective property set and applies changes as one undoable edit.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Font;
import java.awt.Insets;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A submit button.
 *
 */
public class SubmitButtonElement extends Element
{
    public static final Font FONT = new Font("Arial", Font.PLAIN, 15);

    /**
     * Reports itself as the default button, so it is drawn with the default-button look.
     */
    private JButton button = new JButton() {
        public boolean isDefaultButton() {
            return true;
        }
    };


    public SubmitButtonElement() {
        super(0,0);
        setOverlappable(false);
        JPanel glassPane = new JPanel();
        glassPane.setOpaque(false);
        setGlassPane(glassPane);

        button.setFont(FONT);
        setLabel(Util.msg("submit.button.label.default"));
        // The initial size follows the button's preferred size once the label is set; the sizable
        // flags below are then turned off.
        resizeFromCenter(button.getPreferredSize().width, button.getPreferredSize().height);
        button.setFocusable(false);
        add(button);
        setWidthSizable(false);
        setHeightSizable(false);
        setFormElement(true);
    }

    /**
     * @see com.yahoo.sitebuilder.elements.Element#getElementType()
     */
    public String getElementType() {
        return "SubmitButton";
    }

    /**
     * Return the label for displaying on the button.
     * @return the label
     */
    public String getLabel() {
        return button.getText();
    }

    /**
     * Set the label for displaying on the button.
     * @param label the label
     */
    public void setLabel(String label) {
        button.setText(label);
        // Horizontal margins grow with label length, e.g. a 10-character label gets 10 + 15 = 25
        // pixels on each side; label must be non-null, since its length is read.
        button.setMargin(new Insets(3, 10 + (int)(label.length() * 1.5), 3, 10 + (int)(label.length() * 1.5)));
        resizeFromCenter(button.getPreferredSize());
    }


    protected Element.PropertiesTab createGeneralTab() {
        PropertySet ps = new ReflectivePropertySet(this, new String[] { "label" });
        XMLLayout layout = XMLLayout.parse(
                "<table><row><cell><label labelFor='label'>" +
                Util.msg("submit.button.label") + "</label></cell>" +
                "<cell><textField id='label' required='yes'/></cell></row></table>", ps);

        return new Element.PropertiesTab(Util.msg("general.tab.name"), layout) {
            // If the layout is invalid, for example because the required label is empty, the tab
            // is brought forward and apply fails; otherwise all values are applied as one undoable
            // edit on the page's undo manager.
            public boolean apply() {
                if (!layout.isValid()) {
                    showTab();
                    return false;
                }
                SubmitButtonElement.this.getPage().getUndoManager().addEdit(Util.applyUndoableProperties(layout.getValues(), ps));
                return true;
            }
        };
    }

    public void setDataFrom(Element base) {
        super.setDataFrom(base);
        // base must be a SubmitButtonElement, or the cast throws.
        setLabel(((SubmitButtonElement) base).getLabel());
    }

    public void publish(PublishContext context, PrintWriter out) {
        if (getHtmlBefore() != null && getHtmlBefore().length() > 0) {
            out.print("<!--$begin htmlBefore$-->");
            out.print(getHtmlBefore());
            out.print("<!--$end htmlBefore$-->");
        }
        if (getHtmlInside() != null && getHtmlInside().length() > 0) {
            out.print("<!--$htmlInside ");
            out.print(getHtmlInside());
            out.print("$-->");
        }

        out.print("<input ");
        // The name attribute is optional here; the name and label are HTML-encoded.
        if (getName() != null)
            out.print("name=\"" + Util.htmlEncode(getName()) + "\" ");
        out.print("type=\"submit\" value=\"" + Util.htmlEncode(getLabel()) + "\"");
        if(getHtmlInside() != null && getHtmlInside().length() > 0) {
            out.print(' ');
            // The htmlInside text is placed inside the tag with angle brackets escaped, after its
            // raw copy in the marker comment.
            out.print(Util.changestr("<", Util.changestr(">", getHtmlInside(), "&gt;"), "&lt;"));
        }
        out.print(">");

        if (getHtmlAfter() != null && getHtmlAfter().length() > 0) {
            out.print("<!--$begin htmlAfter$-->");
            out.print(getHtmlAfter());
            out.print("<!--$end htmlAfter$-->");
        }
    }

}
