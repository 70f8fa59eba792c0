package com.calnenix.mobile.analytics;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
* Asynchronously dispatches a request for submitting a Calnenix event with the provided
* event parameters into the queue for transmission.
*
*/
public final class CalnenixTaskSubmitEvent implements Callable<Map<String, String>> {

	private CalnenixDataCollector _dc;
	private CalnenixEventType _eventType;
	private Map<String, String> _data;
	private Map<String, String> _customData;
	private Callable<Map<String, String>> _bgThreadParams;
	
	public CalnenixTaskSubmitEvent(CalnenixDataCollector dc, CalnenixEventType eventType, Map<String, String> data, Map<String, String> customData){
		init(dc, eventType, data, customData, null);
	}

    public CalnenixTaskSubmitEvent(CalnenixDataCollector dc, CalnenixEventType eventType, Map<String, String> data, Map<String, String> customData, Callable<Map<String, String>> bgThreadParams){
    	init(dc, eventType, data, customData, bgThreadParams);
	}

    private void init(CalnenixDataCollector dc, CalnenixEventType eventType, Map<String, String> data, Map<String, String> customData, Callable<Map<String, String>> bgThreadParams){
    	_dc = dc;
    	_eventType = eventType;
    	// Null data becomes an empty map so the factory always gets one; customData stays as given
    	// and may be null.
    	_data = data!= null?data:new TreeMap<String, String>();
    	_customData = customData;
    	_bgThreadParams = bgThreadParams;
    }

    /**
     * Builds the event's parameters and adds the event with <code>addEvent</code>.
     * @return Map A map of the completed parameters or null if unsuccessful.
     */
	public Map<String, String> call(){
		CalnenixConfig config = CalnenixDataCollector.getCurrentConfig();
		
		//Do not add events to the queue if the developer has disabled
		//logging.
		if(!config.isEnabled()) {
			// Disabled collection returns null, the same result as an interrupt or a failure.
			CalnenixDataCollector.getLog()
			.d(Thread.currentThread() + ":Dropping event because collection is disabled");
			return null;
		}
		
		if (config.isDebug()){
			CalnenixDataCollector.getLog().d(Thread.currentThread() + ":Adding new event, type:" + _eventType);
		}
		Map<String, String> parameterMap = null;
		try {
			// Thread.interrupted clears the flag, so each check consumes a pending interrupt. A
			// cancelled task stops here before any parameters are built.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			//Make sure the session parameters are set before the parameters are built
			CalnenixParameterFactory.populateSessionAndIdParameters(_dc, _data, _customData);
			//Build the parameters
			parameterMap = CalnenixParameterFactory.getParameters(_dc, _eventType, _data, config);

			//Populate with custom meta
			CalnenixParameterFactory.populateParameterMap(parameterMap, _customData);

			//Run the passed in long-running tasks here on the new thread
			if (_bgThreadParams != null){
				//Populate with custom data from the callable
				CalnenixParameterFactory.populateParameterMap(parameterMap, _bgThreadParams.call());
			}

			// This second check follows the possibly long background callable, so a cancel during
			// it still keeps the event out of the queue.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			if (parameterMap != null) {
				_dc.addEvent(parameterMap);
			}
			return parameterMap;

		} catch (InterruptedException ie) {
			CalnenixDataCollector.getLog().d("Thread Interrupted event creation..", ie);
		} catch (Exception ex) {
			// Any exception, including one from the background callable, drops the event and
			// returns null.
			CalnenixDataCollector.getLog().d("Exception thrown populating event's parameters.",ex);
		}
		return null;
    }

    /**
     * Throws, so the task cannot be duplicated through clone.
     */
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone the EventTask, You can not, hmm");
    }


}
