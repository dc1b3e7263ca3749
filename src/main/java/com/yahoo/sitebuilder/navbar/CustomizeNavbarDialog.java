/*
 * Shows a dialog for editing a navbar page's shared button settings (default images, font, text
 * color and style, margins and gap) and writes the edited values back to the page. getPropertySet
 * wraps the page in a reflective property set plus message lookups, and the constructor passes
 * that set, an XML-like layout and a help topic to PropertySetDialog. When the OK listener fires,
 * it validates the gap and both margins, merges the values of every property container in key
 * order, writes them to the page and disposes the dialog. show returns the result flag that the
 * listener sets to false on a failed check and to true just before saving.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;

public class CustomizeNavbarDialog extends PropertySetDialog {
  /**
   * Opens the dialog and returns its result field. That value reflects what the user did only if
   * setVisible(true) returns after the dialog closes, as it does for a modal dialog.
   */
  public static boolean show(Dialog parent, NavbarPage page) {
    CustomizeNavbarDialog dialog = new CustomizeNavbarDialog(parent, page);
    dialog.setVisible(true);
    return dialog.result;
  }

  /**
   * The constructor is private, so instances are made only through show. The layout's id
   * attributes match the property names listed in getPropertySet, and the {$message...}
   * placeholders name keys under the message. prefix that getPropertySet adds. Both margin fields
   * carry a default of 3, while the gap field has none. The last argument is the help topic.
   */
  private CustomizeNavbarDialog(Dialog parent, NavbarPage page) {
    super(parent,
          Util.msg("navbar.properties.dialog.title"),
          getPropertySet(page),
          "      <table>" +
          "        <row>" +
          "          <cell fill=\"horizontal\">" +
          "            <table title=\"{$message.navbar.properties.dialog.navbar.button.image}\">" +
          "              <row>" +
          "                <cell>" +
          "                  <label labelFor=\"defaultInactiveImage\">{$message.navbar.properties.dialog.defaultInactiveImage}</label>" +
          "                </cell>" +
          "                <cell>" +
          "                  <imageChooser id=\"defaultInactiveImage\"/> " +
          "                </cell>" +
          "              </row>" +
          "              <row>" +
          "                <cell>" +
          "                  <label labelFor=\"defaultActiveImage\">{$message.navbar.properties.dialog.defaultActiveImage}</label>" +
          "                </cell>" +
          "                <cell>" +
          "                  <imageChooser id=\"defaultActiveImage\"/> " +
          "                </cell>" +
          "              </row>" +
          "              <row>" +
          "                <cell>" +
          "                  <label labelFor=\"defaultMouseOverImage\">{$message.navbar.properties.dialog.defaultMouseOverImage}</label>" +
          "                </cell>" +
          "                <cell>" +
          "                  <imageChooser id=\"defaultMouseOverImage\"/> " +
          "                </cell>" +
          "              </row>" +
          "            </table>" +
          "          </cell>" +
          "        </row>" +
          "        <row>" +
          "          <cell fill=\"horizontal\" weightx=\"1\" anchor=\"northwest\">" +
          "            <table title=\"{$message.navbar.properties.dialog.navbar.button.font}\">" +
          "              <row>" +
          "                <cell insets=\"3, 3, 3, 6\">" +
          "                  <label labelFor=\"defaultFontFamily\">{$message.preferences.font.label}</label>" +
          "                </cell>" +
          "                <cell weightx=\"0.5\" fill=\"horizontal\" insets=\"3, 3, 3, 3\">" +
          "                  <fontFamily id=\"defaultFontFamily\"/>" +
          "                </cell>" +
          "                <cell insets=\"3,12,3,6\">" +
          "                  <label labelFor=\"defaultFontSize\">{$message.navbar.properties.dialog.size}</label>" +
          "                </cell>" +
          "                <cell weightx=\"0.25\" fill=\"horizontal\">" +
          "                  <fontSize id=\"defaultFontSize\">" +
          "                    <item value =\"8\"/>" +
          "                    <item value =\"10\"/>" +
          "                    <item value =\"12\"/>" +
          "                    <item value =\"14\"/>" +
          "                    <item value =\"16\"/>" +
          "                    <item value =\"18\"/>" +
          "                    <item value =\"20\"/>" +
          "                    <item value =\"22\"/>" +
          "                    <item value =\"36\"/>" +
          "                    <item value =\"48\"/>" +
          "                  </fontSize>" +
          "                </cell>" +
          "                <cell/>" +
          "              </row>" +
          "              <row>" +
          "                <cell insets=\"3,3,3,3\" colspan=\"4\">" +
          "                  <table>" +
          "              <row>" +
          "                 <cell insets=\"3,0,3,6\">" +
          "                  <label labelFor=\"textColor\">{$message.navbar.properties.dialog.color}</label>" +
          "                </cell>" +
          "                <cell>" +
          "                  <colorButton id=\"textColor\" title=\"{$message.text.color.dialog.title}\"/>" +
          "                </cell>" +
          "                <cell insets=\"3,24,3,0\">" +
          "                  <label labelFor=\"bold\">{$message.navbar.properties.dialog.bold}</label>" +
          "                </cell>" +
          "                <cell insets=\"3,3,3,6\">" +
          "                  <checkBox id=\"bold\"/>" +
          "                </cell>" +
          "                <cell insets=\"3,3,3,0\">" +
          "                  <label labelFor=\"italic\">{$message.navbar.properties.dialog.italic}</label>" +
          "                </cell>" +
          "                <cell insets=\"3,3,3,6\">" +
          "                  <checkBox id=\"italic\"/>" +
          "                </cell>" +
          "                <cell insets=\"3,3,3,0\">" +
          "                  <label labelFor=\"underline\">{$message.navbar.properties.dialog.underline}</label>" +
          "                </cell>" +
          "                <cell insets=\"3,3,3,6\">" +
          "                  <checkBox id=\"underline\"/>" +
          "                </cell>" +
          "                <cell/>" +
          "                </row>" +
          "              </table> " +
          "               </cell>" +
          "               </row>" +
          "            </table> " +
          "           </cell>" +
          "         </row>" +
          "         <row>" +
          "          <cell insets=\"3,6,3,6\">" +
          "            <label labelFor=\"xTextMargin\">{$message.page.properties.dialog.page.x.margin}</label>" +
          "          </cell>" +
          "          <cell>" +
          "            <integerField id=\"xTextMargin\" default=\"3\"/> " +
          "           </cell>" +
          "          <cell>" +
          "            <label labelFor=\"gap\">{$message.navbar.properties.dialog.gap}</label>" +
          "          </cell>" +
          "          <cell>" +
          "            <integerField id=\"gap\"/>" +
          "          </cell>" +
          "        </row>" +
          "        <row>" +
          "          <cell insets=\"3,6,3,6\">" +
          "            <label labelFor=\"yTextMargin\">{$message.page.properties.dialog.page.y.margin}</label>" +
          "          </cell>" +
          "          <cell>" +
          "            <integerField id=\"yTextMargin\" default=\"3\"/> " +
          "           </cell>" +
          "        </row>" +
              "</table>",
          "context.navbar.customize"
          );
  }

  /**
   * Exposes twelve named page properties, read and written reflectively on the page, as the base
   * set. It overlays the shared message set under the message. prefix so the layout can resolve
   * its label texts. The method is static so it can be called inside the super(...) argument list,
   * where Java does not allow instance methods. It takes any Page, not only a NavbarPage.
   */
  public static PropertySet getPropertySet(Page page) {
    PropertySet pageProperties =
        new ReflectivePropertySet(page,
                                  new String[] {"gap","xTextMargin", "yTextMargin", "defaultActiveImage", "defaultInactiveImage", "defaultMouseOverImage", "defaultFontFamily", "defaultFontSize", "textColor", "bold", "italic", "underline"});
    CompositePropertySet result = new CompositePropertySet();
    result.setBasePropertySet(pageProperties);
    result.addPropertySet("message.", Util.getMessagePropertySet());
    return result;
  }

  // Sorts "xMargin" first and "yMargin" second, all other keys alphabetically.
  public Comparator getPropertyKeyComparator() {
    return new
        Comparator() {
          public int compare(Object first, Object second) {
            // Equal keys return 0 first, so the special cases below only ever see two different
            // keys; this keeps the TreeMap from merging distinct keys.
            if (second.equals(first)){
              return 0;
            }
            // xMargin sorts before every other key.
            if (first.equals("xMargin")){
              return -1;
            }
            // yMargin sorts before everything except xMargin, so the two always appear as xMargin
            // then yMargin.
            if (first.equals("yMargin")){
              if (second.equals("xMargin")){
                return 1;
               }else{
                 return -1;
               }

            }
            // This point is reached only when first is neither special key, so a special second
            // key must sort ahead of first.
            if (second.equals("xMargin")){
              return 1;
            }
            if (second.equals("yMargin")){
              if (first.equals("xMargin")){
                return -1;
               }else{
                 return 1;
               }
            }
            // All remaining keys compare by natural order. For Strings, compare("bold", "gap") is
            // negative, so bold sorts first. Keys must be Comparable, or the cast throws
            // ClassCastException.
            return ( (Comparable) first).compareTo(second);
          }
        };
  }

  /**
   * Supplies the OK handler. It checks gap, then xTextMargin, then yTextMargin, stops at the first
   * bad field, and saves only when all three pass. Fields are looked up by the ids used in the
   * layout, and the casts rely on integerField producing a JFormattedTextField, so renaming an id
   * there breaks the lookup here.
   */
  protected ActionListener getActionListener(){
    return new
    ActionListener() {
    public void actionPerformed(ActionEvent e) {
      JFormattedTextField xTextMarginField = (JFormattedTextField) components.get("xTextMargin");
      JFormattedTextField yTextMarginField = (JFormattedTextField) components.get("yTextMargin");
      JFormattedTextField gapField = (JFormattedTextField) components.get("gap");
      // Each value must be a number between 0 and 1000.
      Object obj = gapField.getValue();
      // getValue yields a Long or an Integer for a parsed number. Anything else, including null
      // from an empty field, falls to the error branch.
      int temp = 0;
      if (obj instanceof Long) {
        temp = ( (Long) obj).intValue();
      }
      else if (obj instanceof Integer) {
        temp = ( (Integer) obj).intValue();
      }
      else {
        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                      Util.msg("enter.number.error"),
                                      Util.msg("error"),
                                      JOptionPane.ERROR_MESSAGE);
        // On failure the field gets focus, result becomes false and the handler returns without
        // calling dispose, so the dialog stays open for correction.
        gapField.requestFocus();
        result = false;
        return;
      }
      // The bounds are inclusive: 0 and 1000 pass, while -1 and 1001 fail.
      if (temp < 0 || temp > 1000) {
        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                      Util.msg("enter.number.error"),
                                      Util.msg("error"),
                                      JOptionPane.ERROR_MESSAGE);
        gapField.requestFocus();
        result = false;
        return;
      }

      obj = xTextMarginField.getValue();
      // temp is reset and reused for each field, so a value from the gap check cannot leak into
      // this one.
      temp = 0;
      if (obj instanceof Long) {
        temp = ( (Long) obj).intValue();
      }
      else if (obj instanceof Integer) {
        temp = ( (Integer) obj).intValue();
      }
      else {
        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                      Util.msg("enter.number.error"),
                                      Util.msg("error"),
                                      JOptionPane.ERROR_MESSAGE);
        xTextMarginField.requestFocus();
        result = false;
        return;
      }
      if (temp < 0 || temp > 1000) {
        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                      Util.msg("enter.number.error"),
                                      Util.msg("error"),
                                      JOptionPane.ERROR_MESSAGE);
        xTextMarginField.requestFocus();
        result = false;
        return;
      }

      obj = yTextMarginField.getValue();
      temp = 0;
      if (obj instanceof Long) {
        temp = ( (Long) obj).intValue();
      }
      else if (obj instanceof Integer) {
        temp = ( (Integer) obj).intValue();
      }
      else {
        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                      Util.msg("enter.number.error"),
                                      Util.msg("error"),
                                      JOptionPane.ERROR_MESSAGE);
        yTextMarginField.requestFocus();
        result = false;
        return;
      }
      if (temp < 0 || temp > 1000) {
        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                      Util.msg("enter.number.error"),
                                      Util.msg("error"),
                                      JOptionPane.ERROR_MESSAGE);
        yTextMarginField.requestFocus();
        result = false;
        return;
      }

      // result is set before saving so that show reports success once the dialog closes.
      result = true;
      PropertySet propertySet = CustomizeNavbarDialog.this.propertySet;
      // Merges the values of every property container into one map ordered by
      // getPropertyKeyComparator. If two containers report the same key, the one iterated later
      // wins, because putAll overwrites.
      Map newProperties = new TreeMap(getPropertyKeyComparator());
      Iterator i = propertyContainers.iterator();
      while (i.hasNext()) {
        PropertyContainer container = (PropertyContainer) i.next();
        newProperties.putAll(container.getProperties());
      }
      // Records the page's current value for each key about to change, read before any setProperty
      // call below alters it.
      Map oldProperties = new TreeMap(getPropertyKeyComparator());
      i = newProperties.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry entry = (Map.Entry) i.next();
        String key = (String) entry.getKey();
        oldProperties.put(key, propertySet.getProperty(key));
      }
      // Writes each value back in comparator order. Every value is cast to String, so a container
      // reporting a non-String value throws ClassCastException here, after earlier keys have
      // already been written.
      i = newProperties.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry entry = (Map.Entry) i.next();
        propertySet.setProperty( (String) entry.getKey(), (String) entry.getValue());
      }
      // Closes the dialog only after all values have been written to the page.
      dispose();
    }
  };

}
}
