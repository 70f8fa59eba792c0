package com.calnenix.mobile.analytics.rim.util;

import com.calnenix.mobile.analytics.rim.CalnenixDataCollector;

/**
 * Takes MyCallable tasks from its ThreadPool until getAssignment returns null, which ends the
 * thread.
 */
class WorkerThread extends Thread
{
	public ThreadPool owner;
	public boolean busy;
	private boolean _debugOn = false;

	WorkerThread(ThreadPool pool, boolean debugOn)
	{
		_debugOn = debugOn;
		owner = pool;
	}

	public void run()
	{
		if (_debugOn)
		{
			CalnenixDataCollector.getLog().d("ThreadPool.run, tid=" + Thread.currentThread() );
		}
		MyCallable target = null;

		// Keep taking assignments from the ThreadPool until none is returned
		try {Thread.sleep(200);} catch (InterruptedException ex) {}  // do not have all the threads trying to locate a callable at the exact same time - give the first one a chance...

		do
		{
			try
			{
				target = owner.getAssignment();

				if (target != null)
				{
					// Holding the task's monitor lets notify wake a thread waiting on that task.
					// workerEnd then lowers the pool's active count in its Done.
					synchronized (target)
					{
						if (_debugOn)
						{
							CalnenixDataCollector.getLog().d("ThreadPool.run, running thread");
						}

						try
						{
							target.run();
						}
						finally
						{
							target.notify();
							owner.done.workerEnd();
						}
					}
				}
			}
			catch (Exception ex)
			{
				CalnenixDataCollector.getLog().d("ThreadPool.run, unknown error running WorkerThread, tid=" + Thread.currentThread(), ex);
			}
		}
		while (target != null);  // target will be null when we are told to stop processing
		
		if (_debugOn)
		{
			CalnenixDataCollector.getLog().d("ThreadPool.run : exit , tid=" + Thread.currentThread() );
		}

	}

}
