package com.yahoo.sitebuilder;

import javax.swing.DefaultComboBoxModel;

/**
 * A combo box model that keeps its items sorted by their text, ignoring case.
 */
public class SortedComboBoxModel extends DefaultComboBoxModel {
    /**
     * Inserts the item after every item whose text sorts before or equal to it.
     */
    public void addElement(Object item) {
        int index = 0;
        while (index < getSize() && getElementAt(index).toString().compareToIgnoreCase(item.toString()) <= 0) {
            index++;
        }
        insertElementAt(item, index);
    }

    /**
     * Selects the item that is chosen when the user has made no choice.
     */
    public void setDefaultSelectedObject(Object item) {
        setSelectedItem(item);
    }
}
