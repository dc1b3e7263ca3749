package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Toggle action that needs no page or site, whose state changes notify registered
 * ChangeListeners.
 */
public abstract class AbstractToggleAction extends AbstractAction implements ToggleAction {
    private List<ChangeListener> changeListeners = new ArrayList<>();

    private boolean state;

    public AbstractToggleAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    public boolean getState() {
        return state;
    }

    public int getType() {
        return TYPE_CHECK_BOX;
    }

    /**
     * Changes the selected state; listeners are called, in the order they were added, only when
     * the state actually changes.
     */
    public void setState(boolean state) {
        if (this.state != state) {
            this.state = state;
            ChangeEvent e = new ChangeEvent(this);
            for (int i = 0; i < changeListeners.size(); i++) {
                changeListeners.get(i).stateChanged(e);
            }
        }
    }
}
