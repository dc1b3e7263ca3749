/*
 * Places a form reset button on a page. A JButton shows the label, and changing the label
 * recomputes the button's margins and re-sizes the element around its centre. The element's size
 * follows only the label, never user resizing. The general properties tab edits the label as one
 * undoable edit. publish writes an HTML reset input, with optional HTML before, inside and after
 * it.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Insets;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ResetButtonElement extends Element
{
    /** The displayed reset button */
    private JButton button;

    /**
     * Create a reset button widget.
     */
    public ResetButtonElement()
    {
        // Starts at zero size, and the constructor then resizes the element to the button's
        // preferred size.
        super(0,0);
        button = new JButton() {
            // Reports itself as the default button whatever the root pane's setting is.
            public boolean isDefaultButton() {
                return true;
            }
        };
        setOverlappable(false);
        JPanel glassPane = new JPanel();
        glassPane.setOpaque(false);
        setGlassPane(glassPane);
        // setLabel runs before the shared font is applied. The resize after the font change is
        // needed because the preferred size depends on the font.
        setLabel(Util.msg("reset.button.label.default"));
        button.setFont(SubmitButtonElement.FONT);
        resizeFromCenter(button.getPreferredSize().width, button.getPreferredSize().height);
        button.setFocusable(false);
        add(button);
        // Width and height are fixed, so the size can change only through setLabel.
        setWidthSizable(false);
        setHeightSizable(false);
        setFormElement(true);
    }

    /**
     * Get the type of this element.
     * @return the element type as a string
     */
    public String getElementType()
    {
        return "ResetButton";
    }

    /**
     * Get the button's label.
     * @return the label text
     */
    public String getLabel()
    {
        return button.getText();
    }

    /**
     * Set the button's label.
     * @param text the label text
     */
    public void setLabel(String text)
    {
        button.setText(text);
        // The side margins grow with the label length. A 10-character label gives 10 plus 15,
        // which is 25 pixels on the left and the right.
        button.setMargin(new Insets(3, 10+(int)(text.length()*1.5), 3, 10+(int)(text.length()*1.5)));
        resizeFromCenter(button.getPreferredSize());
    }

    /**
     * {@inheritDoc}
     */
    protected PropertiesTab createGeneralTab()
    {
        final PropertySet properties = new ReflectivePropertySet(this, new String[] {"label",});
        final XMLLayout layout = XMLLayout.parse(
                "<table>"+
                "<row>"+
                "<cell><label labelFor='label'>" + Util.msg("reset.button.label") + "</label></cell>"+
                "<cell><textField id='label' required='yes'/></cell>"+
                "</row>"+
                "</table>"
                , properties);
        return new PropertiesTab(Util.msg("general.tab.name"), layout) {
            public boolean apply()
            {
                // An invalid layout keeps this tab in front and returns false, so nothing is
                // applied.
                if (!layout.isValid()) {
                    showTab();
                    return false;
                }
                // All changed values are applied together and registered as a single edit with the
                // page's undo manager.
                ResetButtonElement.this.getPage().getUndoManager().addEdit(Util.applyUndoableProperties(layout.getValues(), properties));
                return true;
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    public void setDataFrom(Element element)
    {
        super.setDataFrom(element);
        // The source must be a ResetButtonElement, or the cast throws ClassCastException.
        setLabel(((ResetButtonElement)element).getLabel());
    }

    public void publish(PublishContext context, PrintWriter out)
    {
        // Null or empty HTML fragments are skipped entirely, and no markers are written for them.
        if (getHtmlBefore() != null && getHtmlBefore().length() > 0) {
            out.print("<!--$begin htmlBefore$-->");
            out.print(getHtmlBefore());
            out.print("<!--$end htmlBefore$-->");
        }
        if (getHtmlInside() != null && getHtmlInside().length() > 0) {
            // The inside HTML is written twice: raw inside a marker comment, and again as
            // attributes of the tag further down.
            out.print("<!--$htmlInside ");
            out.print(getHtmlInside());
            out.print("$-->");
        }
        out.print("<input ");
        // The name attribute is omitted only when the name is null. An empty name is still
        // written.
        if (getName() != null) {
            out.print("name=\""+Util.htmlEncode(getName())+"\" ");
        }
        out.print("type=\"reset\" " +
                "value=\"" + Util.htmlEncode(getLabel()) + "\"");
        if (getHtmlInside() != null && getHtmlInside().length() > 0) {
        	out.print(' ');
        	// Angle brackets in the inside HTML are replaced with &lt; and &gt; so that they
        	// cannot end the input tag early.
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
