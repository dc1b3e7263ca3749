/*
 * Modal wait message with a single Cancel button, whose clicks and window-closing attempts are
 * passed on to registered ActionListeners. Showing, hiding and disposing all go through
 * Util.invokeAndWait, and a disposed flag lets a dispose that lands before the show suppress that
 * show.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.Util;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

public class PleaseWaitDialog extends ModalDialog {
   /**
    * Listeners run in registration order; duplicates are allowed, and remove drops only the first
    * match.
    */
   private List<ActionListener> actionListeners = new ArrayList<ActionListener>();
   /**
    * Set by every dispose and cleared only by a show attempt, so after any dispose the next
    * setVisible(true) is skipped once, and a later one shows normally.
    */
   private boolean disposed;

   public PleaseWaitDialog(Frame parent, String title, String message) {
      super(parent, title);
      init(message);
   }

   public PleaseWaitDialog(Dialog parent, String title, String message) {
      super(parent, title);
      init(message);
   }

   private void init(String message) {
      setResizable(false);

      Container pane = getContentPane();
      pane.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();

      c.gridwidth = GridBagConstraints.REMAINDER;
      c.insets = new Insets(6, 6, 6, 6);
      pane.add(new JLabel(message), c);

      c.insets = new Insets(6, 6, 3, 6);

      JButton cancelButton = new JButton(Util.msg("cancel"));
      // Cancel disposes first and then notifies listeners with the button's own event.
      cancelButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            dispose();
            fireActionEvent(e);
         }
      });
      // Closing the window only notifies listeners, with the dialog as source, id 0 and an empty
      // command; this handler does not call dispose.
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            fireActionEvent(new ActionEvent(PleaseWaitDialog.this, 0, ""));
         }
      });
      pane.add(cancelButton, c);
   }

   public void setVisible(final boolean visible) {
      // With assertions enabled, showing requires the parent to be the active window; hiding is
      // not checked.
      assert !visible || getParent() == Util.getActiveWindow() : "active window is " + Util.getActiveWindow() + ", but trying to show with parent " + getParent();

      Util.invokeAndWait(new Runnable() {
         public void run() {
            if (visible) {
               // a dispose that arrived before showing cancels this show
               if (!disposed) {
                  PleaseWaitDialog.super.setVisible(visible);
               } else {
                  disposed = false;
               }
            } else {
               PleaseWaitDialog.super.setVisible(visible);
            }
         }
      });
   }

   public void dispose() {
      Util.invokeAndWait(new Runnable() {
         public void run() {
            disposed = true;
            PleaseWaitDialog.super.dispose();
         }
      });
   }

   public void addActionListener(ActionListener l) {
      actionListeners.add(l);
   }

   public void removeActionListener(ActionListener l) {
      actionListeners.remove(l);
   }

   protected void fireActionEvent(ActionEvent e) {
      // The size is read on each pass, so a listener added during firing is also called.
      for (int i = 0; i < actionListeners.size(); i++) {
         actionListeners.get(i).actionPerformed(e);
      }
   }
}
