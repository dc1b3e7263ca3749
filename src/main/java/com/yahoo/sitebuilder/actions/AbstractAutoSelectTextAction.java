/*
 * Sends a button press on to a parent action after first moving focus to a text field. It looks
 * for the first text component that follows the source button in its window, focuses it and
 * optionally selects all its text. The parent action then runs on a later event-dispatch turn.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public abstract class AbstractAutoSelectTextAction extends AbstractAction {
    public AbstractAutoSelectTextAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    protected abstract boolean autoSelectAll();

    protected abstract Action getParentAction();

    /**
     * Returns the first text component that is found under parent after
     * button has been found.
     */
    protected JTextComponent findTextComponent(Container parent, Object button, boolean[] buttonFound) {
        // This is a depth-first walk in component order. buttonFound is a one-element array so
        // that a flag set deep in the recursion stays set for later siblings. A container's
        // children are searched before the container itself is compared to the button. The result
        // is null if the button is absent or no text component follows it.
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component c = parent.getComponent(i);
            if (c instanceof Container) {
                JTextComponent result = findTextComponent((Container)c, button, buttonFound);
                if (result != null) {
                    return result;
                }
            }
            if (c == button) {
                buttonFound[0] = true;
            }
            if (c instanceof JTextComponent && buttonFound[0]) {
                return (JTextComponent)c;
            }
        }
        return null;
    }

    public void actionPerformed(ActionEvent e) {
        Object button = e.getSource();
        if (button instanceof JButton && !(button instanceof JMenuItem)) {
            JTextComponent text = findTextComponent(SwingUtilities.getWindowAncestor((Component)button), button, new boolean[1]);
            if (text != null) {
                // Text is selected only if the field lacks focus or has an empty selection. This
                // keeps a selection the user already made in a focused field.
                if ((!text.hasFocus() || text.getSelectionEnd() == text.getSelectionStart()) && autoSelectAll()) {
                    text.selectAll();
                }
                text.requestFocus();
            }
        }
        // invokeLater lets the focus and selection changes be handled before the parent action
        // runs with the original event.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getParentAction().actionPerformed(e);
            }
        });
    }
}
