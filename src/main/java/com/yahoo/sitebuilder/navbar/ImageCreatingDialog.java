/*
 * Asks how an image added to a navbar should be used: as a link or to create a button, and whether
 * it becomes the default. The choices are bound reflectively to the page's useAsDefault and
 * useAsLink properties through PropertySetDialog. show reports through oked whether the user
 * confirmed, and a replacement cancel action clears that flag before closing.
 */
package com.yahoo.sitebuilder.navbar;

import com.yahoo.sitebuilder.NavbarPage;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.CancelAction;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;

import java.awt.event.ActionEvent;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ImageCreatingDialog extends PropertySetDialog {
  /**
   * Starts true. Only the cancel action installed in getButtonPanel sets it to false, so the
   * dialog counts as confirmed unless that action runs.
   */
  private boolean oked = true;


  public static boolean show(NavbarPage page) {
    ImageCreatingDialog dialog = new ImageCreatingDialog(page);
    dialog.setVisible(true);
    return dialog.oked;
  }

  /**
   * The radio button stores 1 for using the image as a link and 0 for creating a button. The
   * checkbox stores 1 when checked and 0 otherwise. No help topic is passed here.
   */
  private ImageCreatingDialog(NavbarPage page) {
    super(NavbarFrame.getInstance(),
          Util.msg("navbar.add.image.title"),
          getPropertySet(page),
          "   <table>" +
          "     <row>" +
          "       <cell>" +
          "         <radioButton id=\"useAsLink\" layout=\"column\">" +
          "           <item> <text>{$message.navbar.imagecreating.dialog.useAsLink}</text> <value>1</value></item>" +
          "           <item> <text>{$message.navbar.imagecreating.dialog.createButton}</text> <value>0</value></item>" +
          "         </radioButton>" +
          "       </cell>" +
          "     </row>" +
          "     <row>" +
          "        <cell>" +
          "          <checkBox id=\"useAsDefault\" true=\"1\" false=\"0\" label=\"{$message.navbar.imagecreating.dialog.useAsDefault}\"/>" +
          "       </cell> " +
          "      </row>" +
          "    </table> ");
  }

  public static PropertySet getPropertySet(NavbarPage page) {
    PropertySet properties =
        new ReflectivePropertySet(page,
                                  new String[] {"useAsDefault", "useAsLink"});
    CompositePropertySet result = new CompositePropertySet();
    result.setBasePropertySet(properties);
    result.addPropertySet("message.", Util.getMessagePropertySet());
    return result;
  }

  /**
   * Builds the OK/Cancel panel around the OK listener. The help topic is passed only when it is
   * non-null and non-empty. The method then swaps in its own cancel action.
   */
  protected JPanel getButtonPanel(String helpTopic) {
    OKCancelButtonPanel buttons;
    if(helpTopic ==null || helpTopic.equals(""))
      buttons = new OKCancelButtonPanel(this, getActionListener());
    else
      buttons = new OKCancelButtonPanel(this, getActionListener(), helpTopic);
    JButton cancel = buttons.getCancelButton();
    // Cancelling marks the dialog as not confirmed.
    cancel.setAction( new CancelAction(this) {
        public void actionPerformed(ActionEvent e)
		{
			oked = false;
	        dispose();
		}
      });
    return buttons;
  }

  // Sorts "useAsLink" first, all other keys alphabetically.
  public Comparator getPropertyKeyComparator() {
    return new
        Comparator() {
          // Example: the keys useAsDefault and useAsLink sort as useAsLink then useAsDefault,
          // because the special case applies before the natural String order.
          public int compare(Object first, Object second) {
            if (second.equals(first)){
              return 0;
            }
            if (first.equals("useAsLink")){
              return -1;
            }
            if (second.equals("useAsLink")){
              return 1;
            }
            return ( (Comparable) first).compareTo(second);
          }
        };
  }

}
