package com.calnenix.mobile.analytics;

/**
 * A condition that must hold before queued events are sent (battery level, connectivity...).
 */
public interface ICalnenixMonitorChecker {

	/**
	 * @return true while sending may go on
	 */
	public boolean isOk();
}
