package com.calnenix.mobile.analytics;

import android.content.Context;

import dcserver.DataCollectionServer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Helpers on top of CalnenixTestSupport: each test app starts its own server replacement
 * before the SDK starts, so every test begins with a new server and its own overrides.
 */
public final class CalnenixAppSupport {

	private CalnenixAppSupport() {
	}

	/**
	 * A ServerApp that prepares the device (server, overrides, stored state) before it starts the SDK.
	 */
	public abstract static class PrepApp extends CalnenixTestSupport.ServerApp {
		@Override
		public void onCreate() {
			try {
				prepare(this);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			super.onCreate();
		}

		protected abstract void prepare(Context app) throws Exception;
	}

	/**
	 * Stops the last server and starts a new one for the next app; its overrides become the given
	 * key/value pairs, where "{port}" stands for the new server's port.
	 */
	public static DataCollectionServer freshServer(String configJson, String... keyValues) throws Exception {
		if (CalnenixTestSupport.server != null) {
			CalnenixTestSupport.server.stop();
		}
		DataCollectionServer server = new DataCollectionServer(0, configJson);
		server.start();
		CalnenixTestSupport.server = server;
		CalnenixTestSupport.overrides.clear();
		for (int i = 0; i < keyValues.length; i += 2) {
			CalnenixTestSupport.overrides.put(keyValues[i], keyValues[i + 1].replace("{port}", String.valueOf(server.getPort())));
		}
		return server;
	}

	/** For @AfterClass: stops the last server and clears the overrides. */
	public static void cleanUp() {
		if (CalnenixTestSupport.server != null) {
			CalnenixTestSupport.server.stop();
		}
		CalnenixTestSupport.overrides.clear();
	}

	/** The overrides ServerApp gave the running SDK, for a new ConfigureDC or a new CalnenixConfig. */
	public static Map<String, String> appOverrides() {
		Map<String, String> config = new HashMap<String, String>();
		config.put("wt_dc_url", "http://127.0.0.1:" + CalnenixTestSupport.server.getPort() + "/v1");
		config.put("wt_dc_dcsid", "dcs1234567890123456789012_3456");
		config.put("wt_dc_queue_sleep_time_between_sends", "10");
		config.putAll(CalnenixTestSupport.overrides);
		return config;
	}

	/** The first event at the server with this dcsuri and WT.ti, or null after 10 seconds. */
	public static Map<String, String> awaitEvent(String dcsuri, String title) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			List<Map<String, String>> events = CalnenixTestSupport.server.getEvents();
			for (Map<String, String> event : events) {
				if (dcsuri.equals(event.get("dcsuri")) && title.equals(event.get("WT.ti"))) {
					return event;
				}
			}
		}
		return null;
	}

	/** Waits up to 10 seconds for the condition; returns its last answer. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (condition.call()) {
				return true;
			}
		}
		return condition.call();
	}

	/** The threads now running a ConfigureDC initializer. */
	public static Set<Thread> initializerThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : e.getValue()) {
				if (frame.getClassName().endsWith("$CalnenixInitializer")) {
					threads.add(e.getKey());
				}
			}
		}
		return threads;
	}
}
