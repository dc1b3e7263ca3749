/*
 * A borderless, unfocusable button drawn as underlined blue link text that turns red while armed;
 * when given a URL, a click opens it through Util.showDocument. The custom change listener
 * recolors the text and rebuilds its underline on every model change before passing the event to
 * the default listener. updateUnderline rebuilds the HTML label from the plain text kept in the
 * text field.
 */
package com.yahoo.sitebuilder;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  A link label.
 */
public class LinkLabel extends JButton {
    public static final Color DEFAULT_COLOR = Color.BLUE;
    public static final Color ARMED_COLOR = Color.RED;

    private String text;
    private boolean underlineRollover;
    
    /**
     *  Creates a link labelled with the URL itself.
     */    
    public LinkLabel(final URL url) {
        this(url.toString(), url);
    }
    
    public LinkLabel(String text) {
        // The text is wrapped in HTML, so any markup inside it is interpreted as well.
        super("<html><u>" + text + "</u></html>");
        this.text = text;
        setFocusable(false);
        setBorder(null);
        setContentAreaFilled(false);
        setForeground(DEFAULT_COLOR);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
    
    public LinkLabel(String text, final URL url) {
        this(text);
        
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Util.showDocument(url);
            }
        });
    }

    public ChangeListener createChangeListener()
    {
        final ChangeListener superListener = super.createChangeListener();
        return new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                setForeground(getModel().isArmed() ? ARMED_COLOR : DEFAULT_COLOR);
                updateUnderline();
                superListener.stateChanged(e);
            }
        };
    }
    
    /**
     * True underlines the text only while the mouse is over it; false (the default) always.
     */
    public void setUnderlineRollover(boolean underlineRollover) {
        this.underlineRollover = underlineRollover;
        setRolloverEnabled(true);
        updateUnderline();
    }

    private void updateUnderline() {
        // The text is null while the button constructor runs.
        if (text != null) {
            // With rollover underlining on, the underline shows only while the model reports
            // rollover; otherwise it always shows.
            boolean underline = !underlineRollover || getModel().isRollover();
            setText(underline ? "<html><u>" + text + "</u></html>" : "<html>" + text + "</html>");
        }
    }

    public void doClick() {
        // Notifies listeners directly with the command "click", bypassing the pressed and armed
        // model states and their color change.
        fireActionPerformed(new ActionEvent(this, 0, "click"));
    }
}
