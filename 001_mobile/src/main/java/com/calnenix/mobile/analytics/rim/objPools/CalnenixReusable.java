package com.calnenix.mobile.analytics.rim.objPools;

/**
 * CalnenixReusable is the contract for objects held in the object pools.  
 */
public interface CalnenixReusable 
{
	
	// is this object free for use
	public boolean isReleased();
	
	// set this object to "free for use"
	public void setFree();
	
	// set this object to "Not free for use"
	public void setUsed();
	
	/**
	 * Time in milliseconds that the pools compare against their idle limit.
	 */
	public long getLastTimeUsed();
	
	public void setLastTimeUsed(long time);

}
