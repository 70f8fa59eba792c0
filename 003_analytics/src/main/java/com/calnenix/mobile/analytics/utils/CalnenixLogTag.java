package com.calnenix.mobile.analytics.utils;

/**
 * The tag CalnenixLogger writes its android.util.Log entries under.
 */
public class CalnenixLogTag {
	private final String _logTag;

	public CalnenixLogTag(String logTag) {
		_logTag = logTag;
	}

	public String getLogTag() {
		return _logTag;
	}
}
