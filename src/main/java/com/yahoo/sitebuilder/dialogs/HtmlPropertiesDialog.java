/*
 * Edits the three raw HTML fragments of an element, placed before, inside and after its tag, with
 * a live preview. The layout is handed to the superclass as a markup string. process builds the
 * custom elementPreview tag and passes every other tag to the superclass, and the text areas are
 * then looked up by id in the components map. A clone of the element receives the text of all
 * three areas on every document change. The clone is published into a string, and the preview
 * shows that string with its processing markers removed.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishException;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
* Dialog for editing the raw html associated with this <code>Element</code>.  The html
* has three parts:  html placed before the element's html tag, html inside the tag
* and html after the tag.
**/
public class HtmlPropertiesDialog extends PropertySetDialog {
    private Element                 elementClone;
    /**
     * This field has no initializer, so the value assigned while the superclass constructor runs
     * process is not overwritten when this class's field initializers run.
     */
    private JTextArea               previewPane;

    public static void show(Element element) {
        HtmlPropertiesDialog dialog = new HtmlPropertiesDialog(element);
        dialog.setVisible(true);
    }

    private HtmlPropertiesDialog(Element element) {
        // Left column: three labelled text areas, each with a text toolbar. Right column: the
        // preview. The textArea ids match the property names in getPropertySet and the keys
        // updatePreview reads. The {$message.…} references use the "message." prefix under which
        // getPropertySet adds the message properties.
        super (ApplicationFrame.getInstance(), Util.msg("html.properties.dialog.title"), getPropertySet(element),
                 "<table>" +
                     "  <row>" +
                     "    <cell>" +
                     "      <table>" +
                     "        <row>" +
                     "          <cell>" +
                     "            <label labelFor=\"htmlBefore\">{$message.html.properties.dialog.html.before}</label>" +
                     "          </cell>" +
                     "          <cell anchor=\"east\">" +
                     "            <textToolBar/>" +
                     "          </cell>" +
                     "        </row>" +
                     "        <row>" +
                     "          <cell colspan=\"2\">" +
                     "            <textArea id=\"htmlBefore\" columns=\"35\" rows=\"5\"/>" +
                     "          </cell>" +
                     "        </row>" +
                     "        <row>" +
                     "          <cell insets=\"12, 3, 3, 3\">" +
                     "            <label labelFor=\"htmlInside\">{$message.html.properties.dialog.html.inside}</label>" +
                     "          </cell>" +
                     "          <cell insets=\"12, 3, 3, 3\" anchor=\"east\">" +
                     "            <textToolBar/>" +
                     "          </cell>" +
                     "        </row>" +
                     "        <row>" +
                     "          <cell colspan=\"2\">" +
                     "            <textArea id=\"htmlInside\" columns=\"35\" rows=\"5\"/>" +
                     "          </cell>" +
                     "        </row>" +
                     "        <row>" +
                     "          <cell insets=\"12, 3, 3, 3\">" +
                     "            <label labelFor=\"htmlAfter\">{$message.html.properties.dialog.html.after}</label>" +
                     "          </cell>" +
                     "          <cell insets=\"12, 3, 3, 3\" anchor=\"east\">" +
                     "            <textToolBar/>" +
                     "          </cell>" +
                     "        </row>" +
                     "        <row>" +
                     "          <cell colspan=\"2\">" +
                     "            <textArea id=\"htmlAfter\" columns=\"35\" rows=\"5\"/>" +
                     "          </cell>" +
                     "        </row>" +
                     "      </table>" +
                     "    </cell>" +
                     "    <cell>" +
                     "      <elementPreview/>" +
                     "    </cell>" +
                     "  </row>" +
                     "</table>");

        // The clone must exist before the first updatePreview. The text areas and preview pane
        // already exist here because the superclass built them from the markup.
        elementClone = (Element) element.clone();
        updatePreview();
        // One listener serves all three documents, so any insert, removal or attribute change in
        // any area republishes the whole preview.
        DocumentListener    listener = new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                    updatePreview();
                }

                public void insertUpdate(DocumentEvent e) {
                    updatePreview();
                }

                public void removeUpdate(DocumentEvent e) {
                    updatePreview();
                }
            };

        ((JTextArea)components.get("htmlBefore")).getDocument().addDocumentListener(listener);
        ((JTextArea)components.get("htmlInside")).getDocument().addDocumentListener(listener);
        ((JTextArea)components.get("htmlAfter")).getDocument().addDocumentListener(listener);
    }

    @Override
	protected JComponent process(org.w3c.dom.Element element) {
        String  tagName = element.getTagName();

        if (tagName.equals("elementPreview")) {
            return createElementPreview();
        } else {
            return super.process(element);
        }
    }

    protected JComponent createElementPreview() {
        JPanel  result = new JPanel(new BorderLayout());

        previewPane = new JTextArea();
        previewPane.setLineWrap(true);
        previewPane.setWrapStyleWord(true);
        previewPane.setEditable(false);
        previewPane.setBackground(null);
        JScrollPane scrollPane = new JScrollPane(previewPane);
        scrollPane.setBorder(null);
        result.add(scrollPane);
        result.setBorder(BorderFactory.createTitledBorder("Preview"));
        // The client properties carry weight 1 and BOTH fill under GridBagConstraints key names,
        // for the code that places this panel.
        result.putClientProperty("GridBagConstraints.weightx", new Integer(1));
        result.putClientProperty("GridBagConstraints.weighty", new Integer(1));
        result.putClientProperty("GridBagConstraints.fill", new Integer(GridBagConstraints.BOTH));
        result.setMinimumSize(new Dimension(200, 50));
        // Minimum and preferred sizes are both 200 by 50 pixels.
        result.setPreferredSize(result.getMinimumSize());

        return result;
    }

    /**
     * (?s) lets the dot match line breaks, and the lazy .*? stops at the first "$-->". So
     * "<!--$a$--><p><!--$b$-->" loses both markers separately and keeps "<p>".
     */
    private Matcher processingStripper = Pattern.compile("(?s)<!--\\$.*?\\$-->").matcher("");

    private synchronized void updatePreview() {
        // All three texts are copied on every change, not only the one that was edited.
        elementClone.setHtmlBefore(((JTextArea)components.get("htmlBefore")).getText());
        elementClone.setHtmlInside(((JTextArea)components.get("htmlInside")).getText());
        elementClone.setHtmlAfter(((JTextArea)components.get("htmlAfter")).getText());

        StringWriter    buffer = new StringWriter();

        try {
            // Dummy peers exist only while publishing and are removed in finally. A
            // PublishException is only printed, and the preview shows whatever output was written.
            // Packing the dummy frame resizes the clone, so its bounds are put back.
            Rectangle bounds = elementClone.getBounds();
            Util.createDummyPeers(elementClone);
            elementClone.setBounds(bounds);
            elementClone.publish(PublishContext.createLocalContext(), new PrintWriter(buffer));
        } catch (PublishException e) {
            e.printStackTrace();
        } finally {
            Util.removeDummyPeers(elementClone);
        }

        // Pairs each angle bracket with a zero-width space through Util.changestr. The stripping
        // pattern still matches afterward, because it starts at "<" and ends at ">".
        String  html = Util.changestr("<", Util.changestr(">", buffer.toString(), ">\u200B"), "\u200B<");

        processingStripper.reset(html);
        html = processingStripper.replaceAll("");

        previewPane.setText(html);
    }

    public static PropertySet getPropertySet(Element element) {
        // Exposes the element's htmlBefore, htmlAfter and htmlInside properties to the superclass
        // by name.
        PropertySet             htmlProperties = new ReflectivePropertySet(element, new String[] {"htmlBefore", "htmlAfter", "htmlInside"});
        CompositePropertySet    result = new CompositePropertySet();

        result.setBasePropertySet(htmlProperties);
        // Message strings are added under the "message." prefix, which the layout's {$message.…}
        // references use.
        result.addPropertySet("message.", Util.getMessagePropertySet());

        return result;
    }
}
