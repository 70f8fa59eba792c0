/*
 * Gathers the data collector's visitor id, session start time and last event time into a new map
 * keyed by parameter enum names, for a caller running it as a task.
 */
package com.calnenix.mobile.analytics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
*
* Asynchronously retrieves the session info used to track this user's session
*
*/
public class CalnenixTaskGetSessionInfo implements Callable<Map<String,String>> {

    private CalnenixDataCollector _dc;

    public CalnenixTaskGetSessionInfo(CalnenixDataCollector dc)
    {
    	_dc = dc;
    }
	
	public Map<String,String> call(){ 
		Map<String, String> info = new HashMap<String, String>();
		info.put(CalnenixParameters.WT_CO_F.name(),_dc.getVisitorId());
		// String.valueOf turns the times into text, so every map value is a string.
		info.put(CalnenixParameters.WT_VTVS.name(),String.valueOf(_dc.getSessionStartTime()) );
		info.put(CalnenixParameters.WT_VT_F_TLH.name(), String.valueOf(_dc.getLastEventTime()));
		
		return info;
	}

}
