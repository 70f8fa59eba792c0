/*
 * Checks how CalnenixLogger routes messages, using Robolectric's ShadowLog, which records
 * android.util.Log calls by tag. logEveryLevel sends one message at each of five levels. The tests
 * compare what ShadowLog and an observer received: with no observer, with one, with many threads
 * logging at once, and after setDebug(false).
 */
package com.calnenix.mobile.analytics.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * CalnenixLogger writes to android.util.Log, or only to its observers when it has any;
 * setDebug(false) silences every level.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalnenixLoggerTest {

	private static final String TAG = "CalnenixLoggerTest";

	private final CalnenixLogger logger = new CalnenixLogger(new CalnenixLogTag(TAG));
	private final List<CalnenixLogMessage> observed = new ArrayList<CalnenixLogMessage>();

	private void logEveryLevel() {
		logger.d("d");
		logger.i("i");
		logger.w("w");
		// The observer sees "e!", the message followed by the exception's text.
		logger.e("e", new RuntimeException("!"));
		logger.v("v");
	}

	@Test
	public void observersGetTheMessagesInsteadOfLog() {
		logEveryLevel();
		List<Integer> types = new ArrayList<Integer>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
			types.add(item.type);
		}
		// v maps to Log.VERBOSE, and each of the other letters to its own level.
		assertEquals(Arrays.asList(Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.VERBOSE), types);

		logger.addObserver((o, arg) -> observed.add((CalnenixLogMessage) arg));
		logEveryLevel();
		// Still five, so the second round went only to the observer.
		assertEquals(5, ShadowLog.getLogsForTag(TAG).size());
		assertEquals(5, observed.size());
		// v arrives as ALWAYS_LOG.
		CalnenixLogLevel[] levels = { CalnenixLogLevel.DEBUG_INFO, CalnenixLogLevel.INFORMATION,
				CalnenixLogLevel.WARNING, CalnenixLogLevel.ERROR, CalnenixLogLevel.ALWAYS_LOG };
		String[] messages = { "d", "i", "w", "e!", "v" };
		for (int i = 0; i < 5; i++) {
			assertEquals(levels[i], observed.get(i).getLogLevel());
			assertEquals(messages[i], observed.get(i).getMessage());
		}
	}

	@Test
	public void observersGetEveryMessageLoggedFromSeveralThreads() throws Exception {
		// two threads' setChanged and notifyObservers interleaving must not drop a message
		int[] count = new int[1];
		// The observer runs on all four threads, so the counter is guarded by its own lock.
		logger.addObserver((o, arg) -> {
			synchronized (count) {
				count[0]++;
			}
		});
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 20000; i++) {
					logger.i("i");
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// 4 threads × 20000 calls = 80000 notifications expected.
		assertEquals(threads.length * 20000, count[0]);
	}

	@Test
	public void setDebugFalseSilencesEveryLevel() {
		// Debug is turned off before both rounds, so neither Log nor the observer receives
		// anything.
		logger.setDebug(false);
		logEveryLevel();
		logger.addObserver((o, arg) -> observed.add((CalnenixLogMessage) arg));
		logEveryLevel();
		assertTrue(ShadowLog.getLogsForTag(TAG).isEmpty());
		assertTrue(observed.isEmpty());
	}
}
