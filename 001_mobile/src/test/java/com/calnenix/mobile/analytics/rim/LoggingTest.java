/*
 * Checks the logger's routes with debug on: straight to the device event log, to the observers
 * instead once one is registered, and nowhere once debug is turned off.
 */
package com.calnenix.mobile.analytics.rim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnenix.mobile.analytics.rim.util.CalnenixLogMessage;
import com.calnenix.mobile.analytics.rim.util.ICalnenixObserver;

import java.util.ArrayList;
import java.util.List;

import net.rim.device.api.system.EventLogger;

import org.junit.Test;

/** Log messages go to the device event log, or to the registered observers instead. */
public class LoggingTest {

	@Test
	public void logGoesToEventLogOrToObserversAndOnlyWithDebugOn() throws Exception {
		TestEnv.loadConfig("wt_dc_debug", "true");
		CalnenixLogger log = CalnenixDataCollector.getLog();
		log.e("to the event log");
		// The last entry is checked, and its message text follows ", ".
		assertTrue(EventLogger.entries.get(EventLogger.entries.size() - 1).endsWith(", to the event log"));
		// Each entry begins with Calnenix and the level code.
		assertTrue(EventLogger.entries.get(EventLogger.entries.size() - 1).startsWith("Calnenix " + EventLogger.ERROR));

		final List<CalnenixLogMessage> seen = new ArrayList<CalnenixLogMessage>();
		ICalnenixObserver observer = new ICalnenixObserver() {
			public void handleEvent(Object obj, Object arg) {
				seen.add((CalnenixLogMessage) arg);
			}
		};
		log.addObserver(observer);
		// Entry count taken before the observed write, to prove the event log received nothing
		// from it.
		int logged = EventLogger.entries.size();
		log.w("to the observer");
		assertEquals(logged, EventLogger.entries.size());
		assertEquals(1, seen.size());
		// The observer receives a CalnenixLogMessage as its second argument, carrying both the
		// level and the text.
		assertEquals(EventLogger.WARNING, seen.get(0).getLogType());
		assertTrue(seen.get(0).getMessage().endsWith(", to the observer"));

		log.removeObserver(observer);
		// With debug off even an error is suppressed: neither the event log count nor the
		// observer's list changes.
		CalnenixDataCollector.setDebugOn(false);
		log.e("not logged");
		assertEquals(logged, EventLogger.entries.size());
		assertEquals(1, seen.size());
	}
}
