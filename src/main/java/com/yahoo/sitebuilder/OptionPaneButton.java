/*
 * Button for a JOptionPane whose label and mnemonic come from a parsed reference string. Its
 * preferred size is the largest natural size among all such buttons in the same option pane, so
 * they share one width and height. Clicking it stores the button itself as the pane's value and
 * disposes the enclosing window.
 */
package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class OptionPaneButton extends JButton {
   public OptionPaneButton(String ref) {
      LabelInfo labelInfo = LabelInfo.parse(ref);
      setText(labelInfo.getText());
      setMnemonic(labelInfo.getMnemonic());
      setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
      addActionListener(createActionListener());
   }

   private Dimension maxSize(Component parent) {
      return maxSize(parent, new Dimension(0, 0));
   }

   /**
    * Walks the component tree depth first, widening width and height separately; natural sizes
    * 60x25 and 80x23 give 80x25.
    */
   private Dimension maxSize(Component parent, Dimension current) {
      if (parent instanceof OptionPaneButton) {
         OptionPaneButton button = (OptionPaneButton) parent;
         Dimension size = button.getNaturalPreferredSize();
         
         current.width = Math.max(size.width, current.width);
         current.height = Math.max(size.height, current.height);
      }
      if (parent instanceof Container) {
         Container container = (Container) parent;

         for (int i = 0; i < container.getComponentCount(); ++i) {
            current = maxSize(container.getComponent(i), current);
         }
      }
      return current;
   }

   /**
    * With no JOptionPane ancestor, the null container matches neither check, so the size is 0 by
    * 0.
    */
   public Dimension getPreferredSize() {
      JOptionPane optionPane = 
         (JOptionPane)SwingUtilities.getAncestorOfClass(JOptionPane.class, this);

      return maxSize((Component) optionPane);
   }
  
   /**
    * maxSize must use this, not getPreferredSize, which would rescan the pane and recurse without
    * end.
    */
   public Dimension getNaturalPreferredSize() {
      return super.getPreferredSize();
   }

   public ActionListener createActionListener() {
      return
         new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               JOptionPane optionPane =
                  (JOptionPane)
                  SwingUtilities.getAncestorOfClass(JOptionPane.class, OptionPaneButton.this);

               optionPane.setValue(OptionPaneButton.this);

               Window window =
                  (Window)
                  SwingUtilities.getAncestorOfClass(Window.class, OptionPaneButton.this);

               window.dispose();
            }
         };
   }
}
