/*
 * Checks the SDK's uncaught-exception wrapper with wt_dc_uncaught_exception_handler turned on.
 * CrashApp installs an EarlierHandler as the default handler in prepare, before the SDK runs, and
 * each test first waits for the start event so configuration has finished. The first test crashes
 * a worker thread. EarlierHandler reads the store at the moment it is called, so finding exactly
 * one event there proves the error event was stored before the earlier handler ran. The second
 * test configures again and checks that the installed handler is not replaced. The JVM's previous
 * default handler is kept in saved and put back after each test.
 */
package com.calnenix.mobile.analytics;

import static com.calnenix.mobile.analytics.CalnenixAppSupport.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * With the setting on, ConfigureDC wraps the earlier default handler once; an uncaught
 * exception is stored as an application error event before the earlier handler is called.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CalnenixUncaughtExceptionHandlerTest.CrashApp.class)
public class CalnenixUncaughtExceptionHandlerTest {

	/**
	 * The default handler is global to the JVM, so restoring saved after each test keeps later
	 * tests from inheriting the EarlierHandler or the SDK's wrapper.
	 */
	static Thread.UncaughtExceptionHandler saved;
	static EarlierHandler earlier;

	/** The handler the app had before the SDK started: notes what the store held when called. */
	static class EarlierHandler implements Thread.UncaughtExceptionHandler {
		/**
		 * The test sets store before the crash; the other fields are written on the crashing
		 * thread and read by the test thread after join.
		 */
		volatile ICalnenixDataStore store;
		volatile int calls;
		volatile Thread thread;
		volatile Map<String, String> storedEvent;

		public void uncaughtException(Thread t, Throwable e) {
			calls++;
			thread = t;
			// The test swaps in an empty store, so a count of one means only the error event is
			// there. dequeueEvent removes it, and its URL-encoded values are decoded for the
			// assertions. If no event is found, storedEvent stays null and the test fails with its
			// message.
			if (store.eventsSize() == 1) {
				storedEvent = new HashMap<String, String>();
				for (Map.Entry<String, String> p : store.dequeueEvent().getEventData().entrySet()) {
					storedEvent.put(p.getKey(), URLDecoder.decode(p.getValue()));
				}
			}
		}
	}

	public static class CrashApp extends CalnenixAppSupport.PrepApp {
		protected void prepare(Context app) throws Exception {
			CalnenixAppSupport.freshServer(null, "wt_dc_uncaught_exception_handler", "true");
			saved = Thread.getDefaultUncaughtExceptionHandler();
			earlier = new EarlierHandler();
			Thread.setDefaultUncaughtExceptionHandler(earlier);
		}
	}

	@Before
	public void awaitStart() throws Exception {
		assertNotNull(awaitEvent("/application/start", "CrashApp"));
	}

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(saved);
	}

	@AfterClass
	public static void cleanUp() {
		CalnenixAppSupport.cleanUp();
	}

	@Test
	public void uncaughtExceptionIsStoredBeforeTheEarlierHandlerRuns() throws Exception {
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CalnenixUncaughtExceptionHandler);
		// a store no queue handler reads from, so the event stays where the earlier handler can see it
		earlier.store = new CalnenixDataStoreFileBased(CalnenixDataCollector.getLog());
		// From here on the collector writes new events into this store.
		CalnenixDataCollector.getInstance().setDataStore(earlier.store);

		StringBuilder message = new StringBuilder();
		// Seven characters per "broken " means the loop stops after 86 appends at 602 characters.
		// That makes the trace longer than the 512 characters checked below.
		while (message.length() < 600) {
			message.append("broken ");
		}
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException(message.toString());
		}, "crashing-worker");
		crashing.start();
		// The thread ends once the handler chain returns; the 10 s limit only bounds a hang.
		crashing.join(10000);

		assertEquals(1, earlier.calls);
		assertSame(crashing, earlier.thread);
		Map<String, String> event = earlier.storedEvent;
		assertNotNull("stored before the earlier handler ran", event);
		assertEquals("/application/error", event.get("dcsuri"));
		// WT.er_th carries the crashing thread's name.
		assertEquals("crashing-worker", event.get("WT.er_th"));
		String stackTrace = event.get("WT.er_st");
		// The stack trace is cut to 512 characters.
		assertEquals(512, stackTrace.length());
		assertTrue(stackTrace, stackTrace.startsWith("java.lang.IllegalStateException: broken broken"));
	}

	@Test
	public void aSecondConfigureDoesNotWrapAgain() throws Exception {
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(installed instanceof CalnenixUncaughtExceptionHandler);

		// Clearing the configurator's flag lets ConfigureDC run in full again, while the wrapper
		// from the first run is still the default. A second wrap would install a new instance, so
		// assertSame shows none was made.
		CalnenixTestSupport.resetStaticState();
		CalnenixConfigurator.ConfigureDC(RuntimeEnvironment.getApplication(), 0, CalnenixAppSupport.appOverrides());
		assertTrue(CalnenixAppSupport.waitFor(() -> CalnenixDataCollector.getInstance().getIsConfigured()));
		assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
	}
}
