/*
 * Base for work units: run marks the unit running, calls execute, then clears the flag; execute's
 * result is discarded.
 */
package com.calnenix.mobile.analytics.rim.util;

public abstract class MyCallable 
{
	private boolean _run; 
	private boolean _running;
	
	public void run() 
	{
		// perform the callback
		_running = true;
		execute();
		_running = false;
	}

	public abstract Object execute();

	public void stop() { _run = false; }
	
	public boolean isRunning() { return _running; }

}
