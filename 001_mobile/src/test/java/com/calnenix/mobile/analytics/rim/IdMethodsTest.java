/*
 * Sets device identifiers through the device API's static fields and asks the identity service
 * which id each configured method yields. It also checks how method names are parsed.
 */
package com.calnenix.mobile.analytics.rim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.rim.device.api.system.CDMAInfo;
import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.GPRSInfo;
import net.rim.device.api.system.RadioInfo;
import net.rim.device.api.system.SIMCardInfo;

import org.junit.Test;

/** Id methods: each takes the first of its sources that answers. */
public class IdMethodsTest {

	/**
	 * Maps the name to a method and returns the id a new service gives for it.
	 */
	static String id(String method) {
		return new CalnenixIdentityService(null).getConfiguredUniqueId(CalnenixIdMethod.getIdMethod(method));
	}

	@Test
	public void eachMethodTakesItsFirstSourceThatAnswers() throws Exception {
		DeviceInfo.deviceId = 123456;
		GPRSInfo.imei = "490154203237518";
		CDMAInfo.esn = 987654;
		// With a GPRS network and no IMSI, both system id methods return the IMEI.
		RadioInfo.networkType = 3; // GPRS
		SIMCardInfo.imsi = null;

		assertEquals(VisitorIdTest.pinHash(123456), id("rim_pin_hash"));
		assertEquals("490154203237518", id("system_id"));
		assertEquals("490154203237518", id("system_id_extended"));
		// Once an IMSI is present, the extended method returns it instead, and the upper-case name
		// still matches.
		SIMCardInfo.imsi = "310150123456789";
		assertEquals("310150123456789", id("SYSTEM_ID_EXTENDED"));
		RadioInfo.networkType = 4; // CDMA
		// A CDMA network switches system_id to the ESN, written as a decimal string.
		assertEquals("987654", id("system_id"));

		String custom = id("custom_id");
		// The custom id is 32 characters long and begins with 2.
		assertEquals(32, custom.length());
		assertTrue(custom, custom.startsWith("2"));
	}

	@Test
	public void unknownOrEmptyMethodFallsBackToPinHash() {
		// Unknown and empty names fall back to RIM_PIN_HASH rather than failing, and matching
		// ignores case.
		assertEquals(CalnenixIdMethod.RIM_PIN_HASH, CalnenixIdMethod.getIdMethod("no_such_method"));
		assertEquals(CalnenixIdMethod.RIM_PIN_HASH, CalnenixIdMethod.getIdMethod(""));
		assertEquals(CalnenixIdMethod.SYSTEM_ID, CalnenixIdMethod.getIdMethod("System_Id"));
	}
}
