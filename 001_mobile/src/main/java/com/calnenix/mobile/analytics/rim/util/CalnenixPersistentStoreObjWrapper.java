/*
 * Wraps one device persistent-store object, found by a long key or by a string hashed to one, so
 * collected data can survive restarts. initializeStore must run first; until the store is ready
 * every read returns null and every write, commit or removal does nothing. When persistData is
 * false, or lookup fails, the wrapper stays unready, so the same calls remain harmless no-ops.
 */
package com.calnenix.mobile.analytics.rim.util;

import com.calnenix.mobile.analytics.rim.CalnenixDataCollector;

import net.rim.device.api.system.ControlledAccessException;
import net.rim.device.api.system.PersistentObject;
import net.rim.device.api.system.PersistentStore;
import net.rim.device.api.util.StringUtilities;

public class CalnenixPersistentStoreObjWrapper 
{
	PersistentObject myObj = null;
	/**
	 * Volatile so other threads see the outcome of initializeStore without extra locking.
	 */
	volatile boolean _storeInReadyState = false;
	volatile boolean _hasBeenInitalized = false;
	private final long _persistentObjectKey;
	
	private boolean _persistDataToDisk;
		
	public CalnenixPersistentStoreObjWrapper(String persistentObjectKey, boolean persistData)
	{
		this(StringUtilities.stringHashToLong(persistentObjectKey), persistData);
	}
	
	public CalnenixPersistentStoreObjWrapper(long persistentObjectKey, boolean persistData)
	{
		_storeInReadyState = false;
		_hasBeenInitalized = false;
		_persistDataToDisk = persistData;
		_persistentObjectKey = persistentObjectKey;
	}
	
	public boolean isInitalized() { return _hasBeenInitalized; }
	
	public void initializeStore()
	{
		if(_persistDataToDisk)
		{
			try {		
				// Lookup here and commit below are both done while holding the store's global lock
				// object.
				synchronized ( PersistentStore.getSynchObject()){
					myObj = PersistentStore.getPersistentObject(_persistentObjectKey);
				}
				_storeInReadyState = true;
				_hasBeenInitalized = true;
			} catch (ControlledAccessException cae)
			{
				 // On either failure the initialized flag stays false, so isInitalized reports
				 // that setup did not complete.
				 CalnenixDataCollector.getLog().d("IWTDataStore: PC or Datastore permission issue catch.", cae);
				 _storeInReadyState = false;
			} catch(Exception e)
			{
				CalnenixDataCollector.getLog().d("WTDataStore: Unknown Datastore issue.", e);
				_storeInReadyState = false;
			}
		}else
		{
			// Memory-only mode counts as initialized but never ready, so getContents returns null
			// and setContents is dropped.
			CalnenixDataCollector.getLog().i("WTDataStore: event data will not be stored to disk.");
			_storeInReadyState = false;
			_hasBeenInitalized = true;
		}
	}

	
	public Object getContents()
	{
		if(_storeInReadyState && myObj != null){
		    return myObj.getContents();
		}else
		    return null;
	}
	public void commit()
	{
			
		if(_storeInReadyState && myObj != null)
		{
			synchronized ( PersistentStore.getSynchObject()){
				myObj.commit();
			}
		}
	}
	
	/**
	 * Changes set here reach storage only after a later commit call.
	 */
	public void setContents(Object obj)
	{
		if(_storeInReadyState && myObj != null)
			myObj.setContents(obj);
	}
	
	public void removePersistentStore()
	{
		if(_storeInReadyState && myObj != null)
		{
			try{
				PersistentStore.destroyPersistentObject(_persistentObjectKey);
			}catch(Exception e)
			{
				CalnenixDataCollector.getLog().e("WTDataStore: Error removing PersistentObject.", e);
			}
		}
	}
}
