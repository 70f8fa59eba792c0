/*
 * The user first refuses the permission prompt. The setting then logs an error, collection is
 * disabled, and no event is queued even though the queue is paused. With the user allowing, the
 * helper's request and minimal-permission checks pass for the URL, inter-process communication is
 * granted and wifi is not.
 */
package com.calnenix.mobile.analytics.rim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnenix.mobile.analytics.rim.util.CalnenixRIMPermissionsHelper;

import java.util.List;

import net.rim.device.api.applicationcontrol.ApplicationPermissionsManager;

import org.junit.Test;

/** The wt_dc_request_permission setting asks for the permissions; without the minimal ones collection is off. */
public class PermissionsTest {

	@Test
	public void deniedRequestTurnsCollectionOffGrantedRequestGivesMinimalPermissions() throws Exception {
		// Makes the permission prompt refuse.
		ApplicationPermissionsManager.userAllows = false;
		List<String> log = TestEnv.captureLog();
		TestEnv.loadConfig("wt_dc_debug", "true", "wt_dc_url", "https://dc.example/v1", "wt_dc_request_permission", "true");
		assertEquals(1, TestEnv.count(log, "Error processing config file parameter, wt_dc_request_permission=true"));

		CalnenixDataCollector dc = CalnenixDataCollector.getInstance();
		// Nothing is sent while paused, so any accepted event would stay in the store to be
		// counted.
		dc.pauseEventQueueProcessing(true);
		dc.Initialize();
		assertFalse(CalnenixDataCollector.isDataCollectorEnabled());
		dc.onApplicationBackground(null, null);
		dc.onCustomEvent("/custom/dropped", "Dropped", null);
		// A fixed wait, since there is nothing to await when no event should be queued.
		Thread.sleep(300);
		assertEquals(0, dc.getDataStore().eventsSize());

		ApplicationPermissionsManager.userAllows = true;
		assertTrue(CalnenixRIMPermissionsHelper.requestPermissionsRequiredForCollection());
		assertTrue(CalnenixRIMPermissionsHelper.checkForMinimalPermissionsToCollect("https://dc.example/v1"));
		assertTrue(CalnenixRIMPermissionsHelper.PERMISSION_INTER_PROCESS_COMMUNICATION.permissionGranted());
		// Wifi is not among the permissions the request grants.
		assertFalse(CalnenixRIMPermissionsHelper.PERMISSION_WIFI.permissionGranted());
	}
}
