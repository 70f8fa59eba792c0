/*
 * Checks that state variables written to an older SQLite store end up in the file-based store once
 * the collector is configured, and that the old database file is removed. OldStoreApp's prepare
 * step starts a fresh server replacement and builds the old table with two rows. The test then
 * waits for the start event and reads the values back through a new file-based store.
 */
package com.calnenix.mobile.analytics;

import static com.calnenix.mobile.analytics.CalnenixAppSupport.awaitEvent;
import static com.calnenix.mobile.analytics.CalnenixAppSupport.freshServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * State variables of an older SQLite store move into the file store on ConfigureDC, and the
 * old database is deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CalnenixMigrationTest.OldStoreApp.class)
public class CalnenixMigrationTest {

	/**
	 * A 32-character hex visitor id. It must match the inserted row, because the test expects it
	 * both in the start event's WT.co_f parameter and in the file store.
	 */
	static final String OLD_VISITOR = "0123456789abcdef0123456789abcdef";

	public static class OldStoreApp extends CalnenixAppSupport.PrepApp {
		protected void prepare(Context app) throws Exception {
			freshServer(null);
			SQLiteDatabase db = app.openOrCreateDatabase("calnenix_analytics.db", Context.MODE_PRIVATE, null);
			// The old schema holds one row per state variable, with the name and the value both
			// stored as text.
			db.execSQL("CREATE TABLE tbl_calnenix_state_vars (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "state_var_name TEXT, state_var_value TEXT)");
			String sql = "INSERT INTO tbl_calnenix_state_vars (state_var_name, state_var_value) VALUES (?, ?)";
			db.execSQL(sql, new Object[] { "visitorId", OLD_VISITOR });
			db.execSQL(sql, new Object[] { "firstExecutionTime", "1500000000000" });
			db.close();
		}
	}

	@AfterClass
	public static void cleanUp() {
		CalnenixAppSupport.cleanUp();
	}

	@Test
	public void stateVariablesMoveToTheFileStoreAndTheOldDatabaseGoes() throws Exception {
		// Finding the old visitor id in the start event's WT.co_f shows that the event used the
		// migrated value rather than a new one.
		Map<String, String> start = awaitEvent("/application/start", "OldStoreApp");
		assertNotNull(start);
		assertEquals(OLD_VISITOR, start.get("WT.co_f"));

		// A separate file-based store instance reads back what was persisted, independent of the
		// collector's own store object.
		ICalnenixDataStore store = new CalnenixDataStoreFileBased(CalnenixDataCollector.getLog());
		assertEquals(OLD_VISITOR, store.retrieveStateVariable("visitorId"));
		assertEquals("1500000000000", store.retrieveStateVariable("firstExecutionTime"));
		// After migration the old database file must no longer exist on disk.
		assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("calnenix_analytics.db").exists());
	}
}
