package com.calnenix.mobile.analytics;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calnenix.mobile.analytics.db.WT_STORE_CONSTANTS;

import java.util.HashMap;
import java.util.Map;

/**
 * SQLite DB helper for the older data store, used to migrate its state
 * variables and then delete the database.
 */
final public class CalnenixDataStore extends SQLiteOpenHelper implements WT_STORE_CONSTANTS {
	
	private ICalnenixLogger _myLogger;
	
	/**
	 * The context is read when the object is constructed, so CalnenixDataCollector's context must
	 * already be set.
	 */
	private Context _context = (Context)CalnenixDataCollector.getContext();
	private SQLiteDatabase _db;
	
	protected static final String DATABASE_NAME = "calnenix_analytics.db";
	
	/**
	 * onUpgrade does nothing, so a version change leaves the existing schema as it is.
	 */
	protected static final int DATABASE_VERSION = 3;
	
	/**
	 * Constructor: takes a logger
	 * 
	 * @param logger ICalnenixLogger, which will take all the logging from SQLLite DB
	 */
	public CalnenixDataStore(ICalnenixLogger logger) {
		
		super((Context)CalnenixDataCollector.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
		_myLogger = logger;
		
	}
	
	/** 
	 * Called when the database is created; keeps a reference to it.
	 * 
	 * @param db the storage abstraction for the database
	 */ 
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// SQLiteOpenHelper calls onCreate only when the database file is new. Otherwise _db stays
		// null and the table check opens the database itself.
		_db = db;
		
	}
	
	/** 
	 * Called when the database version changes.
	 * The body is not implemented.
	 * 
	 * @param db the storage abstraction for the database
	 * @param oldVersion the previous database version of the database
	 * @param newVersion the new version for the database
	 */ 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// nothing right now

	}
	
	/** 
	 * Reads the state variables stored on tbl_calnenix_state_vars, if the table exists.
	 * 
	 * @return map of state vars whose key is STATE_VAR_NAME and the value is STATE_VAR_VALUE.
	 */ 
	synchronized protected Map<String, String> getStateVariables() {
		
		Map<String, String> vars = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		
		if (doesTableExists("tbl_calnenix_state_vars")) {
			try {
				db = this.getReadableDatabase();
				
				// Distinct rows, limited to 5.
				c = db.query(true, "tbl_calnenix_state_vars", new String[] { "STATE_VAR_NAME", "STATE_VAR_VALUE" }, null, null, null, null, null, "5");
				
				
				if (c != null) {
					vars = new HashMap<String, String>();
					while (c.moveToNext()) {
						vars.put(c.getString(0), c.getString(1));
					}
				}
				
			} catch (Exception ex) {
				_myLogger.d("Exception while reading state variables from SQLLite.");
			} finally {
				if (c != null) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		
		// Null when the table does not exist or no cursor was obtained.
		return vars;
	}
	
	/** 
	 * Deletes the SQLite DB.
	 */
	synchronized protected void deleteDB() {
		// Removes calnenix_analytics.db from the app's private database storage.
		_context.deleteDatabase(DATABASE_NAME);
	}
	
	/**
	 * Check either if the table exist or not in the view point of the current instance.
	 * 
	 * @param tableName the name of the table to test
	 * @return if the table exist or not.
	 */
	protected boolean doesTableExists(String tableName) {
		
		// Uses the database kept from onCreate, if there is one.
		return doesTableExists(tableName, this._db);
	}
	
	/**
	 * Check either if the table exist or not in the view point of the db.
	 * 
	 * @param tableName the name of the table to test
	 * @param db the SQLite DB to test if the table exists on the DB 
	 * @return if the table exist or not.
	 */
	protected boolean doesTableExists(String tableName, SQLiteDatabase db) {
		boolean bExists = false;
		Cursor c = null;

		_myLogger.d("CalnenixAndroidDataStore.doesTableExists(table:"+tableName+")");

		try {
			if (db == null) {
				db = this.getReadableDatabase();
			}
			c = db.query("sqlite_master", new String[]{"name"}, "type='table' AND name=?", new String[]{tableName}, null, null, null);
			if (c != null) {
				bExists = c.getCount() > 0;
			} else {
				bExists = false;
			}
		} catch (Exception ex) {
			_myLogger.d("Exception getting table count for table " + tableName, ex);
		} finally {
			if (c != null) {
				c.close();
			}
			// The database is closed afterwards, whether it was passed in or opened here.
			if (db != null) {
				db.close();
			}
		}
		
		return bExists;
	}
}
