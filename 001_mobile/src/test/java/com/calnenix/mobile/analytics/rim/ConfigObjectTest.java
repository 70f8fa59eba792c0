/*
 * Loads settings from a config object rather than key/value pairs. It then checks the collector's
 * derived values and that the application fields reach the server on a start event.
 */
package com.calnenix.mobile.analytics.rim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** Settings from an ICalnenixConfig, a CalnenixConfig subclass with its defaults. */
public class ConfigObjectTest {

	/**
	 * Overrides only some settings; the others, such as the session maximum and the retry maximum,
	 * keep CalnenixConfig's defaults, which is why 480 and 5 are asserted below.
	 */
	static class AppConfig extends CalnenixConfig {
		public String wt_dc_app_category() { return "Tools"; }
		public String wt_dc_app_name() { return "ConfigObjectApp"; }
		public String wt_dc_app_publisher() { return "Pub"; }
		public String wt_dc_app_version() { return "2.0"; }
		public String wt_dc_dcsid() { return TestEnv.DCSID; }
		public String wt_dc_timezone() { return "2"; }
		public String wt_dc_url() { return TestEnv.url(); }
		public String wt_dc_request_permission() { return "true"; }
		public String wt_dc_session_timeout() { return "10"; }
	}

	@Test
	public void configObjectSettingsReachTheCollectorAndTheServer() throws Exception {
		TestEnv.startServer();
		CalnenixConfigurator.LoadConfigFile(new AppConfig());
		// Minutes become milliseconds: a session timeout of 10 gives 600000 ms, and the default
		// maximum of 480 gives 28800000 ms.
		assertEquals(10 * 60000L, CalnenixDataCollector.getSessionTimeout());
		assertEquals(480 * 60000L, CalnenixDataCollector.getSessionExpiration());
		assertEquals(5, CalnenixDataCollector.getEventRetryMaximum());
		assertEquals(2, CalnenixDataCollector.getTimezoneOffset());

		CalnenixDataCollector.getInstance().Initialize();
		CalnenixDataCollector.getInstance().onApplicationStart(null, null);
		Map<String, String> e = TestEnv.awaitEvent("/application/start");
		// No event service is set here, yet the posted path is /v1/{dcsid}/events.svc, so
		// events.svc is what an unset service yields.
		assertTrue(e.get("_path").startsWith("/v1/" + TestEnv.DCSID + "/events.svc"));
		assertEquals("ConfigObjectApp", e.get("WT.a_nm"));
		assertEquals("Tools", e.get("WT.a_cat"));
		assertEquals("Pub", e.get("WT.a_pub"));
		assertEquals("2.0", e.get("WT.av"));
	}
}
