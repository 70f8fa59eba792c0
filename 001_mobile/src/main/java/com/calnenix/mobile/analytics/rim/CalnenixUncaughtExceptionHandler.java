/*
 * Accepts any thread and throwable and does nothing with them.
 */
package com.calnenix.mobile.analytics.rim;

public final class CalnenixUncaughtExceptionHandler {
	public void uncaughtException(Thread t, Throwable e){
	}
}
