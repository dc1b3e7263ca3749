/*
 * Lays buttons out in one row separated by struts and sizes every button to the largest button
 * size. Children alternate gap, button, gap, so even child indexes hold gaps and odd ones hold
 * buttons. addButton and setGapSize keep that pattern by inserting through the superclass addImpl,
 * while the overridden addImpl rejects any other add.
 */
package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A button panel is a panel with spacers and buttons.  All buttons have the same height and width.
 */
public class ButtonPanel extends JPanel {

    /**
     * Same order as the buttons among the children; button i sits at child index i*2+1.
     */
    private List<JButton> buttons = new ArrayList<JButton>();
    private int defaultGap = 4;

    public ButtonPanel() {
        // Leading gap; with n buttons there are n+1 gaps and 2n+1 children.
        super.addImpl(Box.createHorizontalStrut(defaultGap), null, 0);
    }

    public int getButtonCount() {
        return buttons.size();
    }

    public JButton getButton(int i) {
        return buttons.get(i);
    }

    public void addButton(JButton button) {
        addButton(button, getButtonCount());
    }

    public void addButton(JButton button, int index) {
        buttons.add(index, button);
        // Example: with one button (gap, button, gap), adding at index 1 inserts a strut at 3 and
        // then the button at 3, giving gap, button, gap, button, gap.
        super.addImpl(Box.createHorizontalStrut(defaultGap), null, index*2+1); // add a filler
        super.addImpl(button, null, index*2+1);
    }

    protected void addImpl(Component comp, Object constraints, int index) {
        throw new UnsupportedOperationException("use addButton instead");
    }

    public void doLayout() {

        // Shared button size, built by folding every button's preferred size through Util.max.
        Dimension max = new Dimension(0, 0);
        for (int i = getButtonCount()-1; i >= 0; i--) {
            max = Util.max(max, getButton(i).getPreferredSize());
        }

        Insets insets = getInsets();
        int x = insets.left;
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            // Even children are gaps at their own preferred size; odd children are buttons at the
            // shared size.
            Dimension preferredSize = i % 2 == 0? c.getPreferredSize(): max;
            c.setBounds(x, insets.top, preferredSize.width, preferredSize.height);
            x += preferredSize.width;
        }

    }

    public Dimension getPreferredSize() {

        Dimension max = new Dimension(0, 0);
        for (int i = getButtonCount()-1; i >= 0; i--) {
            max = Util.max(max, getButton(i).getPreferredSize());
        }

        Insets insets = getInsets();
        int x = insets.left;
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            Dimension preferredSize = i % 2 == 0? c.getPreferredSize(): max;
            x += preferredSize.width;
        }

        // Height is the shared button height plus vertical insets; gaps do not affect it.
        return new Dimension(x+insets.right, insets.top+insets.bottom+max.height);

    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public void setGapSize(int index, int size) {
        // index names a gap: 0 is before the first button, and getButtonCount() is after the last
        // one.
        if (index < 0 || index > buttons.size()) {
            throw new IllegalArgumentException("index must be between 0 and getButtonCount(), inclusive");
        }
        if (size < 0) {
            throw new IllegalArgumentException("size cannot be negative");
        }
        index *= 2;
        // The new strut goes through super.addImpl because this class's addImpl throws.
        remove(index);
        super.addImpl(Box.createHorizontalStrut(size), null, index);
    }

}
