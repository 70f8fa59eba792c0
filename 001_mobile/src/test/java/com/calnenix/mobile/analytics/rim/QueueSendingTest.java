/*
 * Shows the queue holding an event while the battery is below the charge minimum and while
 * processing is paused, then sending it once each condition clears. The event goes to a path built
 * from the dcsid and the configured event service.
 */
package com.calnenix.mobile.analytics.rim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.rim.device.api.system.DeviceInfo;

import org.junit.Test;

/** The queue posts to {url}/{dcsid}/{svc}, held back by a low battery and by a pause. */
public class QueueSendingTest {

	@Test
	public void queueSendsOnlyWithEnoughBatteryAndWhenNotPaused() throws Exception {
		// Starts at 10, below the minimum of 30 configured next.
		DeviceInfo.batteryLevel = 10;
		TestEnv.startServer();
		TestEnv.loadConfig("wt_dc_charge_threshold_minimum", "30", "wt_dc_event_service", "in.svc");
		CalnenixDataCollector dc = CalnenixDataCollector.getInstance();
		dc.Initialize();

		dc.onCustomEvent("/custom/lowbattery", "Low", null);
		TestEnv.await("event queued", () -> dc.getDataStore().eventsSize() == 1);
		// Long enough for a send that must not happen.
		Thread.sleep(1500);
		assertEquals(0, TestEnv.server.getEvents().size());
		// A level equal to the minimum is enough to send.
		DeviceInfo.batteryLevel = 30;
		String path = TestEnv.awaitEvent("/custom/lowbattery").get("_path");
		assertTrue(path, path.startsWith("/v1/" + TestEnv.DCSID + "/in.svc"));

		dc.pauseEventQueueProcessing(true);
		dc.onCustomEvent("/custom/paused", "Paused", null);
		TestEnv.await("event queued", () -> dc.getDataStore().eventsSize() == 1);
		Thread.sleep(1000);
		assertEquals(0, TestEnv.events("/custom/paused").size());
		dc.pauseEventQueueProcessing(false);
		TestEnv.awaitEvent("/custom/paused");
		// Sending removes the event from the store.
		assertEquals(0, dc.getDataStore().eventsSize());
	}
}
