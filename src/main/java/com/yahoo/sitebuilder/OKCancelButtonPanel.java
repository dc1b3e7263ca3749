package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.actions.CancelAction;

import java.awt.event.ActionListener;

import javax.help.CSH;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Useful for use with
 * <code>JDialog</code>s to display 'OK' and 'Cancel'
 * buttons on the bottom of a container.
 */
public class OKCancelButtonPanel extends ButtonPanel 
{

   /**
    * Cancel action when cancel action has disposed of dialog
    */
   public static final int DISPOSE_ON_CANCEL = 0;
   
   /**
    * Cancel action when cancel action has hidden the dialog
    */
   public static final int HIDE_ON_CANCEL = 1;
   
   /**
    * Cancel action when cancel action will do nothing
    */
   public static final int DO_NOTHING_ON_CANCEL = 2;
   
   private JButton okButton;
   private JButton cancelButton;
   private JButton helpButton;
   private CancelAction cancelAction;

   /**
    * Creates a button panel useful for use with 
    * <code>JDialog</code>s to display 'OK' and 'Cancel'
    * buttons on the bottom of a containing dialog.  The specified dialog and
    * ActionListener objects are associated with the appropriate buttons.
    * The buttons in the panel will have default button labels as returned by
    * {@link Util#msg(String)}
    *
    * @param dialog the dialog window for which this panel is being used,
    * the 'cancel' option will dispose of this dialog
    * @param okAction the action to perform when the 'OK' button is clicked
    */
   public OKCancelButtonPanel(JDialog dialog, ActionListener okAction) {
      // Passes a null help topic, so this panel never has a Help button.
      this(dialog, okAction, null);
   }
   
   /**
    * Creates a button panel useful for use with 
    * <code>JDialog</code>s to display 'OK' and 'Cancel'
    * buttons on the bottom of a containing dialog.  The specified dialog and
    * ActionListener objects are associated with the appropriate buttons.
    * The buttons in the panel will have default button labels as returned by
    * {@link Util#msg(String)}
    *
    * @param dialog the dialog window for which this panel is being used,
    * the 'cancel' option will dispose of this dialog
    * @param okAction the action to perform when the 'OK' button is clicked
    * @param helpTopicID if not <code>null</code> will enable help for the
    * help topic ID specified
    */
   public OKCancelButtonPanel(final JDialog dialog, 
                              ActionListener okAction, 
                              String helpTopicID) 
   {
      okButton = new JButton(Util.msg("ok"));
      okButton.addActionListener(okAction);
      addButton(okButton);

      // The Cancel button and the Escape binding below share this one CancelAction, so
      // setCancelAction changes what both of them do.
      cancelAction = new CancelAction(dialog);
      cancelButton = new JButton(cancelAction);
      addButton(cancelButton);
      
      // The Help button is only created when a topic is given; otherwise getHelpButton returns
      // null.
      if (helpTopicID != null) {
         LabelInfo labelInfo = LabelInfo.parse(Util.msg("help.mnemonic"));
         helpButton = new JButton(labelInfo.getText());
         helpButton.setMnemonic(labelInfo.getMnemonic());
         helpButton.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
         ApplicationFrame.getHelpBroker().enableHelp(helpButton, 
                                                     helpTopicID, 
                                                     ApplicationFrame.getHelpSet());
         // DisplayHelpFromSource shows the topic that enableHelp attached to this button, so
         // enableHelp must run first.
         helpButton.addActionListener(
               new CSH.DisplayHelpFromSource(
                     ApplicationFrame.getHelpBroker()));
         addButton(helpButton);
      }
      
      final JRootPane rootPane = dialog.getRootPane();
      
      final KeyStroke escape = KeyStroke.getKeyStroke("ESCAPE");
      // Escape is cleared on the root pane before it is bound to "cancel" below, so it reaches
      // only this panel's cancel action.
      Util.removeKeyStroke(rootPane, escape);

      // Setting the default button is deferred to a later event-dispatch turn. It then runs after
      // the constructor returns, when the caller has had the chance to add this panel to the
      // dialog.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            rootPane.setDefaultButton(okButton);
         }
      });
      // WHEN_IN_FOCUSED_WINDOW makes Escape cancel whichever component in the dialog holds focus.
      // The "cancel" key links this input map entry to the action map entry.
      rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
              .put(escape, "cancel");
      rootPane.getActionMap().put("cancel", cancelAction);
   }

   /**
    * Returns the 'OK' button on this panel
    *
    * @return the 'OK' button on this panel
    */
   public JButton getOKButton() {
      return okButton;
   }
  
   /**
    * Returns the 'Cancel' button on this panel
    *
    * @return the 'Cancel' button on this panel
    */
   public JButton getCancelButton() {
      return cancelButton;
   }

    /**
    * Returns the 'Help' button on this panel, may return <code>null</code> if
    * a help topic ID has not been specified
    *
    * @return the 'Help' button on this panel, may return <code>null</code> if
    * a help topic ID has not been specified
    */
   public JButton getHelpButton() {
      return helpButton;
   }

   /**
    * Returns the cancel action, which will be one of 
    * {@link #DISPOSE_ON_CANCEL}, {@link #HIDE_ON_CANCEL} or 
    * {@link #DO_NOTHING_ON_CANCEL} 
    *
    * @return the cancel action
    */
   public int getCancelAction() {
      // Reads the mode from the CancelAction shared by the button and the Escape key.
      return cancelAction.getCancelAction();
   }
   
   /**
    * Sets the cancel action, which must be one of
    * {@link #DISPOSE_ON_CANCEL}, {@link #HIDE_ON_CANCEL} or
    * {@link #DO_NOTHING_ON_CANCEL} 
    */
   public void setCancelAction(int action) {
      // Changes both the Cancel button and the Escape key, since they share one action.
      cancelAction.setCancelAction(action);
   }
}
