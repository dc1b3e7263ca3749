/*
 * Inserts into the active page a new element whose class is named at construction. The element is
 * created by reflection, through either the no-argument constructor or one taking a single String.
 * If the element is one-per-page and the page already holds its category, the existing element's
 * properties dialog opens instead. Undo listening is paused around the insert, and an InsertEdit
 * is recorded when the element ends up on the page.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;

/**
* This class provides an UI for creating various sitebuilder elements
*
*/
public class InsertAction extends AbstractPageAction {
    /**
     * Name handed to Class.forName; the class must be an Element with a public constructor that
     * matches arg.
     */
    private String className;
    private String           arg;

    /**
     * Uses the no-argument constructor.
     */
    public InsertAction(SiteBuilderWindow window, String name,
                           String className) {
        this(window, name, className, null);
    }


    public InsertAction(SiteBuilderWindow window, String name,
                        String className, String arg) {
        super(window, name);
        this.className = className;
        this.arg = arg;
    }


    public void actionPerformed(ActionEvent e) {
        Page page = getActivePage();
        if (page == null) return;
            try {
                page.stopUndoListening();
                try {
                    Element newElement;
                    if (arg == null) {
                        newElement = (Element) Class.forName(className).newInstance();
                    } else {
                        // When arg is set, the class needs a public constructor taking exactly one
                        // String.
                        Constructor con = Class.forName(className).getConstructor(new Class[] {String.class});
                        newElement = (Element) con.newInstance(new String[] {arg});
                    }
                    if (newElement.isOnePerPage()
                        && page.containsElementOfCategory(newElement.getElementCategory())) {
                        page.getElementOfCategory(newElement.getElementCategory()).
                            showPropertiesDialog();
                        return;
                    }
                    page.insertCentered(newElement);
                    // A null parent means insertCentered did not add the element, so no location
                    // check or InsertEdit follows.
                    if (newElement.getParent() != null) {
                        page.validateElementLocations();
                        page.getUndoManager().addEdit(new InsertEdit(page,
                                                                 new Element[] { newElement },
                                                                 null,
                                                                 new int[] { page.getPosition(newElement) }));
                    }
                } finally {
                    // Runs on every exit, including the early return and exceptions, so listening
                    // resumes and the edit it returns is recorded.
                    page.getUndoManager().addEdit(page.startUndoListening());
                }
            } catch (Exception ex) {
                // Reflection and insertion failures are reported here.
                Util.reportException(ex);
            }
    }
}
