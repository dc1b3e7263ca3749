package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.StoreElement;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Action for inserting a new element into the ElementContainer
 * that currently has focus. Insertion can be limited by
 * this Action's access level:
 *   ALL - all element containers are allowed, default
 *   TOP_LEVEL_PAGE - only top level pages
 *   EXCLUDE_PRODUCT_MODULE - all element containers are allowed, except for product module
 */
public class InsertAction extends AbstractElementContainerAction {
    /**
     * Access-level names. When one of them is passed as the fourth constructor argument, it is
     * read as the access level, not as an element argument.
     */
    public static final String TOP_LEVEL_PAGE = "topLevelPage";
    public static final String ALL = "all";
    public static final String EXCLUDE_PRODUCT_MODULE = "excludeProductModule";

    private String accessLevel = ALL;

    private String className;
    private String arg;

    /**
     * Builds the element with its no-argument constructor, at access level ALL.
     */
    public InsertAction(SiteBuilderWindow window, String commandString, String className) {
        this(window, commandString, className, null);
    }

    public InsertAction(SiteBuilderWindow window, String commandString, String className,
            String arg) {
        super(window, commandString);

        this.className = className;
        // An arg equal to an access-level name sets the level, and arg stays null, so the default
        // constructor is used. Any other non-null value is passed to the element's String
        // constructor. An element cannot receive one of these names as its argument through this
        // constructor; use the five-argument one for that.
        if (arg != null
                && (arg.equals(ALL) || arg.equals(TOP_LEVEL_PAGE) || arg
                        .equals(EXCLUDE_PRODUCT_MODULE))) {
            this.accessLevel = arg;
        } else {
            this.arg = arg;
        }
    }

    /**
     * Stores both values as given. A null accessLevel gets no restriction in
     * activeElementContainerChanged, the same as ALL.
     */
    public InsertAction(SiteBuilderWindow window, String commandString, String className,
            String arg, String accessLevel) {
        super(window, commandString);

        this.className = className;
        this.arg = arg;
        this.accessLevel = accessLevel;
    }

    public void actionPerformed(ActionEvent e) {
        Page page = getActivePage();
        try {
            // Undo listening is stopped before any change. The finally block resumes it and
            // records the collected edit on every path, including the early returns below.
            page.stopUndoListening();
            try {
                // Instantiate a new instance of that element using the default constructor
                Element el;
                if (arg == null) {
                    // className must name an Element subclass with a public no-argument
                    // constructor. Lookup or cast failures reach the catch below and are reported.
                    el = (Element) Class.forName(className).newInstance();
                } else {
                    // Instantiate a new instance of that element using a constructor
                    // that takes a single String argument.
                    Constructor cons = Class.forName(className).getConstructor(
                            new Class[] { String.class });
                    el = (Element) cons.newInstance(new Object[] { arg });
                }
                // Gets the currently active ElementContainer, that is the ElementContainer
                // in the page that contains the element that the user clicked on
                // last; if that element does not have an ElementContainer parent,
                // then the element itself is the active ElementContainer
                ElementContainer elContainer;
                // Page effects always go into the page itself, wherever the user clicked.
                if (el.isPageEffect()) {
                    elContainer = getActivePage(); // Insert this into page.
                } else {
                    elContainer = getActiveElementContainer(); // Insert where user clicked.
                }

                // If new element is a Text element, size it to the available space.
                if (el.getClass() == TextElement.class) {
                    ElementContainer eContainer = elContainer;
                    // In a table with exactly one selected cell, the text is sized to that cell.
                    // With zero or several selected cells, it is sized to the whole table.
                    if (elContainer instanceof TableElement) {
                        TableElement.TableCell[] cells = ((TableElement) elContainer)
                                .getSelectedTableCells();
                        if (cells.length == 1) {
                            eContainer = cells[0];
                        }
                    }
                    // Fits the element inside the container with a 20-pixel margin, but never
                    // below 30x20. Example: a 300x50 element in a 200x100 container becomes
                    // 180x50; in a 40x30 container it becomes 30x20.
                    el.setSize(Math.max(30, Math.min(el.getWidth(), ((Container) eContainer)
                            .getWidth() - 20)), Math.max(20, Math
                            .min(el.getHeight(), ((Container) eContainer).getHeight()
                                    - 20)));
                }

                // Only one element of this category may exist per page. The existing one's
                // properties are opened and nothing is inserted.
                if (el.isOnePerPage() && page.containsElementOfCategory(el.getElementCategory())) {
                    // Show properties instead of adding.
                    Element one = page.getElementOfCategory(el.getElementCategory());
                    one.editProperties();
                    return;
                }

                /*
                 * Plain form elements can't be added to a page with store products,
                 * and store elements must be placed inside a product module.
                 */
                if (page.containsStoreProductElements(page)) {
                    if (Util.isPlainFormElement(el)) {
                        JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                Util.msg("form.element.add.with.store"), Util.msg("error"),
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    } else if (el instanceof StoreElement) {
                        // Searches the container's ancestors. A store element is accepted only
                        // somewhere inside a product module.
                        StoreProductElement storeProduct = (StoreProductElement) SwingUtilities
                                .getAncestorOfClass(StoreProductElement.class, (Component) elContainer);
                        if (storeProduct == null) {
                            JOptionPane.showMessageDialog(Util.getActiveWindow(),
                                    Util.msg("store.add.stag.with.module"), Util.msg("error"),
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }
                }

                if (Util.isPlainFormElement(el) && !(el instanceof StoreElement)
                        && page.containsStoreProductElements(page)) {
                    JOptionPane.showMessageDialog(Util.getActiveWindow(),
                            Util.msg("form.element.add.with.store"), Util.msg("error"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                elContainer.insertElementCentered(el);
                // Read again after insertion because insertion can move focus. The undo edit
                // refers to the container that is current afterwards.
                elContainer = getActiveElementContainer(); // In case focus changed.
                // If insertion left the element without a parent, it gets no focus and no
                // InsertEdit of its own.
                if (el.getParent() != null) {
                    // Give it focus, update so it shows up.
                    el.requestFocus();
                    elContainer.validateElementLocations();

                    page.getUndoManager().addEdit(
                            new InsertEdit(elContainer, new Element[] { el }, null,
                                    new int[] { elContainer.getElementPosition(el) }));
                }
            } finally {
                page.getUndoManager().addEdit(page.startUndoListening());
            }
        } catch (Exception ex) {
            Util.reportException(ex);
        }
    }

    /**
     * The superclass decides enablement first; this can only narrow it. TOP_LEVEL_PAGE stays
     * enabled only on a Page and never in a table cell. EXCLUDE_PRODUCT_MODULE disables only in
     * cells of a StoreProductElement table. ALL keeps the superclass result.
     */
    protected void activeElementContainerChanged(ElementContainer newElementContainer) {
        super.activeElementContainerChanged(newElementContainer);

        if (accessLevel != null && accessLevel.equals(TOP_LEVEL_PAGE)) {
            if (newElementContainer instanceof TableElement.TableCell) {
                setEnabled(false);
            } else {
                setEnabled(isEnabled() && (newElementContainer instanceof Page));
            }
        } else if (accessLevel != null && accessLevel.equals(EXCLUDE_PRODUCT_MODULE)
                && newElementContainer instanceof TableElement.TableCell
                && ((TableElement.TableCell) newElementContainer).getTableElement() instanceof StoreProductElement) {
            setEnabled(false);
        }
    }
}
