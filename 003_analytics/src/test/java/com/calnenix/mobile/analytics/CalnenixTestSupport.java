package com.calnenix.mobile.analytics;

import com.calnenix.mobile.android.CalnenixApplication;

import dcserver.DataCollectionServer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helpers. Robolectric keeps one sandbox class loader per SDK and configuration, so the
 * configurator's "called once" flag and the collector singleton outlive a test; the test
 * application below resets them before it configures the SDK.
 */
public final class CalnenixTestSupport {

	/**
	 * The server replacement the test application points wt_dc_url at; start it before the
	 * application is created (in @BeforeClass).
	 */
	public static DataCollectionServer server;

	/**
	 * Extra config overrides for the next test application, applied after wt_dc_url
	 */
	public static final Map<String, String> overrides = new HashMap<String, String>();

	private CalnenixTestSupport() {
	}

	/**
	 * Lets the next ConfigureDC run again: waits for events still handed on from an earlier test,
	 * then clears the configurator's flag and the collector's configured flag.
	 */
	public static void resetStaticState() throws Exception {
		CalnenixDataCollector dc = CalnenixDataCollector.getInstance();
		if (CalnenixDataCollector.getLog() != null) {
			dc.awaitSubmittedEvents(5000);
		}
		Field called = CalnenixConfigurator.class.getDeclaredField("_configureDCCalled");
		called.setAccessible(true);
		called.setBoolean(null, false);
		dc.setIsConfigured(false);
		dc.pauseEventQueueProcessing(false);
	}

	/**
	 * An app as issue 3 describes it: ConfigureDC with overrides before super.onCreate(). With a
	 * server started, wt_dc_url points at it. Use it (@Config(application = ...)) in every test
	 * that starts the SDK, so that each test starts it afresh.
	 */
	public static class ServerApp extends CalnenixApplication {
		@Override
		public void onCreate() {
			try {
				resetStaticState();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			Map<String, String> config = new HashMap<String, String>();
			if (server != null) {
				config.put("wt_dc_url", "http://127.0.0.1:" + server.getPort() + "/v1");
			}
			config.put("wt_dc_dcsid", "dcs1234567890123456789012_3456");
			config.put("wt_dc_queue_sleep_time_between_sends", "10");
			config.putAll(overrides);
			CalnenixConfigurator.ConfigureDC(this, 0, config);
			super.onCreate();
		}
	}

	/**
	 * Waits for an event with the given dcsuri to reach the server.
	 * @return the event, or null after the timeout
	 */
	public static Map<String, String> awaitEvent(String dcsuri, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			List<Map<String, String>> events = server.getEvents();
			for (Map<String, String> event : events) {
				if (dcsuri.equals(event.get("dcsuri"))) {
					return event;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}
}
