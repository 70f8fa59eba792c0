/*
 * Checks install-referrer handling. Each app variant's prepare step starts a fresh server
 * replacement and may broadcast an install referrer intent. The tests then read the start event
 * and any /CampaignReferrer event the server received. With a referrer, the start event carries it
 * in WT.fr and a campaign event carries its pairs. With a malformed referrer only complete pairs
 * go out. Without one, WT.fr is "unknown" and no campaign event arrives once the setup threads
 * have ended.
 */
package com.calnenix.mobile.analytics;

import static com.calnenix.mobile.analytics.CalnenixAppSupport.awaitEvent;
import static com.calnenix.mobile.analytics.CalnenixAppSupport.freshServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The install referrer broadcast reaches the manifest's receiver before the first launch; the
 * first event carries it and the first launch sends /CampaignReferrer.
 */
@RunWith(RobolectricTestRunner.class)
public class CalnenixReferrerTest {

	static final String REFERRER = "utm_source=google&utm_medium=cpc";
	/**
	 * Mixes a valid pair after "?" with a bare word, a value containing "=", an empty value and an
	 * empty key. Only utm_source=mail is expected to come through as its own parameter.
	 */
	static final String ODD_REFERRER = "market://details?utm_source=mail&bad&k=v=w&empty=&=x";

	/**
	 * Idling the main looper delivers the broadcast to receivers before the method returns.
	 */
	static void sendReferrer(Context app, String referrer) {
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		intent.putExtra("referrer", referrer);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static class ReferrerApp extends CalnenixAppSupport.PrepApp {
		protected void prepare(Context app) throws Exception {
			freshServer(null);
			sendReferrer(app, REFERRER);
		}
	}

	public static class OddReferrerApp extends CalnenixAppSupport.PrepApp {
		protected void prepare(Context app) throws Exception {
			freshServer(null);
			sendReferrer(app, ODD_REFERRER);
		}
	}

	/**
	 * Initializer threads already running when NoReferrerApp prepares, so the test waits only for
	 * threads started later.
	 */
	static Set<Thread> earlierInitializers;

	public static class NoReferrerApp extends CalnenixAppSupport.PrepApp {
		protected void prepare(Context app) throws Exception {
			freshServer(null);
			earlierInitializers = CalnenixAppSupport.initializerThreads();
		}
	}

	@AfterClass
	public static void cleanUp() {
		CalnenixAppSupport.cleanUp();
	}

	@Test
	@Config(application = ReferrerApp.class)
	public void referrerGoesOutWithTheFirstEventAndAsCampaignEvent() throws Exception {
		Map<String, String> start = awaitEvent("/application/start", "ReferrerApp");
		assertNotNull(start);
		assertEquals(REFERRER, start.get("WT.fr"));

		Map<String, String> campaign = awaitEvent("/CampaignReferrer", "Campaign Referrer");
		assertNotNull(campaign);
		assertEquals("google", campaign.get("utm_source"));
		assertEquals("cpc", campaign.get("utm_medium"));
		assertEquals("61", campaign.get("WT.dl"));
		assertEquals("referrer", campaign.get("WT.sys"));
		assertEquals(REFERRER, campaign.get("dcsref"));
	}

	@Test
	@Config(application = OddReferrerApp.class)
	public void onlyWholeKeyValuePairsAfterTheQueryMarkAreSent() throws Exception {
		Map<String, String> campaign = awaitEvent("/CampaignReferrer", "Campaign Referrer");
		assertNotNull(campaign);
		assertEquals("mail", campaign.get("utm_source"));
		assertEquals(ODD_REFERRER, campaign.get("dcsref"));
		// Every other key must be a WT. parameter or one of the fixed event fields, so no part of
		// the malformed pairs appears as a parameter.
		for (String key : campaign.keySet()) {
			assertTrue(key, key.startsWith("WT.") || key.equals("utm_source") || key.equals("dcsuri")
					|| key.equals("dcsref") || key.equals("_path"));
		}
	}

	@Test
	@Config(application = NoReferrerApp.class)
	public void withoutReferrerNoCampaignEventAndSetupEnds() throws Exception {
		Map<String, String> start = awaitEvent("/application/start", "NoReferrerApp");
		assertNotNull(start);
		assertEquals("unknown", start.get("WT.fr"));
		// Waits until every initializer thread that appeared after prepare has finished.
		assertTrue("setup ends", CalnenixAppSupport.waitFor(() -> {
			Set<Thread> running = CalnenixAppSupport.initializerThreads();
			running.removeAll(earlierInitializers);
			return running.isEmpty();
		}));

		// events are sent in the order they were handed on, so a probe sent after setup ended
		// arrives after any campaign event setup sent
		CalnenixDataCollector.getInstance().onCustomEvent("/probe", "Probe", null);
		assertNotNull(awaitEvent("/probe", "Probe"));
		// Checked without waiting, because the probe's arrival already follows any campaign event
		// that setup sent.
		assertNull(awaitEventNow("/CampaignReferrer"));
	}

	/**
	 * Scans the events received so far and returns the first whose dcsuri matches, or null,
	 * without waiting.
	 */
	private static Map<String, String> awaitEventNow(String dcsuri) {
		for (Map<String, String> event : CalnenixTestSupport.server.getEvents()) {
			if (dcsuri.equals(event.get("dcsuri"))) {
				return event;
			}
		}
		return null;
	}
}
