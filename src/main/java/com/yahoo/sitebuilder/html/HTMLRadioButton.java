package com.yahoo.sitebuilder.html;

/**
 * Represents a single button within a radiobutton group (i.e. a group of other
 * mutually exclusive HTMLRadioButtons in the same form with the same name).
 */
class HTMLRadioButton extends HTMLObject {
    private String name;
    private String value;
    private boolean checked;

    /**
     * @param name The name of this radiobutton group
     * @param value The value of the button (i.e. the VALUE attribute)
     */
    public HTMLRadioButton(String name, String value, boolean checked, Attributes atts){
        // The name parameter replaces the name taken from atts.
        super(atts);
        setName(name);

        this.value = value;
        this.checked = checked;
    }


    public String getValue() {
        return value;
    }

    public boolean isChecked() {
        return checked;
    }


    /**
     * A fixed 20 by 20 box, independent of the value and of the available width.
     */
    protected int computeMinimumWidth() {
        return 20;
    }


    protected int computePreferredWidth(int maxWidth) {
        return getMinimumWidth();
    }


    public void doLayout() {
        setHeight(20);
    }
}
