/*
 * Applies one fixed vertical alignment to every selected element that supports text attributes and
 * is alignable, and shows it as a radio button. Each change is recorded as its own undo edit. The
 * button is on only while the action is enabled and no qualifying selected element has a different
 * alignment. Listeners on "publishVerticalAlignment" are moved from the previous selection to the
 * new one, so the button refreshes when alignment changes elsewhere.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.undo.VerticalAlignmentEdit;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * AbstractVerticalAlignmentAction is an abstract class for vertical alignment actions.
 *
 */
public abstract class AbstractVerticalAlignmentAction extends AbstractAlignmentAction implements PropertyChangeListener {

    /**
     * Fixed at construction; it is both the value written and the value compared in updateState.
     */
    private int alignment;

    public AbstractVerticalAlignmentAction(SiteBuilderWindow win, String tag, int alignment) {
        super(win, tag);
        this.alignment = alignment;
        setType(TYPE_RADIO_BUTTON);
    }

    /**
     * Compares by identity (==), not equals().
     */
    private boolean contains(Element []a, Element e) {
        for (int i = a.length-1; i >= 0; i--) {
            if (a[i] == e)
                return true;
        }
        return false;
    }

    /**
     * Previous selection, whose qualifying elements carry this listener; for old {A,B} and new
     * {B,C}, A loses it, C gains it and B keeps its single registration.
     */
    Element [] old;
    public void selectedElementsChanged(Element []es) {
        if (old != null) {
            for (int i = 0; i < old.length; i++ ) {
                if (old[i].supportsTextAttributes() && old[i].isAlignable())
                    if (es == null || !contains(es,old[i]))
                        old[i].removePropertyChangeListener("publishVerticalAlignment", this);
            }
        }
        super.selectedElementsChanged(es);
        if (es != null) {
            for (int i = 0; i < es.length; i++ ) {
                if (es[i].supportsTextAttributes() && es[i].isAlignable())
                    if(old == null || !contains(old,es[i]))
                        es[i].addPropertyChangeListener("publishVerticalAlignment", this);
            }
        }
        old = es;
        updateState();
    }

    public void actionPerformed(ActionEvent e) {
        Page activePage = ((SiteBuilderPageWindow) window).getActivePage();
        // Undo listening is paused so each element gets exactly one explicit edit; the finally
        // block resumes it and adds the resulting edit even if a setter throws.
        activePage.stopUndoListening();
        try {
            Element[] elements = getSelectedElements();
            for (int i = 0; i < elements.length; i++) {
                if (elements[i].supportsTextAttributes() && elements[i].isAlignable()) {
                    // Read before the set so the undo edit can restore it.
                    int oldAlignment =
                        elements[i].getPublishVerticalAlignment();
                    elements[i].setPublishVerticalAlignment(alignment);
                    activePage.getUndoManager().addEdit(new VerticalAlignmentEdit(elements[i], oldAlignment, alignment));
                }
            }
            updateState();
        }
        finally {
            activePage.getUndoManager().addEdit(activePage.startUndoListening());
        }
    }

    public void propertyChange(PropertyChangeEvent e) {
        updateState();
    }

    protected void updateState() {
        if (isEnabled()) {
            Element [] es = getSelectedElements();
            // Non-qualifying elements are skipped, so a non-empty selection with no alignable text
            // elements still yields true.
            boolean state = (es != null && es.length != 0);

            if (es != null) {
                for (int i = 0; i < es.length; i++) {
                    if (es[i].supportsTextAttributes() == true && es[i].isAlignable() && es[i].getPublishVerticalAlignment() != alignment) {
                        state = false;
                        break;
                    }
                }
            }
            setState(state);
        } else {
            setState(false);
        }
    }
}
