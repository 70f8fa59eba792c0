package com.calnenix.mobile.analytics.rim.objPools;

import com.calnenix.mobile.analytics.rim.CalnenixDataCollector;
import com.calnenix.mobile.analytics.rim.CalnenixEventTask;
import com.calnenix.mobile.analytics.rim.CalnenixEventType;

import java.util.Enumeration;
import java.util.Hashtable;

public class CalnenixEventTaskFactory {
	/**
	 * Free tasks idle longer than this many milliseconds are dropped from the pool when a task is
	 * acquired.
	 */
	private static final long MAX_IDLE_TIME = 300000; // five minutes
	/**
	 * Both tables are used as sets: the pooled task is the key, and SHARED_VALUE is a placeholder
	 * value.
	 */
	private Hashtable unlocked;
	private Hashtable locked;
	/**
	 * Holds the lazily created singleton instance.
	 */
	private static class SingletonHolder {
		private static final CalnenixEventTaskFactory INSTANCE = new CalnenixEventTaskFactory();
	}
 
	/**
	 * Returns the singleton event task factory.
	 */
	public static CalnenixEventTaskFactory getInstance() {
		return SingletonHolder.INSTANCE;
	}
		
	private CalnenixEventTaskFactory(){
		locked = new Hashtable(16);
		unlocked = new Hashtable(16);
	}
	
	private Object padlock = new Object();
	private static Object SHARED_VALUE= new Object();
	
	/**
	 * Called when object is returned to the pool.
	 * Places it in the "unlocked" collection
	 * @param data
	 */
	public void releaseWTEventTask(final CalnenixReusable data){
		synchronized(padlock){
			data.setFree();
			unlocked.put(data, SHARED_VALUE);
			data.setLastTimeUsed(System.currentTimeMillis());
			locked.remove(data);
		}
	}
	
	/**
	 * Called when a new object is requested from the factory.
	 * Move it to the "locked" collection.
	 * @return CalnenixEventTask
	 */
	public CalnenixEventTask acquireWTEventTask(final CalnenixDataCollector dc, final CalnenixEventType eventType, final Hashtable event_data){
		CalnenixEventTask tmp = null;
		synchronized(padlock){
			if ( unlocked.size()==0 ) {
				tmp = new CalnenixEventTask(dc, eventType, event_data);
				tmp.setUsed();
			} else {
				// take a free one
				tmp = (CalnenixEventTask)getAFreeObject();
				// A reused task is re-initialised with the new collector, event type and data
				// before it is handed out.
				tmp.Init(dc, eventType, event_data);
				tmp.setUsed();
			}	
			locked.put(tmp, SHARED_VALUE);
		}	
		return tmp;
	}
	
	
	/**
	 * Only called when the free set is non-empty, so tmp is never null after the loop. It evicts
	 * idle entries and returns the last one enumerated, removing it from the free set.
	 */
	private CalnenixReusable getAFreeObject() {
		CalnenixReusable tmp = null;
		long currentTime = System.currentTimeMillis();
		Enumeration e = unlocked.keys();
		while(e.hasMoreElements()) {
			tmp = (CalnenixReusable)e.nextElement();
			try{
				if (currentTime - (tmp.getLastTimeUsed()) > MAX_IDLE_TIME) {
					unlocked.remove(tmp);			
				}	
			}catch(Exception exp){}
		}
		if (currentTime - (tmp.getLastTimeUsed()) < MAX_IDLE_TIME){
			unlocked.remove(tmp);
		}
		
	    return tmp;
	}
}
