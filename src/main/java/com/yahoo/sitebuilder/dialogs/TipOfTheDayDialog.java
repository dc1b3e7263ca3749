package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.CancelAction;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * <p>Title: TipOfTheDayDialog.java</p>
 * <p>Description: Shows a tip of the day.</p>
 */
public class TipOfTheDayDialog extends JDialog {
  /**
   * The index of the current tip.
   */
  private int tipIndex;
  /**
   * The list of tips to rotate through.
   */
  private List tips;
  /**
   * Runnable to be run after the dialog closes.
   */
  private Runnable after;
  /**
   * The scroll pane for the tip text.
   */
  private JScrollPane scrollPane;
  /**
   * The editor pane for the tip text.
   */
  private JEditorPane tip;
  
  /**
   * Creates a new show TipOfTheDayDialog for the given owner.
   * @param owner the owner of the dialog
   * @param tips the list of tips to show
   * @param after Runnable instance to run after the dialog closes
   */
  public static void show(Window owner, List tips, Runnable after) {
    // JDialog is built here with a Frame or a Dialog owner, so the Window is narrowed to one of
    // those. Any other window, or null, falls back to the application frame.
    if (owner instanceof Frame) {
      show((Frame) owner, tips, after);
    }
    else if (owner instanceof Dialog) {
      show((Dialog) owner, tips, after);
    }
    else {
      show(ApplicationFrame.getInstance(), tips, after);
    }
  }
  
  /**
   * Creates a new show TipOfTheDayDialog for the given owner.
   * @param owner the owner of the dialog
   * @param tips the list of tips to show
   * @param after Runnable instance to run after the dialog closes
   */
  public static void show(Frame owner, List tips, Runnable after) {
    TipOfTheDayDialog dialog = new TipOfTheDayDialog(owner, tips, after);
    dialog.setVisible(true);
  }
  
  /**
   * Creates a new show TipOfTheDayDialog for the given owner.
   * @param owner the owner of the dialog
   * @param tips the list of tips to show
   * @param after Runnable instance to run after the dialog closes
   */
  public static void show(Dialog owner, List tips, Runnable after) {
    TipOfTheDayDialog dialog = new TipOfTheDayDialog(owner, tips, after);
    dialog.setVisible(true);
  }
  
  /**
   * Creates a new instance of TipOfTheDayDialog.
   * @param owner dialog's owner
   * @param tips list of tips to show
   * @param after Runnable instance to run after the dialog closes
   */
  private TipOfTheDayDialog(Frame owner, List tips, Runnable after) {
    super(owner, Util.msg("tip.dialog.title"));
    
    init(tips, after);
  }
  
  /**
   * Creates a new instance of TipOfTheDayDialog.
   * @param owner dialog's owner
   * @param tips list of tips to show
   * @param after Runnable instance to run after the dialog closes
   */
  private TipOfTheDayDialog(Dialog owner, List tips, Runnable after) {
    super(owner, Util.msg("tip.dialog.title"));
    
    init(tips, after);
  }
  
  /**
   * Initializes the dialog.
   * @param tips list of tips to show
   * @param after Runnable instance to run after the dialog closes
   */
  private void init(List tips, Runnable after) {
    // The tip area has a fixed size and longer tips scroll, so the dialog is kept at its packed
    // size.
    setResizable(false);
    // The close box disposes the dialog too, so the callback runs however it is closed.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    this.tips = tips;
    this.after = after;
    
    GridBagConstraints c;
    Container pane = getContentPane();
    pane.setLayout(new GridBagLayout());
    (c = new GridBagConstraints()).anchor = GridBagConstraints.NORTH;
    // The icon spans two rows, beside both the header and the tip text.
    c.gridheight = 2;
    c.insets = new Insets(8, 6, 3, 3);
    pane.add(new JLabel(Util.getIcon("TipOfTheDayDialog.gif")), c);
    
    AdvancedLabel header = new AdvancedLabel(Util.msg("tip.dialog.header"));
    header.setAntialiased(true);
    header.setFont(new Font(Preferences.get(Preferences.KEY_BASE_FONT_FAMILY),
            Font.BOLD | Preferences.getInt(Preferences.KEY_BASE_FONT_STYLE),
            Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE) + 4));
    c.gridheight = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(6, 3, 3, 8);
    pane.add(header, c);
    
    (tip = new JEditorPane()).setContentType("text/html");
    tip.setEditable(false);
    tip.setMinimumSize(new Dimension(200, 125));
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    c.weighty = 1;
    c.insets = new Insets(3, 3, 6, 8);
    scrollPane = new JScrollPane(tip);
    // The scroll pane takes the minimum as its preferred size, so pack() gives the tip area
    // 200x125 and the tip itself keeps the height of its text.
    scrollPane.setPreferredSize(tip.getMinimumSize());
    pane.add(scrollPane, c);
    // Weights and fill are reset so that only the scroll pane would take extra space.
    c.weightx = 0;
    c.weighty = 0;
    // The checkbox spans the icon column and the first text column, which puts the two buttons to
    // its right on the same row.
    c.gridwidth = 2;
    c.fill = GridBagConstraints.NONE;
    final JCheckBox showTips = new JCheckBox(
            Util.msg("tip.dialog.show.next.time"));
    showTips.setSelected(Preferences.getBoolean(Preferences.KEY_SHOW_TIP_OF_THE_DAY));
    pane.add(showTips, c);
    
    c.gridwidth = 1;
    c.insets = new Insets(3, 3, 6, 3);
    JButton next = new JButton("Next Tip");
    next.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        nextTip();
      }
    });
    pane.add(next, c);
    
    c.insets = new Insets(3, 3, 6, 8);
    JButton close = new JButton("Close");
    close.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Only this listener stores the checkbox state, and only when Close is pressed.
        Preferences.setBoolean(Preferences.KEY_SHOW_TIP_OF_THE_DAY, showTips.isSelected());
        dispose();
      }
    });
    pane.add(close, c);
    
    // Both buttons get the same size, taken from the two preferred sizes.
    Dimension size = Util.max(next.getPreferredSize(), close.getPreferredSize());
    next.setMinimumSize(size);
    next.setPreferredSize(size);
    close.setMinimumSize(size);
    close.setPreferredSize(size);
    
    JRootPane rootPane = getRootPane();
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke("ESCAPE"), "cancel");
    CancelAction cancelAction = new CancelAction(this);
    rootPane.getActionMap().put("cancel", cancelAction);
    // Enter moves to the next tip.
    rootPane.setDefaultButton(next);
    
    // The first tip is picked at random. An empty list makes nextInt throw, so tips must hold at
    // least one item.
    setTip(Util.random.nextInt(tips.size()));
    
    // The dialog is packed before it is placed, because centering depends on its final size.
    pack();
    setLocationRelativeTo(getParent());
  }
  
  /**
   * Sets the tip to be shown at the given index.
   * @param tipIndex the index of the tip
   */
  public void setTip(int tipIndex) {
    this.tipIndex = tipIndex;
    // The tip is wrapped in a div that carries the preferred base font. Each item's toString() is
    // used as HTML, so items need not be Strings.
    tip.setText(new StringBuffer()
            .append("<div style=\"font-size:")
            .append(Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE))
            .append(";font-family:")
            .append(Preferences.get(Preferences.KEY_BASE_FONT_FAMILY))
            .append("\">")
            .append(tips.get(tipIndex).toString())
            .append("</div>").toString()
    );
    // A new tip may be shorter than the last one, so the view is scrolled back to the top.
    tip.setCaretPosition(0);
    scrollPane.getVerticalScrollBar().setValue(0);
  }
  
  /**
   * Sets the tip to be shown to the next one in the list.
   */
  public void nextTip() {
    // The index wraps around, so with 5 tips, index 4 goes back to 0.
    setTip((tipIndex + 1) % tips.size());
  }
  
  public void dispose() {
    // The callback runs each time dispose() is called, after the window is released.
    super.dispose();
    if (after != null) {
      after.run();
    }
  }
}
