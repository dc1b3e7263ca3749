/*
 * Holds a form SELECT's name, options, visible size and multiple flag for its getters, and takes
 * no room in layout: minimum width, preferred width and height are all 0.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.elements.SelectElement;

/**
 * A SELECT element inside an HTML form.
 */
class HTMLSelect extends HTMLObject {
    private SelectElement.Option[] options;
    private boolean multiple;
    private int size;
    private int groupID;

    public HTMLSelect(String name,
                      SelectElement.Option[] options,
                      int size,
                      boolean multiple,
                      Attributes atts) {
        super(atts);
        setName(name);

        this.options = options;
        this.size = size;
        this.multiple = multiple;
    }


    public SelectElement.Option[] getOptions() {
        return options;
    }


    public boolean isMultiple() {
        return multiple;
    }

    public int getSize() {
        return size;
    }


    protected int computeMinimumWidth() {
        return 0;
    }


    protected int computePreferredWidth(int maxWidth) {
        // Calls computeMinimumWidth directly rather than the cached getter; both give 0.
        return computeMinimumWidth();
    }


    public void doLayout() {
        setHeight(0);
    }
}
