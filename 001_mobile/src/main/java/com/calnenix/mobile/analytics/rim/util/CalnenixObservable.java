/*
 * Keeps a list of distinct observers and calls handleEvent on each, passing itself as the event
 * source.
 */
package com.calnenix.mobile.analytics.rim.util;

import java.util.Vector;

public class CalnenixObservable implements ICalnenixObservable 
{
	private Vector observers = new Vector();
	
	public int ObserversCount()
	{
		return observers.size();
	}
	
	public void addObserver(ICalnenixObserver o)
	{
		if (null == o)
			throw new NullPointerException();
		
		if (!observers.contains(o))
		{
			observers.addElement(o);
		}
	}

	/**
	 * Copies the list while holding the lock, then calls observers outside it, so an observer
	 * added or removed during a callback only affects later notifications.
	 */
	public void notifyObservers(Object arg) 
	{
		int obs_count = 0;
		Object[] local_observers = null;
		
		synchronized(this) 
		{
			obs_count = observers.size();
			local_observers = new Object[obs_count];
			observers.copyInto(local_observers);
		}
		
		for (int x = 0; x < obs_count; x++) 
		{
			ICalnenixObserver o = (ICalnenixObserver)local_observers[x];
			o.handleEvent(this, arg);
		}
	}
	
	public void removeObserver(ICalnenixObserver o)
	{
		observers.removeElement(o);
	}
	
	public void notifyObservers()
	{
		notifyObservers(null);
	}

}
