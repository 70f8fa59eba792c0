/*
 * Test support for the rim data collector tests. startServer keeps one DataCollectionServer in a
 * static field that url and events read. loadConfig writes an XML string-resource file and loads
 * it through CalnenixConfigurator, captureLog and count watch SDK log messages, and await polls a
 * condition until a deadline. Call startServer before loadConfig, because the default wt_dc_url is
 * taken from the server's port at that moment.
 */
package com.calnenix.mobile.analytics.rim;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.calnenix.mobile.analytics.rim.util.CalnenixLogMessage;
import com.calnenix.mobile.analytics.rim.util.ICalnenixObserver;

import dcserver.DataCollectionServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared set-up: the server replacement on a free port, config files, waiting for events. */
final class TestEnv {

	static final String DCSID = "dcs0123456789abcdefghijkl_x1y2";
	static final String[] REQUIRED = { "dcsuri", "WT.ti", "WT.ets", "WT.co_f", "WT.vt_sid", "WT.dm", "WT.a_nm" };
	static DataCollectionServer server;
	/**
	 * Numbers each generated config file, so every loadConfig call writes a file with a new name.
	 */
	private static int configs = 0;

	static DataCollectionServer startServer() throws Exception {
		server = new DataCollectionServer(0, null);
		server.start();
		return server;
	}

	static String url() {
		// Before any server is started, url still gives a well-formed address, on port 1.
		return server == null ? "http://127.0.0.1:1/v1" : "http://127.0.0.1:" + server.getPort() + "/v1";
	}

	/**
	 * Writes a config file of the given name/value pairs, in order, followed by fast defaults for
	 * the settings not given, and loads it through CalnenixConfigurator.LoadConfigFile.
	 */
	static void loadConfig(String... pairs) throws Exception {
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and add would
		// throw.
		List<String> kv = new ArrayList<String>(java.util.Arrays.asList(pairs));
		String[] defaults = { "wt_dc_url", url(), "wt_dc_dcsid", DCSID, "wt_dc_app_name", "TestApp",
				"wt_dc_request_permission", "true", "wt_dc_queue_sleep_time_between_sends", "0",
				"wt_dc_queue_sleep_time_after_500", "0", "wt_dc_queue_monitor_check_period", "1", "wt_dc_debug", "false" };
		for (int i = 0; i < defaults.length; i += 2) {
			// contains looks at keys and values alike, so a caller's key, even a repeated one,
			// suppresses that default; caller pairs keep their order ahead of the defaults.
			if (!kv.contains(defaults[i])) {
				kv.add(defaults[i]);
				kv.add(defaults[i + 1]);
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (int i = 0; i < kv.size(); i += 2) {
			xml.append("<string name=\"").append(kv.get(i)).append("\">").append(kv.get(i + 1)).append("</string>\n");
		}
		xml.append("</resources>\n");
		String name = "test_config_" + (configs++) + ".xml";
		// The file goes into the directory TestEnv.class was loaded from, for example the test
		// classes output folder.
		File dir = new File(TestEnv.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, name)), "UTF-8")) {
			w.write(xml.toString());
		}
		CalnenixConfigurator.LoadConfigFile(TestEnv.class.getName(), name);
	}

	/** Collects every message the SDK logs from now on (debug must be on). */
	static List<String> captureLog() {
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		CalnenixDataCollector.getLog().addObserver(new ICalnenixObserver() {
			public void handleEvent(Object obj, Object arg) {
				messages.add(((CalnenixLogMessage) arg).getMessage());
			}
		});
		return messages;
	}

	static int count(List<String> messages, String part) {
		int n = 0;
		// A synchronized list must be locked by hand while iterating, or a message added meanwhile
		// could throw ConcurrentModificationException.
		synchronized (messages) {
			for (String m : messages) {
				if (m.contains(part))
					n++;
			}
		}
		return n;
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is 15 seconds; the condition is rechecked every 20 ms, and once the
		// deadline passes fail throws an AssertionError.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** The events the server took with this dcsuri. */
	static List<Map<String, String>> events(String dcsuri) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		// Needs startServer first, since server is null otherwise.
		for (Map<String, String> e : server.getEvents()) {
			if (dcsuri.equals(e.get("dcsuri")))
				found.add(e);
		}
		return found;
	}

	static Map<String, String> awaitEvent(final String dcsuri) throws InterruptedException {
		await("event " + dcsuri, () -> !events(dcsuri).isEmpty());
		// Only the first matching event is checked and returned.
		Map<String, String> e = events(dcsuri).get(0);
		for (String key : REQUIRED)
			assertNotNull(dcsuri + " lacks " + key, e.get(key));
		return e;
	}
}
