package com.calnenix.mobile.analytics;

import java.util.concurrent.Callable;

/*
*
* Asynchronously return's the Calnenix SDK's CalnenixConfig object to the caller with the 
* latest configuration updates.
*
*/
public class CalnenixTaskConfigRequest implements Callable<CalnenixConfig> {

    public CalnenixTaskConfigRequest(){
	}
	
	public CalnenixConfig call(){
		// Resolved when the task runs, not when it was created.
		return CalnenixDataCollector.getCurrentConfig();
	}

}
