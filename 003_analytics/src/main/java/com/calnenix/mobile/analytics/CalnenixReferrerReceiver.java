package com.calnenix.mobile.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calnenix.mobile.analytics.android.CalnenixAndroidValueFetcher;

/**
 * This class handles the android referrer broadcast.
 */
public class CalnenixReferrerReceiver extends BroadcastReceiver {
    /**
	 * Activated when the app is installed and the referrer activity is called (the utm parameters).
	 * This will pass the calling value to the android value fetcher for later processing in the parameters.
	 */
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
        // Extras can be absent. When the referrer extra itself is missing, getString yields null
        // and that null is passed on.
        if (null != extras)
        {
        	//Store the values for later parameter collection
        	CalnenixAndroidValueFetcher.setAndroidMarketReferrer(extras.getString("referrer"), context);
        }
	}
}
