package com.calnenix.mobile.android;

import android.app.Application;

import com.calnenix.mobile.analytics.IllegalCalnenixParameterValueException;
import com.calnenix.mobile.analytics.CalnenixConfigurator;
import com.calnenix.mobile.analytics.CalnenixDataCollector;

/*
 * com.calnenix.mobile.android
 *
 * Class that implements an Android application. This class will
 * ensure that when an application is started the CalnenixDataCollector is initialized and the
 * application start and terminate events are recorded.
 *
 */

/**
 *
 * To take advantage of Calnenix data capture methods, Android applications should extend the
 * CalnenixApplication and need to perform critical initialization in the applications onCreate
 * method. Failure to correctly implement these methods can lead to exceptions and inaccurate
 * data being recorded. <br><br>
 *
 * The CalnenixApplication class publicly exposes two methods, onCreate and onTerminate, and it
 * is recommended that all implementing applications invoke these methods from their application
 * instances onCreate and onTerminate methods, respectively.
 *
 */
public class CalnenixApplication extends Application
{

	protected CalnenixDataCollector wtEvent;

	/**
	 * Called as part of the application lifecycle. Performs critical configuration and initialization information.
	 * If a derived class implements an onCreate method, that method must call into the parents onCreate method.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Configuration runs before the collector instance is fetched and the start event is sent.
		CalnenixConfigurator.ConfigureDC(this);

		wtEvent = CalnenixDataCollector.getInstance();
        try
        {
            // getClass() gives the runtime type, so a subclass such as MyApp is reported as
            // "MyApp", not "CalnenixApplication".
            wtEvent.onApplicationStart(this.getClass().getSimpleName(), null);
        }
        catch (IllegalCalnenixParameterValueException e)
        {
            // The error is logged and not rethrown, so application startup continues without the
            // start event.
            CalnenixDataCollector.getLog().e("application onCreate Event error.", e);
        }
	}

    @Override
    public void onTerminate()
    {
        try
        {
            // wtEvent is assigned only in onCreate, which must have run first.
            wtEvent.onApplicationTerminate(this.getClass().getSimpleName(), null);
        }
        catch (IllegalCalnenixParameterValueException e)
        {
            CalnenixDataCollector.getLog().e("application onTerminate Event error.", e);
        }

        // The terminate event is sent before the parent's teardown.
        super.onTerminate();
    }
}
