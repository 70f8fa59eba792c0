/*
 * Immutable pair of a log type code and its message text, both set once by the constructor.
 */
package com.calnenix.mobile.analytics.rim.util;

public class CalnenixLogMessage 
{
	public CalnenixLogMessage(int log_type, String msg)
	{
		message = msg;
		logType = log_type;
		
	}
	
	private int logType = 0;
	private String message;
	
	public int getLogType() { return logType; }
	public String getMessage() { return message; }
}
