package com.yahoo.sitebuilder.elements;

import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeListener;

/**
 * Contract for a component holding page elements. getElements keeps insert order, and
 * addElement(element, pos) places an element within that order. Listeners can be registered for
 * all properties or for one named property. SELECTED_ELEMENTS_PROPERTY names the change fired when
 * the selection moves between elements.
 */
public interface ElementContainer
{
    /**
     * The name of the property that will be fired when the user switches 
     * between elements within the container.
     */

    static final String SELECTED_ELEMENTS_PROPERTY = "selectedElements";

    /**
     * Set the active state for this component, which shows the selection
     * handles.
     * 
     * @param active whether to make this component active.
     */

    public void setActive(boolean active);

    /**
     * Gets the elements in insert order.
     * 
     * @return an array of managed elements.
     */

    public Element[] getElements();

    /**
     * Gets the currently-selected elements.
     * 
     * @return an array of elements.
     */

    public Element[] getSelectedElements();

    /**
     * De-selects all elements.
     */

    public void deselectAll();

    /**
     * Adds an element.
     */

    public void addElement(Element element);
    
    /**
     * Adds an element at the specified position in the list.
     */

    public void addElement(Element element, int pos);
    
    /**
     * Removes an element.
     */

    public void removeElement(Element element);
    
    /**
     * Inserts a stand-alone navbar element and its supporting bar elements to 
     * the container, setting the nav element position.
     */

    public void insertNavbar(NavbarElement nav);

    public void insertElementCentered(Element element);

    public void insertElementCentered(Element element, boolean moveDown);
    
    /**
     * Inserts data from a transferable.
     */

    public void insert(Transferable trans);

    public int getElementPosition(Element e);

    public void delayedRequestFocus();
    
    /**
     * Adds an event handler for property changes.
     */

    public void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Adds an event handler for specific property changes.
     */

    public void addPropertyChangeListener(String property,
        PropertyChangeListener listener);

    /**
     * Removes an event handler for property changes.
     */

    public void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Removes an event handler for specific property changes.
     */

    public void removePropertyChangeListener(String property, 
        PropertyChangeListener listener);

    /**
     * Ensures that elements that are off-screen get moved to visible locations.
     */

    public void validateElementLocations();
}
