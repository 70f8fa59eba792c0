/*
 * Exercises parameter validation directly on a table and then through the collector. hydrateValue
 * returns the size a key/value pair adds and throws on an over-long key or value. An event whose
 * parameters pass 4096 is refused before it is queued.
 */
package com.calnenix.mobile.analytics.rim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calnenix.mobile.analytics.IllegalCalnenixParameterValueException;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

/** Custom parameter rules: key 64, value 512, the whole event 4096. */
public class CustomParamLimitsTest {

	/**
	 * A string of n copies of 'k', used to hit the length limits exactly.
	 */
	static String chars(int n) {
		char[] c = new char[n];
		Arrays.fill(c, 'k');
		return new String(c);
	}

	/**
	 * Passes only if hydrateValue throws the parameter exception; the failure message reports both
	 * lengths.
	 */
	static void rejected(Hashtable data, String key, String value) {
		try {
			CalnenixParameterFactory.hydrateValue(data, key, value);
			fail("accepted key " + key.length() + " value " + value.length());
		} catch (IllegalCalnenixParameterValueException expected) {
		}
	}

	@Test
	public void keyAndValueLengthsAndTheSizeTheyCount() throws Exception {
		Hashtable data = new Hashtable();
		// At both limits the returned size is key plus value plus 2: 64 + 512 + 2 = 578.
		assertEquals(64 + 512 + 2, CalnenixParameterFactory.hydrateValue(data, chars(64), chars(512)));
		// Writing the same key again returns 3, the length of the new value only.
		assertEquals(3, CalnenixParameterFactory.hydrateValue(data, chars(64), "new"));
		rejected(data, chars(65), "v");
		rejected(data, "key", chars(513));
		// The rejected pairs were not stored, and the second write replaced the first, so one
		// entry remains.
		assertEquals(1, data.size());
		// Recounted from the table's content: 64 + 3 + 2 = 69.
		assertEquals(64 + 3 + 2, CalnenixParameterFactory.getParamsLength(data));
	}

	@Test
	public void aNullDeviceValueIsLeftOut() throws Exception {
		Hashtable data = new Hashtable();
		// The value comes from a supplier that returns null, so no entry is added.
		CalnenixParameterFactory.hydrateValue(data, CalnenixParameters.WT_CT, () -> null);
		assertTrue(data.isEmpty());
	}

	@Test
	public void eventOver4096IsRefusedUnderItIsQueued() throws Exception {
		TestEnv.loadConfig();
		CalnenixDataCollector dc = CalnenixDataCollector.getInstance();
		// While paused nothing is sent, so an accepted event stays in the store where it can be
		// counted.
		dc.pauseEventQueueProcessing(true);
		Hashtable big = new Hashtable();
		// 8 x 500 = 4000 characters of values before keys and the event's own parameters are
		// added, which is enough to pass 4096.
		for (int i = 0; i < 8; i++)
			big.put("key" + i, chars(500));
		try {
			dc.onCustomEvent("/custom/big", "Big", big);
			fail("8 x 500 characters plus the event's own parameters passed 4096");
		} catch (IllegalCalnenixParameterValueException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("maximum=4096"));
		}
		// Removing one value takes 500 characters away and brings the event under the limit.
		big.remove("key0");
		dc.onCustomEvent("/custom/fits", "Fits", big);
		TestEnv.await("event queued", () -> dc.getDataStore().eventsSize() == 1);
		assertEquals("/custom/fits", dc.getDataStore().dequeueEvent().getData().get("dcsuri"));
	}
}
