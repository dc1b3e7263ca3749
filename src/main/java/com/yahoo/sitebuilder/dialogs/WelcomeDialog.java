package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.LinkLabel;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.CancelAction;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.help.CSH;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * <p>Title: WelcomeDialog.java</p>
 * <p>Description: Welcome dialog for Yahoo Site Builder</p>
 */
public class WelcomeDialog extends JDialog {
  /**
   * Runnable to be run after the dialog closes.
   */
  private Runnable after;
  
  /**
   * Creates a new welcome dialog for the given owner.
   * @param owner the owner of the dialog
   * @param after Runnable to run after the dialog closes
   */
  public static void show(Window owner, Runnable after) {
    // The owner is narrowed to a Frame or a Dialog to fit the JDialog constructors. Other windows,
    // or null, use the application frame.
    if (owner instanceof Frame) {
      show((Frame) owner, after);
    }
    else if (owner instanceof Dialog) {
      show((Dialog) owner, after);
    }
    else {
      show(ApplicationFrame.getInstance(), after);
    }
  }
  
  /**
   * Creates a new welcome dialog for the given owner.
   * @param owner the owner of the dialog
   * @param after Runnable to run after the dialog closes
   */
  public static void show(Frame owner, Runnable after) {
    WelcomeDialog dialog = new WelcomeDialog(owner, after);
    dialog.setVisible(true);
  }
  
  /**
   * Creates a new welcome dialog for the given owner.
   * @param owner the owner of the dialog
   * @param after Runnable to run after the dialog closes
   */
  public static void show(Dialog owner, Runnable after) {
    WelcomeDialog dialog = new WelcomeDialog(owner, after);
    dialog.setVisible(true);
  }
  
  /**
   * Creates a new instance of WelcomeDialog.
   * @param owner dialog's owner
   * @param after Runnable instance to run after the dialog closes
   */
  private WelcomeDialog(Frame owner, Runnable after) {
    super(owner, Util.msg("welcome.dialog.title"));
    init(after);
  }
  
  /**
   * Creates a new instance of WelcomeDialog.
   * @param owner dialog's owner
   * @param after Runnable instance to run after the dialog closes
   */
  private WelcomeDialog(Dialog owner, Runnable after) {
    super(owner, Util.msg("welcome.dialog.title"));
    init(after);
  }
  
  /**
   * Initializes the dialog.
   * @param after Runnable instance to run after the dialog closes
   */
  private void init(Runnable after) {
    setResizable(false);
    // The close box disposes the dialog too, so the callback runs however it is closed.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    
    this.after = after;
    
    GridBagConstraints c;
    Container pane = getContentPane();
    pane.setLayout(new GridBagLayout());
    
    (c = new GridBagConstraints()).gridheight = 6;
    c.anchor = GridBagConstraints.NORTH;
    c.insets = new Insets(12, 12, 12, 12);
    pane.add(new JLabel(new ImageIcon(
            Util.getImage(Util.msg("application.icon.large")))), c);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(6, 6, 6, 6);
    
    AdvancedLabel message = new AdvancedLabel(Util.msg("welcome.dialog.message"));
    message.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
    pane.add(message, c);
    
    LinkLabel gettingStarted =
            new LinkLabel(Util.msg("welcome.dialog.getting.started"));
    gettingStarted.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
    // enableHelp ties each link to its help ID. DisplayHelpFromSource opens that ID from the
    // clicked source.
    ApplicationFrame.getHelpBroker().enableHelp(gettingStarted,
            "getting.started", ApplicationFrame.getHelpSet());
    gettingStarted.addActionListener(
            new CSH.DisplayHelpFromSource(ApplicationFrame.getHelpBroker()));
    c.insets = new Insets(6, 6, 3, 6);
    pane.add(gettingStarted, c);
    
    LinkLabel importingSite =
            new LinkLabel(Util.msg("welcome.dialog.importing.site"));
    importingSite.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
    ApplicationFrame.getHelpBroker().enableHelp(importingSite,
            "importing.site", ApplicationFrame.getHelpSet());
    importingSite.addActionListener(
            new CSH.DisplayHelpFromSource(ApplicationFrame.getHelpBroker()));
    c.insets = new Insets(3, 6, 3, 6);
    pane.add(importingSite, c);
    
    LinkLabel creatingSite =
            new LinkLabel(Util.msg("welcome.dialog.creating.site"));
    creatingSite.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
    ApplicationFrame.getHelpBroker().enableHelp(creatingSite,
            "creating.site", ApplicationFrame.getHelpSet());
    creatingSite.addActionListener(
            new CSH.DisplayHelpFromSource(ApplicationFrame.getHelpBroker()));
    c.insets = new Insets(3, 6, 6, 6);
    pane.add(creatingSite, c);
    
    JEditorPane bottomMessage =
            Util.createEditorPane(Util.msg("welcome.dialog.bottom"));
    bottomMessage.setMargin(new Insets(3, 0, 0, 0));
    // The bottom text reuses the creating-site insets and adds a 3-pixel top margin.
    pane.add(bottomMessage, c);
    
    final JCheckBox doNotShowAgain = new JCheckBox();
    LabelInfo.configureButton(doNotShowAgain, Util.msg("do.not.show.dialog.again"));
    // The checkbox is the inverse of KEY_SHOW_WELCOME. Each change is saved at once, so the choice
    // holds however the dialog is closed.
    doNotShowAgain.setSelected(
            !Preferences.getBoolean(Preferences.KEY_SHOW_WELCOME));
    doNotShowAgain.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        Preferences.setBoolean(Preferences.KEY_SHOW_WELCOME,
                !doNotShowAgain.isSelected());
      }
    });
    c.insets = new Insets(6, 6, 9, 6);
    pane.add(doNotShowAgain, c);
    
    CancelAction cancelAction = new CancelAction(this);
    JButton close = new JButton();
    LabelInfo.configureButton(close, Util.msg("close"));
    // The Close button and Escape share one CancelAction.
    close.addActionListener(cancelAction);
    
    JRootPane rootPane = getRootPane();
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke("ESCAPE"), "cancel");
    rootPane.getActionMap().put("cancel", cancelAction);
    rootPane.setDefaultButton(close);
    
    // Only the Close button is centered. It still spans the full row because gridwidth stays
    // REMAINDER.
    c.anchor = GridBagConstraints.CENTER;
    pane.add(close, c);
    
    getRootPane().requestFocus();
    
    pack();
    setLocationRelativeTo(getParent());
  }
  
  public void dispose() {
    // The callback runs after the window is released, once per dispose() call.
    super.dispose();
    if (after != null) {
      after.run();
    }
  }
}
