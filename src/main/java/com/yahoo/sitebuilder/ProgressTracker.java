package com.yahoo.sitebuilder;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Progress of one transfer: a current value out of a maximum. Every change is reported to the
 * change listeners on the thread that made it, usually a worker thread.
 */
public class ProgressTracker
{
	private volatile int maximum;

	private volatile int currentValue;

	private CopyOnWriteArrayList<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

	public int getMaximum()
	{
		return maximum;
	}

	public void setMaximum(int maximum)
	{
		this.maximum = maximum;
		fireStateChanged();
	}

	public int getCurrentValue()
	{
		return currentValue;
	}

	public void setCurrentValue(int currentValue)
	{
		this.currentValue = currentValue;
		fireStateChanged();
	}

	public void addChangeListener(ChangeListener l)
	{
		listeners.add(l);
	}

	private void fireStateChanged()
	{
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : listeners)
		{
			l.stateChanged(e);
		}
	}
}
