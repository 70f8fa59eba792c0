package com.calnenix.mobile.analytics.rim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Response codes: 4xx retried after the 400 back-off up to the retry maximum then dropped; 5xx retried until it goes. */
public class ResponseCodeTest {

	static List<String> log;
	static CalnenixDataCollector dc;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.startServer();
		log = TestEnv.captureLog();
		// a 5xx back-off of 1500 ms less at most 499 ms random leaves time to answer the retry with 200
		TestEnv.loadConfig("wt_dc_debug", "true", "wt_dc_event_retry_maximum", "2", "wt_dc_queue_sleep_time_after_500", "1500",
				"wt_dc_queue_sleep_time_after_400", "400");
		dc = CalnenixDataCollector.getInstance();
		dc.Initialize();
	}

	@Test
	public void clientErrorRetriedUpToMaximumThenDropped() throws Exception {
		TestEnv.server.setResponseCode(404);
		int before = TestEnv.count(log, "PQH:response code 400, retryCount=");
		long start = System.currentTimeMillis();
		dc.onCustomEvent("/custom/lost", "Lost", null);
		TestEnv.await("event dropped", () -> TestEnv.count(log, "PQH:response code 400, retryCount=3") == 1);
		// the third try comes after two 400 back-offs
		assertTrue(System.currentTimeMillis() - start >= 800);
		TestEnv.await("queue empty", () -> dc.getDataStore().eventsSize() == 0);
		assertEquals(before + 3, TestEnv.count(log, "PQH:response code 400, retryCount="));

		TestEnv.server.setResponseCode(200);
		dc.onCustomEvent("/custom/after", "After", null);
		TestEnv.awaitEvent("/custom/after");
		assertEquals(0, TestEnv.events("/custom/lost").size());
	}

	@Test
	public void serverErrorRequeuedAndSentWhenTheServerRecovers() throws Exception {
		TestEnv.server.setResponseCode(503);
		dc.onCustomEvent("/custom/retried", "Retried", null);
		TestEnv.await("first 5xx", () -> TestEnv.count(log, "PQH:response code 500, retryCount=1") == 1);
		TestEnv.server.setResponseCode(200);
		TestEnv.awaitEvent("/custom/retried");
		assertEquals(1, TestEnv.events("/custom/retried").size());
	}
}
