/*
 * Exercises continuous sending against a server replacement started once for the class, with two
 * retries, a 200 ms sleep after 5xx responses, no random backoff and five retry attempts between
 * sleeps. Tests observe the sender through the recorded log, by counting lines with a
 * response-code text or monitor messages, and through the events the server received. Helpers
 * build URLs that fail without a response and broadcast battery levels, and the burst test class
 * reuses them.
 */
package com.calnenix.mobile.analytics;

import static com.calnenix.mobile.analytics.CalnenixTestSupport.await;
import static com.calnenix.mobile.analytics.CalnenixTestSupport.awaitNewEvent;
import static com.calnenix.mobile.analytics.CalnenixTestSupport.count;
import static com.calnenix.mobile.analytics.CalnenixTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Continuous sending, its response-code branches and the monitors that hold it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CalnenixTestSupport.ServerApp.class)
public class CalnenixQueueContinuousTest {

	private CalnenixDataCollector dc;
	/**
	 * Lines logged since setup. Tests take a count before an action and subtract it, so earlier
	 * lines with the same text are not counted.
	 */
	private List<String> log;

	@BeforeClass
	public static void startServer() throws Exception {
		CalnenixAppSupport.freshServer(null, "wt_dc_event_retry_maximum", "2", "wt_dc_queue_sleep_time_after_500", "200",
				"wt_dc_queue_use_random_backoff_on_error", "false", "wt_dc_queue_monitor_check_period", "1",
				"wt_dc_queue_retry_attempts_between_sleeps", "5");
	}

	@AfterClass
	public static void stopServer() {
		CalnenixAppSupport.cleanUp();
	}

	@Before
	public void awaitStart() throws Exception {
		dc = CalnenixDataCollector.getInstance();
		log = CalnenixTestSupport.recordLog();
		// Waiting for the start event keeps start-up sending out of later counts and order checks.
		assertNotNull("start event", awaitNewEvent("/application/start", 10000));
	}

	/** A URL on this machine where nothing listens. */
	static String closedPortUrl() throws Exception {
		// Port 0 lets the system pick a free port. Closing the socket on return leaves nothing
		// listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/v1";
		}
	}

	static String serverUrl() {
		return "http://127.0.0.1:" + server.getPort() + "/v1";
	}

	@Test
	public void eventsAreSentInTheOrderTheyWereCalled() throws Exception {
		for (int i = 0; i < 5; i++) {
			dc.onCustomEvent("/order" + i, "Order", null);
		}
		assertNotNull(awaitNewEvent("/order4", 10000));
		List<String> uris = new ArrayList<String>();
		// Filtering by URI prefix ignores the start event and events from other tests.
		for (Map<String, String> event : server.getEvents()) {
			if (event.get("dcsuri").startsWith("/order")) {
				uris.add(event.get("dcsuri"));
			}
		}
		assertEquals("[/order0, /order1, /order2, /order3, /order4]", uris.toString());
	}

	/**
	 * Sends one event while the server answers with the code, waits for the expected number of
	 * attempts, then checks with a later event that there is no further attempt.
	 */
	private void sendWhileServerAnswers(int code, int attempts) throws Exception {
		String codeText = "reponseCode=" + code;
		// Counting before and after isolates the attempts for this event from lines already in the
		// log.
		int before = count(log, codeText);
		server.setResponseCode(code);
		dc.onCustomEvent("/code" + code, "Code", null);
		// attempts is the first try plus retries, so a retried code with a retry maximum of 2
		// gives 3.
		assertTrue(code + " attempts", await(() -> count(log, codeText) - before >= attempts, 10000));
		server.setResponseCode(200);
		// A later event sent after switching back to 200 shows that the sender moved on. Once it
		// arrives, the attempt count for the first event is final.
		dc.onCustomEvent("/after" + code, "After", null);
		assertNotNull(awaitNewEvent("/after" + code, 10000));
		assertEquals(code + " attempts", attempts, count(log, codeText) - before);
		assertNull("dropped", awaitNewEvent("/code" + code, 0));
	}

	@Test
	public void responsesAreAcceptedOrRetriedUpToTheMaximum() throws Exception {
		sendWhileServerAnswers(202, 1);
		// 404 and 503 are both tried 1 + 2 = 3 times and then dropped, while 202 is accepted on
		// the first try.
		sendWhileServerAnswers(404, 3);
		long start = System.currentTimeMillis();
		sendWhileServerAnswers(503, 3);
		// The 200 ms sleeps after the first two 503 attempts add up to at least 400 ms.
		assertTrue("sleeps after 5xx", System.currentTimeMillis() - start >= 400);
	}

	@Test
	public void failuresWithoutAResponse() throws Exception {
		CalnenixConfig config = CalnenixDataCollector.getCurrentConfig();
		// an unreachable host is tried again without counting retries
		config.setConfigSetting("wt_dc_url", closedPortUrl(), false);
		dc.onCustomEvent("/unreachable", "Unreachable", null);
		// Four or more logged attempts exceed the retry maximum of 2, so these attempts are not
		// counted as retries.
		assertTrue(await(() -> count(log, "reponseCode=16544561") >= 4, 10000));
		config.setConfigSetting("wt_dc_url", serverUrl(), false);
		// After the URL is restored the same event goes out, which shows it was kept.
		assertNotNull(awaitNewEvent("/unreachable", 10000));

		// other failures count retries up to the maximum
		config.setConfigSetting("wt_dc_url", "http://127.0.0.1:99999/v1", false);
		dc.onCustomEvent("/unknown", "Unknown", null);
		assertTrue(await(() -> count(log, "reponseCode=11223344") >= 3, 10000));
		config.setConfigSetting("wt_dc_url", serverUrl(), false);
		dc.onCustomEvent("/afterUnknown", "After", null);
		assertNotNull(awaitNewEvent("/afterUnknown", 10000));
		// Exactly three attempts (1 + 2 retries) are confirmed after the later event has arrived.
		assertEquals(3, count(log, "reponseCode=11223344"));
		assertNull(awaitNewEvent("/unknown", 0));
	}

	static void battery(int level) {
		// Sends a sticky battery-changed broadcast with the level out of 100. Idling the main
		// looper lets receivers handle it before the method returns.
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
		intent.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
		intent.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lowBatteryAndPauseHoldSendingBack() throws Exception {
		battery(30);
		dc.onCustomEvent("/battery", "Battery", null);
		// The "monitor failure" log line shows that the sender checked the battery monitor and
		// held back at 30.
		assertTrue(await(() -> count(log, "monitor failure") > 0, 10000));
		assertNull(awaitNewEvent("/battery", 300));
		battery(31);
		assertNotNull(awaitNewEvent("/battery", 10000));

		// While paused the sender still logs "processing next event", yet it does not send the
		// event until it is unpaused.
		int dequeued = count(log, "processing next event");
		dc.pauseEventQueueProcessing(true);
		dc.onCustomEvent("/paused", "Paused", null);
		assertTrue(await(() -> count(log, "processing next event") > dequeued, 10000));
		assertNull(awaitNewEvent("/paused", 1000));
		dc.pauseEventQueueProcessing(false);
		assertNotNull(awaitNewEvent("/paused", 10000));
	}
}
