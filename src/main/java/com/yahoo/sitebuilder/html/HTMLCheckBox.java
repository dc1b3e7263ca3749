/*
 * Represents a named check box with a stored checked state as a fixed 24 by 24 pixel leaf; its
 * preferred width reuses the minimum width.
 */
package com.yahoo.sitebuilder.html;

class HTMLCheckBox extends HTMLObject {
    private boolean checked;


    public HTMLCheckBox(String name, boolean checked, Attributes attributes) {
        super(attributes);
        setName(name);
        this.checked = checked;
    }


    public boolean isChecked() {
        return checked;
    }


    protected int computeMinimumWidth() {
        return 24;
    }


    protected int computePreferredWidth(int availableWidth) {
        return getMinimumWidth();
    }


    public void doLayout() {
        setHeight(24);
    }
}
