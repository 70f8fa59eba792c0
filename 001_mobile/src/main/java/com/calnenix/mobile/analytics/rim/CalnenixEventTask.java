package com.calnenix.mobile.analytics.rim;

import com.calnenix.mobile.analytics.rim.objPools.CalnenixEventTaskFactory;
import com.calnenix.mobile.analytics.rim.objPools.CalnenixReusable;
import com.calnenix.mobile.analytics.rim.util.MyCallable;

import java.util.Hashtable;

/**
 * <p><b>CalnenixEventTask</b> class holds the data about events.</p>
 */
public final class CalnenixEventTask extends MyCallable implements CalnenixReusable
{   
	/**
	 * <p>True indicates that this object is free to use and avaliable in the objects pool.</p>
	 */
    private volatile boolean avaliableToObjectPool = true;
    /**
     * <p>The object's last use in ms from 1970</p>
     */
    private long lastTimeUsed = System.currentTimeMillis();

    /**
     * Pooled task. Init refills these fields each time the pool hands the object out again.
     */
    private CalnenixDataCollector _dc;
    private CalnenixEventType _eventType;
    private Hashtable _data;
    
    public boolean isReleased()
    {
        return avaliableToObjectPool;
    }
    public void setFree()
    {
       avaliableToObjectPool = true;
    }
    public void setUsed()
    {
       avaliableToObjectPool = false;
    }
    public long getLastTimeUsed()
    {
        return lastTimeUsed;
    }
    public void setLastTimeUsed(long time)
    {
        lastTimeUsed = time;
    }
    /**
     * The main constructor for the task.
     * 
     * @param dc Original event based data collector to post event with.
     * @param eventType Type of event. Causes certain parameters to be populated.
     * @param data HashTable holding context of event. Can be extended with more context if want. Can also
     * be null if want all parameters automatically populated by lib.
     */
    public CalnenixEventTask(CalnenixDataCollector dc, CalnenixEventType eventType,  Hashtable data)
    {
        // Delegates to Init so a recycled instance can be set up the same way as a new one.
        Init(dc,eventType,data);
    }
    
    /**
     * 
     * @param dc Original event based data collector to post event with
     * @param eventType Type of event. Causes certain parameters to be populated.
     * @param data HashTable holding context of event. Can be extended with more context if want. Can also
     * be null if want all parameters automatically populated by lib.
     */
    public void Init(CalnenixDataCollector dc, CalnenixEventType eventType, Hashtable data)
    {
        this._dc = dc;
        this._eventType = eventType;
        // A null table is swapped for an empty one, so the parameter factory always has a map to
        // fill and the later null check always passes.
        this._data = (data != null ? data : new Hashtable());
    }
    
    public Object execute()
    {
    	//Check for debug mode
        if (CalnenixDataCollector.isDebugOn())
        {
            CalnenixDataCollector.getLog().d("Adding new event, thread=" + Thread.currentThread() + ", type=" + _eventType);
        }
        
        try
        {
        	//Check for thread lifecycle
            if (!Thread.currentThread().isAlive())
            {
                throw new InterruptedException();
            }

            //Save the event time if it changed
            _dc.saveEventTimeIfChanged();
            
            //Populate the event's parameters
            CalnenixParameterFactory.getParameters(_dc, _eventType, _data);

            //Check for thread lifecycle
            if (!Thread.currentThread().isAlive())
            {
                throw new InterruptedException();
            }
            
            //Ading event to the data collector
            if (_data != null)
            {
                _dc.addEvent(_data);
            }
            
        }
        catch (InterruptedException iex)
        {
            CalnenixDataCollector.getLog().d("Thread interrupted event creation", iex);
        }
        catch (Exception ex)
        {
            CalnenixDataCollector.getLog().d("Exception thrown populating event's parameters or insertng the event into the queue", ex);
        }
        finally
        {
            //Release this task back to the pool
            CalnenixEventTaskFactory.getInstance().releaseWTEventTask(this);
        }
        // Always returns null. Failures are logged here and never reach the caller.
        return null;
    }
}
