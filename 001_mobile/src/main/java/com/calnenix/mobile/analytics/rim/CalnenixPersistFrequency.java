/*
 * A fixed set of three persist-frequency constants, each carrying a sleep interval in milliseconds
 * that is read through getSleepTime.
 */
package com.calnenix.mobile.analytics.rim;

/**
 * Enumerated list of persist frequency options
 * 
 */
public class CalnenixPersistFrequency
{
	public final static CalnenixPersistFrequency
		OFFLINE 				= new CalnenixPersistFrequency(100),				// 100 milliseconds
		ONLINE_HIGHSPEED  		= new CalnenixPersistFrequency(300000),			// 300 seconds (5 minutes)
		ONLINE_LOWSPEED 		= new CalnenixPersistFrequency(60000);				// 60 seconds (1 minute)
	
	private long _sleeptime = 0;
	
	/**
	 * Private, so these three constants are the only instances and callers can compare them by
	 * reference.
	 */
	private CalnenixPersistFrequency(long sleeptime)
	{
		this._sleeptime = sleeptime;
	}
	
	public long getSleepTime()
	{
		return this._sleeptime;
	}
}
