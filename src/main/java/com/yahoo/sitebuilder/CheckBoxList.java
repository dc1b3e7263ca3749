/*
 * Shows a JList whose cells are drawn as check boxes, keeping the checked and disabled entries as
 * sets of row indices beside the model. A click on a cell, or the space bar on the selected row,
 * goes through toggle, which skips disabled rows and a disabled list. It then calls setChecked,
 * which repaints and notifies listeners only when the set changed. Replacing the model empties
 * both sets, so states never carry over to a new model.
 */
package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A list whose entries are check boxes. A click or the space bar toggles an entry; a disabled
 * entry keeps its state. Setting a new model clears all states.
 */
public class CheckBoxList extends JList {
    private Set<Integer> checked = new HashSet<Integer>();
    private Set<Integer> disabled = new HashSet<Integer>();
    private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    public CheckBoxList() {
        setCellRenderer(new ListCellRenderer() {
            // One check box is reused for every cell; each call resets its text, state, enabled
            // flag and colours, so nothing leaks from one row to the next.
            private JCheckBox box = new JCheckBox();

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused) {
                box.setText(String.valueOf(value));
                box.setSelected(isChecked(index));
                box.setEnabled(list.isEnabled() && isEnabled(index));
                box.setBackground(selected ? list.getSelectionBackground() : list.getBackground());
                box.setForeground(selected ? list.getSelectionForeground() : list.getForeground());
                return box;
            }
        });
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int index = locationToIndex(e.getPoint());
                // locationToIndex gives the nearest row even for a click below the last one; the
                // bounds test keeps such clicks from toggling that row.
                if (index >= 0 && getCellBounds(index, index).contains(e.getPoint())) {
                    toggle(index);
                }
            }
        });
        getInputMap().put(KeyStroke.getKeyStroke("SPACE"), "toggleChecked");
        getActionMap().put("toggleChecked", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // With nothing selected getSelectedIndex is -1, which toggle ignores.
                toggle(getSelectedIndex());
            }
        });
    }

    private void toggle(int index) {
        if (index >= 0 && isEnabled() && isEnabled(index)) {
            setChecked(index, !isChecked(index));
        }
    }

    public void setModel(ListModel model) {
        // checked is null only while the superclass constructor runs, before the field
        // initializers; there is then nothing to clear.
        if (checked != null) {
            checked.clear();
            disabled.clear();
        }
        super.setModel(model);
    }

    public boolean isChecked(int index) {
        return checked.contains(index);
    }

    /**
     * Changes the state of the entry and tells the change listeners.
     */
    public void setChecked(int index, boolean check) {
        // add and remove report whether the set changed, so checking an entry that is already
        // checked neither repaints nor notifies. Calling this directly bypasses the disabled
        // check.
        if (check ? checked.add(index) : checked.remove(index)) {
            repaint();
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).stateChanged(new ChangeEvent(this));
            }
        }
    }

    public boolean isEnabled(int index) {
        return !disabled.contains(index);
    }

    /**
     * A disabled entry cannot be toggled by the user.
     */
    public void setEnabled(int index, boolean enabled) {
        if (enabled) {
            disabled.remove(index);
        } else {
            disabled.add(index);
        }
        repaint();
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }
}
