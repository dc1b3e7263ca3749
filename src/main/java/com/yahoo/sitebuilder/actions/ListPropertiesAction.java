/*
 * Shows a list-properties dialog for the selected text elements and applies the chosen bullet or
 * numbering style to all of them. Defaults start as fixed values and are replaced by the list
 * style of the paragraph at each element's selection start when every text element shares that
 * style. The dialog is described as an XML string that XMLLayout parses against those defaults,
 * and a listener on the type combo box enables or disables the image chooser. On confirm, the
 * returned strings are parsed into margins and a type, an image bullet is looked up among the
 * active site's assets, and the resulting ListStyle is set on every selected text element while
 * undo listening is paused.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.properties.MutableTypeMapPropertySet;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Map;

import javax.swing.JComboBox;

public class ListPropertiesAction extends AbstractTextAction {

    public ListPropertiesAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void actionPerformed(ActionEvent ev) {
        // The keys set here are the same ids given to the dialog components in the XML built
        // below, and every value is stored as a string.
        MapPropertySet defaults = new MutableTypeMapPropertySet();
        defaults.setProperty("type", String.valueOf(0));
        defaults.setProperty("margin.left", String.valueOf(40));
        defaults.setProperty("margin.top", "0");
        defaults.setProperty("margin.bottom", "0");
        defaults.setProperty("margin.right", "0");
        defaults.setProperty("image", "/clipart/bullets/classic_small.gif");

        // Collect active TextElements and check to make sure they have
        // the same bullet style attributes (type, image, and margin).
        boolean uniform = true;
        TextElement.ListStyle currentInfo = null;
        boolean found = false;
        Element elements[] = getActiveElementContainer().getSelectedElements();
        // Non-text elements are skipped. For each text element, the style is read from the first
        // character run of the paragraph that holds the selection start.
        for(int i = 0; i < elements.length; i++) {
            if(!(elements[i] instanceof TextElement)) {
                continue;
            }

            TextElement textElement = (TextElement)elements[i];
            int selectionStart = textElement.getTextPane().getSelectionStart();
            javax.swing.text.Element paragraph = textElement.getDocument().getParagraphElement(selectionStart);
            javax.swing.text.Element firstElement = textElement.getDocument().getCharacterElement(paragraph.getStartOffset());
            TextElement.ListStyle style = (TextElement.ListStyle)firstElement.getAttributes().getAttribute("TextElement.listStyle");
            // Comparison happens once the first text element's style has been stored, null
            // included. A null style sets currentInfo back to null.
            if(found && !((currentInfo == null) ? (style == null) : currentInfo.equals(style))) {
                // One mismatch ends the scan, and uniform set to false keeps the built-in
                // defaults.
                uniform = false;
                break;
            }
            found = true;
            currentInfo = style;
        }

        // Supply the dialog fields with the attributes of the TextElement
        // if all elements share the same attributes.
        if((currentInfo != null) && uniform) {
            defaults.setProperty("type", String.valueOf(currentInfo.getType()));
            // Type 8 is the value given to the image item in the combo box below. For that type
            // the bullet is read as a RelativePathAsset, and its path fills the image field.
            if(currentInfo.getType() == 8) {
                defaults.setProperty("image", ((RelativePathAsset)currentInfo.getBullet()).getRelativePath());
            }
            defaults.setProperty("margin.top", String.valueOf(currentInfo.getMargin().top));
            defaults.setProperty("margin.left", String.valueOf(currentInfo.getMargin().left));
            defaults.setProperty("margin.bottom", String.valueOf(currentInfo.getMargin().bottom));
            defaults.setProperty("margin.right", String.valueOf(currentInfo.getMargin().right));
        }

        // Each combo item pairs a localized label with the numeric type stored in a ListStyle.
        // Items appear in display order, so image (8) sits between square (2) and the numbered
        // kinds 3 to 7, and invisible (9) comes last.
        StringBuffer xmlBuffer = new StringBuffer();
        xmlBuffer.append("<table>");
        xmlBuffer.append("  <row>");
        xmlBuffer.append("    <cell>");
        xmlBuffer.append("      <label labelFor='type'>");
        xmlBuffer.append(Util.msg("list.properties.type"));
        xmlBuffer.append("</label>");
        xmlBuffer.append("    </cell>");
        xmlBuffer.append("    <cell>");
        xmlBuffer.append("      <comboBox id='type'>");
        xmlBuffer.append("        <item>  <text>");
        xmlBuffer.append(Util.msg("list.properties.type.disc"));
        xmlBuffer.append("</text>     <value>");
        xmlBuffer.append(0);
        xmlBuffer.append("</value>   </item>");
        xmlBuffer.append("        <item>  <text>");
        xmlBuffer.append(Util.msg("list.properties.type.circle"));
        xmlBuffer.append("</text>   <value>");
        xmlBuffer.append(1);
        xmlBuffer.append("</value>   </item>");
        xmlBuffer.append("        <item>  <text>");
        xmlBuffer.append(Util.msg("list.properties.type.square"));
        xmlBuffer.append("</text>   <value>");
        xmlBuffer.append(2);
        xmlBuffer.append("</value>  </item>");
        xmlBuffer.append("        <item>  <text>");
        xmlBuffer.append(Util.msg("list.properties.type.image"));
        xmlBuffer.append("</text>    <value>");
        xmlBuffer.append(8);
        xmlBuffer.append("</value>  </item>");
        xmlBuffer.append("        <item>  <text>");
        xmlBuffer.append(Util.msg("list.properties.type.1"));
        xmlBuffer.append("</text>  <value>");
        xmlBuffer.append(3);
        xmlBuffer.append("</value>  </item>");
        xmlBuffer.append("        <item>  <text>");
        xmlBuffer.append(Util.msg("list.properties.type.I"));
        xmlBuffer.append("</text>  <value>");
        xmlBuffer.append(4);
        xmlBuffer.append("</value>  </item>");
        xmlBuffer.append("        <item>  <text>");
        xmlBuffer.append(Util.msg("list.properties.type.i"));
        xmlBuffer.append("</text>  <value>");
        xmlBuffer.append(5);
        xmlBuffer.append("</value>  </item>");
        xmlBuffer.append("        <item>  <text>");
        xmlBuffer.append(Util.msg("list.properties.type.A"));
        xmlBuffer.append("</text>  <value>");
        xmlBuffer.append(6);
        xmlBuffer.append("</value>  </item>");
        xmlBuffer.append("        <item>  <text>");
        xmlBuffer.append(Util.msg("list.properties.type.a"));
        xmlBuffer.append("</text>  <value>");
        xmlBuffer.append(7);
        xmlBuffer.append("</value>  </item>");
        xmlBuffer.append("        <item>  <text>");
        xmlBuffer.append(Util.msg("list.properties.type.invisible"));
        xmlBuffer.append("</text>     <value>");
        xmlBuffer.append(9);
        xmlBuffer.append("</value>   </item>");
        xmlBuffer.append("      </comboBox>");
        xmlBuffer.append("    </cell>");
        xmlBuffer.append("  </row>");
        xmlBuffer.append("  <row>");
        xmlBuffer.append("    <cell>");
        xmlBuffer.append("      <label id='imageLabel' labelFor='image'>");
        xmlBuffer.append(Util.msg("list.properties.image"));
        xmlBuffer.append("</label>");
        xmlBuffer.append("    </cell>");
        xmlBuffer.append("    <cell>");
        xmlBuffer.append("      <imageChooser id='image'/>");
        xmlBuffer.append("    </cell>");
        xmlBuffer.append("  </row>");
        xmlBuffer.append("  <row>");
        xmlBuffer.append("    <cell>");
        xmlBuffer.append("      <table title='Margins'>");
        xmlBuffer.append("        <row>");
        xmlBuffer.append("          <cell>");
        xmlBuffer.append("            <label labelFor='margin.top'>");
        xmlBuffer.append(Util.msg("list.properties.margin.top"));
        xmlBuffer.append("</label>");
        xmlBuffer.append("          </cell>");
        // Each margin spinner declares a minimum of 0 and a maximum of 1000.
        xmlBuffer.append("          <cell><spinner id='margin.top' min='0' max='1000'/></cell>");
        xmlBuffer.append("          <cell><label>pixels</label></cell>");
        xmlBuffer.append("          <cell insets='0, 30, 0, 0'>");
        xmlBuffer.append("            <label labelFor='margin.left'>");
        xmlBuffer.append(Util.msg("list.properties.margin.left"));
        xmlBuffer.append("</label>");
        xmlBuffer.append("          </cell>");
        xmlBuffer.append("          <cell><spinner id='margin.left' min='0' max='1000'/></cell>");
        xmlBuffer.append("          <cell><label>pixels</label></cell>");
        xmlBuffer.append("        </row>");
        xmlBuffer.append("        <row>");
        xmlBuffer.append("          <cell>");
        xmlBuffer.append("            <label labelFor='margin.bottom'>");
        xmlBuffer.append(Util.msg("list.properties.margin.bottom"));
        xmlBuffer.append("</label>");
        xmlBuffer.append("          </cell>");
        xmlBuffer.append("          <cell><spinner id='margin.bottom' min='0' max='1000'/></cell>");
        xmlBuffer.append("          <cell><label>pixels</label></cell>");
        xmlBuffer.append("          <cell insets='0, 30, 0, 0'>");
        xmlBuffer.append("            <label labelFor='margin.right'>");
        xmlBuffer.append(Util.msg("list.properties.margin.right"));
        xmlBuffer.append("</label>");
        xmlBuffer.append("          </cell>");
        xmlBuffer.append("          <cell><spinner id='margin.right' min='0' max='1000'/></cell>");
        xmlBuffer.append("          <cell><label>pixels</label></cell>");
        xmlBuffer.append("        </row>");
        xmlBuffer.append("      </table>");
        xmlBuffer.append("    </cell>");
        xmlBuffer.append("  </row>");
        xmlBuffer.append("</table>");
        // Components are later looked up by the id attributes in this markup, such as 'type',
        // 'image' and 'imageLabel'.
        final XMLLayout layout = XMLLayout.parse(xmlBuffer.toString(), defaults);

        // Disable the image chooser unless the image bullet is selected
        if(currentInfo == null || (currentInfo.getType() != 8)) {
            layout.getComponent("image").setEnabled(false);
            layout.getComponent("imageLabel").setEnabled(false);
        }
        final JComboBox typeBox = ((JComboBox) layout.getComponent("type"));
        // Runs on each combo change. The chooser and its label are enabled only when the selected
        // item's "type" value is the string "8".
        typeBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                System.out.println("ACTIONPERFORMED!");
                XMLLayout.Values values = ((XMLLayout.Values) typeBox.getSelectedItem());
                System.out.println(values.getValues());
                boolean enabled = ((values != null) && values.getValues().get("type").equals(String.valueOf(8)));
                layout.getComponent("image").setEnabled(enabled);
                layout.getComponent("imageLabel").setEnabled(enabled);
            }
        });

        // Show the dialog and don't do anything if it was cancelled.
        Map values = layout.showDialog(Util.getActiveWindow(), Util.msg("list.properties.title"));
        if(values == null) {
            return;
        }

        // The finally block restarts listening and records the returned edit even if parsing a
        // value throws.
        getActivePage().stopUndoListening();
        try {
            TextElement.ListStyle style;
            // Insets takes its values in top, left, bottom, right order, matching the four margin
            // keys.
            Insets margin = new Insets(
                Integer.parseInt((String)values.get("margin.top")),
                Integer.parseInt((String)values.get("margin.left")),
                Integer.parseInt((String)values.get("margin.bottom")),
                Integer.parseInt((String)values.get("margin.right"))
            );

            int type = Integer.parseInt((String)values.get("type"));
            if(type != 8) {
                style = new TextElement.ListStyle(type, margin);
            } else {
                // Make sure the margin is wide enough to accomodate the bullet image.
                String image = ((String)values.get("image")).trim();
                // A path entered without a leading slash, such as bullets/a.gif, becomes
                // /bullets/a.gif before the lookup.
                if(!image.startsWith("/")) {
                    image = "/" + image;
                }

                Asset asset = ApplicationFrame.getInstance().getActiveSite().getAsset(image);

                // If the path does not name an image asset, the style falls back to type 0, the
                // first combo entry, with the entered margins.
                if(asset instanceof ImageAsset) {
                    try {
                        // The left margin grows to at least the image width. A 60-pixel-wide
                        // bullet with a left margin of 40 yields 60. If the size cannot be read,
                        // the margin stays as entered.
                        margin.left = Math.max(((ImageAsset)asset).getImageSize().width, margin.left);
                    } catch(IOException ex) {
                        ex.printStackTrace();
                    }
                    style = new TextElement.ListStyle((ImageAsset)asset, margin);
                } else {
                    style = new TextElement.ListStyle(0, margin);
                }
            }

            // The same ListStyle instance is given to every selected text element, and non-text
            // elements are left unchanged.
            for(int i = 0; i < elements.length; i++) {
                if(elements[i] instanceof TextElement) {
                    ((TextElement) elements[i]).setListStyle(style);
                }
            }
        } finally {
            getActivePage().getUndoManager().addEdit(getActivePage().startUndoListening());
        }
    }
}
