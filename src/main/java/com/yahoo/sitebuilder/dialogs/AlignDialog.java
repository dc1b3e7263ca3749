/*
 * Shows a dialog that lines up, resizes and spaces out a set of page elements, then records the
 * whole change as one undoable step. The constructor labels the controls and builds three titled
 * panels and an OK/Cancel row. A listener on the alignment radio group turns the spacing choices
 * on or off. On OK, each element's original bounds go into a map, then adjustSize, align and, if
 * chosen, distribute run in that order on the same array, and constructUndoEdit pairs each
 * element's stored bounds with its final ones. The spacing step sorts the caller's array in place,
 * but the undo step looks elements up by key, so it does not depend on their order.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.undo.ChangeBoundsEdit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.undo.CompoundEdit;

/**
 * Dialog to align the elements in some way
 */
public class AlignDialog extends ModalDialog {

    private boolean result;

    /**
     * The caller's array itself, not a copy: distribute sorts it in place, so the caller sees the
     * new order after OK.
     */
    private Element[] selectedElements;

    /**
     * Starts selected, so the alignment group always has a selection, which the change listener
     * relies on when it reads the selected action command.
     */
    JRadioButton none = new JRadioButton("", true);

    JRadioButton left = new JRadioButton();

    JRadioButton center = new JRadioButton();

    JRadioButton right = new JRadioButton();

    JRadioButton top = new JRadioButton();

    JRadioButton middle = new JRadioButton();

    JRadioButton bottom = new JRadioButton();

    /**
     * Starts selected, so by default the OK action skips distribute and only sizing and alignment
     * apply.
     */
    JRadioButton noChange = new JRadioButton("", true);

    JRadioButton evenly = new JRadioButton();

    /**
     * Edge spacing places the elements back to back, because distribute leaves the spacer at 0
     * unless evenly is chosen.
     */
    JRadioButton edge = new JRadioButton();

    /**
     * Holds all seven alignment buttons, so exactly one alignment is chosen at a time. At most one
     * branch in align runs, and the column and row flags passed to distribute never both hold.
     */
    ButtonGroup align = new ButtonGroup();

    JCheckBox height = new JCheckBox();

    JCheckBox width = new JCheckBox();

    /**
     * Align the elements in the given list
     * 
     * @param selectedElements
     *            list of elements
     */
    private AlignDialog(Element[] selectedElements) {
        super(ApplicationFrame.getInstance(), Util.msg("align.dialog.title"));

        this.selectedElements = selectedElements;

        // Only text and mnemonics are set here; the buttons join their groups and panels later, in
        // the panel builders.
        constructButton(height, "align.height.text");
        constructButton(width, "align.width.text");
        constructButton(none, "align.none.text");
        constructButton(left, "align.left.text");
        constructButton(center, "align.center.text");
        constructButton(right, "align.right.text");
        constructButton(top, "align.top.text");
        constructButton(middle, "align.middle.text");
        constructButton(bottom, "align.bottom.text");
        constructButton(noChange, "align.space.none.text");
        constructButton(evenly, "align.space.evenly.text");
        constructButton(edge, "align.space.edge.text");

        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.weighty = 0.5;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.insets = new Insets(6, 6, 2, 6);
        c.fill = GridBagConstraints.BOTH;

        // The alignment panel spans both grid columns on the first row; the size and spacing
        // panels then share the second row, with half the vertical weight each.
        JPanel p = constructColumnPanel();
        getContentPane().add(p, c);

        p = constructSizePanel();
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weighty = 0.5;
        c.weightx = 1;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(2, 6, 6, 2);
        getContentPane().add(p, c);

        p = constructSpacePanel();
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.insets = new Insets(2, 2, 6, 6);
        getContentPane().add(p, c);

        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 2;
        c.gridheight = 1;
        
        p = new OKCancelButtonPanel(this, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Bounds are captured before anything moves. They serve both as the reference box
                // for align and as the before state for the undo edit. Because the map is keyed by
                // element, an element listed twice gets only one entry.
                HashMap<Element, Rectangle> originalBounds = new HashMap<>();
                for (int i = 0; i < selectedElements.length; i++) {
                    originalBounds.put(selectedElements[i], selectedElements[i].getElementBounds());
                }
                // Sizes change first, so align positions each element using its new size. For
                // right alignment the new x is the original box's right edge minus the new width.
                adjustSize(height.isSelected(), width.isSelected(), selectedElements);
                // Only one of these flags can be true, since all six buttons share one group. With
                // none selected, every flag is false and align moves nothing.
                align(left.isSelected(), top.isSelected(), middle.isSelected(), bottom.isSelected(), center.isSelected(),
                      right.isSelected(), originalBounds, selectedElements);
                // Spacing is applied only when a choice other than no change is selected.
                if (!noChange.isSelected()) {
                    // A horizontal alignment stacks the elements in a column, so spacing runs
                    // vertically. A vertical alignment lines them up in a row, so spacing runs
                    // horizontally. With none selected both flags are false and distribute moves
                    // nothing.
                    distribute(left.isSelected() || center.isSelected() || right.isSelected(), top.isSelected()
                               || middle.isSelected() || bottom.isSelected(), evenly.isSelected(), selectedElements);
                }
                // Runs after all moves, so each edit goes from the stored bounds to the final
                // ones.
                constructUndoEdit(selectedElements, originalBounds);
                dispose();
            }
        }, "context.align.dialog");
        c.fill = GridBagConstraints.NONE;
        c.anchor = Util.getButtonAlignment();
        c.insets = new Insets(10, 6, 6, 6);
        getContentPane().add(p, c);
        setResizable(false);
    }

    /**
     * Register the bounds changes of the elements as a single undoable edit
     * 
     * @param elements
     *            the changed elements
     * @param originalBounds
     *            the bounds of the elements before the change
     */
    private void constructUndoEdit(Element[] elements, Map<Element, Rectangle> originalBounds) {
        try {
            // Any failure in this block, including one from the active page, is caught below and
            // reported, and the dialog is still disposed afterwards.
            Page page = ApplicationFrame.getInstance().getActivePage();
            page.stopUndoListening();
            // Locations are validated before the edit is built, so the after bounds recorded below
            // are the validated positions.
            page.validateElementLocations();
            CompoundEdit edit = new CompoundEdit();
            for (int i = 0; i < elements.length; i++) {
                // Each element gets one edit from its stored bounds to its current bounds, even if
                // nothing about it changed.
                ChangeBoundsEdit e = new ChangeBoundsEdit(elements[i], originalBounds.get(elements[i]), elements[i]
                    .getElementBounds());
                e.setPresentationName(Util.msg("presentation.name.align"));
                edit.addEdit(e);
            }
            // Closing the compound edit before adding it lets the undo manager undo all the
            // element moves as one step.
            edit.end();
            page.getUndoManager().addEdit(edit);
            // Listening resumes only after the compound edit is registered, and whatever
            // startUndoListening returns is added as a further edit.
            page.getUndoManager().addEdit(page.startUndoListening());
        } catch (Exception ex) {
            Util.reportException(ex);
        }
    }

    /**
     * Create the panel with the column radio buttons
     * 
     * @return the panel
     */
    private JPanel constructColumnPanel() {
        GridBagConstraints c1 = new GridBagConstraints();
        c1.fill = GridBagConstraints.BOTH;
        c1.weightx = 1;
        c1.weighty = 0.5;
        c1.gridwidth = GridBagConstraints.REMAINDER;
        none.setActionCommand("none");
        // The shared align field is used, so the listener can read the selection from the same
        // group these buttons join.
        ButtonGroup group = align;
        ChangeListener actl = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // A ChangeListener fires on many button state changes, not only selection, so it
                // recomputes from the group's current selection each time rather than from the
                // event source.
                if ("none".equals(align.getSelection().getActionCommand())) {
                    evenly.setEnabled(false);
                    edge.setEnabled(false);
                } else {
                    // Even spacing divides the free space by the number of gaps, so it is offered
                    // only for three or more elements. Edge spacing has no such limit.
                    evenly.setEnabled(selectedElements.length > 2);
                    edge.setEnabled(true);
                }
            }
        };

        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createTitledBorder(
                                                     BorderFactory.createEtchedBorder(),
                                                     Util.msg("align.alignment.title")));
        c1.gridx = 0;
        c1.gridy = 1;
        c1.gridwidth = 1;
        c1.gridheight = 1;
        // The same constraints object is reused for every button; GridBagLayout copies constraints
        // when a component is added, so later changes to c1 do not move earlier buttons.
        constructButton(none, group, actl, p, c1);

        c1.gridx = 1;
        c1.gridy = 1;
        // The blank cell beside none makes the following rows pair left with top, center with
        // middle, and right with bottom.
        JLabel empty = new JLabel();
        p.add(empty, c1);

        c1.gridx = 0;
        c1.gridy = 2;
        constructButton(left, group, actl, p, c1);
        c1.gridx = 1;
        c1.gridy = 2;
        constructButton(top, group, actl, p, c1);

        c1.gridx = 0;
        c1.gridy = 3;
        constructButton(center, group, actl, p, c1);
        c1.gridx = 1;
        c1.gridy = 3;
        constructButton(middle, group, actl, p, c1);

        c1.gridx = 0;
        c1.gridy = 4;
        constructButton(right, group, actl, p, c1);
        c1.gridx = 1;
        c1.gridy = 4;
        constructButton(bottom, group, actl, p, c1);

        return p;
    }

    /**
     * Create the panel with the size update check boxes
     * 
     * @return the panel
     */
    private JPanel constructSizePanel() {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c1 = new GridBagConstraints();

        p.setBorder(BorderFactory.createTitledBorder(
                                                     BorderFactory.createEtchedBorder(),
                                                     Util.msg("align.match_largest.text")));
        c1.gridx = 0;
        c1.gridy = 1;

        c1.anchor = GridBagConstraints.NORTHWEST;
        c1.weightx = 1;
        p.add(height, c1);

        c1.gridy = 2;
        // Only the last check box takes vertical weight, so the spare space falls below it and
        // both boxes stay at the top of the panel.
        c1.weighty = 1;
        p.add(width, c1);

        return p;
    }

    /**
     * Create the panel with the space distribution radio buttons
     * 
     * @return the panel
     */
    private JPanel constructSpacePanel() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createTitledBorder(
                                                     BorderFactory.createEtchedBorder(),
                                                     Util.msg("align.space.title")));
        GridBagConstraints c1 = new GridBagConstraints();
        c1.anchor = GridBagConstraints.NORTHWEST;
        
        ButtonGroup group = new ButtonGroup();
        
        c1.weightx = 1;
        c1.gridx = 0;
        c1.gridy = 1;
        constructButton(noChange, group, null, p, c1);
        
        c1.gridx = 0;
        c1.gridy = 2;
        c1.weighty = 1;
        constructButton(evenly, group, null, p, c1);
        // Spacing options start disabled; the alignment listener enables them once an alignment
        // other than none is chosen.
        evenly.setEnabled(false);
        
        c1.gridx = 0;
        c1.gridy = 3;
        constructButton(edge, group, null, p, c1);
        edge.setEnabled(false);
        return p;
    }

    /**
     * Implementation routine for setting a buttons label
     * 
     * @param button
     *            where to set label
     * @param key
     *            for getting text
     */
    private void constructButton(AbstractButton button, String key) {
        // The localized message is parsed into visible text, a mnemonic key and the index of the
        // underlined character.
        LabelInfo labelInfo = LabelInfo.parse(Util.msg(key));
        button.setText(labelInfo.getText());
        button.setMnemonic(labelInfo.getMnemonic());
        button.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
    }

    /**
     * Routine for setting up the button and adding it to a button group, a
     * change listener and the panel
     * 
     * @param button
     *            to construct
     * @param group
     *            for ButtonGroup
     * @param l
     *            the ChangeListener (can be null)
     * @param p
     *            panel to add the button to
     * @param c
     *            constraints
     */
    private void constructButton(AbstractButton button, ButtonGroup group, ChangeListener l, JPanel p,
                                 GridBagConstraints c) {
        group.add(button);
        // With null constraints the button is added with the panel layout's default placement.
        if (c != null) {
            p.add(button, c);
        } else {
            p.add(button);
        }
        if (l != null) {
            button.addChangeListener(l);
        }
    }

    /**
     * Static method to show this dialog
     * 
     * @param selectedElements
     */
    public static void show(Element[] selectedElements) {
        // The OK listener applies all changes and disposes the dialog itself.
        AlignDialog d = new AlignDialog(selectedElements);
        d.setVisible(true);
    }

    /**
     * adjust the size of the elements in the list to size of the largest
     * 
     * @param height
     *            true if the height should be adjusted
     * @param width
     *            true if the width should be adjusted
     */
    private static void adjustSize(boolean height, boolean width, Element[] selectedElements) {
        // The maxima come from the sizes before any change. With no elements they stay 0 and the
        // loops below do nothing.
        int maxWidth = 0;
        int maxHeight = 0;

        for (int i = 0; i < selectedElements.length; i++) {
            maxWidth = Math.max(maxWidth, selectedElements[i].getElementBounds().width);
            maxHeight = Math.max(maxHeight, selectedElements[i].getElementBounds().height);
        }

        // The height pass keeps each element's current width.
        if (height) {
            for (int i = 0; i < selectedElements.length; i++) {
                selectedElements[i].setElementSize(selectedElements[i].getElementBounds().width, maxHeight);
            }
        }

        // The width pass reads each height after the height pass, so when both boxes are checked
        // each element ends at maxWidth by maxHeight.
        if (width) {
            for (int i = 0; i < selectedElements.length; i++) {
                selectedElements[i].setElementSize(maxWidth, selectedElements[i].getElementBounds().height);
            }
        }
    }

    private static void align(boolean left,
                              boolean top,
                              boolean middle,
                              boolean bottom,
                              boolean center,
                              boolean right,
                              HashMap<Element, Rectangle> originalBounds,
                              Element[] selectedElements) {
        // The reference box is the union of the stored original bounds, not the resized ones. At
        // least one element is needed, since the first next call has no check before it.
        Iterator iterator = originalBounds.values().iterator();
        Rectangle bounds = (Rectangle)iterator.next();
        while (iterator.hasNext()) {
            bounds = bounds.union((Rectangle)iterator.next());
        }
        // Left alignment moves every element to the box's left edge and keeps its y.
        if (left) {
            for (int i = 0; i < selectedElements.length; i++) {
                selectedElements[i].setElementLocation(bounds.x, selectedElements[i].getElementBounds().y);
            }
        }

        if (top) {
            for (int i = 0; i < selectedElements.length; i++) {
                selectedElements[i].setElementLocation(selectedElements[i].getElementBounds().x, bounds.y);
            }
        }

        // Centers each element vertically on the box. For a box with y 10 and height 100 and an
        // element 30 high, the new y is 10 + 50 - 15 = 45. Integer division truncates odd halves.
        if (middle) {
            for (int i = 0; i < selectedElements.length; i++) {
                selectedElements[i].setElementLocation(
                                                       selectedElements[i].getElementBounds().x,
                                                       bounds.y + bounds.height / 2 - selectedElements[i].getElementBounds().height
                                                           / 2);
            }
        }

        // Bottom alignment puts each element's lower edge on the box's bottom: y = box bottom
        // minus element height.
        if (bottom) {
            for (int i = 0; i < selectedElements.length; i++) {
                selectedElements[i].setElementLocation(selectedElements[i].getElementBounds().x, bounds.y
                                                                                                 + bounds.height
                                                                                                 - selectedElements[i]
                                                                                                     .getElementBounds().height);
            }
        }

        // Centers each element horizontally, using the same truncating halves as the middle case.
        if (center) {
            for (int i = 0; i < selectedElements.length; i++) {
                selectedElements[i]
                    .setElementLocation(
                                        bounds.x + bounds.width / 2 - selectedElements[i].getElementBounds().width / 2,
                                        selectedElements[i].getElementBounds().y);
            }
        }
      
        // Right alignment puts each element's right edge on the box's right edge and keeps its y.
        if (right) {
            for (int i = 0; i < selectedElements.length; i++) {
                selectedElements[i].setElementLocation(bounds.x + bounds.width
                                                                - selectedElements[i].getElementBounds().width,
                                                       selectedElements[i].getElementBounds().y);
            }
        }
    }

    /**
     * Lays the elements out one after another from the box's start, along y for a column or along
     * x for a row. Each gap is the spacer, which is the free space shared equally when evenly is
     * chosen, or 0 otherwise.
     */
    private static void distribute(boolean column, boolean row, boolean evenly, Element[] selectedElements) {
        // Starting from the first element and then uniting all of them, the first one included,
        // gives the box that holds every current bound after sizing and alignment.
        Rectangle bounds = selectedElements[0].getElementBounds();
        int sumWidth = 0;
        int sumHeight = 0;
        // The summed sizes are the space the elements fill, so the box size minus this sum is the
        // free space to share out.
        for (int i = 0; i < selectedElements.length; i++) {
            bounds = bounds.union(selectedElements[i].getElementBounds());
            sumWidth = sumWidth + selectedElements[i].getElementBounds().width;
            sumHeight = sumHeight + selectedElements[i].getElementBounds().height;
        }
        
        if(column) {
            int spacer = 0;
            if(evenly) {
                // Example: a box with y 0 and height 100 holding three elements each 20 high gives
                // spacer (100 - 60) / 2 = 20, so the new y values are 0, 40 and 80. Any remainder
                // from the integer division is left below the last element.
                spacer = (bounds.height - sumHeight) / ((selectedElements.length) - 1);
            }
            
            // place the elements in a column based on their y-locations
            int y = bounds.y;
            // Sorting by current y keeps the stacking order that is on screen. Arrays.sort on
            // objects is stable, so elements with equal y keep their array order.
            Arrays.sort(selectedElements, new Comparator<Element>() {
                public int compare(Element e1, Element e2) {
                    if (e1.getElementBounds().y > e2.getElementBounds().y)
                        return 1;
                    else if (e1.getElementBounds().y < e2.getElementBounds().y)
                        return -1;
                    else
                        return 0;
                }
            });
            
            // Each element starts where the previous one ended plus the spacer; x is kept, since
            // the column alignment has already set it.
            for(int i = 0 ; i < selectedElements.length ; i++) {
                selectedElements[i].setElementLocation(selectedElements[i].getElementBounds().x, y);
                y = y + spacer + selectedElements[i].getElementBounds().height;
            }
        }
         
        if(row) {
            int spacer = 0;
            if(evenly) {
                // Same free-space split as the column case, using widths.
                spacer = (bounds.width - sumWidth) / ((selectedElements.length) - 1);
            }
            
            // place the elements in a row based on their x-locations
            int x = bounds.x;
            // Sorting by current x keeps the left-to-right order that is on screen; elements with
            // equal x keep their array order.
            Arrays.sort(selectedElements, new Comparator<Element>() {
                public int compare(Element e1, Element e2) {
                    if (e1.getElementBounds().x > e2.getElementBounds().x)
                        return 1;
                    else if (e1.getElementBounds().x < e2.getElementBounds().x)
                        return -1;
                    else
                        return 0;
                }
            });
            
            // Each element starts at the previous element's right edge plus the spacer; y is kept
            // from the row alignment.
            for(int i = 0 ; i < selectedElements.length ; i++) {
                selectedElements[i].setElementLocation(x, selectedElements[i].getElementBounds().y);
                x = x + spacer + selectedElements[i].getElementBounds().width;
            }
        }
    }   
}
