/*
 * Site-level action that carries a toggle state and a check-box or radio-button type. It notifies
 * registered ChangeListeners whenever the state actually changes. The state starts false and the
 * type starts as TYPE_CHECK_BOX.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractSiteToggleAction extends AbstractSiteAction implements ToggleAction {
    private List<ChangeListener> changeListeners = new ArrayList<>();

    private boolean state;

    private int type = TYPE_CHECK_BOX;

    public AbstractSiteToggleAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void addChangeListener(ChangeListener listener) {
        // Duplicates are not filtered, so a listener added twice is called twice per change and
        // needs two removals.
        changeListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    public void fireChangeEvent() {
        if (changeListeners != null) {
            ChangeEvent e = new ChangeEvent(this);
            // All listeners receive the same ChangeEvent, in the order they were added.
            for (int i = 0; i < changeListeners.size(); i++) {
                changeListeners.get(i).stateChanged(e);
            }
        }
    }

    public boolean getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        // Only TYPE_CHECK_BOX and TYPE_RADIO_BUTTON are accepted. Any other value throws.
        if (type != TYPE_CHECK_BOX && type != TYPE_RADIO_BUTTON) {
            throw new IllegalArgumentException("type must be TYPE_CHECK_BOX or TYPE_RADIO_BUTTON");
        }
        this.type = type;
    }

    public void setState(boolean state) {
        // Setting the current value again fires nothing, so listeners hear only real transitions.
        if (this.state != state) {
            this.state = state;
            fireChangeEvent();
        }
    }
}
