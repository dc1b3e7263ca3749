package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.TableElement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * An abstract class for actions that deal with the currently selected cells
 * in a TableElement.
 * <p>An action that uses this class as an ancestor should override
 * selectedElementsChanged() to update the state of the action accordingly.
 * <p>
 * The base class caches a pointer to the selected TableElement, which can be
 * obtained by calling getSelectedTableCells() on the TableElement.
 * It is also responsible for updating the enabled state of the action when
 * the selected table cells change.
 *
 * @see TableElement
 */
public abstract class AbstractTableCellAction extends AbstractTableAction {

    public AbstractTableCellAction(SiteBuilderWindow win, String tag) {
        super(win, tag);
    }

    /**
     * Re-checks the enabled state whenever the watched table's "selectedElements" property
     * changes.
     */
    private PropertyChangeListener selectionListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            updateState();
        }
    };

    /**
     * Called for actions that use this class as an ancestor when a new
     * table is selected.  The default implementation just saves the
     * selected table and enables the action if the table is non-null and
     * has some selected cells.
     *
     * @param e the TableElement that has been selected
     */
    public void tableElementSelected(TableElement e) {
        // The listener comes off the previous table before super replaces the cached reference, so
        // the old table no longer drives this action.
        if (getSelectedTableElement() != null)
            getSelectedTableElement().removePropertyChangeListener("selectedElements",
                selectionListener);

        super.tableElementSelected(e);
        if (e != null)
            e.addPropertyChangeListener("selectedElements", selectionListener);
        // Runs after super, replacing its plain non-null test with the stricter rule that at least
        // one cell is selected.
        updateState();
    }

    protected void updateState()
    {
        setEnabled(getSelectedTableElement() != null
            && getSelectedTableElement().getSelectedTableCells().length > 0);
    }

}
