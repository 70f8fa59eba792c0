/*
 * Queues events while sending is paused and reads back what was committed to the persistent store:
 * the event vector and the state variable table. It then checks that terminate is written
 * immediately, and that Initialize(true) empties the queue but keeps the visitor id.
 */
package com.calnenix.mobile.analytics.rim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Hashtable;
import java.util.Vector;

import net.rim.device.api.system.ApplicationDescriptor;
import net.rim.device.api.system.PersistentStore;
import net.rim.device.api.util.StringUtilities;

import org.junit.Test;

/** Queued events and state variables are written to the persistent store. */
public class PersistentQueueTest {

	/**
	 * Rebuilds the store key from dcsid, application name, v2 and the store name, hashed to a
	 * long, and returns what was committed under it.
	 */
	static Object committed(String store) {
		String app = ApplicationDescriptor.currentApplicationDescriptor().getName();
		return PersistentStore.committed.get(StringUtilities.stringHashToLong(TestEnv.DCSID + app + "v2" + store));
	}

	static Vector events() {
		return (Vector) committed("com.calnenix.mobile.analytics.rim.events");
	}

	@Test
	public void eventsAndStateArePersistedTerminateAtOnceInitializeTrueTruncates() throws Exception {
		TestEnv.loadConfig();
		final CalnenixDataCollector dc = CalnenixDataCollector.getInstance();
		dc.pauseEventQueueProcessing(true);
		dc.onApplicationStart(null, null);
		dc.onCustomEvent("/custom/kept", "Kept", null);
		// Two events: the start and then the custom one.
		TestEnv.await("events persisted", () -> events() != null && events().size() == 2);
		assertEquals("/custom/kept", ((Hashtable) events().elementAt(1)).get("dcsuri"));
		TestEnv.await("state persisted", () -> {
			Hashtable vars = (Hashtable) committed("com.calnenix.mobile.analytics.rim.stateVars");
			return vars != null && vars.get("lastEventTime") != null && vars.get("visitorId") != null;
		});

		// No wait here: the terminate event is already in the committed vector when the call
		// returns.
		dc.onApplicationTerminate(null, null);
		Vector now = events();
		// Three events: start, custom and terminate, in that order.
		assertEquals(3, now.size());
		assertEquals("/application/terminate", ((Hashtable) now.elementAt(2)).get("dcsuri"));

		// Passing true truncates the stored events.
		dc.Initialize(true);
		TestEnv.await("store truncated", () -> dc.getDataStore().eventsSize() == 0);
		TestEnv.await("empty queue persisted", () -> events().isEmpty());
		// State variables survive the truncation.
		assertNotNull(dc.getDataStore().retrieveStateVariable("visitorId"));
	}
}
