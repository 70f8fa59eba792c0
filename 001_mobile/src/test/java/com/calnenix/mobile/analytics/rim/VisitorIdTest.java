/*
 * Checks that with the rim_pin_hash id method the visitor id sent as WT.co_f and stored as
 * visitorId is the hash of the device id, and that a later device id change does not replace it.
 */
package com.calnenix.mobile.analytics.rim;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.util.Base64;

import net.rim.device.api.system.DeviceInfo;

import org.junit.Test;

/** The visitor id comes from the configured id method, is stored and then reused. */
public class VisitorIdTest {

	static String pinHash(int pin) throws Exception {
		// Hashes the decimal text of the pin with SHA-1 and encodes it as unpadded URL-safe
		// Base64.
		byte[] d = MessageDigest.getInstance("SHA-1").digest(Integer.toString(pin).getBytes("ISO-8859-1"));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
	}

	@Test
	public void visitorIdFromPinHashIsStoredAndReused() throws Exception {
		DeviceInfo.deviceId = 0x1234ABCD;
		TestEnv.startServer();
		TestEnv.loadConfig("wt_dc_id_method", "rim_pin_hash");
		CalnenixDataCollector dc = CalnenixDataCollector.getInstance();
		dc.Initialize();
		dc.onApplicationStart(null, null);

		String expected = pinHash(0x1234ABCD);
		assertEquals(expected, TestEnv.awaitEvent("/application/start").get("WT.co_f"));
		assertEquals(expected, dc.getDataStore().retrieveStateVariable("visitorId"));

		// The stored id must win over the new device id of 99.
		DeviceInfo.deviceId = 99;
		dc.fetchVisitorId();
		assertEquals(expected, dc.getVisitorId());
	}
}
