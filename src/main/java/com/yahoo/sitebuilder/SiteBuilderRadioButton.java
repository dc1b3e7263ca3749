/*
 * Wraps a JRadioButton in a BorderLayout panel so that an optional picture can sit above or to the
 * left of it. Clicks on the picture are routed to the button. The panel's selection, action
 * command, listener, enabled and background calls are passed on to that inner button.
 */
package com.yahoo.sitebuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A radio button with an optional picture (such as a template thumbnail) that selects it too.
 * The button joins the given group.
 */
public class SiteBuilderRadioButton extends JPanel {
    private JRadioButton button;
    private JLabel iconLabel;

    public SiteBuilderRadioButton(String text, ButtonGroup group) {
        this(text, null, group, false);
    }

    /**
     * @param iconAbove true puts the picture above the button, false to its left
     */
    public SiteBuilderRadioButton(String text, Icon icon, ButtonGroup group, boolean iconAbove) {
        super(new BorderLayout());
        button = new JRadioButton(text);
        // The inner button joins the group, not the panel, so the group's one-selected rule works
        // across the inner buttons.
        group.add(button);
        add(button, BorderLayout.CENTER);
        if (icon != null) {
            iconLabel = new JLabel(icon);
            iconLabel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // doClick selects the button and fires its action listeners as a real press
                    // would. A click on the picture is ignored while the button is disabled.
                    if (button.isEnabled()) {
                        button.doClick();
                    }
                }
            });
            add(iconLabel, iconAbove ? BorderLayout.NORTH : BorderLayout.WEST);
        }
    }

    public boolean isSelected() {
        return button.isSelected();
    }

    public void setSelected(boolean selected) {
        button.setSelected(selected);
    }

    public String getActionCommand() {
        return button.getActionCommand();
    }

    public void setActionCommand(String command) {
        button.setActionCommand(command);
    }

    public void addActionListener(ActionListener listener) {
        button.addActionListener(listener);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        button.setEnabled(enabled);
        // Greying the picture is only visual; its click handler checks the button's own enabled
        // state.
        if (iconLabel != null) {
            iconLabel.setEnabled(enabled);
        }
    }

    public void setBackground(Color color) {
        super.setBackground(color);
        // The JPanel constructor can call setBackground while the look and feel installs its
        // colours. That happens before the button field is set, hence the null check.
        if (button != null) {
            button.setBackground(color);
        }
    }

    /**
     * The radio button itself, which takes the keyboard focus.
     */
    public Component getFocusableComponent() {
        return button;
    }
}
