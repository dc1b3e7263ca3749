package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Tracks the selection of the active element container and keeps a single listener attached to
 * whichever container is active.
 */
public abstract class AbstractElementAction extends AbstractElementContainerAction {
    /**
     * Holds the old element container.
     */
    private ElementContainer oldElementContainer;

    /**
     * The currently selected elements.
     */
    private Element[] selectedElements;

    /**
     * Listens to the active ElementContainer for changes in the selected elements.
     */
    private PropertyChangeListener listener;

    public AbstractElementAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    /**
     * Also runs during the superclass constructor, before this class's field initializers would
     * run. That is why these fields have no initializers: one would overwrite what this call
     * stores.
     */
    public final void activeElementContainerChanged(ElementContainer newElementContainer) {
        super.activeElementContainerChanged(newElementContainer);
        // An unchanged container neither rewires the listener nor renotifies.
        if (newElementContainer != oldElementContainer) {
            // stop listening to old element container
            if (oldElementContainer != null) {
                oldElementContainer.removePropertyChangeListener(listener);
            }

            if (newElementContainer != null) {
                // listen to the new element container for changes in selected elements
                if (listener == null) {
                    // Created once and reused for every later container.
                    listener = new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent e) {
                            if ("selectedElements".equals(e.getPropertyName())) {
                                selectedElements = getSelectedElementsFromElementContainer();
                                selectedElementsChanged(selectedElements);
                            }
                        }
                    };
                }
                newElementContainer.addPropertyChangeListener(listener);
            }

            // The old container is recorded before subclasses are notified, so a notification of
            // its own arrives already tied to the new container.
            oldElementContainer = newElementContainer;
            // notify action
            selectedElements = newElementContainer != null ? newElementContainer.getSelectedElements() : null;
            selectedElementsChanged(selectedElements);
        }
    }

    /**
     * Reads the selection on the event thread through Util.invokeAndWait. The one-slot array
     * carries the result out of the Runnable. Returns null when no container is active.
     */
    protected Element[] getSelectedElementsFromElementContainer() {
        final Element[][] resultHolder = new Element[1][];
        Util.invokeAndWait(new Runnable() {
            public void run() {
                ElementContainer elementContainer = getActiveElementContainer();
                if (elementContainer != null) {
                    resultHolder[0] = getActiveElementContainer().getSelectedElements();
                }
            }
        });
        return resultHolder[0];
    }

    /**
     * By default, enable the action if there is at least one selected element.
     *
     * @param selected the currently selected elements
     */
    public void selectedElementsChanged(Element[] selected) {
        // Subclasses overriding this decide the enabled state themselves.
        setEnabled(selected != null && selected.length > 0);
    }

    /**
     * Convenience method that returns the current selected elements.
     *
     * @return a list of the current selected elements, or null if no elements selected.
     */
    public final Element[] getSelectedElements() {
        return selectedElements;
    }

}
