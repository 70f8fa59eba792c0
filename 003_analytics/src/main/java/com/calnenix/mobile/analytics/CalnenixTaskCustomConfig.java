package com.calnenix.mobile.analytics;

import java.util.concurrent.Callable;

/*
*
* Asynchronously dispatches a request for submitting a Calnenix customConfigSetting to 
* the data collector.
*
*/
public final class CalnenixTaskCustomConfig implements Callable<Integer> {

    private CalnenixDataCollector _dc;
	private String _key;
	private String _value;	
	private boolean _persist;

    public CalnenixTaskCustomConfig(CalnenixDataCollector dc, String key, String value, boolean persist)
    {
    	_dc = dc;
    	_key = key;
    	_value = value;
    	_persist = persist;
    }

	/** Applies the custom config setting to the current config */
	public Integer call(){
		CalnenixConfig config = CalnenixDataCollector.getCurrentConfig();
		if (config.isDebug()) {
			CalnenixDataCollector.getLog()
			.d(Thread.currentThread() + ":Setting custom config setting: " + _key + "=" + _value);
		}
		// Reads the config at run time and passes the persist flag through. Exceptions from
		// setConfigSetting reach the caller through the future; otherwise the result is 0.
		config.setConfigSetting(_key, _value, _persist);
		// Send 0 for successful completion code
		return 0;
	}
	
	/**
	 * Throws, so the task cannot be duplicated through clone.
	 */
	public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone the EventTask, You can not, hmm");
    }
}
