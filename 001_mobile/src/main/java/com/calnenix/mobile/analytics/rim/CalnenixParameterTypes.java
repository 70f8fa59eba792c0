package com.calnenix.mobile.analytics.rim;

/**
 * Different types of parameter value data types, to help guide developers setting custom parameters.
 * 
 */
public class CalnenixParameterTypes
{
	/**
	 * These are the only instances, and the constructors are private, so compare them by identity.
	 */
	public static final CalnenixParameterTypes
		/* Parameter Types 
		Many CalneNix parameter values accept only one type of data. The parameter type is either a value type or an enumerated type. A value type can have values
		like an integer, or a text string. An enumerated list contains a set of predefined possible values, and is restricted to those values. */
		ALPHANUMERIC 		= new CalnenixParameterTypes("Alphanumeric value", "/([a-zA-Z0-9_-]+)+/?"),				/* One or more alphanumeric characters, dashes or underscores. */
		LONG 		= new CalnenixParameterTypes("Long value"),
		INTEGER 		= new CalnenixParameterTypes("Integer, unbounded"),
		INTEGER_GT_ZERO	= new CalnenixParameterTypes("Integer value greater than zero"),			/* Integer value x, where 1 <= x */
		INTEGER_24 	= new CalnenixParameterTypes("Integer value x, 0<= x <=23"),			/* Integer value x, where 0 <= x <= 23 */
		ONE			= new CalnenixParameterTypes("Integer value = 1"),							/* Integer value = 1 */
		NUMERIC_DATE	= new CalnenixParameterTypes("Date format MM/DD/YY"),		/* String with a date format of MM/dd/yy */
		GPS_COORD	= new CalnenixParameterTypes("<lat>,<lon>");				/* Format: latitude, longitude coordinates, for example 90.0,45.0. */
	
	private final String _formatMsg;
	private final String _regEx;
		
	private CalnenixParameterTypes(String msg)
	{
		this._formatMsg = msg;
		// Types built without a pattern store "", so hasRegEx returns false for them.
		this._regEx = "";
	}
	
	private CalnenixParameterTypes(String msg, String reg)
	{
		this._formatMsg = msg;
		this._regEx = reg;
	}

	public String getFormatMsg()
	{
		return this._formatMsg;
	}
	
	public String getReg()
	{
		return this._regEx;
	}
	
	public boolean hasRegEx()
	{
		return (_regEx != null && _regEx.length() > 0);
	}
}
