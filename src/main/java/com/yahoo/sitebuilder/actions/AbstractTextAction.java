package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;

/**
 * An abstract class for actions that deal with a TextElement.  The selected
 * TextElement can be obtained by calling getSelectedTextElement().  This
 * can be overridden to provide the selected TextElement by any means
 * necessary.
 * <p>An action that uses this class as an ancestor should override
 * selectedElementsChanged() to update the state of the action accordingly.
 *
 * @see TextElement
 */
public abstract class AbstractTextAction extends AbstractElementAction {

    private TextElement textElement = null;

    public AbstractTextAction(SiteBuilderWindow win, String tag) {
        super(win, tag);
    }

    /**
     * Called by Actions that use this class as an ancestor when selected
     * elements on the active element container change.
     * <p>The default implementation enables the action if at least one element
     * supports text attributes.
     *
     * @param elements the currently selected elements
     */
    public void selectedElementsChanged(Element [] elements) {
        // A null or empty selection always disables the action.
        if (elements == null || elements.length < 1) {
            setEnabled(false);
        }
        else {
            // One element with text attributes is enough, so a mixed selection still enables the
            // action.
            boolean t = false;
            for (int i = 0; i < elements.length; i++) {
                if (elements[i].supportsTextAttributes()) {
                    t = true;
                    break;
                }
            }
            setEnabled(t);
        }
    }

    /**
     * Called for actions that use this class as an ancestor when a new
     * TextElement is selected.
     *
     * @param e the TextElement that has been selected
     */
    public void textElementSelected(TextElement e) {
    }

    /**
     * Returns the TextElement that is currently selected
     *
     * @return the TextElement that is currently selected
     */
    public TextElement getSelectedTextElement() {
        // Always null here; subclasses that need a TextElement override this to supply one.
        return null;
    }
}
