package com.calnenix.mobile.rim;

import com.calnenix.mobile.analytics.IllegalCalnenixParameterValueException;
import com.calnenix.mobile.analytics.rim.CalnenixDataCollector;

import net.rim.device.api.ui.UiApplication;

// Inheriting from Calnenix UiApplication creates this object and starts the data collector.

public class CalnenixUiApplication extends UiApplication
{
	private boolean appStartHappened = false;	// Set once the app start event has been sent; later activations count as foreground events.
	
	public CalnenixUiApplication()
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
				CalnenixDataCollector.getLog().e("CalnenixUiApplication.onApplicationForeground", e);
			}
		}
		else
		{
			// Initialization happens once, on the first activation, before the start event is
			// sent.
			CalnenixDataCollector.getInstance().Initialize();
			
			try {
				CalnenixDataCollector.getInstance().onApplicationStart(null, null);
			} catch (IllegalCalnenixParameterValueException e) {
				CalnenixDataCollector.getLog().e("CalnenixUiApplication.onApplicationStart", e);
			}
		
			// Set even if the start event failed and was logged, so each later activation reports
			// a foreground event rather than another start.
			appStartHappened = true;
		}
		super.activate();
	}
	
	// Called when the app goes to background
	public void deactivate()
	{
		// A failure here is only logged, so super.deactivate always runs.
		try {
			CalnenixDataCollector.getInstance().onApplicationBackground(null, null);
		} catch (IllegalCalnenixParameterValueException e) {
			CalnenixDataCollector.getLog().e("CalnenixUiApplication.onApplicationBackground", e);
		}
		super.deactivate();
	}
	
	public void enterEventDispatcher()
	{
		// Overridden only to pass through to the superclass.
		super.enterEventDispatcher();
	}
}
