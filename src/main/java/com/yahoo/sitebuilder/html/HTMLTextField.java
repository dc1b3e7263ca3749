/*
 * A single-line form field holding a name, an initial value and a size. Minimum width comes from a
 * temporary TextFieldElement set to size columns, and preferred width repeats it. Each measurement
 * gives the element dummy peers and removes them in finally.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TextFieldElement;

class HTMLTextField extends HTMLObject {
    private String value;
    private int size;
    private int groupID;

    public HTMLTextField(String name, String value, int size, Attributes attributes) {
        super(attributes);
        setName(name);
        this.value = value;
        this.size = size;
    }

    public String getValue() {
        return value;
    }

    public int getSize() {
        return size;
    }

    protected int computeMinimumWidth() {
        TextFieldElement textField = new TextFieldElement();
        try {
            Util.createDummyPeers(textField);
            textField.setColumnCount(getSize());
            return textField.getSize().width;
        } finally {
            Util.removeDummyPeers(textField);
        }
    }

    protected int computePreferredWidth(int availableWidth) {
        // The preffered width of a text field is as the same as it's min. width
        return getMinimumWidth();
    }

    public void doLayout() {
        TextFieldElement textField = new TextFieldElement();
        try {
            Util.createDummyPeers(textField);
            // Height is read without setting a column count, so it does not change with size.
            setHeight(textField.getSize().height);
        } finally {
            Util.removeDummyPeers(textField);
        }
    }
}
