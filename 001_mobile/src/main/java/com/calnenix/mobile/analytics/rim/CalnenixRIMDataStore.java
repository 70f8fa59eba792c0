package com.calnenix.mobile.analytics.rim;

import com.calnenix.mobile.analytics.rim.objPools.CalnenixDataPacket;
import com.calnenix.mobile.analytics.rim.objPools.CalnenixDataPacketFactory;
import com.calnenix.mobile.analytics.rim.util.CalnenixPersistentStoreObjWrapper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.rim.device.api.system.ApplicationDescriptor;
import net.rim.device.api.system.PersistentStore;
import net.rim.device.api.util.StringUtilities;

/**
 * An object queue that I/O serializes itself regularly. This class is used
 * to stash user events that are to be dispatched to a remote server. It 
 * also stores LUID values (like the visitor id, session information etc).
 * 
 */
public class CalnenixRIMDataStore {		
	
	//Do not change these names!!
	/** Unique Visitor identifier */
	public static final String VISITOR_ID = "visitorId";	
	/** The time of the last fired event */
	public static final String LAST_EVT_TIME = "lastEventTime";	
	/** The current session start time */
	public static final String CURR_SESS_START_TIME = "currentSessionStartTime";

	/**
	 * Guards the event Vector: enqueue, dequeue, trim and persistEvents all synchronize on it, and
	 * enqueue calls notifyAll on it so threads waiting for events wake up.
	 */
	public static volatile Object event_lock = new Object();
	public static volatile Object stateVar_lock = new Object();
	
/**
 * max_event_table_size is how many events are kept before the oldest are thrown out;
 * MAX_TABLE_THRESHOLD is how far the queue may grow past it before it is trimmed.
 */	
	private static final int MAX_TABLE_THRESHOLD = 5;
	/**
	 * Overwritten in the constructor by the collector's configured maximum, so 10000 only applies
	 * before a store is constructed.
	 */
	protected static int max_event_table_size = 10000;
	
	private static final String EVENT_STORE02_VERSION = "v2";
	private static final String VAR_STORE02_VERSION = "v2";
	private static final String EVENT_STORE01_VERSION = "v1";
	private static final String VAR_STORE01_VERSION = "v1";
	
	/**
	 * Key stored among the state variables; its presence means the old v1 stores have already been
	 * removed, so the upgrade runs once per var store.
	 */
	private static final String OBJ_STORE_V2_FLAG = "_V1_to_V2_happened_";
	
	private static final String UNIQUEID_EVENTS="com.calnenix.mobile.analytics.rim.events";
	private static final String UNIQUEID_STATE="com.calnenix.mobile.analytics.rim.stateVars";
	
	/**
	 * Both ids and stores are static, so constructing a second data store rebinds them for every
	 * instance.
	 */
	private static long _uniqueid_E;
	private static long _uniqueid_S;
	private static CalnenixPersistentStoreObjWrapper _eventStore;
	private static CalnenixPersistentStoreObjWrapper _varStore;	
	private static Vector _events;
	private static Hashtable _stateVariables;

	
	
	private CalnenixRIMDataStoreQueueSaver queueSavingThread;
	
	/* The user selectable frequency for when the data store should rewrite itself.  The default is 
	 * offline.
	 */
	public CalnenixPersistFrequency persistFrequency = CalnenixPersistFrequency.OFFLINE;

	/** Determines if the event queue has changed and a write to memory would be appropriate */
	public volatile boolean isQueueDirty=false;
	/** Determines if a state variable has changed and we need to write to memory to persist changes */
	public volatile boolean isKVPDirty=false;

	/**
	 * Sets up the persistent stores, and launches the background thread that saves them.
	 * @param persistData
	 */
	public CalnenixRIMDataStore(boolean persistData){
		//we generate two unique id's here, one for the event queue and one for the state variables
		String dcsid = CalnenixDataCollector.getDcsid();
		ApplicationDescriptor appDescriptor = ApplicationDescriptor.currentApplicationDescriptor();
		String appName = appDescriptor.getName();
		
		StringBuffer sb = new StringBuffer();
		// The store id is a hash of dcsid, app name, version and this constant; changing any of
		// them opens a different, empty store and leaves the old one behind.
		String temp = sb.append(dcsid).append(appName).append(EVENT_STORE02_VERSION).append(UNIQUEID_EVENTS).toString();
		_uniqueid_E  = StringUtilities.stringHashToLong(temp);
		
		sb.setLength(0);
		temp = sb.append(dcsid).append(appName).append(VAR_STORE02_VERSION).append(UNIQUEID_STATE).toString();
		_uniqueid_S  = StringUtilities.stringHashToLong(temp);
		// The event queue is persisted only when persistData is true, while the state variables
		// are always persisted.
		_eventStore = new CalnenixPersistentStoreObjWrapper(_uniqueid_E, persistData);
		_varStore = new CalnenixPersistentStoreObjWrapper(_uniqueid_S, true);
		max_event_table_size = CalnenixDataCollector.getEventTableSizeMaximum();
		
		// One saver thread is started per constructed store, and its loop never exits.
		queueSavingThread = new CalnenixRIMDataStoreQueueSaver(this);
		// start the thread that periodically saves the queue and state variables
		queueSavingThread.start();
	}

	/**
	 * Background thread that writes the event queue and the state variables
	 * to the persistent store whenever they are marked dirty.
	 */
	private static class CalnenixRIMDataStoreQueueSaver extends Thread {
		
		private final CalnenixRIMDataStore dataStore;

		private CalnenixRIMDataStoreQueueSaver(CalnenixRIMDataStore store){
			dataStore = store;
		}
		
		public void run() {
			// Short delay before the first check.
			mySleep(250);			
			while (true) {
				if (dataStore.isQueueDirty || dataStore.isKVPDirty){
					//just in case they were set false when the loop started, go through the conditions anyway
					if (dataStore.isQueueDirty && dataStore.isKVPDirty){
						// Commits hold the platform's persistent store lock, not event_lock, so
						// enqueues are not blocked during the write. The flags are cleared before
						// the write, so a change made during it marks the store dirty again.
						dataStore.isQueueDirty=false;
						dataStore.isKVPDirty = false;
						synchronized(PersistentStore.getSynchObject()){									
							_varStore.setContents(_stateVariables);
							_varStore.commit();
							_eventStore.setContents(_events);
							_eventStore.commit();
						}
					}else if (dataStore.isQueueDirty) {
						dataStore.isQueueDirty=false;
						synchronized (PersistentStore.getSynchObject()) {
							_eventStore.setContents(_events);
							_eventStore.commit();
						}
					}else if(dataStore.isKVPDirty){
						dataStore.isKVPDirty = false;
						synchronized(PersistentStore.getSynchObject()){									
							_varStore.setContents(_stateVariables);
							_varStore.commit();
						}
					}
					// Above 1000 queued events the thread rechecks every 200 ms instead of waiting
					// for the configured persist interval.
					if(_events==null || _events.size()<=1000){
						mySleep(dataStore.persistFrequency.getSleepTime());
					}else{
						mySleep(200);
					}
				}else{
					mySleep(200);
				}
			}
		}
		
		private void mySleep(long millis){
			// A sleep time below 1 skips sleeping, so the loop checks the flags again at once.
			if(millis<1){
				return;
			}
			try{
				Thread.sleep(millis);
			}catch(InterruptedException ie){
				//its ok
			}
		}
	}

	/**
	 * Loads the state variables and removes the v1 stores on first use; callers hold
	 * stateVar_lock.
	 */
	protected void initVarStore() {
		_varStore.initializeStore();
		
		String dcsid = CalnenixDataCollector.getDcsid();
		
		_stateVariables = null;
		boolean commitVarStore = false;
		
		try{
			// Unreadable or wrong-typed contents are treated as an empty table, while an Error is
			// logged and rethrown.
			_stateVariables = (Hashtable)_varStore.getContents();	
		}catch(Exception e){
			CalnenixDataCollector.getLog().d("WTDataStore:stateVariables, usually a classcastexception, when we call getContents for the first time", e);
			_stateVariables = null;
		}catch(Error ee){
			CalnenixDataCollector.getLog().e("WTDataStore:stateVariables, serious problem", ee);								
			throw ee;
		}
		if(_stateVariables==null){
			_stateVariables = new Hashtable();
			commitVarStore = true;
		}
		//v1 to v2 fixup 
		if(_stateVariables.get(OBJ_STORE_V2_FLAG)==null){
			if(CalnenixDataCollector.isDebugOn()) CalnenixDataCollector.getLog().d("WTDataStore: upgrading persistent stores.");
			StringBuffer sb = new StringBuffer();
			// v1 ids were built without the application name, so they are rebuilt here only to
			// delete those stores.
			sb.append(dcsid).append(EVENT_STORE01_VERSION).append(UNIQUEID_EVENTS);
			long v1EventStoreID = StringUtilities.stringHashToLong(sb.toString());
			CalnenixPersistentStoreObjWrapper v01_eventStore = new CalnenixPersistentStoreObjWrapper(v1EventStoreID, true);
			v01_eventStore.initializeStore();
			v01_eventStore.removePersistentStore();
			
			sb.setLength(0);
			sb.append(dcsid).append(VAR_STORE01_VERSION).append(UNIQUEID_STATE);
			long v1VarStoreID = StringUtilities.stringHashToLong(sb.toString());
			CalnenixPersistentStoreObjWrapper v01_VarStore = new CalnenixPersistentStoreObjWrapper(v1VarStoreID, true);
			v01_VarStore.initializeStore();
			v01_VarStore.removePersistentStore();	
			
			_stateVariables.put(OBJ_STORE_V2_FLAG, new Boolean(true));
			commitVarStore = true;
			if(CalnenixDataCollector.isDebugOn()) CalnenixDataCollector.getLog().d("WTDataStore: finished the upgrade of the persistent stores.");
		}
		
		// Writes back only when a new table was created or the upgrade flag was added.
		if(commitVarStore){
			synchronized(_varStore){
				_varStore.setContents(_stateVariables);
				_varStore.commit();
			}
		}
	}
	
	/**
	 * Loads the event Vector from the store; callers hold event_lock.
	 */
	protected void initEventQueue(){
		_eventStore.initializeStore();
		_events = null;
		try{
			_events = (Vector)_eventStore.getContents();
		}catch(Exception e){
			CalnenixDataCollector.getLog().d("WTDataStore:events, usually a classcastexception, when we call getContents for the first time", e);
			_events = null;
		}catch(Error ee){
			CalnenixDataCollector.getLog().e("WTDataStore:events, serious problem", ee);								
			throw ee;
		}
		
		if(_events==null){
			// An empty Vector is committed at once so later reads of the store find a Vector.
			_events = new Vector();
			synchronized(event_lock){
				_eventStore.setContents(_events);
				_eventStore.commit();
			}
		}else{
			_events.trimToSize();
		}
	}
	
/**
 * Allows a packet to be enqueued at the beginning of the list (so that is dispatches first).
 * @param packet to enqueue
 */
	public void enqueueEventAtBeginning(CalnenixDataPacket packet){		
		// The packet is serialized and then returned to the factory pool, so the caller must not
		// use it afterwards.
		synchronized(event_lock){
			if(!_eventStore.isInitalized()){
				initEventQueue();
			}
			_events.insertElementAt(packet.serializeClassToHashtable(), 0);
			CalnenixDataPacketFactory.getInstance().releaseWTDataPacket(packet);
			// Trimming waits until the queue is MAX_TABLE_THRESHOLD over the maximum. For example,
			// with a maximum of 10000, the 10006th event triggers a trim back to 10000, removing 6
			// entries from the front.
			if(_events.size()>(max_event_table_size+MAX_TABLE_THRESHOLD)){
				//we trim our list down to max capacity
				if(CalnenixDataCollector.isDebugOn()) CalnenixDataCollector.getLog().d("WTDataStore, enqueueEventB, max table threshold hit, dumping older events, tablesize=" + _events.size());
				trimEvents(max_event_table_size,_events);
			}
			isQueueDirty =  true;
			//this will free up waiting threads, should that need to happen.
			event_lock.notifyAll();	
		}
	}	
	
/**
 * Place a new event on the end of the queue to be dispatched later to the server.
 * @param raw_packet to enqueue for later dispatch
 */	
	public void enqueueEvent(Hashtable raw_packet){		 
		synchronized(event_lock){
			if(!_eventStore.isInitalized()){
				initEventQueue();
			}
			_events.addElement(raw_packet);		
			if(_events.size()>(max_event_table_size+MAX_TABLE_THRESHOLD)){
				//we trim our list down to max capacity
				if(CalnenixDataCollector.isDebugOn()) CalnenixDataCollector.getLog().d("WTDataStore, enqueueEvent, max table threshold hit, dumping older events, tablesize=" + _events.size());
				trimEvents(max_event_table_size,_events);
			}
			isQueueDirty =  true;
			//this will free up waiting threads, should that need to happen.
			event_lock.notifyAll();	
		}
	}	
	
	/**
	 * Grab elements from given Vector and store within a CalnenixDataPacket.  Only this class can call this method, thus class body control this collection.
	 * @param next
	 * @return Vector of CalnenixDataPackets dequeued from the storeage vector.
	 */
	private Vector retrieveMultipleFromVector(int next, Vector bv){
		// Collects up to next entries from the front and removes them only after all have been
		// deserialized; any exception returns the packets gathered so far.
		Vector ret = new Vector(Math.min(next,bv.size()));
		Vector toRemove = new Vector(Math.min(next,bv.size()));
		try{
			synchronized(event_lock){
				Enumeration iter = bv.elements();
				while(iter.hasMoreElements() && (next>0)){
					Object obj = iter.nextElement();			
					ret.addElement(CalnenixDataPacket.deserializeClassFromHashtable(obj));
					toRemove.addElement(obj);
					next--;
				}
				for(int i=0;i<toRemove.size();i++){
					bv.removeElement(toRemove.elementAt(i));
				}
			}
		}catch(Exception e){
		}
		return ret;
	}
/**
 * Remove and return the first element of the given storeage vector.
 * @return the first element, or null if there is none.
 */
	private Object retrieveSingleFromStoreage(Vector bv){
		Object res = null;
		try{
			synchronized(event_lock){
				// firstElement throws on an empty Vector, which is caught, so an empty queue
				// yields null.
				res = bv.firstElement();
				bv.removeElement(res);
			}
		}catch(Exception e){
			//nobody really cares, this was a get
		}
		return res;
	}
	
	/**
	 * returns the next few elements as packets, trimming them from storeage.  At most next elements are returned
	 * in one chunk.
	 * @param next
	 * @return Vector of CalnenixDataPackets dequeued from the storeage vector.
	 */
	public Vector retrieveEvents(int next){		
		synchronized(event_lock){
			if(!_eventStore.isInitalized()){
				initEventQueue();
			}			
		}
		Vector v = retrieveMultipleFromVector(next,_events);
		// Marked dirty even when nothing was removed.
		isQueueDirty =  true;
		return v;
	}
	
	/**
	 * Dequeue the packet from the event queue.  If there is a failed send you can ask for the packet to be requeued.
	 * @return the CalnenixDataPacket that was last fired at the front of the queue. 
	 */
	public CalnenixDataPacket dequeueEvent(){			
		synchronized(event_lock){
			if(!_eventStore.isInitalized()){
				initEventQueue();
			}			
		}
		Object obj = retrieveSingleFromStoreage(_events);
		isQueueDirty =  true;
		return CalnenixDataPacket.deserializeClassFromHashtable(obj);
	}
	
	/**
	 * Keeps the maxeventsize number of entires of packets in memory, dumping entries from oldest of the incoming entries.
	 * You probably do not need to call this method, we keep the CalnenixRIMDataStore size maximum into consideration for you.
	 * 
	 * @param maxEventSize how many CalnenixDataPackets to leave in storeage.
	 */
	public void trimEvents(int maxEventSize,Vector bv){
		synchronized(event_lock){
			if(!_eventStore.isInitalized()){
				initEventQueue();
			}
		}
		// Removes the oldest entries. For example, size 10006 with maxEventSize 10000 gives trimBy
		// 6; a size at or below the maximum gives 0.
		int trimBy = Math.max(bv.size() - maxEventSize, 0);		 
		Object[] res = new Object[trimBy];
		try{
            // Entries are collected first and then removed by value, so the removals do not shift
            // the indexes being read.
            for(int i=0;i<trimBy;i++){
                res[i] = bv.elementAt(i);
            }
            for(int i=0;i<trimBy;i++){
                bv.removeElement(res[i]);
            }
		}catch(Exception e){
			//nobody really cares, this was a get
		}
		isQueueDirty =  true;
	}
	
	/**
	 *  Remove ALL events from the storeage vector.
	 */
	public void truncateEvents(){
		synchronized(event_lock){
			if(!_eventStore.isInitalized()){
				initEventQueue();
			}
		}
		// Only the in-memory queue is cleared; the saver thread writes the empty queue later.
		_events.removeAllElements();
		isQueueDirty =  true;
	}	
	
	/**
	 * @return true if the event queue holds at least one event.
	 */
	public boolean hasMoreEvents(){
		synchronized(event_lock){
			if(!_eventStore.isInitalized()){
				initEventQueue();
			}
		}
		
		return _events==null? false : !_events.isEmpty();
	}
	
	
	private String retrieveStateVariable(Hashtable stateVars, String variableName){
		if((stateVars!=null)&&(variableName!=null)){
			String var=null;
			if(stateVars!=null){
				// Values are cast to String, so the Boolean upgrade flag must not be read through
				// this method.
				var = (String)stateVars.get(variableName);
			}
			return var;
		}else{
			return null;
		}
	}
	
	private void insertStateVariable(CalnenixPersistentStoreObjWrapper pObject, Hashtable stateVars, String variableName, String variableValue){
		// A null table, name or value is silently ignored.
		if((stateVars!=null)&&(variableName!=null)&&(variableValue!=null)){		
			stateVars.put(variableName, variableValue);
		}else{
			return;
		}
	}
	
	public String retrieveStateVariable(String variableName){
		synchronized(stateVar_lock){
			if(!_varStore.isInitalized()){
				initVarStore();
			}
		}
		return retrieveStateVariable(_stateVariables,variableName);
	}
	
	public void insertStateVariable(String variableName, String variableValue){	
		synchronized(stateVar_lock){
			if(!_varStore.isInitalized()){
				initVarStore();
			}
		}
		insertStateVariable(_varStore, _stateVariables,variableName,variableValue);
		// Marked dirty even when the insert was ignored.
		isKVPDirty = true;
	}
	
	
	public int eventsSize(){
		synchronized(event_lock){
			if(!_eventStore.isInitalized()){
				initEventQueue();
			}
		}
		return _events.size();
	}
	
	/**
	 * Writes immediately on the caller's thread and leaves isQueueDirty unchanged, so the saver
	 * thread may write the same queue again.
	 */
	public void persistEvents(){
		synchronized(event_lock){
			if(!_eventStore.isInitalized()){
				initEventQueue();
			}
			_eventStore.setContents(_events);
			_eventStore.commit();
		}
	}	
}
