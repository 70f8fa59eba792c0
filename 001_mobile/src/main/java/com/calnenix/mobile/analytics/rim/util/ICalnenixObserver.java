/*
 * Callback receiving the notifying source and its optional argument.
 */
package com.calnenix.mobile.analytics.rim.util;

public interface ICalnenixObserver 
{
	void handleEvent(Object obj, Object arg);

}
