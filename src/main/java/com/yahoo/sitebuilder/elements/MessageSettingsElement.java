/*
 * Holds a page's message settings (a priority, an expiration date and three integer conditions),
 * lets the user edit them in a general properties tab and publishes them as one HTML comment. The
 * constructor marks the element as a page effect allowed once per page. The tab binds the fields
 * through their getter and setter pairs, and applying it records every change as one undoable edit
 * on the page.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.io.PrintWriter;
import java.util.Date;

/**
 * An element that represents message properties (priority, expiration, and
 * conditions).
 */
public class MessageSettingsElement extends Element {

    private int priority;

    /**
     * Defaults to the moment the element is constructed.
     */
    private Date expiration = new Date();

    /**
     * Conditions start at 0, which the tab's combo box shows as "None".
     */
    private int condition1 = 0;

    private int condition2 = 0;

    private int condition3 = 0;

    /** new empty Element */
    public MessageSettingsElement() {
        setPageEffect(true);
        setOnePerPage(true);
    }

    public String getElementType() {
        return "MessageSettings";
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int i) {
        priority = i;
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setExpiration(Date d) {
        expiration = d;
    }

    public void initialInsert() {
    }

    public int getCondition1() {
        return condition1;
    }

    public void setCondition1(int i) {
        condition1 = i;
    }

    public int getCondition2() {
        return condition2;
    }

    public void setCondition2(int i) {
        condition2 = i;
    }

    public int getCondition3() {
        return condition3;
    }

    public void setCondition3(int i) {
        condition3 = i;
    }

    /**
     * Sets as many of the three conditions as the array supplies.
     *
     * @param ints
     */
    public void setConditions(int[] ints) {
        // The nested checks set only as many conditions as the array holds: a two-element array
        // sets condition1 and condition2 and leaves condition3 as it was, and an empty array
        // changes nothing.
        if (ints.length >= 1) {
            setCondition1(ints[0]);
            if (ints.length >= 2) {
                setCondition2(ints[1]);
                if (ints.length >= 3) {
                    setCondition3(ints[2]);
                }
            }
        }
    }

    public int[] getConditions() {
        return new int[] {getCondition1(), getCondition2(), getCondition3() };
    }

    public void setDataFrom(Element src) {
        super.setDataFrom(src);
        // The cast requires src to be a MessageSettingsElement; any other element type throws
        // ClassCastException. The expiration Date object is shared with src, not copied.
        MessageSettingsElement e = (MessageSettingsElement) src;
        setPriority(e.getPriority());
        setExpiration(e.getExpiration());
        setCondition1(e.getCondition1());
        setCondition2(e.getCondition2());
        setCondition3(e.getCondition3());
    }

    protected PropertiesTab createGeneralTab() {
        // Each name matches a getX/setX pair defined in this class.
        final PropertySet properties = new ReflectivePropertySet(this, new String[] {"expiration", "priority",
                    "condition1", "condition2", "condition3" });
        // Only condition1 gets a control, a combo box offering the values 0 and 3; condition2 and
        // condition3 are in the property set but have no widget here. The spinner limits priority
        // to 1 through 5.
        final XMLLayout result = XMLLayout
                .parse(
                        "<table>"
                                + "<row>"
                                + "<cell><label labelFor='expiration'>_E_xpiration:</label></cell>"
                                + "<cell fill='horizontal' weightx='1'><dateTimeChooser id='expiration'/></cell>"
                                + "</row><row><cell><label labelFor='priority'>_P_riority:</label></cell><cell><spinner id='priority' min='1' max='5'/></cell></row>"
                                + "<row>"
                                + "<cell><label labelFor='condition1'>Condition:</label></cell>"
                                + "<cell><comboBox id='condition1'>"
                                + "<item><text>None</text><value>0</value></item>"
                                + "<item><text>Has never published</text><value>3</value></item>"
                                + "</comboBox></cell>"
                                + "</row>" + "</table>", properties);

        return new PropertiesTab(Util.msg("general.tab.name"), result) {

            public boolean apply() {
                // All values from the layout go into a single undoable edit, so one undo reverts
                // the whole tab.
                MessageSettingsElement.this.getPage().getUndoManager()
                        .addEdit(Util.applyUndoableProperties(result.getValues(), properties));
                return true;
            }
        };
    }

    /**
     * Process request to remove us; always returns false.
     *
     * @param page
     * @return false
     */
    public boolean processRemove(Page page) {
        return false;
    }

    public void publish(PublishContext ctx, PrintWriter pw) {
        // Expiration is written as milliseconds since the epoch; for example, priority 2, time
        // 1000 and conditions 3, 0, 0 print <!--$message priority="2" expiration="1000"
        // conditions="3,0,0"$-->.
        pw.print("<!--$message priority=\"" + getPriority() + "\" expiration=\"" + getExpiration().getTime()
                + "\" conditions=\"" + getCondition1() + "," + getCondition2() + "," + getCondition3() + "\"" + "$"
                + "-->");
    }

    protected String getPopupMenuKey() {
        return "menu.context.form.actions";
    }

    public String toString() {
        return getClass().getName() + "[]";
    }
}
