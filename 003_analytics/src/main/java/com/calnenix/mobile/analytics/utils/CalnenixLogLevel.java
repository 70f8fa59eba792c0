package com.calnenix.mobile.analytics.utils;

/**
 * The levels CalnenixLogger logs at. ALWAYS_LOG is written at verbose level.
 */
public enum CalnenixLogLevel {
	DEBUG_INFO,
	INFORMATION,
	ERROR,
	WARNING,
	ALWAYS_LOG
}
