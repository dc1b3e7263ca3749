package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TableElement;

import java.awt.event.ActionEvent;
import java.util.Collections;

/**
 * Popup the spell check dialog for a selected text element.
 */
public class SpellCheckTextAction extends AbstractElementAction
{
    /**
     * Constructs an SpellCheckTextAction
     * @param window the window this is associated with
     * @param key the message definition key
     */
    public SpellCheckTextAction(SiteBuilderWindow window, String key)
    {
	super(window, key);
    }

    /**
     * Notification that the selected element list has changed.
     * If the list contains an element that supports text attributes or a table element
     * then this action is enabled. Otherwise it is disabled.
     */
    public void selectedElementsChanged(Element[] elements)
    {
	// A null or empty selection disables the action.
	if (elements == null || elements.length < 1)
	    {
		setEnabled(false);
		return;
	    }
	// If the list contains any element that supports text attributes or the TableElement then
	// it can be spell checked. Enable this action and let code further down the line decide
	// which element in the list to spell check
	boolean text = false;
	for(int i = 0; i < elements.length; i++)
	    {
		// One text-capable element or table anywhere in the list is enough; which element gets
		// checked is decided later.
		if(elements[i].supportsTextAttributes() || elements[i] instanceof TableElement)
		    {
			text = true;
			break;
		    }
	    }
	setEnabled(text);
    }

    /**
     * Performs the spell checking
     * @param event the action event
     */
    public void actionPerformed(ActionEvent event)
    {
	// Checks only the active page, and only the selected text on it.
	SpellCheckPageAction.checkSpelling(Collections.singleton(getActivePage()).iterator(), true);
    }
}
