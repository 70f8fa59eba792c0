/*
 * Pools CalnenixDataPacket objects for reuse through one shared instance. Acquiring takes a packet
 * from unlocked, or builds one, sets its fields, marks it used and records it in locked. Releasing
 * marks it free, stamps the release time and moves it back to unlocked. Both tables use packets as
 * keys with one shared placeholder value, and every move happens under padlock.
 */
package com.calnenix.mobile.analytics.rim.objPools;

import java.util.Enumeration;
import java.util.Hashtable;

public class CalnenixDataPacketFactory {
	/**
	 * 300000 ms is 5 × 60 × 1000; pooled packets idle longer than this are dropped while a free
	 * one is looked up.
	 */
	private static final long MAX_IDLE_TIME = 300000; // five minutes
	private Hashtable unlocked;
	private Hashtable locked;
	/**
	 * Holds the lazily created singleton instance.
	 */
	private static class SingletonHolder {
		private static final CalnenixDataPacketFactory INSTANCE = new CalnenixDataPacketFactory();
	}
 
	/**
	 * Returns the singleton data packet factory.
	 */
	public static CalnenixDataPacketFactory getInstance() {
		return SingletonHolder.INSTANCE;
	}
		
	CalnenixDataPacketFactory(){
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
	public void releaseWTDataPacket(final CalnenixReusable data){
		synchronized(padlock){
			data.setFree();
			unlocked.put(data, SHARED_VALUE);
			data.setLastTimeUsed(System.currentTimeMillis());
			locked.remove(data);
		}
	}

	/**
	 * A new hit starts with creation time now and zero retry count, response time and response
	 * code.
	 */
	public CalnenixDataPacket acquireWTDataPacket(Hashtable data){
		final long utc = System.currentTimeMillis();
		final int retry_count = 0;
		final long response_time = 0;
		final int response_code = 0;
		return acquireWTDataPacket(data, utc, retry_count, response_time, response_code);
	}

	public CalnenixDataPacket acquireWTDataPacket(Hashtable data, long utc, int retry_count, long response_time, int response_code){
		synchronized(padlock){
			CalnenixDataPacket tmp = null;
			// A pooled packet gets every field this call knows overwritten before it is handed out
			// again.
			if ( unlocked.size()==0 ) {
				tmp = new CalnenixDataPacket(data, utc, retry_count, response_time, response_code);
				tmp.setUsed();
			} else {
				// take a free one
				tmp = (CalnenixDataPacket)getAFreeObject();
				tmp.setData(data);
				tmp.setUTC(utc);
				tmp.setRetryCount(retry_count);
				tmp.setResponseTime(response_time);
				tmp.setResponseCode(response_code);
				tmp.setUsed();
			}	
				locked.put(tmp, SHARED_VALUE);
			return tmp;
		}	
	}
	
	
	/**
	 * Called only when unlocked is non-empty, so tmp is set before the check after the loop.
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
