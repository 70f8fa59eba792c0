/*
 * Loads one config file holding every kind of setting, a valid then an invalid entry for
 * wt_dc_dcsid and wt_dc_url, and an unknown key. It then checks each getter and that each invalid
 * entry is logged exactly once.
 */
package com.calnenix.mobile.analytics.rim;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** Settings from an XML config file; invalid dcsid and url entries are logged and skipped. */
public class XmlConfigTest {

	@Test
	public void validSettingsAppliedInvalidDcsidAndUrlLoggedAndSkipped() throws Exception {
		// Capture starts before loading so the config errors are recorded.
		List<String> log = TestEnv.captureLog();
		// The second dcsid and url entries are the invalid ones, so the asserts show that a
		// rejected value leaves the earlier valid one in place. The unknown wt_dc_not_a_setting
		// key is given no assertion.
		TestEnv.loadConfig("wt_dc_debug", "true",
				"wt_dc_dcsid", TestEnv.DCSID, "wt_dc_dcsid", "dcs_not_valid",
				"wt_dc_url", "https://dc.example/v9", "wt_dc_url", "ftp://dc.example/v9",
				"wt_dc_app_name", "XmlApp", "wt_dc_app_version", "3.1", "wt_dc_event_service", "ev.svc",
				"wt_dc_session_timeout", "5", "wt_dc_session_maximum", "60", "wt_dc_timezone", "3",
				"wt_dc_event_table_size_maximum", "77", "wt_dc_event_retry_maximum", "7",
				"wt_dc_charge_threshold_minimum", "45", "wt_dc_id_method", "system_id",
				"wt_dc_format", "xml", "wt_dc_queue_monitor_check_period", "2",
				"wt_dc_queue_sleep_time_after_500", "1500", "wt_dc_persist_events", "false",
				"wt_dc_queue_use_random_backoff_on_error", "false",
				"wt_dc_enabled", "false", "wt_dc_not_a_setting", "x");

		assertEquals(TestEnv.DCSID, CalnenixDataCollector.getDcsid());
		assertEquals("https://dc.example/v9", CalnenixDataCollector.getWt_dc_url());
		assertEquals(1, TestEnv.count(log, "Error processing config file parameter, wt_dc_dcsid=dcs_not_valid"));
		assertEquals(1, TestEnv.count(log, "Error processing config file parameter, wt_dc_url=ftp://dc.example/v9"));
		assertEquals(true, CalnenixDataCollector.isDebugOn());
		assertEquals("XmlApp", CalnenixDataCollector.getApplicationName());
		assertEquals("3.1", CalnenixDataCollector.getApplicationVersion());
		assertEquals("ev.svc", CalnenixDataCollector.getWt_dc_event_service());
		// Session timeout and maximum are in minutes: 5 gives 300000 ms and 60 gives 3600000 ms.
		assertEquals(5 * 60000L, CalnenixDataCollector.getSessionTimeout());
		assertEquals(60 * 60000L, CalnenixDataCollector.getSessionExpiration());
		assertEquals(3, CalnenixDataCollector.getTimezoneOffset());
		assertEquals(77, CalnenixDataCollector.getEventTableSizeMaximum());
		assertEquals(7, CalnenixDataCollector.getEventRetryMaximum());
		assertEquals(45, CalnenixDataCollector.getChargeThresholdMinimum());
		assertEquals(CalnenixIdMethod.SYSTEM_ID, CalnenixDataCollector.getCalnenixIdMethod());
		assertEquals(CalnenixDCSFormat.XML, CalnenixDataCollector.getDcsFormat());
		// The check period is in seconds, so 2 gives 2000 ms; giving 2 also keeps loadConfig from
		// adding its default of 1.
		assertEquals(2000L, CalnenixDataCollector.getMonitorCheckPeriod());
		// The sleep after a 500 is already in milliseconds, so 1500 stays 1500.
		assertEquals(1500L, CalnenixDataCollector.getHowLongToSleepAfter500());
		assertEquals(false, CalnenixDataCollector.getUseRandomBackoffOnTransFailure());
		assertEquals(false, CalnenixDataCollector.isWt_persist_events_collected_offline());
		assertEquals(false, CalnenixDataCollector.isDataCollectorEnabled());
	}
}
