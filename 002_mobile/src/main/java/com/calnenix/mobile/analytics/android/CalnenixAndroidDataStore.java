/*
 * Abstract SQLite base for the analytics store, holding a queue table of events and a name/value
 * table of state variables. Subclasses supply createDB, upgradeDB and deleteDB and must assign
 * _myLogger. SQLiteOpenHelper calls onCreate or onUpgrade, which store the database they are given
 * in _db before handing off to the subclass hook. Events enter through insertEventData and leave
 * through retrieveEventData, which reads the oldest rows and then deletes them. trimEventTable
 * bounds the table by timestamp. Failures are mostly caught and logged, and callers see false, 0,
 * -1 or null instead of an exception.
 */
package com.calnenix.mobile.analytics.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calnenix.mobile.analytics.ICalnenixLogger;
import com.calnenix.mobile.analytics.CalnenixDataCollector;
import com.calnenix.mobile.analytics.CalnenixDataPacket;
import com.calnenix.mobile.analytics.db.WT_STORE_CONSTANTS;

import java.util.List;
import java.util.Vector;

/**
 * CalnenixAndroidDataStore.  Extends SQLiteOpenHelper, which is an Android helper class
 * for managing database creation and version management.  Add table initialization code to createDB
 * and sql update queries to upgradeDB
 */
public abstract class CalnenixAndroidDataStore extends SQLiteOpenHelper implements WT_STORE_CONSTANTS 
{
    //Global database constants, shared by all data stores
    protected static final String DATABASE_NAME = "calnenix_analytics.db";
    protected static final int DATABASE_VERSION = 2;
    protected static int QA_DATABASE_VERSION_OVERRIDE = 0 ;
    
    //overrides the database version for QA testing
    public static void set_QA_DATABASE_VERSION_OVERRIDE(int db_version) {
        // This is a static field, so the value applies to every store in the process.
        QA_DATABASE_VERSION_OVERRIDE = db_version;
    }

    //sql to initialize and cleanup the database    
    abstract protected void deleteDB();
    abstract protected void createDB();
    
    /**
     * Context, name, factory, version.
     * 
     * @param context android context
     * @param name android name
     * @param factory android SQL cursor factory
     * @param version Version of this database 
     */
    public CalnenixAndroidDataStore(Object context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The context argument is cast to Context, so passing any other object throws
        // ClassCastException here.
        super((Context) context, name, factory, version
        );    
    }

    /**
     * Set only in onCreate and onUpgrade. Until one of them has run on this instance, executeSQL
     * uses the helper's writable database and doesTableExists(String) opens a readable database.
     */
    private SQLiteDatabase _db;
    /**
     * Nothing in this class assigns the logger. A subclass must set it before onCreate, onUpgrade
     * or any method that logs, or those calls throw NullPointerException.
     */
    protected ICalnenixLogger _myLogger;
    protected int MaxEventTableSize = 10000;

    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        _myLogger.d("DataStore onCreate ...");

        // _db is assigned before createDB, so executeSQL and doesTableExists inside createDB use
        // the database being created. Calling getWritableDatabase from inside onCreate would make
        // the helper open the database recursively. _db keeps this reference after onCreate
        // returns.
        _db = db;
        createDB();

    }

   
    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldNum, int newNum) {
            
        _myLogger.d("Upgrading database, from version(" + oldNum + ") to version(" + newNum + ")");
        // Same reason as in onCreate: upgradeDB's SQL must run on the database that is currently
        // being upgraded.
        _db = db; 
        
        upgradeDB(oldNum, newNum);        
    }
    
    /**
     * @param oldNum old version
     * @param newNum new version 
     */
    abstract protected void upgradeDB(int oldNum, int newNum);
    
    /**
     * Executes SQL    
     * @param sql sql to be run.
     * @return returns success on execution of sql
     */
    protected boolean executeSQL(String sql) {        
        if (CalnenixDataCollector.isDebugOn()) {
            _myLogger.d("CalnenixAndroidDataStore.executeSQL(sql:"+sql+")");              
        }
        try {
            // Uses the database captured in onCreate or onUpgrade when there is one; otherwise it
            // asks the helper to open a writable database.
            SQLiteDatabase db = (_db != null) ? _db : getWritableDatabase();
            db.execSQL(sql);
        }
        catch (Exception e) {
            _myLogger.e("Exception throw executing some sql.",e);
            // Any failure, including a failure to open the database, is logged and reported as
            // false instead of thrown.
            return false;            
        }
        return true;
    }
    
    /**
     * returns # of rows in a table
     * @param tbl_name table to count # of rows
     * @return 0 on failure, otherwise the # of rows in the specified table
     */
    protected int getTableCount(String tbl_name)
    {
        Cursor cursor = null;        

        SQLiteDatabase readDB = getReadableDatabase();
        
        try
        {
            // Counts rows by selecting every _id and reading the cursor's count. A missing table
            // or a missing _id column throws, is caught and returns 0, so 0 can mean either empty
            // or failed.
            cursor = readDB.query(tbl_name, new String[] { "_id" }, null, null, null, null, null);
            if (cursor != null)
            {
                return cursor.getCount();
            }
            return 0;
        }
        catch (Exception e)
        {
            _myLogger.d("Exception getting table count for table " + tbl_name, e);
            return 0;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }       
    }
     
    protected boolean doesTableExists(String tablename) {
        // Passes _db even when it is null; the two-argument overload then falls back to a readable
        // database.
        return doesTableExists(tablename,_db);
    }

    protected boolean doesTableExists(String tablename, SQLiteDatabase db) {
        _myLogger.d("CalnenixAndroidDataStore.doesTableExists(table:"+tablename+")");
        
        if (db==null) {
            db = getReadableDatabase();
        }
        Cursor cursor = null;        
        
        try
        {
            // Looks the name up in sqlite_master with a bound parameter, so the name must match
            // exactly and only tables, not views or indexes, are found.
            cursor = db.query("sqlite_master", new String[] { "name" }, "type='table' AND name=?", new String[] { tablename }, null, null, null);
            if (cursor != null)
            {
                return cursor.getCount() > 0 ;
            }
            return false;
        }
        catch (Exception e)
        {
            _myLogger.d("Exception getting table count for table " + tablename, e);
            return false;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }        
    }
    
    protected boolean insertEventData(String qry_string, String table_name)
    {       
        // Inserts with retry count 0, the current time and response code 0, because both null
        // arguments are defaulted in the full overload.
        return this.insertEventData(qry_string, 0, table_name, null, null) ;
    }    
    
    protected boolean insertEventData(String qry_string, String table_name, Long eventUtc, Integer responseCode)
    { 
        return this.insertEventData(qry_string, 0, table_name, eventUtc, responseCode) ;
    }
    
    /**
     * Synchronized on the store itself because notifyAll below requires holding this object's
     * monitor. Writes the fixed columns event_utc, querystring_payload, retry_count and
     * response_code, so table_name must name a table with those columns.
     */
    protected synchronized boolean insertEventData(String qry_string, int retryCount, String table_name, Long eventUtc, Integer responseCode)
    {        
        if (CalnenixDataCollector.isDebugOn()) {
            _myLogger.d("CalnenixAndroidDataStore.insertEventData(data:"+qry_string+",retryCount:"+ retryCount + ",table:"+table_name+")");
        }
        
        SQLiteDatabase writeDB = getWritableDatabase();
        
        // A null or zero timestamp is replaced by the current time in milliseconds, so an event
        // passed with eventUtc 0 is stored as the moment of insertion.
        if (eventUtc == null || eventUtc.longValue() == 0)
            eventUtc = new Long(System.currentTimeMillis());
        
        if (responseCode == null)
            responseCode = new Integer(0);
        
        ContentValues values = new ContentValues();
        values.put("event_utc", eventUtc.longValue());
        
        values.put("querystring_payload", qry_string);
        values.put("retry_count", retryCount);
        values.put("response_code", responseCode.intValue());
        try
        {
            // insertOrThrow raises on failure, unlike insert, so a failed insert lands in the
            // catch and returns false without waking waiting threads.
            writeDB.insertOrThrow(table_name, null, values);
            // Wakes threads waiting on this store; the method holds its monitor for this.
            this.notifyAll();
            return true;
        }
        catch (Exception e)
        {            
            CalnenixDataCollector.getLog().d("Exception inserting Event data.",e);
            return false;
        }        
    }    
    
    protected boolean deleteEventData(long eventId, String table_name)
    {
        if (CalnenixDataCollector.isDebugOn()) {
            _myLogger.d("CalnenixAndroidDataStore.deleteEventData(id:"+eventId+",table:"+table_name+")");
        }

        SQLiteDatabase writableDB = getWritableDatabase();
        try
        {
            // Returns true even when no row has that id, because the affected-row count from
            // delete is not checked.
            writableDB.delete(table_name, "_id=" + eventId, null);
            return true;
        }
        catch (Exception e)
        {
            _myLogger.d("Exception deleting Event data.", e);
            return false;
        }
    }
    
    protected List<CalnenixDataPacket> retrieveEventData(int numberOfPackets)
    {
      if (CalnenixDataCollector.isDebugOn()) {
          CalnenixDataCollector.getLog().d("CalnenixAndroidDataStore.retrieveEventData(next:" + numberOfPackets + ")");
      }
      List<CalnenixDataPacket> events = new Vector<CalnenixDataPacket>();
      Cursor cursor;

      SQLiteDatabase readDB = getReadableDatabase();
      // The query runs outside the try, so an exception here reaches the caller. It returns
      // distinct rows of the events table, oldest event_utc first, limited to numberOfPackets. The
      // getLong/getString indexes below assume MAIN_QUEUE_TABLE_FROM lists id, event_utc, payload
      // and retry count in that order.
      cursor = readDB.query(true,"tbl_calnenix_events",MAIN_QUEUE_TABLE_FROM, null, null, null, null, "event_utc ASC ",String.valueOf(numberOfPackets));

      try
      {
        if (cursor != null)
        {
          while(cursor.moveToNext())
          {
                long id = cursor.getLong(0);                      
                long event_utc = cursor.getLong(1);
                String qs = cursor.getString(2);
                int retry_count = cursor.getInt(3);
                CalnenixDataPacket newEvent = new CalnenixDataPacket(id, event_utc, qs,retry_count);
                events.add(newEvent);
          } //while next packet
          
        // Delete after reading so a failed read doesn't lose the events.
        for (CalnenixDataPacket wd:events) {
            // Each row is deleted on its own. If a delete fails, that event is still returned now
            // and stays in the table, so a later call returns it again.
            deleteEventData(wd.getID(), "tbl_calnenix_events");
        }
       } // if cursor is OK 
      }
      catch (Exception e)
      {
          _myLogger.e("Exception occurred retrieving event data.",e);
          // If reading fails partway, the packets read so far are returned and none of them are
          // deleted, since deletion only starts after the loop finishes.
          return events;
      }
      finally
      {
        if (cursor != null)
        {
          cursor.close();
        }
      } 
      return events;
    } 
    
    protected void truncateTable(String a_tableName) {       
        if (CalnenixDataCollector.isDebugOn()) {
            _myLogger.d("CalnenixAndroidDataStore.truncateTable (table:"+a_tableName+")");
        }
        try {
            // With no WHERE clause, every row is removed. executeSQL already catches SQL errors,
            // so this catch only sees failures outside it.
            StringBuilder sql = new StringBuilder("DELETE FROM ");
            sql.append(a_tableName);
            executeSQL(sql.toString());
        } catch (Exception e) {
            _myLogger.e("Exception occurred while truncating table :" + a_tableName, e);
        }
    }
    
    protected void trimEventTable(String eventTableName, int numberOfRowsToKeep ) {
        if (CalnenixDataCollector.isDebugOn()) {
            _myLogger.d("CalnenixAndroidDataStore.trimEventTable (table:"+eventTableName+",trimSize:"+numberOfRowsToKeep+")");
        }
            
        Cursor cursor;

      SQLiteDatabase readDB = getReadableDatabase();
      // Newest rows first, at most numberOfRowsToKeep of them. After the loop, min_timestamp
      // holds the event_utc of the oldest of those rows. For example, with a limit of 3 and times
      // 50, 40, 30, 20, 10, it ends at 30.
      cursor = readDB.query(true,eventTableName,null, null, null, null, null, "event_utc DESC ",String.valueOf(numberOfRowsToKeep));
      
      try {
        if (cursor != null)
        {
            // lastRowId stays 0 when the cursor returns no rows, which skips the delete. Columns 0
            // and 1 are read as _id and event_utc because the query selects all columns in table
            // order.
            long lastRowId = 0;
            long min_timestamp = System.currentTimeMillis();
            while(cursor.moveToNext())
            {
                  lastRowId = cursor.getLong(0);
                  min_timestamp = cursor.getLong(1);
            }
            
            if (lastRowId != 0) {
                StringBuilder sql = new StringBuilder("DELETE"); 
                // The comparison is strict, so rows that tie with the boundary timestamp survive.
                // For example, keeping 3 of times 50, 40, 30, 30, 10 gives a boundary of 30 and
                // deletes only 10, which leaves 4 rows.
                sql.append(" FROM ").append(eventTableName).append(" WHERE ").append("event_utc").append(" < ").append(min_timestamp);
                executeSQL(sql.toString());
            }
        } 
      }
      catch (Exception e) {
          _myLogger.e("Exception occurred trimming event table:"+eventTableName,e);
      }
      finally
      {
        if (cursor != null)
        {
          cursor.close();
        }
      }         
    } 
    
    /**
     * Upserts by name: a lookup id of -1 means no row exists, so a new row is inserted; otherwise
     * every row with that name is updated. Errors are logged and not reported to the caller.
     */
    protected void insertOrUpdateStateVariable(String stateVarName, String stateVarValue) {
        try {
            
            SQLiteDatabase db = getReadableDatabase();            
            long stateVarId = getStateVariableId(stateVarName);          
            ContentValues values = new ContentValues();
            values.put("state_var_name", stateVarName);
            values.put("state_var_value", stateVarValue);
            
            //insert
            if (stateVarId == -1) {                
                db.insert("tbl_calnenix_state_vars", null, values);                
            }
            else {
                //update
                db.update("tbl_calnenix_state_vars", values, "state_var_name= ? ", new String[] { stateVarName });
            }
        } catch (Exception e) {
            _myLogger.e("Exception occurred while inserting/updating state variable :"+ stateVarName,e);
        }       
    }

    protected void deleteStateVariable(String stateVarName) {    
        SQLiteDatabase database = getWritableDatabase();
        try {
            // Deleting a name that is not present removes nothing and raises no error.
            database.delete("tbl_calnenix_state_vars", "state_var_name = ? ", new String[] { stateVarName });              
        } catch (Exception e) {
            _myLogger.e("Exception occurred while deleting state variable :"+ stateVarName,e);
        }
    }
             
    
    protected String getStateVariableValue(String stateVarName) {
        Cursor cursor = null;
        String stateVarValue = null;
        
        SQLiteDatabase db = getReadableDatabase();
        try
        {
            // The value is read from column 2 of STATE_VAR_TABLE_FROM. If several rows share the
            // name, the last row read wins. A missing name returns null.
            cursor = db.query("tbl_calnenix_state_vars", STATE_VAR_TABLE_FROM, "state_var_name=? ", new String[] { stateVarName }, null, null, null);            
            if (cursor != null)
            {
                while(cursor.moveToNext())
                {
                   cursor.getLong(0);                      
                   stateVarValue = cursor.getString(2);
                }
            }
        }
        catch (Exception e)
        {
            _myLogger.d("Exception getting value for state variable :" + stateVarName, e);
            return stateVarValue;  //return null
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }        
        return stateVarValue;     
    }
    
    private long getStateVariableId(String stateVarName) {
        // -1 marks "not found", which insertOrUpdateStateVariable relies on. If several rows
        // match, the id of the last row read is returned.
        long stateVarId = -1;
        Cursor cursor = null;  
        SQLiteDatabase db = getReadableDatabase();  
        
        try
        {            
            cursor = db.query("tbl_calnenix_state_vars", STATE_VAR_TABLE_FROM, "state_var_name=? ", new String[] { stateVarName }, null, null, null);            
            
            if (cursor != null)
            {
                while(cursor.moveToNext())
                {
                   stateVarId = cursor.getLong(0);                
                }
            }
        }
        catch (Exception e)
        {
            _myLogger.d("Exception occurred getting the id for state variable:" + stateVarName, e);
            return stateVarId;  //return -1
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }        
        return stateVarId;   
    }
    
    /**
     * @return String representation of the EVENT table's size
     */
    
    public String dumpTableSizes() {
        // Goes through getTableCount, so a missing table or a read failure shows as EVENTTABLE:0.
        int cnt = getTableCount("tbl_calnenix_events");
        return "EVENTTABLE:"+cnt;
    }
    
    /**
     * Returns up to 50 rows of the EVENT table, oldest first.
     * @return String representation of the EVENT table's rows  
     */
    public String dumpEventData() {
        SQLiteDatabase readDB = getReadableDatabase();
        StringBuilder dbEventData = new StringBuilder("EVENT DATA:\n");
        Cursor cursor = null;      
        
        // Same ordering and columns as retrieveEventData, but limited to 50 rows and without
        // deleting anything. This query is also outside the try, so an exception here reaches the
        // caller.
        cursor = readDB.query(true,"tbl_calnenix_events",MAIN_QUEUE_TABLE_FROM, null, null, null, null, "event_utc ASC ","50");
        
        try
        {
            if (cursor != null)
            {
                while(cursor.moveToNext())
                {
                    long id = cursor.getLong(0);                      
                    long event_utc = cursor.getLong(1);
                    String qs = cursor.getString(2);                   
                    dbEventData.append(id+":");
                    dbEventData.append(event_utc+":");
                    dbEventData.append(qs+"\n");
                }
            }
        }
        catch (Exception e)
        {
            _myLogger.d("Exception occurred when Dumping event data", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }      
            
        return(dbEventData.toString());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Always throws, so a store cannot be duplicated through clone.
        throw new CloneNotSupportedException("Clone the AndroidDataStore, You can not, hmm");
    }

    

}
