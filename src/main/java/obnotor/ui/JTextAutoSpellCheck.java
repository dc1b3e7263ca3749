package obnotor.ui;

import obnotor.engine.CharChecker;
import obnotor.engine.SpellChecker;
import obnotor.engine.SpellException;
import obnotor.util.StringCharSeq;

import com.yahoo.sitebuilder.Util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.View;

/** Checks the spelling of a text component while it is edited: misspelt words are
 * underlined, and the popup trigger on one offers its suggestions, Ignore All and Learn.
 * It listens to the document of the component, where it is found again by
 * <code>stopChecking()</code>.
 */
public class JTextAutoSpellCheck extends MouseAdapter implements DocumentListener, ActionListener {

  /** Draws a red zigzag line under the text. */
  private static final Highlighter.HighlightPainter UNDERLINE = new LayeredHighlighter.LayerPainter() {
    public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) {
      paintLayer(g, p0, p1, bounds, c, c.getUI().getRootView(c));
    }

    public Shape paintLayer(Graphics g, int p0, int p1, Shape bounds, JTextComponent c, View view) {
      try {
        Rectangle r = view.modelToView(p0, Position.Bias.Forward, p1, Position.Bias.Backward, bounds).getBounds();
        g.setColor(Color.red);
        int y = r.y + r.height - 3;
        for (int x = r.x; x < r.x + r.width - 1; x += 4) {
          g.drawLine(x, y + 2, x + 2, y);
          g.drawLine(x + 2, y, x + 4, y + 2);
        }
        return r;
      } catch (BadLocationException e) {
        return null;
      }
    }
  };

  private final JTextComponent text_;
  private final SpellControl checker_;
  private boolean stopped_ = false;

  /** The word the popup menu is for. */
  private int popupStart_, popupEnd_;

  /** Starts checking the text component.
      @param dictionary A dictionary to select in the checker, or null.
      @param checkNow Whether the whole text is checked at once.
    */
  public JTextAutoSpellCheck(JTextComponent text, SpellControl checker, String dictionary,
      boolean checkNow) throws IOException, SpellException {
    text_ = text;
    checker_ = checker;
    if (dictionary != null) {
      checker.selectDictionary(dictionary);
    }
    text.getDocument().addDocumentListener(this);
    text.addMouseListener(this);
    if (checkNow) {
      checkAll();
    }
  }

  /** Stops the automatic checking of the text component and removes its underlines.
    */
  public static void stopChecking(JTextComponent text) {
    DocumentListener[] listeners = ((AbstractDocument)text.getDocument()).getDocumentListeners();
    for (int i = 0; i < listeners.length; i++) {
      if (listeners[i] instanceof JTextAutoSpellCheck) {
        JTextAutoSpellCheck check = (JTextAutoSpellCheck)listeners[i];
        check.stopped_ = true;
        text.getDocument().removeDocumentListener(check);
        text.removeMouseListener(check);
        check.eraseHighlights();
      }
    }
  }

  /** Removes all the underlines.
    */
  public void eraseHighlights() {
    erase(0, Integer.MAX_VALUE);
  }

  /** Checks the whole text again.
    */
  public void checkAll() throws IOException {
    check(0, Integer.MAX_VALUE);
  }

  public void insertUpdate(DocumentEvent e) {
    recheck(e.getOffset(), e.getOffset() + e.getLength());
  }

  public void removeUpdate(DocumentEvent e) {
    recheck(e.getOffset(), e.getOffset());
  }

  public void changedUpdate(DocumentEvent e) {
  }

  /** Checks the words around an edit once the edit is over. */
  private void recheck(final int start, final int end) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (!stopped_) {
          check(start, end);
        }
      }
    });
  }

  /** Checks the words that touch the range, underlining the misspelt ones. */
  private void check(int start, int end) {
    try {
      String all = text_.getDocument().getText(0, text_.getDocument().getLength());
      CharChecker rules = checker_.getCharChecker();
      start = Math.min(start, all.length());
      end = Math.min(end, all.length());
      while (start > 0 && rules.isWordChar(all.charAt(start - 1))) start--;
      while (end < all.length() && rules.isWordChar(all.charAt(end))) end++;
      erase(start, end);
      // The whole text is passed, so that only a word at its very start must be capitalized.
      StringCharSeq seq = new StringCharSeq(all);
      for (int p = start; p < end; p++) {
        if (rules.isWordStart(all.charAt(p))) {
          int last = p + 1;
          while (last < all.length() && rules.isWordChar(all.charAt(last))) last++;
          while (last > p && !rules.isWordEnd(all.charAt(last - 1))) last--;
          if (last > p && checker_.checkWord(seq, p, last - p) != SpellChecker.ERR_NONE) {
            text_.getHighlighter().addHighlight(p, last, UNDERLINE);
          }
          p = Math.max(p, last - 1);
        }
      }
    } catch (SpellException e) {
      // No language selected: nothing is underlined.
    } catch (BadLocationException e) {
      Util.reportException(e);
    }
  }

  /** Removes the underlines that touch the range. */
  private void erase(int start, int end) {
    Highlighter.Highlight[] marks = text_.getHighlighter().getHighlights();
    for (int i = 0; i < marks.length; i++) {
      if (marks[i].getPainter() == UNDERLINE && marks[i].getStartOffset() <= end
          && marks[i].getEndOffset() >= start) {
        text_.getHighlighter().removeHighlight(marks[i]);
      }
    }
  }

  public void mousePressed(MouseEvent e) {
    popup(e);
  }

  public void mouseReleased(MouseEvent e) {
    popup(e);
  }

  /** On the popup trigger over an underlined word, shows its menu in place of the
      component's own. */
  private void popup(MouseEvent e) {
    if (!e.isPopupTrigger()) {
      return;
    }
    int pos = text_.viewToModel2D(e.getPoint());
    Highlighter.Highlight[] marks = text_.getHighlighter().getHighlights();
    for (int i = 0; i < marks.length; i++) {
      if (marks[i].getPainter() == UNDERLINE && marks[i].getStartOffset() <= pos
          && pos < marks[i].getEndOffset()) {
        popupStart_ = marks[i].getStartOffset();
        popupEnd_ = marks[i].getEndOffset();
        try {
          JPopupMenu menu = new JPopupMenu();
          Object[] suggestions = checker_.getSuggestions(popupWord()).toArray();
          for (int s = 0; s < suggestions.length; s++) {
            menu.add(item((String)suggestions[s], "replace"));
          }
          if (suggestions.length > 0) {
            menu.addSeparator();
          }
          menu.add(item(Util.msg("spellcheck.dialog.ignore_all.button.label"), "ignore_all"));
          menu.add(item(Util.msg("spellcheck.dialog.learn.button.label"), "learn"));
          e.consume();
          menu.show(text_, e.getX(), e.getY());
        } catch (Exception ex) {
          Util.reportException(ex);
        }
        return;
      }
    }
  }

  private JMenuItem item(String label, String command) {
    JMenuItem item = new JMenuItem(label);
    item.setActionCommand(command);
    item.addActionListener(this);
    return item;
  }

  private String popupWord() throws BadLocationException {
    return text_.getText(popupStart_, popupEnd_ - popupStart_);
  }

  /** Carries out the choice made in the popup menu. */
  public void actionPerformed(ActionEvent e) {
    try {
      if (e.getActionCommand().equals("replace")) {
        text_.select(popupStart_, popupEnd_);
        text_.replaceSelection(((JMenuItem)e.getSource()).getText());
      } else {
        if (e.getActionCommand().equals("ignore_all")) {
          checker_.ignoreAll(popupWord());
        } else {
          checker_.add(popupWord());
        }
        checkAll();
      }
    } catch (Exception ex) {
      Util.reportException(ex);
    }
  }
}
