package com.calnenix.mobile.analytics.rim.util;

import com.calnenix.mobile.analytics.exceptions.QueueRejectedExecutionException;

import java.util.Vector;

/**
 * A fixed set of WorkerThreads taking MyCallable tasks, in the order assigned, from one queue.
 * done counts the tasks assigned and not yet run.
 */
public class ThreadPool
{
	public Done done = new Done();
	private Vector _assignments = new Vector();
	private WorkerThread[] _threads;

	public ThreadPool(int size, boolean debugOn)
	{
		_threads = new WorkerThread[size];
		for (int i = 0; i < size; i++)
		{
			_threads[i] = new WorkerThread(this, debugOn);
			_threads[i].start();
		}
	}

	/**
	 * Queues the task for the next free worker.
	 */
	public synchronized void assign(MyCallable task) throws QueueRejectedExecutionException
	{
		done.workerBegin();
		_assignments.addElement(task);
		notify();
	}

	/**
	 * Blocks until a task is queued and returns it, or returns null when the worker is
	 * interrupted.
	 */
	public synchronized MyCallable getAssignment()
	{
		try
		{
			while (_assignments.isEmpty())
			{
				wait();
			}
		}
		catch (InterruptedException e)
		{
			return null;
		}
		MyCallable task = (MyCallable) _assignments.firstElement();
		_assignments.removeElementAt(0);
		return task;
	}
}
