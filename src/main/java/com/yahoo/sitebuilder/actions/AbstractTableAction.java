package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TableElement;

/**
 * An abstract class for actions that deal with a TableElement as a whole.
 * <p>An action that uses this class as an ancestor should override
 * selectedElementsChanged() to update the state of the action accordingly.
 * <p>
 * The base class caches a pointer to the selected TableElement, which can be
 * obtained by calling getSelectedTableElement().
 *
 * @see TableElement
 */
public abstract class AbstractTableAction extends AbstractElementAction {

    private TableElement tableElement = null;

    public AbstractTableAction(SiteBuilderWindow win, String tag) {
        super(win, tag);
    }

    /**
     * Called by actions that use this class as an ancestor when selected
     * elements on the active element container change.
     * <p>
     * The default implementation also handles the cases where the active element
     * container is itself a TableElement or a cell of a TableElement.
     *
     * @param elements the currently selected elements
     */
    public void selectedElementsChanged(Element [] elements) {
        ElementContainer ec = getActiveElementContainer();

        assert ec == ApplicationFrame.getInstance().getActiveElementContainer();

        // The order of checks matters: a single selected table comes first, then an active
        // container that is a table, then the table that owns the active cell.
        if (elements != null
            && elements.length == 1
            && elements[0] instanceof TableElement) {
            tableElementSelected((TableElement) elements[0]);
        }
        else if (ec instanceof TableElement) {
            tableElementSelected((TableElement) ec);
        }
        else if (ec instanceof TableElement.TableCell) {
            // Editing inside a cell still targets the table that encloses it.
            tableElementSelected(((TableElement.TableCell)ec).getTableElement());
        }
        else {
            // A null, empty or multi-element selection with no table context clears the cache and
            // disables the action.
            tableElementSelected(null);
        }
    }

    /**
     * Called for actions that use this class as an ancestor when a new
     * TableElement is selected.  The default implementation just saves the
     * selected e and enables the action if e is non-null
     *
     * @param e the TableElement that has been selected
     */
    public void tableElementSelected(TableElement e) {
        // AbstractTableCellAction calls this before adding its listener, so the cached table has
        // already been replaced when it does.
        this.tableElement = e;
        setEnabled(e != null);
    }

    /**
     * Returns the TableElement that is currently selected
     *
     * @return the TableElement that is currently selected
     */
    public TableElement getSelectedTableElement() {
        return tableElement;
    }



}
