/*
 * Contract for a source that registers observers and notifies them with an optional argument.
 */
package com.calnenix.mobile.analytics.rim.util;

public interface ICalnenixObservable 
{
	public void addObserver(ICalnenixObserver o);
	public void removeObserver(ICalnenixObserver o);
	public void notifyObservers();
	public void notifyObservers(Object arg);
	public int ObserversCount();
}
