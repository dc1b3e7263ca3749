package com.yahoo.sitebuilder;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 *  An implementation of a label that can do line wrapping.
 */
public class LineWrapLabel extends JTextArea {
    public LineWrapLabel(String text) {
        super(text);
        setFont(UIManager.getFont("Label.font"));
        setLineWrap(true);
        setWrapStyleWord(true);
        setEditable(false);
        // A null background lets the label take on its parent's background.
        setBackground(null);
        // disable mouse events so they reach the parent container
        disableEvents(MouseEvent.MOUSE_EVENT_MASK | MouseEvent.MOUSE_MOTION_EVENT_MASK);
    }

    /**
     * Reports the wrapped preferred size as the minimum so layouts never squeeze the text. Dummy
     * peers give it font metrics before it is shown.
     */
    public Dimension getMinimumSize() {
        if (!isDisplayable()) {
            Util.createDummyPeers(this);
        }
        return getPreferredSize();
    }
}
