package com.calnenix.mobile.analytics.utils;

import android.util.Log;

import com.calnenix.mobile.analytics.ICalnenixLogger;

import java.util.Observable;

/**
 * Calnenix implementation of the ICalnenixLogger interface.
 * Log messages go to registered observers if there are any,
 * otherwise to android.util.Log.
 */
public class CalnenixLogger extends Observable implements ICalnenixLogger {
	private final CalnenixLogTag _logTag;
	/**
	 * Logging is on until setDebug(false) is called.
	 */
	private boolean _isDebug = true;
	/**
	 * Construction from a plain tag string, for subclasses only
	 * @param logTag
	 */
	protected CalnenixLogger(String logTag) {
		// Wraps the raw string so every call site can read the tag through getLogTag.
		_logTag = new CalnenixLogTag(logTag);
	}
	
	public CalnenixLogger(CalnenixLogTag logTag){
		_logTag = logTag;
	}
	
	/**
	 * Registered observers take priority: while any exist, nothing goes to android.util.Log. When
	 * _isDebug is false, every level is dropped, ALWAYS_LOG included.
	 */
	private synchronized void logEvent(String tag, String msg, Throwable tr, CalnenixLogLevel level){
		//All logging must be checked against application side debug flag
		if ( _isDebug ) {
			if(0 < this.countObservers()){
				//We have someone listening
				this.setChanged();
				// Observers get only the throwable's message, appended with no separator and
				// without the stack trace.
				if(null != tr)
					this.notifyObservers(new CalnenixLogMessage(level, msg + tr.getMessage()));
				else
					this.notifyObservers(new CalnenixLogMessage(level, msg));
			}else{
				switch(level){
				case DEBUG_INFO:
					if(null != tr)
						Log.d(tag, msg, tr);
					else
						Log.d(tag, msg);
					break;
				case INFORMATION:
					if(null != tr)
						Log.i(tag, msg, tr);
					else
						Log.i(tag, msg);
					break;
				case ERROR:
					if(null != tr)
						Log.e(tag, msg, tr);
					else
						Log.e(tag, msg);
					break;
				case WARNING:
					if(null != tr)
						Log.w(tag, msg, tr);
					else
						Log.w(tag, msg);
					break;
				// ALWAYS_LOG is written at verbose level.
				case ALWAYS_LOG:
					if(null != tr)
						Log.v(tag, msg, tr);
					else
						Log.v(tag, msg);
					break;
				// Any other level goes to debug, and the throwable is not logged.
				default:
					Log.d(tag, msg);
				}
			}
		}
	}


	@Override
	public void setDebug(boolean isDebug) {
		_isDebug = isDebug;
	}
	
	/* (non-Javadoc)
	 * @see com.calnenix.mobile.analytics.ICalnenixLogger#i(java.lang.String)
	 */
	@Override
	public void i(String msg) {
		this.logEvent(_logTag.getLogTag(), msg, null, CalnenixLogLevel.INFORMATION);
	}

	/* (non-Javadoc)
	 * @see com.calnenix.mobile.analytics.ICalnenixLogger#i(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void i(String msg, Throwable tr) {
		this.logEvent(_logTag.getLogTag(), msg, tr, CalnenixLogLevel.INFORMATION);
	}

	/* (non-Javadoc)
	 * @see com.calnenix.mobile.analytics.ICalnenixLogger#d(java.lang.String)
	 */
	@Override
	public void d(String msg) {
		this.logEvent(_logTag.getLogTag(), msg, null, CalnenixLogLevel.DEBUG_INFO);
	}

	/* (non-Javadoc)
	 * @see com.calnenix.mobile.analytics.ICalnenixLogger#d(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void d(String msg, Throwable tr) {
		this.logEvent(_logTag.getLogTag(), msg, tr, CalnenixLogLevel.DEBUG_INFO);
	}

	/* (non-Javadoc)
	 * @see com.calnenix.mobile.analytics.ICalnenixLogger#e(java.lang.String)
	 */
	@Override
	public void e(String msg) {
		this.logEvent(_logTag.getLogTag(), msg, null, CalnenixLogLevel.ERROR);
	}

	/* (non-Javadoc)
	 * @see com.calnenix.mobile.analytics.ICalnenixLogger#e(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void e(String msg, Throwable tr) {
		this.logEvent(_logTag.getLogTag(), msg, tr, CalnenixLogLevel.ERROR);
	}

	/* (non-Javadoc)
	 * @see com.calnenix.mobile.analytics.ICalnenixLogger#w(java.lang.String)
	 */
	@Override
	public void w(String msg) {
		this.logEvent(_logTag.getLogTag(), msg, null, CalnenixLogLevel.WARNING);
	}

	/* (non-Javadoc)
	 * @see com.calnenix.mobile.analytics.ICalnenixLogger#w(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void w(String msg, Throwable tr) {
		this.logEvent(_logTag.getLogTag(), msg, tr, CalnenixLogLevel.WARNING);
	}

	/* (non-Javadoc)
	 * @see com.calnenix.mobile.analytics.ICalnenixLogger#v(java.lang.String)
	 */
	@Override
	public void v(String msg) {
		this.logEvent(_logTag.getLogTag(), msg, null, CalnenixLogLevel.ALWAYS_LOG);
	}

	/* (non-Javadoc)
	 * @see com.calnenix.mobile.analytics.ICalnenixLogger#v(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void v(String msg, Throwable tr) {
		this.logEvent(_logTag.getLogTag(), msg, tr, CalnenixLogLevel.ALWAYS_LOG);
	}

}
