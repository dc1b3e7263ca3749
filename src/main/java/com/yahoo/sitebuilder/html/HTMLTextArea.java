/*
 * A form text area holding a name, an initial value and column and row counts. Width and height
 * are measured on throwaway TextAreaElement instances: minimum width from one set to the column
 * count, and height from one set to the row count. Each instance is given dummy peers, which are
 * removed in a finally block even when sizing throws.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TextAreaElement;

class HTMLTextArea extends HTMLObject {
    private String value;
    private int rows;
    private int columns;
    private int groupID;

    public HTMLTextArea(String name, String value, int columns, int rows, Attributes attributes) {
        super(attributes);
        setName(name);
        this.value = value;
        this.columns = columns;
        this.rows = rows;
    }

    public String getValue() {
        return value;
    }

    public int getRowCount() {
        return rows;
    }

    public int getColumnCount() {
        return columns;
    }

    protected int computeMinimumWidth() {
        TextAreaElement textArea = new TextAreaElement();
        try {
            Util.createDummyPeers(textArea);
            textArea.setColumnCount(getColumnCount());
            return textArea.getSize().width;
        } finally {
            Util.removeDummyPeers(textArea);
        }
    }

    /**
     * Preferred width equals minimum width, so the area never asks for more of the available width
     * than its column count needs.
     */
    protected int computePreferredWidth(int availableWidth) {
        // The preffered width of a text area is as the same as it's min. width
        return getMinimumWidth();
    }

    public void doLayout() {
        TextAreaElement textArea = new TextAreaElement();
        try {
            Util.createDummyPeers(textArea);
            textArea.setRowCount(getRowCount());
            setHeight(textArea.getSize().height);
        } finally {
            Util.removeDummyPeers(textArea);
        }
    }
}
