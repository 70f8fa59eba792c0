/*
 * Drives the collector's session bookkeeping by setting the last event time and the session start.
 * It then reads the first-visit, first-session and first-day flags and the session start from the
 * server's copy of the event. The timezone offset is chosen so that server-local time is noon,
 * keeping test times away from midnight, and then midnight for the day-change case.
 */
package com.calnenix.mobile.analytics.rim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/** Session and new-day facts: restored state, idle timeout, session maximum, day change. */
public class SessionRulesTest {

	/**
	 * One minute in milliseconds.
	 */
	static final long MIN = 60000L;

	/** A data-server timezone offset in which it is now the given hour. */
	static int offsetForLocalHour(int hour) {
		// Hours from the current GMT hour to the wanted hour, folded into -12..12: at 20 GMT, hour
		// 12 gives -8; at 23 GMT, hour 0 gives -23 + 24 = 1.
		int h = hour - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
		return h > 12 ? h - 24 : (h < -12 ? h + 24 : h);
	}

	static Map<String, String> send(CalnenixDataCollector dc, String uri, long lastEvent, long sessionStart) throws Exception {
		// Setting the fields directly means the next event sees exactly these times.
		dc._lastEventTime = lastEvent;
		dc.setCurrentSessionStartTime(sessionStart);
		dc.onCustomEvent(uri, "Session", null);
		return TestEnv.awaitEvent(uri);
	}

	@Test
	public void sessionAndDayFacts() throws Exception {
		TestEnv.startServer();
		TestEnv.loadConfig("wt_dc_session_timeout", "30", "wt_dc_session_maximum", "480");
		CalnenixDataCollector dc = CalnenixDataCollector.getInstance();
		CalnenixDataCollector.setTimezoneOffset(offsetForLocalHour(12));
		long now = System.currentTimeMillis();

		// restored from the store, just inside both limits: the stored session goes on, no first-visit facts
		dc.getDataStore().insertStateVariable("lastEventTime", String.valueOf(now - 29 * MIN));
		dc.getDataStore().insertStateVariable("currentSessionStartTime", String.valueOf(now - 479 * MIN));
		dc.onCustomEvent("/s/restored", "Session", null);
		Map<String, String> e = TestEnv.awaitEvent("/s/restored");
		assertNull(e.get("WT.vt_f"));
		assertNull(e.get("WT.vt_f_s"));
		assertNull(e.get("WT.vt_f_d"));
		// WT.vtvs carries the restored session start unchanged.
		assertEquals(String.valueOf(now - 479 * MIN), e.get("WT.vtvs"));

		now = System.currentTimeMillis();
		// 31 idle minutes pass the 30-minute timeout, so a new session starts at this event's time
		// and WT.vtvs equals WT.ets.
		e = send(dc, "/s/idle", now - 31 * MIN, now - 40 * MIN);
		assertEquals("1", e.get("WT.vt_f_s"));
		assertEquals(e.get("WT.ets"), e.get("WT.vtvs"));

		now = System.currentTimeMillis();
		// Only one idle minute, but 481 minutes since the session start pass the 480 maximum.
		assertEquals("1", send(dc, "/s/maximum", now - MIN, now - 481 * MIN).get("WT.vt_f_s"));

		// a month later: the same day of the month is still a new day
		Calendar monthAgo = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		monthAgo.add(Calendar.MONTH, -1);
		now = System.currentTimeMillis();
		assertEquals("1", send(dc, "/s/month", monthAgo.getTimeInMillis(), now - MIN).get("WT.vt_f_d"));

		// Server-local time is now in the midnight hour, so one minute before midnight falls on
		// the previous day.
		CalnenixDataCollector.setTimezoneOffset(offsetForLocalHour(0));
		// Builds a GMT+h or GMT-h zone name from the offset: 3 gives GMT+3 and -5 gives GMT-5.
		Calendar midnight = Calendar.getInstance(TimeZone.getTimeZone("GMT" + (CalnenixDataCollector.getTimezoneOffset() < 0 ? "" : "+")
				+ CalnenixDataCollector.getTimezoneOffset()));
		// Start of the current server-local day.
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		e = send(dc, "/s/newday", midnight.getTimeInMillis() - MIN, midnight.getTimeInMillis() - MIN);
		assertEquals("1", e.get("WT.vt_f_d"));
		// A new day alone does not make a first visit.
		assertNull(e.get("WT.vt_f"));
	}
}
