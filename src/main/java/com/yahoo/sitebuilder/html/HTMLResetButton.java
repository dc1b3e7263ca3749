/*
 * A form RESET button measured as a Swing JButton with the same label; that width serves as both
 * minimum and preferred width, and its height is set on each layout.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.Util;

import javax.swing.JButton;

/**
 * Represents a RESET button in an HTML form.
 */
class HTMLResetButton extends HTMLObject {
    private String value;

    public HTMLResetButton(String name, String value, Attributes atts) {
        super(atts);
        setName(name);
        // A null label is replaced by the default text from Util.msg.
        this.value = value!=null?value:Util.msg("reset.button.browser.default");
    }


    public String getValue() {
        return value;
    }


    protected int computeMinimumWidth() {
        return new JButton(value).getPreferredSize().width;
    }


    protected int computePreferredWidth(int maxWidth) {
        return getMinimumWidth();
    }


    public void doLayout() {
        setHeight(new JButton(value).getPreferredSize().height);
    }
}
