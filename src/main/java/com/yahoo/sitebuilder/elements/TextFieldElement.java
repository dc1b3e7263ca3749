/*
 * Shows a non-focusable, fixed-height JTextField as a form element and publishes it as an HTML
 * input whose size attribute is the column count derived from the element's width. Resizing snaps
 * the width to whole columns, and setColumnCount converts a count back to pixels with the same
 * constants. Setting the name also sets the element's label. The general tab edits the name and
 * text as one undoable edit.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.PrintWriter;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A text field.
 *
 */
public class TextFieldElement extends Element
{
    /**
     * 7 pixels per column, 13 extra pixels not counted as columns, and a fixed height of 22.
     */
    private static final int COLUMN_WIDTH = 7, X_INSETS = 13,
    HEIGHT = 22;

    private JTextField field = new JTextField();


    public TextFieldElement() {
        super(0,0);
        setOverlappable(false);
        JPanel glassPane = new JPanel();
        glassPane.setOpaque(false);
        setGlassPane(glassPane);

        field.setFocusable(false);
        field.setMinimumSize(new Dimension(20, HEIGHT));
        // The default width of 118 gives (118-13)/7 = 15 columns.
        resizeFromCenter(118, HEIGHT);
        add(field);
        // Only the width can be changed by the user; the height stays at HEIGHT.
        setHeightSizable(false);
        Util.removeDropTargets(this);
        setFormElement(true);
    }

    /**
     * @see javax.swing.JComponent#updateUI()
     */
    public void updateUI() {
        super.updateUI();
        Util.removeDropTargets(this);
    }

    /**
     * @see com.yahoo.sitebuilder.elements.Element#getElementType()
     */
    public String getElementType() {
        return "TextField";
    }

    /**
     * @see com.yahoo.sitebuilder.elements.Element#computeActualBounds(int, int, int, int, int)
     */
    protected Rectangle computeActualBounds(int handle, int x, int y, int width, int height) {
        Rectangle proposed = super.computeActualBounds(handle, x, y, width, height);
        Insets insets = getInsets();
        // Trims the width to whole columns, e.g. 120 with zero insets gives 107 % 7 = 2, so 118;
        // for handle 8, x shifts by the same amount.
        int difference = ((proposed.width - insets.left - insets.right) - X_INSETS) % COLUMN_WIDTH;
        proposed.width -= difference;
        if (handle == 8)
            proposed.x += difference;

        return proposed;
    }

    /**
     * Return the text.
     * @return text
     */
    public String getText() {
        return field.getText();
    }

    /**
     * Set the text.
     * @param text text
     */
    public void setText(String text) {
        field.setText(text);
        // Moves the caret to 0 so the start of the text is what shows in the narrow field.
        field.setCaretPosition(0);
    }

    /**
     * Return the number of columns to display.
     * @return column count
     */
    public int getColumnCount() {
        // Integer division drops any partial column.
        return (getElementBounds().width - X_INSETS) / COLUMN_WIDTH;
    }

    /**
     * Set the number of columns to display.
     * @param count column count
     */
    public void setColumnCount(int count) {
        Insets insets = getInsets();
        // 15 columns with zero insets gives 15*7 + 13 = 118 pixels; the height is kept.
        setSize(count * COLUMN_WIDTH + X_INSETS + insets.left + insets.right, getHeight());
    }

    /**
     * Keeps the element's label equal to its name.
     */
    public void setName(String name) {
        super.setName(name);
        setLabel(name);
    }

    protected Element.PropertiesTab createGeneralTab() {
        // name is required in the layout, so apply fails and the tab is shown while it is empty.
        PropertySet ps = new ReflectivePropertySet(this, new String[] { "name", "text" });
        XMLLayout layout = XMLLayout.parse(
                "<table><row><cell><label labelFor='name'>" +
                Util.msg("text.field.name") + "</label></cell>" +
                "<cell><textField id='name' required='yes'/></cell></row>" +
                "<row><cell><label labelFor='text'>" +
                Util.msg("text.field.text") + "</label></cell>" +
                "<cell><textField id='text'/></cell></row></table>", ps);

        return new Element.PropertiesTab(Util.msg("general.tab.name"), layout) {
            public boolean apply() {
                if (!layout.isValid()) {
                    showTab();
                    return false;
                }
                TextFieldElement.this.getPage().getUndoManager().addEdit(Util.applyUndoableProperties(layout.getValues(), ps));
                return true;
            }
        };

    }


    public void setDataFrom(Element base) {
        super.setDataFrom(base);
        // base must be a TextFieldElement, or the cast throws.
        setText(((TextFieldElement) base).getText());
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

        // No type attribute is written, so HTML treats the input as a text field; the name and
        // value are HTML-encoded, and size is the current column count.
        out.print("<input name=\"" + Util.htmlEncode(getName()) + "\" value=\"" + Util.htmlEncode(getText()) +
                  "\" size=\"" + getColumnCount() + "\"");
        if(getHtmlInside() != null && getHtmlInside().length() > 0) {
            out.print(' ');
            // The htmlInside text is added inside the tag with angle brackets escaped.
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
