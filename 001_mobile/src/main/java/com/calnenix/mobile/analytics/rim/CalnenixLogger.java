package com.calnenix.mobile.analytics.rim;

import com.calnenix.mobile.analytics.rim.util.CalnenixLogMessage;
import com.calnenix.mobile.analytics.rim.util.CalnenixObservable;

import java.util.Date;

import net.rim.device.api.i18n.SimpleDateFormat;
import net.rim.device.api.system.EventLogger;

/**
 * ICalnenixLogger Implementation for Blackberry
 *
 */
public class CalnenixLogger extends CalnenixObservable implements ICalnenixLogger
{
	/**
	 * EventLogger.register and logEvent both use this id, so changing it in one place alone splits
	 * the log entries.
	 */
	private static final long TEXT_LOG_ID = 957977401221134810L;
	/**
	 * One static formatter is shared by every CalnenixLogger instance. The pattern gives
	 * millisecond precision in 24-hour time.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private final String _logTag;
	
	protected CalnenixLogger(String logTag)
	{
		this._logTag = logTag;
		EventLogger.register(TEXT_LOG_ID, this._logTag, EventLogger.VIEWER_STRING);
	}
	
	/**
	 * Generate formatted time stamp for event logging.
	 */
	private String getTimeStamp()
	{
		Date timestamp = new Date();
		return dateFormat.format(timestamp);
	}
	
	/**
	 * Generate message prefix for event logging. Message prefix will include the time stamp.
	 */
	private String getMessagePrefix()
	{
		return (
				new StringBuffer(
					).append(this._logTag
					).append(": "
					).append(this.getTimeStamp()
					).append(", "
					).toString()
					);
	}
	
	/**
	 * Generate formatted message for event logging.
	 * @param msg
	 */
	private String formatMessage(String msg)
	{
		return (
				new StringBuffer(
					).append(this.getMessagePrefix()
					).append( msg
					).toString()
				);
	}
	
	/**
	 * Generate formatted message for event logging for exceptions logged.
	 * @param msg
	 * @param tr
	 */
	private String formatMessage( String msg, Throwable tr)
	{
		return (
				new StringBuffer(
					).append(this.getMessagePrefix()
					).append("exception="
					).append(tr.getMessage()
					).append(", "
					).append(msg
					).toString()
				);
	}
	
	/**
	 * Logging is performed whenever debug is on; the log level is not considered.
	 * @param logLevel
	 */
	private boolean isLoggingOn(int logLevel)
	{
		// The level is ignored. Every level, including the ALWAYS_LOG used by v(), is silent
		// unless debug is on.
		return CalnenixDataCollector.isDebugOn();
	}
	
	/**
	 * Private method which actually logs messages. 
	 * @param logLevel
	 * @param msg
	 */
	private void logEvent(int logLevel, String msg)
	{
		// Once any observer is registered, messages go only to observers and never reach
		// EventLogger or standard output.
		if (this.ObserversCount() > 0)
			notifyObservers(new CalnenixLogMessage(logLevel, msg));
		else {
			// getBytes uses the platform default encoding.
			EventLogger.logEvent(TEXT_LOG_ID, msg.getBytes(), logLevel);
			System.out.println(msg);
		}
	}

	public void i(String msg)
	{
		if (!isLoggingOn(EventLogger.INFORMATION))
			return;
		
		this.logEvent(EventLogger.INFORMATION, this.formatMessage(msg));
	}
	
	public void i(String msg, Throwable tr)
	{
		if (!isLoggingOn(EventLogger.INFORMATION))
			return;
		
		this.logEvent(EventLogger.INFORMATION, this.formatMessage(msg, tr));
	}
	
	public void d(String msg)
	{
		if (!isLoggingOn(EventLogger.DEBUG_INFO))
			return;
		
		this.logEvent(EventLogger.DEBUG_INFO, this.formatMessage(msg));
	}
	
	public void d(String msg, Throwable tr)
	{
		if (!isLoggingOn(EventLogger.DEBUG_INFO))
			return;
		
		this.logEvent(EventLogger.DEBUG_INFO, this.formatMessage(msg, tr));
	}

	public void e(String msg, Throwable tr)
	{
		if (!isLoggingOn(EventLogger.ERROR))
			return;
		
		this.logEvent(EventLogger.ERROR, this.formatMessage(msg, tr));
	}
	
	public void e(String msg)
	{
		if (!isLoggingOn(EventLogger.ERROR))
			return;
		
		this.logEvent(EventLogger.ERROR, this.formatMessage(msg));
	}
	
	public void w(String msg)
	{
		if (!isLoggingOn(EventLogger.WARNING))
			return;
		
		this.logEvent(EventLogger.WARNING, this.formatMessage(msg));
	}
	
	public void w(String msg, Throwable tr)
	{
		if (!isLoggingOn(EventLogger.WARNING))
			return;
		
		this.logEvent(EventLogger.WARNING, this.formatMessage(msg, tr));
	}
	
	/**
	 * Verbose messages are written at ALWAYS_LOG, not at a lower level than DEBUG_INFO.
	 */
	public void v(String msg)
	{
		if (!isLoggingOn(EventLogger.ALWAYS_LOG))
			return;
		
		this.logEvent(EventLogger.ALWAYS_LOG, this.formatMessage(msg));
	}

	public void v(String msg, Throwable tr)
	{
		if (!isLoggingOn(EventLogger.ALWAYS_LOG))
			return;
		
		this.logEvent(EventLogger.ALWAYS_LOG, this.formatMessage(msg, tr));
	}

}
