/*
 * Pastes into the text component that belongs with the button that fired the event. It looks for
 * the first text component at or after the source in its window's depth-first component order and
 * focuses it. It then queues the standard Swing paste action on the event thread, so the paste
 * runs after the focus request.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

public class TextAutoSelectPasteAction extends AbstractAction {
    public TextAutoSelectPasteAction(SiteBuilderWindow window, final String key) {
        super(window, key);
    }

    /**
     * Depth-first search. sourceFound is a one-element array shared across the recursion, so a
     * flag set deep inside one container is seen by later siblings. The source is returned if it
     * is a text component itself, and null is returned when no text component follows it.
     */
    public JTextComponent findTextComponent(java.awt.Container container, Object source, boolean[] sourceFound) {
        for(int i = 0; i < container.getComponentCount(); i++) {
            java.awt.Component c = container.getComponent(i);
            if(c instanceof java.awt.Container) {
                JTextComponent result = findTextComponent((java.awt.Container)c, source, sourceFound);
                if(result != null) return result;
            }
            if(c == source) {
                sourceFound[0] = true;
            }
            if(c instanceof JTextComponent && sourceFound[0]) {
                return (JTextComponent)c;
            }
        }
        return null;
    }

    public void actionPerformed(final ActionEvent e) {
        Object button = e.getSource();
        if(button instanceof java.awt.Component) {
            Window owner = SwingUtilities.getWindowAncestor((java.awt.Component)button);
            // If no text component is found, focus stays where it is, but the paste is still
            // queued.
            JTextComponent text = findTextComponent(owner, button, new boolean[1]);
            if(text != null) {
                text.requestFocus();
            }
        }

        javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Action parentAction = new DefaultEditorKit.PasteAction();
                    parentAction.actionPerformed(e);
                }
        });
    }
}
