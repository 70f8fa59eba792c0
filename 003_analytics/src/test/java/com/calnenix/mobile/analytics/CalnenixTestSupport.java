package com.calnenix.mobile.analytics;

import com.calnenix.mobile.analytics.utils.CalnenixLogMessage;
import com.calnenix.mobile.android.CalnenixApplication;

import dcserver.DataCollectionServer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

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

	/**
	 * How many events the server had when the latest test application started
	 */
	public static int eventsBefore;

	private CalnenixTestSupport() {
	}

	/**
	 * Lets the next ConfigureDC run again: waits for events still handed on from an earlier test,
	 * lets the earlier queue handler send what it holds (up to 1 s), stops it and empties its
	 * store (so it sends nothing into the next test), then clears the configurator's flag and the
	 * collector's configured flag.
	 */
	public static void resetStaticState() throws Exception {
		CalnenixDataCollector dc = CalnenixDataCollector.getInstance();
		if (CalnenixDataCollector.getLog() != null) {
			dc.awaitSubmittedEvents(5000);
		}
		CalnenixQueueHandler handler = (CalnenixQueueHandler) field("_queueHandler").get(dc);
		if (handler != null) {
			ICalnenixDataStore old = handler._dataStore;
			if (handler instanceof CalnenixQueueHandlerContinuous && !dc.isEventQueuePaused()) {
				await(() -> old.eventsSize() == 0, 1000);
			}
			handler.shutdown();
			synchronized (old) {
				while (old.eventsSize() > 0) {
					old.dequeueEvent();
				}
			}
			field("_queueHandler").set(dc, null);
		}
		Field called = CalnenixConfigurator.class.getDeclaredField("_configureDCCalled");
		called.setAccessible(true);
		called.setBoolean(null, false);
		dc.setIsConfigured(false);
		dc.pauseEventQueueProcessing(false);
	}

	/**
	 * An app that calls ConfigureDC with overrides before super.onCreate(). With a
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
			eventsBefore = server != null ? server.getEvents().size() : 0;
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

	private static Field field(String name) throws NoSuchFieldException {
		Field f = CalnenixDataCollector.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * @return the collector's event store
	 */
	public static ICalnenixDataStore store() throws Exception {
		return (ICalnenixDataStore) field("_dataStore").get(CalnenixDataCollector.getInstance());
	}

	/**
	 * Records the messages of the current SDK logger from now on.
	 */
	public static List<String> recordLog() {
		List<String> lines = new CopyOnWriteArrayList<String>();
		CalnenixDataCollector.getLog().addObserver((o, msg) -> lines.add(((CalnenixLogMessage) msg).getMessage()));
		return lines;
	}

	/**
	 * @return how many lines contain the text
	 */
	public static int count(List<String> lines, String text) {
		int n = 0;
		for (String line : lines) {
			if (line.contains(text)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Waits until the condition holds.
	 * @return false after the timeout
	 */
	public static boolean await(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	/**
	 * Waits for an event with the given dcsuri that reached the server after the latest test
	 * application started (the latest such event when there are several).
	 * @return the event, or null after the timeout
	 */
	public static Map<String, String> awaitNewEvent(String dcsuri, long timeoutMillis) throws Exception {
		Map<String, Map<String, String>> found = new HashMap<String, Map<String, String>>();
		await(() -> {
			List<Map<String, String>> events = server.getEvents();
			for (Map<String, String> event : events.subList(Math.min(eventsBefore, events.size()), events.size())) {
				if (dcsuri.equals(event.get("dcsuri"))) {
					found.put(dcsuri, event);
				}
			}
			return found.containsKey(dcsuri);
		}, timeoutMillis);
		return found.get(dcsuri);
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
