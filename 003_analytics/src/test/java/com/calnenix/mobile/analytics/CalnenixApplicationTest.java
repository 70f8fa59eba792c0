/*
 * Checks against a fresh server replacement that the app's own onCreate sends a start event with
 * the visitor and session facts, and that onTerminate sends a terminate event for the same
 * visitor. The server is started once for the class and the test reads events back from it.
 */
package com.calnenix.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The application's onCreate configures the SDK and sends the start event; onTerminate sends
 * the terminate event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CalnenixTestSupport.ServerApp.class)
public class CalnenixApplicationTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Stops any server left by an earlier class and starts a new one; no key/value pairs are
		// given, so the overrides are cleared.
		CalnenixAppSupport.freshServer(null);
	}

	@AfterClass
	public static void stopServer() {
		CalnenixAppSupport.cleanUp();
	}

	@Test
	public void startAndTerminateEventsReachTheServer() throws Exception {
		Map<String, String> start = CalnenixTestSupport.awaitEvent("/application/start", 10000);
		assertNotNull("start event", start);
		// The path is {dcUrl}/{dcsid}/{eventSvc}, as the transmit task builds it: "/v1" from the
		// url, then the dcsid, then the default event service.
		assertEquals("/v1/dcs1234567890123456789012_3456/events.svc", start.get("_path"));
		assertEquals("ServerApp", start.get("WT.ti"));
		assertEquals("1", start.get("WT.vt_f_s"));
		assertEquals("61", start.get("WT.dl"));
		String vid = start.get("WT.co_f");
		// The visitor id is "2", then hex digits, then the millisecond time; with a 13 digit time
		// the loop runs i = 2..19, giving 1 + 18 + 13 = 32 characters.
		assertEquals(32, vid.length());
		// The session id joins the visitor id and the session start time (WT.vtvs).
		assertEquals(vid + "." + start.get("WT.vtvs"), start.get("WT.vt_sid"));
		for (String key : new String[] { "WT.ets", "WT.dm", "WT.os" }) {
			assertTrue(key, start.get(key) != null && start.get(key).length() > 0);
		}

		Application app = RuntimeEnvironment.getApplication();
		app.onTerminate();
		Map<String, String> terminate = CalnenixTestSupport.awaitEvent("/application/terminate", 10000);
		assertNotNull("terminate event", terminate);
		// The same id on a later event shows it is kept, not made again.
		assertEquals(vid, terminate.get("WT.co_f"));
	}
}
