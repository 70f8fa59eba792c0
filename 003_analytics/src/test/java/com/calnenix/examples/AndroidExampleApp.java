package com.calnenix.examples;

import com.calnenix.mobile.analytics.CalnenixConfigurator;
import com.calnenix.mobile.android.CalnenixApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * An app that configures the SDK from code: ConfigureDC with its overrides, then
 * super.onCreate(), which sends the start event. The data collection URL comes from the system
 * property example.dcUrl.
 */
public class AndroidExampleApp extends CalnenixApplication {

	@Override
	public void onCreate() {
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("wt_dc_url", System.getProperty("example.dcUrl", "http://127.0.0.1:8099/v1"));
		settings.put("wt_dc_dcsid", "dcsexample0123456789abcde_0001");
		settings.put("wt_dc_app_name", "AndroidExample");
		settings.put("wt_dc_debug", "true");
		CalnenixConfigurator.ConfigureDC(this, 0, settings);
		super.onCreate();
	}
}
