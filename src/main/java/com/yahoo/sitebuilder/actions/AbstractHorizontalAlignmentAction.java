/*
 * Radio-style toggle that gives every selected alignable text element one fixed horizontal
 * alignment. It shows as selected when all such elements already use that alignment. The previous
 * selection is kept in old, and publishHorizontalAlignment listeners move from dropped elements to
 * newly selected ones, so alignment changes made elsewhere refresh the state. Each change is
 * recorded in the page's undo manager.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.undo.HorizontalAlignmentEdit;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class AbstractHorizontalAlignmentAction extends AbstractAlignmentAction implements PropertyChangeListener {
    private int alignment;

    /**
     * Selection from the previous selectedElementsChanged call, compared against the new one to
     * decide which listeners to add or remove.
     */
    Element old[];

    public AbstractHorizontalAlignmentAction(SiteBuilderWindow window, String key, int alignment) {
        super(window, key);
        this.alignment = alignment;
        // radio button type
        setType(TYPE_RADIO_BUTTON);
    }

    /**
     * Compares by identity, not equals, matching how listeners were registered on specific element
     * objects.
     */
    private boolean contains(Element elements[], Element element) {
        for(int i = elements.length - 1; i >= 0; i--) {
            if (elements[i] == element) {
                return true;
            }
        }
        return false;
    }

    public void selectedElementsChanged(Element[] selected) {
        // Elements in old but not in the new selection lose this listener. Elements in the new
        // selection but not in old gain it. An element kept across both selections therefore stays
        // registered exactly once.
        if (old != null) {
            for (int i = 0; i < old.length; i++) {
                if (old[i].supportsTextAttributes() && old[i].isAlignable() && (selected == null || !contains(selected, old[i]))) {
                    old[i].removePropertyChangeListener("publishHorizontalAlignment", this);
                }
            }
        }
        super.selectedElementsChanged(selected);
        if (selected != null) {
            for (int i = 0; i < selected.length; i++) {
                if (selected[i].supportsTextAttributes() && selected[i].isAlignable() && (old == null || !contains(old, selected[i]))) {
                    selected[i].addPropertyChangeListener("publishHorizontalAlignment", this);
                }
            }
        }
        old = selected;
        updateState();
    }

    public void actionPerformed(ActionEvent e) {
        Page page = ((SiteBuilderPageWindow)window).getActivePage();
        // Page undo listening is paused while per-element edits are added. The finally block
        // restarts it and adds the edit it returns, even if the loop throws.
        page.stopUndoListening();
        try {
            Element[] elements = getSelectedElements();
            for (int i = 0; i < elements.length; i++) {
                if (elements[i].supportsTextAttributes() && elements[i].isAlignable()) {
                    int oldAlignment = elements[i].getPublishHorizontalAlignment();
                    elements[i].setPublishHorizontalAlignment(alignment);
                    // Each edit records that element's previous alignment, so undo restores mixed
                    // alignments one element at a time.
                    page.getUndoManager().addEdit(new HorizontalAlignmentEdit(elements[i], oldAlignment, alignment));
                }
            }
            updateState();
        }
        finally {
            page.getUndoManager().addEdit(page.startUndoListening());
        }
    }

    public void propertyChange(PropertyChangeEvent e) {
        updateState();
    }

    /**
     * Called when the selected elements have changed the state of the text attributes.
     */
    protected void updateState() {
        // The action is selected only if the selection is non-empty and no alignable text element
        // differs from this alignment. Non-alignable elements are ignored. For example, two
        // alignable elements both at this alignment give true, while one differing element gives
        // false. A disabled action is always shown unselected.
        if (isEnabled()) {
            Element[] elements = getSelectedElements();
            boolean selected = elements != null && elements.length != 0;
            if (elements != null) {
                for (int i = 0; i < elements.length; i++) {
                    if (elements[i].supportsTextAttributes() && elements[i].isAlignable() && elements[i].getPublishHorizontalAlignment() != alignment) {
                        selected = false;
                        break;
                    }
                }
            }
            setState(selected);
        }
        else {
            setState(false);
        }
    }
}
