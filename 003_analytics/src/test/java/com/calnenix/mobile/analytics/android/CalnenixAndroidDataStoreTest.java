/*
 * Exercises the SQLite-backed CalnenixAndroidDataStore through Store, a subclass that supplies
 * createDB, deleteDB and upgradeDB. Each test instance opens store_test.db on the Robolectric
 * application, and deleteStore removes the file afterwards, so rows never carry from one test to
 * the next. The tests cover the event table (insert forms, delete by id, retrieval that removes
 * rows, trim and truncate) and the state-variable table (insert, update and delete by name).
 */
package com.calnenix.mobile.analytics.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import static com.calnenix.mobile.analytics.db.WT_STORE_CONSTANTS.EVENT_TABLE_NAME;
import static com.calnenix.mobile.analytics.db.WT_STORE_CONSTANTS.STATE_VAR_TABLE_NAME;

import com.calnenix.mobile.analytics.CalnenixDataPacket;
import com.calnenix.mobile.analytics.utils.CalnenixLogTag;
import com.calnenix.mobile.analytics.utils.CalnenixLogger;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The SQLite store base, on a subclass that creates the two tables as a caller would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalnenixAndroidDataStoreTest {

	/**
	 * The base class leaves table creation to its subclass, so createDB issues the two CREATE
	 * TABLE statements directly through executeSQL.
	 */
	static class Store extends CalnenixAndroidDataStore {
		private final Context context;

		Store(Context context) {
			// Version 1 with no cursor factory; because the version never changes, upgradeDB is
			// never reached in these tests.
			super(context, "store_test.db", null, 1);
			this.context = context;
			// The base class logs through _myLogger, so it is set here before any store call.
			_myLogger = new CalnenixLogger(new CalnenixLogTag("StoreTest"));
		}

		protected void createDB() {
			executeSQL("CREATE TABLE tbl_calnenix_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_utc INTEGER, "
					+ "querystring_payload TEXT, retry_count INTEGER, response_code INTEGER)");
			executeSQL("CREATE TABLE tbl_calnenix_state_vars (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "state_var_name TEXT, state_var_value TEXT)");
		}

		protected void deleteDB() {
			// The helper is closed first, so the open handle is released before the file is
			// deleted.
			close();
			context.deleteDatabase("store_test.db");
		}

		protected void upgradeDB(int oldNum, int newNum) {
		}
	}

	/**
	 * JUnit makes a new test instance per test, so each test gets its own Store.
	 */
	private final Store store = new Store(RuntimeEnvironment.getApplication());

	@After
	public void deleteStore() {
		store.deleteDB();
	}

	private String payloads(List<CalnenixDataPacket> packets) {
		StringBuilder s = new StringBuilder();
		for (CalnenixDataPacket p : packets) {
			s.append(p.getEventDataString()).append('/').append(p.getRetryCount()).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void eventsComeBackOldestFirstAndAreDeletedAfterReading() {
		// The five-argument form takes payload, retry count, table, event time and response code.
		// p=a's retry count of 2 comes back from retrieval below.
		assertTrue(store.insertEventData("p=c", 0, EVENT_TABLE_NAME, 300L, null));
		assertTrue(store.insertEventData("p=a", 2, EVENT_TABLE_NAME, 100L, 500));
		assertTrue(store.insertEventData("p=b", EVENT_TABLE_NAME, 200L, null));
		// This row gets _id 4. Its time is not set by the test, so the dump check below takes only
		// the first 32 characters: 12 for the header plus 10 for each of the next two lines.
		assertTrue(store.insertEventData("p=d", EVENT_TABLE_NAME));
		assertEquals("EVENTTABLE:4", store.dumpTableSizes());

		// Removes p=c, row 1, so the dump starts at row 2.
		assertTrue(store.deleteEventData(1, EVENT_TABLE_NAME));
		assertEquals("EVENT DATA:\n2:100:p=a\n3:200:p=b\n", store.dumpEventData().substring(0, 32));
		// Retrieval returns rows and deletes them: two of the three go, and one is left.
		assertEquals("p=a/2 p=b/0", payloads(store.retrieveEventData(2)));
		assertEquals(1, store.getTableCount(EVENT_TABLE_NAME));
		// Asking for five when one remains returns just that one; getID gives its _id.
		List<CalnenixDataPacket> last = store.retrieveEventData(5);
		assertEquals("p=d/0", payloads(last));
		assertEquals(4, last.get(0).getID());
		assertEquals(0, store.getTableCount(EVENT_TABLE_NAME));
	}

	@Test
	public void trimKeepsTheNewestRowsAndTruncateEmptiesOnAReopenedDatabase() {
		// Times 10 to 50 get _ids 1 to 5.
		for (long utc = 10; utc <= 50; utc += 10) {
			assertTrue(store.insertEventData("t=" + utc, EVENT_TABLE_NAME, utc, null));
		}
		store.close();
		// as on a later launch: the database exists, so neither onCreate nor onUpgrade runs
		Store reopened = new Store(RuntimeEnvironment.getApplication());
		// Trimming to 3 keeps times 30, 40 and 50, rows 3 to 5, as the dump shows.
		reopened.trimEventTable(EVENT_TABLE_NAME, 3);
		assertEquals("EVENT DATA:\n3:30:t=30\n4:40:t=40\n5:50:t=50\n", reopened.dumpEventData());
		reopened.truncateTable(EVENT_TABLE_NAME);
		assertEquals("EVENTTABLE:0", reopened.dumpTableSizes());
		reopened.close();
	}

	@Test
	public void stateVariablesAreInsertedUpdatedAndDeleted() {
		store.insertOrUpdateStateVariable("visitorId", "a");
		store.insertOrUpdateStateVariable("lastEventTime", "100");
		// The same name updates its row rather than adding one, so the count stays at 2.
		store.insertOrUpdateStateVariable("visitorId", "b");
		assertEquals("b", store.getStateVariableValue("visitorId"));
		assertEquals("100", store.getStateVariableValue("lastEventTime"));
		assertEquals(2, store.getTableCount(STATE_VAR_TABLE_NAME));

		store.deleteStateVariable("visitorId");
		// A deleted variable reads back as null.
		assertNull(store.getStateVariableValue("visitorId"));
		assertEquals(1, store.getTableCount(STATE_VAR_TABLE_NAME));
	}
}
