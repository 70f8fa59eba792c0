package com.calnenix.mobile.analytics;

import java.util.concurrent.Callable;

/*
*
* Asynchronously dispatches a request for setting custom Calnenix session info
* for the viewer requesting the service
*
*/
public final class CalnenixTaskCustomSessionInfo implements Callable<Integer> {

    private CalnenixDataCollector _dc;
	private String _visitorId;
	private String _sessionStart;	
	private String _lastEvent;

    public CalnenixTaskCustomSessionInfo(CalnenixDataCollector dc, String visitorId, String sessionStart, String lastEvent)
    {
    	_dc = dc;
    	_visitorId = visitorId;
    	_sessionStart = sessionStart;
    	_lastEvent = lastEvent;
    }
	/** Applies the given session values to the data collector */
	public Integer call(){
		CalnenixConfig config = CalnenixDataCollector.getCurrentConfig();
		if (config.isDebug()) {
			CalnenixDataCollector.getLog()
			.d(Thread.currentThread() + ":Setting custom session info: " + 
			_visitorId + "," + _sessionStart + "," + _lastEvent);
		}
		
		// A null value leaves its setting unchanged. Settings apply in order, so a non-numeric
		// sessionStart throws NumberFormatException after the visitor id is already set, and
		// lastEvent is skipped.
		if (_visitorId != null){
			_dc.setVisitorId(_visitorId);
		}
		
		if (_sessionStart != null){
			_dc.setSessionStartTime(Long.valueOf(_sessionStart));
		}
		
		if (_lastEvent != null){
			_dc.setLastEventTime(Long.valueOf(_lastEvent));
		}
		
		// Send 0 for successful completion code
		return 0;
	}
	
	public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone the EventTask, You can not, hmm");
    }
}
