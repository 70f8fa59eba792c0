/*
 * Runs against one server replacement per class; before each test the start event must have
 * arrived and submitted events must have been stored. Some tests send events through the data
 * collector and read them back from the server. Others build parameter maps with chosen event
 * times and run the session logic directly on the collector's state, so timeout, maximum and day
 * rules can be checked without waiting. The last tests check parameter limits and the file event
 * store on its own.
 */
package com.calnenix.mobile.analytics;

import static com.calnenix.mobile.analytics.CalnenixTestSupport.awaitNewEvent;
import static com.calnenix.mobile.analytics.CalnenixTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.calnenix.mobile.android.CalnenixApplication;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Configuration, event calls, session facts, parameter rules and the file event store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CalnenixTestSupport.ServerApp.class)
public class CalnenixEventsTest {

	/**
	 * The same dcsid appOverrides gives, so OverrideApp's events share the path prefix.
	 */
	static final String DCSID = "dcs1234567890123456789012_3456";
	/**
	 * One minute in milliseconds.
	 */
	static final long MIN = 60000;

	private CalnenixDataCollector dc;

	@BeforeClass
	public static void startServer() throws Exception {
		CalnenixAppSupport.freshServer(null);
	}

	@AfterClass
	public static void stopServer() {
		CalnenixAppSupport.cleanUp();
	}

	@Before
	public void awaitStart() throws Exception {
		dc = CalnenixDataCollector.getInstance();
		assertNotNull("start event", awaitNewEvent("/application/start", 10000));
		// Waits up to 5 s for earlier submitted events to be stored, so a test does not see the
		// start event's processing mixed with its own.
		dc.awaitSubmittedEvents(5000);
	}

	/** An app that configures the SDK with overrides and a start delay before super.onCreate(). */
	public static class OverrideApp extends CalnenixApplication {
		@Override
		public void onCreate() {
			try {
				// Resets the SDK's static state so the ConfigureDC below takes effect in this app.
				CalnenixTestSupport.resetStaticState();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Records the server's event count, so events already there from earlier tests can be
			// told apart from this app's.
			CalnenixTestSupport.eventsBefore = server.getEvents().size();
			Map<String, String> o = new HashMap<String, String>();
			o.put("wt_dc_url", "http://127.0.0.1:" + server.getPort() + "/v1");
			o.put("wt_dc_dcsid", DCSID);
			o.put("wt_dc_event_service", "ovr.svc");
			o.put("wt_dc_app_name", "OvrApp");
			// An unknown key, which must not stop the other overrides from applying.
			o.put("no_such_key", "x");
			CalnenixConfigurator.ConfigureDC(this, 300, o);
			// The start event is sent here, inside the 300 start delay, so the test checks that
			// such an early event is held and still sent.
			super.onCreate();
		}
	}

	@Test
	@Config(application = OverrideApp.class)
	public void configureDCAppliesOverridesOnceAndHoldsEarlyEvents() throws Exception {
		// A wait of 0, because @Before has already waited for the start event.
		Map<String, String> start = awaitNewEvent("/application/start", 0);
		// The overridden event service replaces the default in the path: /v1/{dcsid}/ovr.svc.
		assertEquals("/v1/" + DCSID + "/ovr.svc", start.get("_path"));
		assertEquals("OvrApp", start.get("WT.a_nm"));
		CalnenixConfig config = CalnenixDataCollector.getCurrentConfig();
		ICalnenixLogger log = CalnenixDataCollector.getLog();
		// A second ConfigureDC with another app name; the same logger and config objects, and the
		// unchanged name, show it returned without configuring again.
		CalnenixConfigurator.ConfigureDC(RuntimeEnvironment.getApplication(), 0, Collections.singletonMap("wt_dc_app_name", "Other"));
		assertSame("a later call returns at once", log, CalnenixDataCollector.getLog());
		assertSame(config, CalnenixDataCollector.getCurrentConfig());
		assertEquals("OvrApp", config.getAppName());
	}

	@Test
	public void eachEventCallReachesTheServer() throws Exception {
		Map<String, String> custom = new HashMap<String, String>();
		// A space, &, =, / and a non-ASCII letter check that the form-encoded UTF-8 body is
		// decoded back unchanged at the server.
		custom.put("my key", "a b&c=d/é");
		// Each uri is null, so every event gets its default dcsuri from the table below.
		dc.onScreenView(null, "Home", "click", custom, "group");
		dc.onCustomEvent(null, "Custom", custom);
		dc.onButtonClick(null, "Button", "click", null);
		dc.onSearchEvent(null, "Search", "search", null, "phrase", "7");
		dc.onProductView(null, "Product", "view", null, "group", "p1", "sku1");
		dc.onMediaEvent(null, "Media", "play", null, "group", "clip", "mp4", "p");
		dc.onConversionEvent(null, "Conversion", "conv", null, "group", "order");
		dc.onAdClickEvent(null, "Ad", "click", null, "ad1");
		dc.onAdImpressionEvent(null, "Ads", "imp", null, new String[] { "ad1", "", "ad2" });
		dc.onApplicationError("Err", null);
		dc.onActivityStart("Act", null);
		dc.onActivityEnd("Act", null);
		// Each row: the default dcsuri, the expected WT.dl and the expected WT.sys.
		String[][] expected = { { "/screen/view", "0", "screen" }, { "/custom", "0", "custom" }, { "/button", "60", "button" },
				{ "/search", "0", "search" }, { "/product/view", "0", "product" }, { "/media", "60", "media" },
				{ "/conversion", "0", "conversion" }, { "/ad/click", "60", "adclick" }, { "/ad/impression", "60", "adimpression" },
				{ "/application/error", "61", "error" }, { "/activity/start", "61", "start" }, { "/activity/end", "61", "end" } };
		for (String[] e : expected) {
			Map<String, String> event = awaitNewEvent(e[0], 10000);
			assertNotNull(e[0], event);
			assertEquals(e[0], e[1], event.get("WT.dl"));
			assertEquals(e[0], e[2], event.get("WT.sys"));
		}
		// A wait of 0 rereads events that have already arrived.
		assertEquals("a b&c=d/é", awaitNewEvent("/screen/view", 0).get("my key"));
		assertEquals("Home", awaitNewEvent("/screen/view", 0).get("WT.ti"));
		// The empty ad name is dropped, leaving two names and two counts.
		assertEquals("ad1;ad2", awaitNewEvent("/ad/impression", 0).get("WT.a_an"));
		assertEquals("1;1", awaitNewEvent("/ad/impression", 0).get("WT.a_ai"));
		assertEquals("phrase", awaitNewEvent("/search", 0).get("WT.oss"));
		assertEquals("1", awaitNewEvent("/conversion", 0).get("WT.si_cs"));
	}

	@Test
	public void refusedEventsAreDropped() throws Exception {
		CalnenixConfig config = CalnenixDataCollector.getCurrentConfig();
		// With collection disabled the event must be dropped, and the wait below lets it be
		// processed before collection is enabled again.
		config.setConfigSetting("wt_dc_enabled", "false", false);
		dc.onCustomEvent("/disabled", "Off", null);
		dc.awaitSubmittedEvents(5000);
		config.setConfigSetting("wt_dc_enabled", "true", false);
		// A 65 character key and a WT.si_cs other than "1" are refused, as
		// parameterTypesAndLengths shows.
		dc.onCustomEvent("/badKey", "Bad", Collections.singletonMap(repeat('k', 65), "v"));
		dc.onCustomEvent("/badType", "Bad", Collections.singletonMap("WT.si_cs", "2"));
		dc.onCustomEvent("/enabled", "On", null);
		// Events are sent one by one in call order, so once /enabled arrives the earlier ones
		// would have arrived too, had they been accepted.
		assertNotNull(awaitNewEvent("/enabled", 10000));
		for (String uri : new String[] { "/disabled", "/badKey", "/badType" }) {
			assertNull(uri, awaitNewEvent(uri, 0));
		}
	}

	@Test
	public void sessionFactsReachTheServerAndTerminateLeavesAReturningSession() throws Exception {
		String vid = awaitNewEvent("/application/start", 0).get("WT.co_f");
		dc.onScreenView("/s1", "S1", null, null, null);
		Map<String, String> s1 = awaitNewEvent("/s1", 10000);
		// A later event of the same session carries neither the new-session nor the first-visit
		// flag.
		assertNull(s1.get("WT.vt_f_s"));
		assertNull(s1.get("WT.vt_f"));
		assertEquals(vid, s1.get("WT.co_f"));
		// Ends the session; the next event starts a returning session (WT.vt_rs 1) for the same
		// visitor, starting at its own time (WT.vtvs equals WT.ets), with a new session id.
		dc.onApplicationTerminate(null, null);
		dc.onScreenView("/s2", "S2", null, null, null);
		Map<String, String> s2 = awaitNewEvent("/s2", 10000);
		assertEquals("1", s2.get("WT.vt_f_s"));
		assertEquals("1", s2.get("WT.vt_rs"));
		assertEquals(vid, s2.get("WT.co_f"));
		assertEquals(s2.get("WT.ets"), s2.get("WT.vtvs"));
		assertNotEquals(s1.get("WT.vt_sid"), s2.get("WT.vt_sid"));
	}

	/** Event time in the data server's zone (wt_dc_timezone, default -8). */
	private static long at(int day, int hour, int minute) {
		// The zone matches the server's default, so day boundaries for WT.vt_f_d fall where the
		// code computes them; clear() zeroes seconds and milliseconds.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT-8"));
		cal.clear();
		cal.set(2024, Calendar.MARCH, day, hour, minute);
		return cal.getTimeInMillis();
	}

	/**
	 * Builds an event's parameters with the given time and WT.dl and applies the session and id
	 * rules to the collector's state without sending anything.
	 */
	private Map<String, String> event(long time, String dl) throws Exception {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("WT.ets", String.valueOf(time));
		params.put("WT.dl", dl);
		CalnenixParameterFactory.populateSessionAndIdParameters(dc, params, null);
		return params;
	}

	@Test
	public void sessionTimeoutMaximumAndNewDay() throws Exception {
		// A last event time of 0 makes the next event both the first visit and a new session.
		dc.setLastEventTime(0);
		long t0 = at(5, 0, 30);
		Map<String, String> e = event(t0, "61");
		assertEquals("1", e.get("WT.vt_f"));
		assertEquals("1", e.get("WT.vt_f_s"));
		// 29 minutes later is still the same session: WT.dur_s is 29 × 60 = 1740 and the session
		// start stays t0.
		e = event(t0 + 29 * MIN, "61");
		assertNull(e.get("WT.vt_f_s"));
		assertNull(e.get("WT.vt_f_d"));
		assertEquals("1740", e.get("WT.dur_s"));
		assertEquals(String.valueOf(t0), e.get("WT.vtvs"));
		// 31 minutes after the event at t0 + 29 the session has timed out, so a new one starts at
		// t1 with duration 0.
		long t1 = t0 + 60 * MIN;
		e = event(t1, "61");
		assertEquals("timeout", "1", e.get("WT.vt_f_s"));
		assertNull(e.get("WT.vt_rs"));
		assertEquals("0", e.get("WT.dur_s"));
		assertEquals(String.valueOf(t1), e.get("WT.vtvs"));
		// Events 20 minutes apart never time out, and the session still holds at t1 + 480 minutes.
		for (int k = 1; k <= 24; k++) {
			assertNull("within maximum " + k, event(t1 + k * 20 * MIN, "61").get("WT.vt_f_s"));
		}
		// At t1 + 500 minutes the maximum session length is passed, so a new session starts; the
		// time is 09:50 on the same day, so there is no new-day flag.
		e = event(t1 + 25 * 20 * MIN, "61");
		assertEquals("maximum", "1", e.get("WT.vt_f_s"));
		assertNull(e.get("WT.vt_f_d"));

		// A session begun at 23:00 with a last event at 23:50: the event at 00:10 comes 20 minutes
		// later, so the session continues, but the day changed, and the duration counts from
		// 23:00: 70 minutes, 4200 s.
		dc.setSessionStartTime(at(5, 23, 0));
		dc.setLastEventTime(at(5, 23, 50));
		e = event(at(6, 0, 10), "61");
		assertEquals("new day", "1", e.get("WT.vt_f_d"));
		assertNull(e.get("WT.vt_f_s"));
		assertEquals("4200", e.get("WT.dur_s"));
		// Only the first event of the new day is flagged.
		assertNull(event(at(6, 0, 20), "61").get("WT.vt_f_d"));
		// the same day of the next month (March 37 is April 6)
		assertEquals("next month", "1", event(at(37, 0, 30), "61").get("WT.vt_f_d"));
	}

	@Test
	public void viewDurationIsTheTimeSinceTheLastViewOfTheSession() throws Exception {
		// WT.dl "0" counts as a view; the first view of a session has no WT.dur_v.
		dc.setLastEventTime(0);
		long t = at(5, 10, 0);
		assertNull(event(t, "0").get("WT.dur_v"));
		assertEquals("5", event(t + 5000, "0").get("WT.dur_v"));
		// A WT.dl 61 event is not a view: it has no duration and does not restart the count.
		assertNull(event(t + 7000, "61").get("WT.dur_v"));
		// 4 s, measured from the view at t + 5000 and not from the 61 event at t + 7000.
		assertEquals("4", event(t + 9000, "0").get("WT.dur_v"));
		assertNull("first view of a new session", event(t + 9000 + 31 * MIN, "0").get("WT.dur_v"));
	}

	private static String repeat(char c, int n) {
		char[] chars = new char[n];
		java.util.Arrays.fill(chars, c);
		return new String(chars);
	}

	/**
	 * Passes only if populateParameterMap refuses the map by throwing
	 * IllegalCalnenixParameterValueException.
	 */
	private static void assertRefused(Map<String, String> custom) {
		try {
			CalnenixParameterFactory.populateParameterMap(new TreeMap<String, String>(), custom);
			fail("accepted " + custom.keySet());
		} catch (IllegalCalnenixParameterValueException expected) {
		}
	}

	@Test
	public void parameterTypesAndLengths() throws Exception {
		Map<String, String> params = new TreeMap<String, String>();
		Map<String, String> ok = new HashMap<String, String>();
		// Limits at their edge: a 64 character key, a 512 character value and WT.si_cs "1" are
		// accepted, and one character more, or "2", is refused.
		ok.put(repeat('k', 64), "v");
		ok.put("long", repeat('v', 512));
		ok.put("WT.si_cs", "1");
		CalnenixParameterFactory.populateParameterMap(params, ok);
		assertEquals(3, params.size());
		assertRefused(Collections.singletonMap(repeat('k', 65), "v"));
		assertRefused(Collections.singletonMap("long", repeat('v', 513)));
		assertRefused(Collections.singletonMap("WT.si_cs", "2"));
		try {
			// hydrateValue applies the same 512 character limit to the title.
			CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_TI, repeat('t', 513));
			fail("long title accepted");
		} catch (IllegalCalnenixParameterValueException expected) {
		}

		// 8 entries of 2 + 500 + 2 characters, then one of 2 + 60 + 2: 4096, the limit
		Map<String, String> body = new HashMap<String, String>();
		for (int i = 0; i < 8; i++) {
			body.put("k" + i, repeat('v', 500));
		}
		body.put("k8", repeat('v', 60));
		CalnenixParameterFactory.populateParameterMap(new TreeMap<String, String>(), body);
		// One more character makes 4097, one over the limit.
		body.put("k8", repeat('v', 61));
		assertRefused(body);
	}

	@Test
	public void fileStoreKeepsOrderFrontInsertMaximumAndState() throws Exception {
		ICalnenixLogger log = CalnenixDataCollector.getLog();
		CalnenixDataStoreFileBased store = new CalnenixDataStoreFileBased(log);
		assertEquals(0, store.eventsSize());
		store.insertEvent(packet("a", null));
		store.insertEvent(packet("b", null));
		// insertEventFront puts the packet before "a" and "b", so it is dequeued first.
		store.insertEventFront(packet("front", null));
		assertEquals("front", store.dequeueEvent().getEventData().get("dcsuri"));
		CalnenixDataCollector.getCurrentConfig().setConfigSetting("wt_dc_event_table_size_maximum", "4", false);
		// The store then holds a, b, c, d, e, five against a maximum of 4; the reopened store
		// yields b, c, d, e, so the oldest event is the one dropped.
		store.insertEvent(packet("c", null));
		// ids as the store makes them: a count crossing 9 to 10 in one millisecond
		store.insertEvent(packet("d", "1900000000000_9"));
		// Compared as strings "_10" sorts before "_9"; d must still come before e, so the count
		// has to be compared as a number.
		store.insertEvent(packet("e", "1900000000000_10"));
		assertEquals(4, store.eventsSize());
		store.insertStateVariable("name", "value");

		// A new store instance reads the same files, so the events and the state variable persist;
		// an unknown name gives null.
		CalnenixDataStoreFileBased reopened = new CalnenixDataStoreFileBased(log);
		assertEquals("value", reopened.retrieveStateVariable("name"));
		assertNull(reopened.retrieveStateVariable("missing"));
		for (String name : new String[] { "b", "c", "d", "e" }) {
			assertEquals(name, reopened.dequeueEvent().getEventData().get("dcsuri"));
		}
		// An empty store dequeues null.
		assertNull(reopened.dequeueEvent());
	}

	private static CalnenixDataPacket packet(String uri, String id) {
		Map<String, String> data = new TreeMap<String, String>();
		data.put("dcsuri", uri);
		CalnenixDataPacket packet = new CalnenixDataPacket(data);
		packet.setId(id);
		return packet;
	}
}
