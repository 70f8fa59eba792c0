package com.calnenix.mobile.analytics.utils;

/**
 * Immutable pair of a log level and its message text, handed to the logger's observers.
 */
public class CalnenixLogMessage {
	private final CalnenixLogLevel _logLevel;
	private final String _message;

	public CalnenixLogMessage(CalnenixLogLevel logLevel, String message) {
		_logLevel = logLevel;
		_message = message;
	}

	public CalnenixLogLevel getLogLevel() {
		return _logLevel;
	}

	public String getMessage() {
		return _message;
	}
}
