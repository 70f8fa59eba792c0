/*
 * Exercises burst transmission. The class's server replacement is set to burst mode with an
 * hour-long interval, a retry maximum of one and an error maximum of two, so within a test only
 * explicit sendEvents() calls send. Setup waits for submitted events and for one sendEvents call
 * to finish before each test. queue() adds custom events and reports the stored event count, and
 * burst() sends a capped burst and returns how many went out. Tests compare these counts across
 * response codes, failing URLs, pause and battery level.
 */
package com.calnenix.mobile.analytics;

import static com.calnenix.mobile.analytics.CalnenixQueueContinuousTest.battery;
import static com.calnenix.mobile.analytics.CalnenixQueueContinuousTest.closedPortUrl;
import static com.calnenix.mobile.analytics.CalnenixQueueContinuousTest.serverUrl;
import static com.calnenix.mobile.analytics.CalnenixTestSupport.awaitNewEvent;
import static com.calnenix.mobile.analytics.CalnenixTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Burst sending on its schedule and by sendEvents(), its response-code branches and what
 * holds it back. The schedule is an hour here, so only sendEvents() sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CalnenixTestSupport.ServerApp.class)
public class CalnenixQueueBurstTest {

	private CalnenixDataCollector dc;

	@BeforeClass
	public static void startServer() throws Exception {
		// The retry maximum of 1 and the error maximum of 2 fix the counts asserted in the
		// response-code test. The hour-long interval keeps the schedule from sending during a
		// test.
		CalnenixAppSupport.freshServer(null, "wt_dc_transmission_strategy", "burst", "wt_dc_burst_interval", "3600000",
				"wt_dc_event_retry_maximum", "1", "wt_dc_burst_error_maximum", "2");
	}

	@AfterClass
	public static void stopServer() {
		CalnenixAppSupport.cleanUp();
	}

	@Before
	public void awaitConfigured() throws Exception {
		dc = CalnenixDataCollector.getInstance();
		dc.awaitSubmittedEvents(5000);
		dc.sendEvents(0, 0).get(); // runs after the first scheduled burst
	}

	/** Schedules bursts every 200 ms. */
	public static class ScheduleApp extends CalnenixTestSupport.ServerApp {
		@Override
		public void onCreate() {
			// The 200 ms interval applies only while this app's onCreate runs and is then
			// restored, so the shared overrides map keeps the hour-long value for other tests.
			CalnenixTestSupport.overrides.put("wt_dc_burst_interval", "200");
			super.onCreate();
			CalnenixTestSupport.overrides.put("wt_dc_burst_interval", "3600000");
		}
	}

	@Test
	@Config(application = ScheduleApp.class)
	public void burstsRunOnTheirSchedule() throws Exception {
		// No sendEvents call is made here, so /scheduled arriving within 10 s shows that the
		// schedule sent it.
		dc.onCustomEvent("/scheduled", "Scheduled", null);
		assertNotNull(awaitNewEvent("/scheduled", 10000));
		assertNotNull(awaitNewEvent("/application/start", 0));
	}

	/**
	 * Returns the stored event count after pending submissions settle, so queue(0) only reads the
	 * count.
	 */
	private int queue(int events) throws Exception {
		for (int i = 0; i < events; i++) {
			dc.onCustomEvent("/burst", "Burst", null);
		}
		dc.awaitSubmittedEvents(5000);
		return CalnenixTestSupport.store().eventsSize();
	}

	private int burst() throws Exception {
		// Blocks until the burst finishes and returns the number sent. The second argument caps
		// the burst, as the check with a cap of 1 below shows.
		return dc.sendEvents(10000, 10).get();
	}

	@Test
	public void sendEventsSendsTheQueue() throws Exception {
		dc.onScreenView("/first", "First", null, null, null);
		dc.onCustomEvent("/second", "Second", null);
		int queued = queue(0);
		// sendEvents() with no arguments is expected to send every queued event in one go.
		assertEquals(queued, (int) dc.sendEvents().get());
		assertEquals(0, queue(0));
		assertNotNull(awaitNewEvent("/first", 0));
		assertNotNull(awaitNewEvent("/second", 0));
	}

	@Test
	public void responseCodesCountSuccessesRetriesAndErrors() throws Exception {
		// Drains anything left over before the counts below are taken.
		burst();
		server.setResponseCode(202);
		queue(2);
		assertEquals("202 is a success", 2, burst());

		// each burst stops at the error maximum (2)
		CalnenixConfig config = CalnenixDataCollector.getCurrentConfig();
		config.setConfigSetting("wt_dc_url", closedPortUrl(), false);
		queue(1);
		assertEquals(0, burst());
		assertEquals("unreachable host: kept beyond the retry maximum", 1, queue(0));
		config.setConfigSetting("wt_dc_url", serverUrl(), false);
		server.setResponseCode(200);
		assertEquals(1, burst());

		server.setResponseCode(503);
		queue(2);
		assertEquals(0, burst());
		// Two events went in and one is left. The burst stopped before the second event, and the
		// first was dropped.
		assertEquals("5xx: first event dropped after the retry maximum", 1, queue(0));
		server.setResponseCode(200);
		assertEquals(1, burst());

		// Port 99999 is outside the valid port range, so the failure differs from an unreachable
		// host.
		config.setConfigSetting("wt_dc_url", "http://127.0.0.1:99999/v1", false);
		queue(2);
		assertEquals(0, burst());
		assertEquals("unknown failure: first event dropped after the retry maximum", 1, queue(0));
		config.setConfigSetting("wt_dc_url", serverUrl(), false);
		assertEquals(1, burst());

		server.setResponseCode(404);
		queue(3);
		assertEquals(0, burst());
		// 404s are not counted as errors, so the burst goes past the error maximum and all three
		// events are dropped after their retry.
		assertEquals("4xx: retried and dropped, not counted as errors", 0, queue(0));

		server.setResponseCode(200);
		queue(2);
		// A cap of 1 sends only one of the two queued events, which leaves one stored.
		assertEquals("burst size", 1, (int) dc.sendEvents(10000, 1).get());
		assertEquals(1, queue(0));
	}

	@Test
	public void pauseAndLowBatteryHoldSendingBack() throws Exception {
		int queued = queue(1);
		dc.pauseEventQueueProcessing(true);
		assertEquals(0, burst());
		dc.pauseEventQueueProcessing(false);
		// At a level of 30 sending is held back and the event stays queued. At 31 the same event
		// goes out.
		battery(30);
		assertEquals(0, burst());
		assertEquals(queued, queue(0));
		battery(31);
		assertEquals(queued, burst());
	}
}
