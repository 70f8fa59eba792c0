/*
 * Tests the remote config check against the server replacement. The check URL template is filled
 * with the server's port, the config id and the current config version. Each app variant starts
 * the server with a different config reply. awaitCheck waits until the collector is configured and
 * the config records a check time. checkAgain clears that time, interrupts the check thread it
 * reaches by reflection and waits for the next check, so tests can drive repeated checks despite
 * the hour-long interval. Assertions read the request paths the server recorded and the resulting
 * live config.
 */
package com.calnenix.mobile.analytics;

import static com.calnenix.mobile.analytics.CalnenixAppSupport.freshServer;
import static com.calnenix.mobile.analytics.CalnenixAppSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import dcserver.DataCollectionServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The remote config check against the server replacement; custom RCS meta goes out with
 * the next check. The check thread checks once at start, then sleeps the (long) interval; an
 * interrupt makes it check again at once.
 */
@RunWith(RobolectricTestRunner.class)
public class CalnenixRemoteConfigTest {

	/**
	 * Version 7 with a session timeout of 45, which the live config reports in milliseconds.
	 */
	static final String CONFIG = "{\"version\": \"7\", \"config\": {\"wt_dc_session_timeout\": \"45\"}}";
	static final String PREFIX = "/cfg/dcs1234567890123456789012_3456/";

	static void startServer(String json) throws Exception {
		// The hour-long interval keeps the thread asleep after its first check, so only interrupts
		// cause more checks.
		freshServer(json, "wt_dc_config_check_interval", "3600000",
				"wt_dc_config_check_url", "http://127.0.0.1:{port}/cfg/{configId}/{configVersion}");
	}

	public static class ConfigApp extends CalnenixAppSupport.PrepApp {
		protected void prepare(Context app) throws Exception {
			startServer(CONFIG);
		}
	}

	public static class NoConfigApp extends CalnenixAppSupport.PrepApp {
		protected void prepare(Context app) throws Exception {
			startServer(null);
		}
	}

	public static class IntervalOffApp extends CalnenixAppSupport.PrepApp {
		protected void prepare(Context app) throws Exception {
			startServer("{\"version\": \"8\", \"config\": {\"wt_dc_config_check_interval\": \"0\"}}");
		}
	}

	@AfterClass
	public static void cleanUp() {
		CalnenixAppSupport.cleanUp();
	}

	/** Waits for the check under way (or the first one) to finish. */
	private static CalnenixConfig awaitCheck() throws Exception {
		assertTrue("configured", waitFor(() -> CalnenixDataCollector.getInstance().getIsConfigured()));
		CalnenixConfig config = CalnenixDataCollector.getCurrentConfig();
		// A last check time above zero marks a finished check. checkAgain resets it to 0 first, so
		// this line then waits for the new check.
		assertTrue("check done", waitFor(() -> config.getLastCheckTime() > 0));
		return config;
	}

	private static Thread checkThread() throws Exception {
		// Reads the private check object and its thread by reflection, so renaming either field
		// breaks these tests.
		Field rcs = CalnenixDataCollector.class.getDeclaredField("_rcsCheck");
		rcs.setAccessible(true);
		Field thread = CalnenixRemoteConfigCheck.class.getDeclaredField("_RCSThread");
		thread.setAccessible(true);
		return (Thread) thread.get(rcs.get(CalnenixDataCollector.getInstance()));
	}

	/** Makes the check thread check once more and waits for that check. */
	private static void checkAgain() throws Exception {
		CalnenixConfig config = awaitCheck();
		config.setLastCheckTime(0);
		checkThread().interrupt();
		awaitCheck();
	}

	private static String lastRequest() {
		List<String> requests = CalnenixTestSupport.server.getConfigRequests();
		// The most recent config request path. It throws if no request was recorded.
		return requests.get(requests.size() - 1);
	}

	@Test
	@Config(application = ConfigApp.class)
	public void configCheckWithMetaUpdatesTheLiveConfig() throws Exception {
		CalnenixConfig config = awaitCheck();
		String request = lastRequest();
		// The first request carries version 0 and metaChanged=1.
		assertTrue(request, request.startsWith(PREFIX + "0?"));
		assertTrue(request, request.contains("WT.dm=robolectric&"));
		assertTrue(request, request.endsWith("&rcs.metaChanged=1"));
		assertEquals("7", config.getConfigVersion());
		// 45 from the reply becomes 45 × 60000 = 2,700,000 ms.
		assertEquals(45 * 60000L, config.getSessionTimeout());
	}

	@Test
	@Config(application = ConfigApp.class)
	public void metaChangedOnlyWhenTheMetaChanged() throws Exception {
		checkAgain();
		String second = lastRequest();
		// The second request uses version 7 from the first reply, and unchanged meta gives
		// metaChanged=0.
		assertTrue(second, second.startsWith(PREFIX + "7?"));
		assertTrue(second, second.endsWith("&rcs.metaChanged=0"));

		CalnenixDataCollector dc = CalnenixDataCollector.getInstance();
		// New custom meta makes the next request include it and set metaChanged=1.
		assertEquals(0, (int) new CalnenixTaskCustomRCSMeta(dc, "app.flavor", "blue").call());
		checkAgain();
		String third = lastRequest();
		assertTrue(third, third.contains("&app.flavor=blue&"));
		assertTrue(third, third.endsWith("&rcs.metaChanged=1"));
		// One request at start plus the two forced by checkAgain.
		assertEquals(3, CalnenixTestSupport.server.getConfigRequests().size());
	}

	@Test
	@Config(application = IntervalOffApp.class)
	public void aCheckThatTurnsTheIntervalOffEndsTheCheckThread() throws Exception {
		// The reply sets the interval to 0, and the thread then ends after its single request.
		assertEquals(0, awaitCheck().getConfigCheckInterval());
		Thread thread = checkThread();
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertEquals(1, CalnenixTestSupport.server.getConfigRequests().size());
	}

	@Test
	@Config(application = NoConfigApp.class)
	public void noContentAndErrorsLeaveTheConfig() throws Exception {
		// A reply with no config leaves version 0 and the 30-minute default timeout.
		CalnenixConfig config = awaitCheck();
		assertEquals(1, CalnenixTestSupport.server.getConfigRequests().size());
		assertEquals("0", config.getConfigVersion());
		assertEquals(30 * 60000L, config.getSessionTimeout());

		int closedPort;
		// The port is freed at once, so a check against it finds no listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Validation is bypassed to point the check at this bare URL, and the version must still
		// be 0 afterwards.
		CalnenixConfig.ConfigSettings.CONFIG_CHECK_URL.setValueBypassValidation("http://127.0.0.1:" + closedPort + "/cfg");
		checkAgain();
		assertEquals("0", config.getConfigVersion());

		// This reply gives config as an array instead of an object, and the live config must stay
		// unchanged.
		DataCollectionServer badJson = new DataCollectionServer(0, "{\"version\": \"8\", \"config\": [1]}");
		badJson.start();
		try {
			CalnenixConfig.ConfigSettings.CONFIG_CHECK_URL.setValueBypassValidation("http://127.0.0.1:" + badJson.getPort() + "/cfg");
			checkAgain();
			assertEquals(1, badJson.getConfigRequests().size());
		} finally {
			// Stopping in finally keeps a failed assertion from leaving this extra server running.
			badJson.stop();
		}
		assertEquals("0", config.getConfigVersion());
		assertEquals(30 * 60000L, config.getSessionTimeout());
	}
}
