package com.calnenix.mobile.analytics.rim;

import net.rim.device.api.util.LongHashtable;
import net.rim.device.api.util.StringUtilities;

/**
 * Different kinds of potential id values that can be generated automagically by the library.
 *
 */
public class CalnenixRIMIdValues {
	/**
	 * Every constant registers itself here under the hash of its name during class initialization.
	 */
	static final LongHashtable ids = new LongHashtable();
		
	public static final CalnenixRIMIdValues RIM_PIN_HASHED = new CalnenixRIMIdValues("rim_pin_hashed");
	public static final CalnenixRIMIdValues RANDOM_ID = new CalnenixRIMIdValues("random_id");
	public static final CalnenixRIMIdValues MOBILE_ID = new CalnenixRIMIdValues("mobile_id");
	public static final CalnenixRIMIdValues SIM_ID = new CalnenixRIMIdValues("sim_id");
	
	private final String _name;
	
	private CalnenixRIMIdValues(String name){
		_name = name;
		// Two names with the same hash would overwrite each other's entry.
		ids.put(StringUtilities.stringHashToLong(name), this);
	}
	
	/**
	 * Get an identifier to determine runtime what this is.
	 * @return the name of this id kind
	 */
	public String getName(){
		return _name;
	}
}
