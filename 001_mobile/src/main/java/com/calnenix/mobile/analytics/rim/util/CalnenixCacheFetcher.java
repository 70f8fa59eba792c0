package com.calnenix.mobile.analytics.rim.util;

/**
 * Supplies a value to be cached by the collection API.
 */
public interface CalnenixCacheFetcher 
{	
	/**
	 * Return a value to be cached by the collection API.
	 *  
	 * @return the value to cache
	 */
	public String getValue();
}
