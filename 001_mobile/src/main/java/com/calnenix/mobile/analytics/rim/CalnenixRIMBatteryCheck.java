/*
 * Passes a monitor check only while the device battery level is at or above a minimum threshold,
 * which is read from CalnenixDataCollector once, when the checker is constructed.
 */
package com.calnenix.mobile.analytics.rim;

import com.calnenix.mobile.analytics.ICalnenixMonitorChecker;

import net.rim.device.api.system.DeviceInfo;

/**
 * Check for the charge level of the battery
 * 
 */
public final class CalnenixRIMBatteryCheck implements ICalnenixMonitorChecker
{
	private final int _minThreshold;
	
	public CalnenixRIMBatteryCheck()
	{
		_minThreshold = CalnenixDataCollector.getChargeThresholdMinimum();
	}
	
	public boolean isOk()
	{
		// Any failure while reading the level is logged as an error and treated as not ok.
		try {
			//Get Battery level
			int batteryLevel = DeviceInfo.getBatteryLevel();
			if (CalnenixDataCollector.isDebugOn())
				CalnenixDataCollector.getLog().d("Battery level=" + batteryLevel);
				
			if (batteryLevel >= _minThreshold)
				return true;

			return false;
		}
		catch (Exception ex)
		{
			CalnenixDataCollector.getLog().e("Error getting battery level", ex);
		}
		
		return false;
	}
}
