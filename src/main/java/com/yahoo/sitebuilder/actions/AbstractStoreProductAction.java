package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.StoreProductElement;
import com.yahoo.sitebuilder.elements.TableElement;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Abstract ancestor of StoreProductElement-related actions.
 *
 * @see StoreProductElement
 */
public abstract class AbstractStoreProductAction extends AbstractTableCellAction {

    /**
     * Cached by storeProductElementSelected and returned by getSelectedStoreProductElement; null
     * means the action is disabled.
     */
    private StoreProductElement storeProductElement = null;

    /**
     * Creates an action for actions that deal with StoreProductElements.
     *
     * @param win the SiteBuilderWindow that this action will be associated with
     * @param tag the key for this action
     */
    public AbstractStoreProductAction(SiteBuilderWindow win, String tag) {
        super(win, tag);
    }

    /**
     * Called by Actions that use this class as an ancestor when selected
     * elements on the active element container change.  Determines the
     * selected StoreProductElement and updates the state of the action accordingly.
     *
     * @param elements the currently selected elements
     */
    public void selectedElementsChanged(Element [] elements)
    {
        assert getActiveElementContainer() ==
            ApplicationFrame.getInstance().getActiveElementContainer();

        // A single selected StoreProductElement wins; otherwise the active container is used, so
        // the action also works while editing inside a product element.
        if (elements != null
            && elements.length == 1
            && elements[0] instanceof StoreProductElement)
        {
            storeProductElementSelected((StoreProductElement) elements[0]);
        }
        else if (getActiveElementContainer() != null
            && getActiveElementContainer() instanceof StoreProductElement)
        {
            storeProductElementSelected((StoreProductElement)getActiveElementContainer());
        }
        else if (getActiveElementContainer() instanceof TableElement.TableCell)
        {
            // getAncestorOfClass returns null when no StoreProductElement encloses the cell, which
            // then disables the action.
            storeProductElementSelected((StoreProductElement)
                SwingUtilities.getAncestorOfClass(StoreProductElement.class,
                (Component) getActiveElementContainer()));
        }
        else
        {
            // Any other case, including a null selection or several selected elements, clears the
            // product element.
            storeProductElementSelected(null);
        }
    }

    /**
     * Called for actions that use this class as an ancestor when a new
     * StoreProductElement is selected.  The default implementation just saves the
     * selected storeProductElement and enables the action if storeProductElement is non-null
     *
     * @param e the StoreProductElement that has been selected
     */
    public void storeProductElementSelected(StoreProductElement e) {
        // Subclasses that override this method should call it so the cached element and the
        // enabled state stay in step.
        this.storeProductElement = e;
        setEnabled(e != null);
    }

    /**
     * Returns the StoreProductElement that is currently selected
     *
     * @return the StoreProductElement that is currently selected
     */
    public StoreProductElement getSelectedStoreProductElement() {
        return storeProductElement;
    }

}
