package com.calnenix.mobile.rim;

import com.calnenix.mobile.analytics.IllegalCalnenixParameterValueException;
import com.calnenix.mobile.analytics.rim.CalnenixDataCollector;

import net.rim.device.api.system.Application;

// Inheriting from Calnenix application creates this object and starts the data collector.
// Most people will probably prefer inheriting from Calnenix UiApplication class instead.

public class CalnenixApplication extends Application
{
	private boolean appStartHappened = false;	// Set once the app start event has been sent; later activations count as foreground events.
	
	public CalnenixApplication()
	{
		super();
	}
	
	 // Called when the app comes to foreground
	public void activate()
	{
		if (appStartHappened)
		{
			try {
				CalnenixDataCollector.getInstance().onApplicationForeground(null, null);
			} catch (IllegalCalnenixParameterValueException e) {
				CalnenixDataCollector.getLog().e("CalnenixApplication.onApplicationForeground", e);
			}
		}
		else
		{
			// The collector is initialized only on the first activation, and before the start
			// event, so that event and all later foreground and background events reach an
			// initialized collector.
			CalnenixDataCollector.getInstance().Initialize();
			
			try {
				CalnenixDataCollector.getInstance().onApplicationStart(null, null);
			} catch (IllegalCalnenixParameterValueException e) {
				CalnenixDataCollector.getLog().e("CalnenixApplication.onApplicationStart", e);
			}
		
			// Set even when the start event throws, so the start is never retried and every later
			// activation reports a foreground event instead.
			appStartHappened = true;
		}
		super.activate();
	}
	
	// Called when the app goes to background
	public void deactivate()
	{
		try {
			CalnenixDataCollector.getInstance().onApplicationBackground(null, null);
		} catch (IllegalCalnenixParameterValueException e) {
			CalnenixDataCollector.getLog().e("CalnenixApplication.onApplicationBackground", e);
		}
		super.deactivate();
	}
	
	public void enterEventDispatcher()
	{
		// Overridden only to pass through to the superclass.
		super.enterEventDispatcher();
	}
}
