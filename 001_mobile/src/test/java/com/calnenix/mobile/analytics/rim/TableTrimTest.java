/*
 * Fills the event store past its configured maximum of 3 while sending is paused. It checks when
 * the trim happens and which events remain.
 */
package com.calnenix.mobile.analytics.rim;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

/** The event table is trimmed back to its maximum, dropping the oldest, once 5 over it. */
public class TableTrimTest {

	/**
	 * A minimal stored event: the dcsuri plus the bookkeeping fields, all zero.
	 */
	static Hashtable event(String uri) {
		Hashtable e = new Hashtable();
		e.put("dcsuri", uri);
		e.put("_wt_utc_", Long.valueOf(0));
		e.put("_wt_rtyCnt_", Integer.valueOf(0));
		e.put("_wt_rTime_", Long.valueOf(0));
		e.put("_wt_rCode_", Integer.valueOf(0));
		return e;
	}

	@Test
	public void tableTrimmedToMaximumKeepingTheNewest() throws Exception {
		TestEnv.loadConfig("wt_dc_event_table_size_maximum", "3");
		CalnenixDataCollector dc = CalnenixDataCollector.getInstance();
		dc.pauseEventQueueProcessing(true);
		CalnenixRIMDataStore store = dc.getDataStore();
		for (int i = 0; i < 8; i++)
			store.enqueueEvent(event("/e" + i));
		// 8 = 3 + 5 is still allowed without trimming.
		assertEquals(8, store.eventsSize());
		store.enqueueEvent(event("/e8"));
		// The ninth enqueue, 6 over the maximum, trims back to 3: /e6, /e7 and /e8.
		assertEquals(3, store.eventsSize());
		store.enqueueEvent(event("/e9"));
		// After the trim the table grows again until it is next 6 over.
		assertEquals(4, store.eventsSize());
		// Dequeue returns the oldest first: /e6 through /e9.
		for (int i = 6; i < 10; i++)
			assertEquals("/e" + i, store.dequeueEvent().getData().get("dcsuri"));
	}
}
