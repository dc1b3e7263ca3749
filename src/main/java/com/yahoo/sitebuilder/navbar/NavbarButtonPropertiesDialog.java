/*
 * Edits one navbar button's link, text margins, three state images and alt text through
 * PropertySetDialog. getPropertySet binds those seven properties reflectively on the button and
 * adds the message lookups the layout uses for its labels. isInputValid runs a confirmation for
 * local links and then range checks on both margins. It returns false at the first problem after
 * focusing the offending component. show returns no result.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.LinkChooser;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.elements.NavbarButton;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;

import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;

public class NavbarButtonPropertiesDialog extends PropertySetDialog {
  /**
   * Opens the dialog and tells the caller nothing about whether the user saved.
   */
  public static void show(NavbarButton item) {
    NavbarButtonPropertiesDialog dialog = new NavbarButtonPropertiesDialog(item);
    dialog.setVisible(true);
  }

  /**
   * The constructor is private, so show is the only way in. The layout ids match the seven
   * property names in getPropertySet, both margin fields default to 3, and the help topic is
   * context.navbar.edit.button.
   */
  private NavbarButtonPropertiesDialog(NavbarButton item) {
    super(NavbarFrame.getInstance(),
          Util.msg("navbar.button.dialog.title"),
          getPropertySet(item),
          "      <table>" +
          "        <row>" +
          "          <cell>" +
          "            <label labelFor=\"linkAsset\">{$message.navbar.button.properties.dialog.linkAsset}</label>" +
          "          </cell>" +
          "          <cell>" +
          "            <linkChooser id=\"linkAsset\"/> " +
          "           </cell>" +
          "        </row>" +
          "        <row>" +
          "          <cell>" +
          "            <label labelFor=\"xTextMargin\">{$message.page.properties.dialog.page.x.margin}</label>" +
          "          </cell>" +
          "          <cell>" +
          "            <integerField id=\"xTextMargin\" default=\"3\"/> " +
          "           </cell>" +
          "        </row>" +
          "        <row>" +
          "          <cell>" +
          "            <label labelFor=\"yTextMargin\">{$message.page.properties.dialog.page.y.margin}</label>" +
          "          </cell>" +
          "          <cell>" +
          "            <integerField id=\"yTextMargin\" default=\"3\"/> " +
          "           </cell>" +
          "        </row>" +
          "        <row>" +
          "          <cell>" +
          "            <label labelFor=\"inactiveImageAsset\">{$message.navbar.properties.dialog.defaultInactiveImage}</label>" +
          "          </cell>" +
          "          <cell>" +
          "            <imageChooser id=\"inactiveImageAsset\"/> " +
          "           </cell>" +
          "        </row>" +
          "        <row>" +
          "          <cell>" +
          "            <label labelFor=\"activeImageAsset\">{$message.navbar.properties.dialog.defaultActiveImage}</label>" +
          "          </cell>" +
          "          <cell>" +
          "            <imageChooser id=\"activeImageAsset\"/> " +
          "           </cell>" +
          "        </row>" +
          "        <row>" +
          "          <cell>" +
          "            <label labelFor=\"mouseOverImageAsset\">{$message.navbar.properties.dialog.defaultMouseOverImage}</label>" +
          "          </cell>" +
          "          <cell>" +
          "            <imageChooser id=\"mouseOverImageAsset\"/> " +
          "           </cell>" +
          "        </row>" +
          "        <row>" +
          "          <cell>" +
          "            <label labelFor=\"altText\">{$message.navbar.button.properties.dialog.altText}</label>" +
          "          </cell>" +
          "          <cell>" +
          "            <textField id=\"altText\"/> " +
          "           </cell>" +
          "        </row>" +
              "</table>",
          "context.navbar.edit.button");
  }

  /**
   * The method is static so the constructor can call it in its super(...) arguments. The base set
   * reads and writes the named properties on the button itself, and the message. prefix serves the
   * label lookups.
   */
  public static PropertySet getPropertySet(NavbarButton item) {
    PropertySet pageProperties =
        new ReflectivePropertySet(item,
                                  new String[] {"linkAsset", "xTextMargin", "yTextMargin", "activeImageAsset", "inactiveImageAsset", "mouseOverImageAsset", "altText"});
    CompositePropertySet result = new CompositePropertySet();
    result.setBasePropertySet(pageProperties);
    result.addPropertySet("message.", Util.getMessagePropertySet());
    return result;
  }

  /**
   * Checks run in a fixed order: local link, then x margin, then y margin. The first failure shows
   * a dialog, focuses its component and returns false. true comes only when every check passes.
   * The chooser is fetched by the linkAsset id from the layout.
   */
  protected boolean isInputValid(){
    LinkChooser chooser = (LinkChooser)components.get("linkAsset");
    // Links to local files need the user's confirmation.
    if (chooser.isSelectedHREFLocal()) {
      final int option = JOptionPane.showConfirmDialog(Util.getActiveWindow(),
          Util.msg("link.local.file.message"),
          Util.msg("warning"),
          JOptionPane.OK_CANCEL_OPTION);
      // Any answer other than OK, including closing the confirm window, counts as refusal and
      // keeps the user in the dialog.
      if (option != JOptionPane.OK_OPTION) {
        chooser.requestFocus();
        return false;
      }
    }
    JFormattedTextField xTextMarginField = (JFormattedTextField) components.get("xTextMargin");
    JFormattedTextField yTextMarginField = (JFormattedTextField) components.get("yTextMargin");
    // Each margin must be a number between 0 and 1000.
    Object obj = xTextMarginField.getValue();
    // A parsed number arrives as a Long or an Integer. null from an empty field, or any other
    // type, is rejected with the same error as an out-of-range value.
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
      xTextMarginField.requestFocus();
      return(false);
    }
    // The range is inclusive: 0 and 1000 pass, while -1 and 1001 fail.
    if (temp < 0 || temp > 1000) {
      JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                    Util.msg("enter.number.error"),
                                    Util.msg("error"),
                                    JOptionPane.ERROR_MESSAGE);
      xTextMarginField.requestFocus();
      return(false);
    }

    obj = yTextMarginField.getValue();
    // temp is reset and reused for the y margin, which is checked exactly like the x margin.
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
      return(false);
    }
    if (temp < 0 || temp > 1000) {
      JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                    Util.msg("enter.number.error"),
                                    Util.msg("error"),
                                    JOptionPane.ERROR_MESSAGE);
      yTextMarginField.requestFocus();
      return(false);
    }
    return true;
  }
}
