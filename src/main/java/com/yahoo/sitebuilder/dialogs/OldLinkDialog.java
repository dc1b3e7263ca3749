/*
 * Modal dialog that puts a LinkChooser above an OK/Cancel panel and reports whether the user
 * confirmed and which link was chosen. Callers read getResult and getSelectedLink after the dialog
 * closes, and both constructors share init.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.LinkChooser;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Util;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

public class OldLinkDialog extends ModalDialog {

   /**
    * Stays false unless the OK handler runs to its end, so Cancel or a closed window reads as not
    * confirmed.
    */
   private boolean result = false;
   private Link selectedLink;
   private JComboBox target;

   public OldLinkDialog(Frame parent, Link defaultValue, String productId) {
      super(parent, Util.msg("link.dialog.title"));
      init(defaultValue, productId);
   }

   public OldLinkDialog(Dialog parent, Link defaultValue, String productId) {
      super(parent, Util.msg("link.dialog.title"));
      init(defaultValue, productId);
   }

   private void init(Link defaultValue, String productId) {
      // Seeded with the default, so a dialog that was never confirmed hands back the link it
      // started with.
      selectedLink = defaultValue;
      setResizable(false);

      Container pane = getContentPane();
      pane.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();

      final LinkChooser chooser = new LinkChooser(Util.msg("link.dialog.link.type.label"), defaultValue, "", productId);
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      pane.add(chooser, c);

      OKCancelButtonPanel buttons = new OKCancelButtonPanel(this, new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // A local-file target needs an extra confirmation; any answer other than OK returns
            // early and leaves the dialog open, with result and selectedLink unchanged.
            if (chooser.isSelectedHREFLocal()) {
               int result = JOptionPane.showConfirmDialog(OldLinkDialog.this, Util.msg("link.local.file.message"), Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION);
               if (result != JOptionPane.OK_OPTION) {
                  return;
               }
            }
            OldLinkDialog.this.result = true;
            selectedLink = chooser.getSelectedLink();
            OldLinkDialog.this.dispose();
         }
      }, "context.link.dialog");
      // The same constraints object is reused, so gridwidth REMAINDER still holds and the buttons
      // take their own row below the chooser, with a 12-pixel gap above them.
      c.insets = new Insets(12, 3, 3, 3);
      c.weightx = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = Util.getButtonAlignment();
      pane.add(buttons, c);
      chooser.requestFocus();
   }

   public void updateSize() {
      // Packs to the preferred size and then widens by 80 pixels; for example, a packed width of
      // 300 becomes 380 while the height stays the same.
      pack();
      setSize(getWidth() + 80, getHeight());
      setLocationRelativeTo(getParent());
   }

   public Link getSelectedLink() {
      return selectedLink;
   }

   public boolean getResult() {
      return result;
   }
}
