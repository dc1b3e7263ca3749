/*
 * Hosts a JSpellComponent in a dialog and offers static helpers that share one lazily created
 * dialog across callers. The constructors build the component, register the dialog as its action
 * listener and bind Escape to cancel. check(), enableAutoCheck() and disableAutoCheck() all go
 * through initStaticChecker() first, which creates the shared dialog once and may switch its
 * dictionary. popup() runs the check before showing the dialog. Hiding or disposing raises the
 * static stop flag that popup(true) clears.
 */
package obnotor.ui;

import obnotor.engine.SpellException;

import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.CancelAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** A spell checking dialog that checks the text of any
 * <code>TextSource</code>.
 * @see TextSource
 */
public class JSpellDialog extends JDialog implements ActionListener {
    
  JSpellComponent component_;
  /**
   * Created on first use by initStaticChecker() and kept for every later static call, so all text
   * components share one dialog and one checker.
   */
  static JSpellDialog StaticDialog = null;
  
  
    /** Positioning values accepted by <code>place()</code>.
     */
  public static final int TOP_OUT = -2;
  /**
   * Horizontal and vertical constants reuse the same numbers (TOP_OUT and LEFTS_OUT are both -2),
   * and CENTER serves both axes, so place() reads each argument only against its own axis.
   */
  public static final int TOP_IN = -1;
  public static final int CENTER = 0;
  public static final int BOTTOM_IN = 1;
  public static final int BOTTOM_OUT = 2;
  public static final int LEFTS_OUT = -2;
  public static final int LEFTS_IN = -1;
  public static final int RIGHTS_IN = 1;
  public static final int RIGHTS_OUT = 2;
      
  public JSpellDialog(JFrame owner, JTextComponent source,
      String dictPath, String defaultDictionary) throws SpellException, IOException {
    this(owner, new JTextSource(source), dictPath, defaultDictionary, true);
  }
  
  public JSpellDialog(JFrame owner, TextSource source,
      String dictPath, String defaultDictionary, boolean modal) throws SpellException, IOException {
    super(owner, Util.msg("spellcheck.dialog.title"), modal);
    JSpellComponent c = new JSpellComponent(source, dictPath);
    setComponent(c);
    // The personal dictionary pattern is set before the default dictionary is selected.
    c.setPersonalDictionary("%L%.tdi");
    if(defaultDictionary != null) {
      c.selectDictionary(defaultDictionary);
    }
    setEscapeToCancel();
  }
  
  public JSpellDialog(JDialog owner, TextSource source,
      String dictPath, String defaultDictionary, boolean modal) throws SpellException, IOException {
    super(owner, Util.msg("spellcheck.dialog.title"), modal);
    JSpellComponent c = new JSpellComponent(source, dictPath);
    setComponent(c);
    c.setPersonalDictionary("%L%.tdi");
    if(defaultDictionary != null) {
      c.selectDictionary(defaultDictionary);
    }
    setEscapeToCancel();
  }
  
  private void setEscapeToCancel() {
    JRootPane rootPane = getRootPane();
    KeyStroke escape = KeyStroke.getKeyStroke("ESCAPE");
    // Any Escape binding already on the root pane is removed first, so only the cancel action
    // below answers it.
    Util.removeKeyStroke(rootPane, escape);
    // WHEN_IN_FOCUSED_WINDOW lets Escape work whichever child of the dialog has focus.
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        escape, "cancel");
    rootPane.getActionMap().put("cancel", new CancelAction(this));
  }
  
  public static void check(JTextComponent textComponent, String dictionary) {
    try {
      initStaticChecker(textComponent, dictionary);
      StaticDialog.setSource(new JTextSource(textComponent));
      // A width of zero means the shared dialog has never been packed, so it is placed only the
      // first time; later calls keep wherever the user left it.
      if (StaticDialog.getSize().width == 0) {
          place(StaticDialog, textComponent, RIGHTS_OUT, TOP_IN);
      }
      StaticDialog.popup(true);
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(StaticDialog, "** Error: " + ex);
      ex.printStackTrace();
    }
  }
  
  public static void enableAutoCheck(JTextComponent textComponent) {
    enableAutoCheck(textComponent, null);
  }

  /** Enables automatic spell checking of the text component.
      @param textComponent The text to check.
      @param dictionary A dictionary to use, or null.
    */
  public static void enableAutoCheck(JTextComponent textComponent,
      String dictionary) {
    try {
      // Null is passed so the dialog's selected dictionary is left alone; the dictionary argument
      // goes only to the new auto-checker below.
      initStaticChecker(textComponent, null);
      // Any checker already attached to the component is stopped before a new one is attached.
      JTextAutoSpellCheck.stopChecking(textComponent);
      StaticDialog.getChecker().
          setSelectedLanguage(Preferences.get(Preferences.KEY_SPELL_LANGUAGE));
      new JTextAutoSpellCheck(textComponent, StaticDialog.getChecker(), dictionary, true);
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(StaticDialog, "** Error: " + ex);
      ex.printStackTrace();
    }
  }

  /** Stops automatic spell checking of the component.
    */
  public static void disableAutoCheck(JTextComponent textComponent) {
    try {
      initStaticChecker(textComponent, null);
      JTextAutoSpellCheck.stopChecking(textComponent);
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(StaticDialog, "** Error: " + ex);
      ex.printStackTrace();
    }
  }
  
  static void initStaticChecker(JTextComponent textComponent,
      String dictionary) throws Exception {
    if (StaticDialog == null) {
      // The owner is the component's nearest JFrame ancestor, or else its nearest JDialog
      // ancestor.
      JFrame frame = (JFrame)SwingUtilities.getAncestorOfClass(
                                      javax.swing.JFrame.class, textComponent);
      // When no dictionary is given, the language stored in the preferences is used instead.
      String dict = (dictionary == null) ?
          Preferences.get(Preferences.KEY_SPELL_LANGUAGE) : dictionary;
      if(frame != null) {
        StaticDialog = new JSpellDialog(frame, (TextSource)null, null, dict, true);
      } else {
        JDialog dialog = (JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, textComponent);
        if (dialog != null) {
          StaticDialog = new JSpellDialog(dialog, (TextSource)null, null, dict, true);
        }
      }
    }
    // Runs on every call, so an existing dialog also switches to the requested dictionary.
    if (dictionary != null)
      StaticDialog.getComponent().selectDictionary(dictionary);
  }
  
  public TextSource getSource() {
    return getComponent().getSource();
  }
  
  public void setSource(TextSource source) {
    getComponent().setSource(source);
  }
  
  /** This is the default method used to set the source to check for
      spelling errors.
    */
  public void setSource(JTextComponent source) {
    getComponent().setSource(new JTextSource(source));
  }
  
  public JSpellComponent getComponent() {
    return component_;
  }
  
  public SpellControl getChecker() {
    return getComponent().getChecker();
  }
  
  void setComponent(JSpellComponent component) {
    component_ = component;
    component_.addActionListener(this);
    
    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());
    contentPane.add(component_, "Center");

    // Closing from the window frame calls done() on the component before hiding, unlike the
    // "spell_done" command, which only hides.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        try {
          component_.done();
          popup(false);
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(JSpellDialog.this, "** Error: " + ex);
        }
      }
    });
  }
  
  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    if (cmd.equals("spell_done"))
      popup(false);
  }
  
  public void popup(boolean visible) {
    if (visible) {
      try {
        // The static stop flag is cleared before checking, because dispose() raises it.
        SpellControl.stopSpellChecking = false;
        component_.check();
      } catch (Exception e) {
        component_.status("** Error: " + e);
        e.printStackTrace();
      }
      // needed for setting size
      pack();
      super.setVisible(true);
      toFront();
    } else {
      super.setVisible(false);
      // Hiding always disposes as well, which in turn raises the stop flag.
      dispose();
    }
  }

  
  public void dispose() {
    // These static flags are shared with every SpellControl and JSpellComponent, not only with
    // this dialog's own.
    SpellControl.stopSpellChecking = true;
    JSpellComponent.displayDoneMessage = true;
    super.dispose();
  }
  
     /** Places the tool window relative to its top-level ancestor window,
     *  keeping it within the screen.
     *  @param xplace The horizontal positioning relative to the target.
     *  @param yplace The vertical positioning relative to the target.
     */
  public static void place(Window tool, Component parent, int xplace, int yplace) {
    // The parent supplies only the screen size; the position is worked out from the tool's own
    // ancestor window.
    Dimension screen = parent.getToolkit().getScreenSize();
    
    // Packing first gives the tool its real size for the arithmetic below.
    tool.pack();
    Dimension tdim = tool.getSize();
    // This is the nearest Window among the tool's parents, which for a dialog is its owner.
    Window top = (Window)SwingUtilities.getAncestorOfClass(java.awt.Window.class, tool);
    Rectangle pr = top.getBounds();
    
    // Any xplace not matched below keeps this left-aligned default.
    int x = pr.x;
    switch (xplace) {
      case LEFTS_OUT: x = pr.x - tdim.width; break;
      case LEFTS_IN: x = pr.x; break;
      case CENTER: x = pr.x + (pr.width - tdim.width)/2; break;
      case RIGHTS_IN: x = pr.x + pr.width - tdim.width; break;
      // Example: owner bounds x=100, width=800 and tool width 300 give x=900.
      case RIGHTS_OUT: x = pr.x + pr.width; break;
    }
    // Continuing the example on a 1024-wide screen, 900+300 exceeds 1024, so x becomes 724 and the
    // tool touches the right edge.
    if (x < 0) x = 0; else if (x + tdim.width > screen.width) x = screen.width - tdim.width;
    
    int y = pr.y;
    switch (yplace) {
      case TOP_OUT: y = pr.y - tdim.height; break;
      case TOP_IN: y = pr.y; break;
      case CENTER: y = pr.y + (pr.height - tdim.height)/2; break;
      case BOTTOM_IN: y = pr.y + pr.height - tdim.height; break;
      case BOTTOM_OUT: y = pr.y + pr.height; break;
    }
    // The vertical clamp works the same way, keeping the tool fully on screen whenever it is no
    // taller than the screen.
    if (y < 0) y = 0; else if (y + tdim.height > screen.height) y = screen.height - tdim.height;
    tool.setLocation(x, y);
  }
}
