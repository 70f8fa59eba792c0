package com.calnenix.mobile.analytics;

import java.util.concurrent.Callable;

/*
*
* Asynchronously dispatches a request for submitting a custom remote config meta value to 
* the current config.
*
*/
public final class CalnenixTaskCustomRCSMeta implements Callable<Integer> {

	private String _key;
	private String _value;	

    public CalnenixTaskCustomRCSMeta(CalnenixDataCollector dc, String key, String value)
    {
    	_key = key;
    	_value = value;
    }

	/** Implementation of submitting generic additional meta values */
	public Integer call(){
		CalnenixConfig config = CalnenixDataCollector.getCurrentConfig();
		if (config.isDebug()) {
			CalnenixDataCollector.getLog()
			.d(Thread.currentThread() + ":Setting custom rcs meta: " + _key + "=" + _value);
		}
		// Exceptions from setCustomConfigMeta reach the caller through the future; otherwise the
		// result is always 0.
		config.setCustomConfigMeta(_key, _value);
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
