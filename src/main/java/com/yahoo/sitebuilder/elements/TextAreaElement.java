/*
 * Shows a non-focusable, word-wrapping JTextArea in a scroll pane as a form element, and publishes
 * it as an HTML textarea. Resizing snaps the size to whole rows and columns in
 * computeActualBounds. The column and row counts are derived from the current bounds and written
 * to the published cols and rows attributes, and the setters convert counts back into a pixel size
 * with the same constants. The general tab edits the name and the text as one undoable edit.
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

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A text area.
 *
 */
public class TextAreaElement extends Element
{
    /**
     * Pixels per row and per column, plus the fixed extra pixels around the text grid that are not
     * counted as rows or columns.
     */
    private static final int ROW_HEIGHT = 16, COLUMN_WIDTH = 8,
            Y_INSETS = 6, X_INSETS = 22;

    private JTextArea textArea = new JTextArea();
    private JScrollPane scrollPane = new JScrollPane(textArea);


    public TextAreaElement() {
        super(0,0);
        setOverlappable(false);
        JPanel glassPane = new JPanel();
        glassPane.setOpaque(false);
        setGlassPane(glassPane);

        scrollPane.setMinimumSize(new Dimension(30, 22));
        // The default size of 222 by 70 gives 25 columns and 4 rows by the count formulas below.
        resizeFromCenter(222, 70);
        textArea.setFocusable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        // The vertical bar is always shown, and the replacement model returns 0 as its value, so
        // the thumb stays at the top whatever is set.
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        BoundedRangeModel curModel = scrollPane.getVerticalScrollBar().getModel();
        scrollPane.getVerticalScrollBar().setModel(
                new DefaultBoundedRangeModel(0,
                        curModel.getExtent(),
                        curModel.getMinimum(),
                        curModel.getMaximum()) {
                    public int getValue() {
                        // The scroll bar is a fluff addition for us, we want it to appear
                        // as if it is fully scrolled up at all times.
                        return 0;
                    }
        });

        add(scrollPane);
        // Drop targets are removed here and again after every UI reinstall in updateUI, so the
        // removal survives look-and-feel changes.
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
        return "TextArea";
    }

    /**
     * @see com.yahoo.sitebuilder.elements.Element#computeActualBounds(int, int, int, int, int)
     */
    protected Rectangle computeActualBounds(int handle, int x, int y, int width, int height) {
        // Trims the proposed width so that the width minus insets and X_INSETS is a whole number
        // of columns, e.g. 233 with zero insets gives 211 % 8 = 3, so 230; when the remainder is
        // negative, as with width 10, (10-22) % 8 = -4 and the width grows to 14. For handles 1, 8
        // and 7, x shifts by the same amount, and for handles 1, 2 and 3, y shifts by the row
        // remainder.
        Rectangle proposed = super.computeActualBounds(handle, x, y, width, height);
        Insets insets = getInsets();
        int differenceWidth = ((proposed.width - insets.left - insets.right) - X_INSETS) % COLUMN_WIDTH;
        proposed.width -= differenceWidth;
        if (handle == 1 || handle == 8 || handle == 7)
            proposed.x += differenceWidth;

        int differenceHeight = ((proposed.height - insets.top - insets.bottom) - Y_INSETS) % ROW_HEIGHT;
        proposed.height -= differenceHeight;
        if (handle == 1 || handle == 2 || handle == 3)
            proposed.y += differenceHeight;

        return proposed;
    }

    /**
     * Return the text.
     * @return text
     */
    public String getText() {
        return textArea.getText();
    }

    /**
     * Set the text.
     * @param text text
     */
    public void setText(String text) {
        textArea.setText(text);
    }

    /**
     * Return the number of columns to display.
     * @return column count
     */
    public int getColumnCount() {
        // Integer division drops partial columns, e.g. width 222 gives (222-22)/8 = 25.
        return (getElementBounds().width - X_INSETS) / COLUMN_WIDTH;
    }

    /**
     * Set the number of columns to display.
     * @param count column count
     */
    public void setColumnCount(int count) {
        Insets insets = getInsets();
        // Inverse of the count formula: 25 columns with zero insets gives 25*8 + 22 = 222 pixels;
        // the height is kept.
        setSize(count * COLUMN_WIDTH + X_INSETS + insets.left + insets.right, getHeight());
    }

    /**
     * Return the number of rows to display.
     * @return row count
     */
    public int getRowCount() {
        // Height 70 gives (70-6)/16 = 4 rows.
        return (getElementBounds().height - Y_INSETS) / ROW_HEIGHT;
    }

    /**
     * Set the number of rows to display.
     * @param count row count
     */
    public void setRowCount(int count) {
        Insets insets = getInsets();
        // 4 rows with zero insets gives 4*16 + 6 = 70 pixels; the width is kept.
        setSize(getWidth(), count * ROW_HEIGHT + Y_INSETS + insets.top + insets.bottom);
    }

    protected Element.PropertiesTab createGeneralTab() {
        // Edits name, which is required, and text; an invalid layout keeps the tab open and apply
        // fails.
        PropertySet ps = new ReflectivePropertySet(this, new String[] { "name", "text" });
        XMLLayout layout = XMLLayout.parse(
                "<table><row><cell><label labelFor='name'>" +
                Util.msg("text.area.name") + "</label></cell>" +
                "<cell><textField id='name' required='yes'/></cell></row>" +
                "<row><cell anchor=\"northwest\"><label labelFor='text'>" +
                Util.msg("text.area.text") + "</label></cell>" +
                "<cell><textArea id='text'/></cell></row></table>", ps);

        return new Element.PropertiesTab(Util.msg("general.tab.name"), layout) {
            public boolean apply() {
                if (!layout.isValid()) {
                    showTab();
                    return false;
                }
                TextAreaElement.this.getPage().getUndoManager().addEdit(Util.applyUndoableProperties(layout.getValues(), ps));
                return true;
            }
        };

    }


    public void setDataFrom(Element base) {
        super.setDataFrom(base);
        // base must be a TextAreaElement, or the cast throws.
        setText(((TextAreaElement) base).getText());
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

        // cols and rows reflect the element's current on-screen size, not a stored setting.
        out.print("<textarea cols=\"" + getColumnCount() + "\" rows=\"" + getRowCount() + "\"");
        if (getName() != null)
            out.print(" name=\"" + Util.htmlEncode(getName()) + "\"");
        if(getHtmlInside() != null && getHtmlInside().length() > 0) {
            out.print(' ');
            out.print(Util.changestr("<", Util.changestr(">", getHtmlInside(), "&gt;"), "&lt;"));
        }
        // The text body is HTML-encoded between the tags.
        out.print(">" + Util.htmlEncode(getText()) + "</textarea>");

        if (getHtmlAfter() != null && getHtmlAfter().length() > 0) {
            out.print("<!--$begin htmlAfter$-->");
            out.print(getHtmlAfter());
            out.print("<!--$end htmlAfter$-->");
        }
    }

}
