/*
 * Adds a boolean state and a check-box or radio-button type to the text action, with check box as
 * the default. Registered ChangeListeners are notified whenever the state actually changes.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractTextToggleAction extends AbstractTextAction
    implements ToggleAction
{

    public AbstractTextToggleAction(SiteBuilderWindow window, String key)
    {
        super(window, key);
        // This field is assigned only after the superclass constructors return, yet those
        // constructors can already reach setState through selectedElementsChanged. That is why
        // fireChangeEvent checks for null.
        changeListeners = new ArrayList<ChangeListener>();
        type = TYPE_CHECK_BOX;
    }

    public void addChangeListener(ChangeListener listener)
    {
        changeListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener)
    {
        changeListeners.remove(listener);
    }

    public void fireChangeEvent()
    {
        if(changeListeners != null)
        {
            ChangeEvent e = new ChangeEvent(this);
            // Listeners are called in the order they were added, and a listener added twice is
            // called twice.
            for(int i = 0; i < changeListeners.size(); i++)
                changeListeners.get(i).stateChanged(e);

        }
    }

    public boolean getState()
    {
        return state;
    }

    public int getType()
    {
        return type;
    }

    /**
     * Only TYPE_CHECK_BOX and TYPE_RADIO_BUTTON are accepted; any other value throws.
     */
    public void setType(int type)
    {
        if(type != TYPE_CHECK_BOX && type != TYPE_RADIO_BUTTON)
        {
            throw new IllegalArgumentException("type must be TYPE_CHECK_BOX or TYPE_RADIO_BUTTON");
        } else
        {
            this.type = type;
            return;
        }
    }

    /**
     * Setting the state to its current value fires no event.
     */
    public void setState(boolean state)
    {
        if(this.state != state)
        {
            this.state = state;
            fireChangeEvent();
        }
    }

    private List<ChangeListener> changeListeners;
    private boolean state;
    private int type;
}
