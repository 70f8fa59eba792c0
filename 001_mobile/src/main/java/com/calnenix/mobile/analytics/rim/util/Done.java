/*
 * Counts active workers so a coordinating thread can wait for the first worker to start with
 * waitBegin and for all workers to finish with waitDone.
 */
package com.calnenix.mobile.analytics.rim.util;

public class Done 
{
	private int _activeThreads = 0; 
	private boolean _started = false;
	
	public synchronized void waitDone()
	{
		try 
		{ 
			while (_activeThreads > 0) 
				wait(); 
		}
		catch (InterruptedException e) { }
	}

	public synchronized void waitBegin()
	{
		try 
		{ 
			while (_started == false) 
				wait(); 
		}
		catch (InterruptedException e) { }
	}
	
	public synchronized void workerBegin()
	{
		_activeThreads++;
		_started = true;
		notify();
	}

	public synchronized void workerEnd() 
	{
		_activeThreads--;
		notify(); 
	}
	/**
	 * Clears the count but leaves the started flag set.
	 */
	public synchronized void reset()
	{
		_activeThreads = 0;
	}
}
