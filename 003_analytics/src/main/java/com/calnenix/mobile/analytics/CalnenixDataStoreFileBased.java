package com.calnenix.mobile.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;

/**
* File based event data store
*/
public class CalnenixDataStoreFileBased implements ICalnenixDataStore {
	private CalnenixConfig _config;
	private ICalnenixLogger _logger;
	private Context _context;

	private String _folder = "WTEvents";
	private LinkedList<File> _eventFiles;
	/**
	 * Static so that ids created in the same millisecond still differ across instances.
	 */
	private static int _eventCount = 0;
	
	private final String _STOREKEY = "CALNENIX_STATE_VARIABLES";
	private SharedPreferences _stateVariables;
	
	public CalnenixDataStoreFileBased(ICalnenixLogger logger) {
		this._logger = logger;
		this._context = (Context)CalnenixDataCollector.getContext();
		this._config = CalnenixDataCollector.getCurrentConfig();
		
		prepEventStore();
		prepStateVariableStore();
	}
	
	private void prepEventStore() {
		File dataDir = _context.getDir(_folder, Context.MODE_PRIVATE);
		File[] files = dataDir.listFiles();
		// Sorted by id, millisecond timestamp then count, so the queue reloads in write order.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				String[] id1 = f1.getName().split("_"), id2 = f2.getName().split("_");
				int byTime = Long.valueOf(id1[0]).compareTo(Long.valueOf(id2[0]));
				return byTime != 0 ? byTime : Integer.valueOf(id1[1]).compareTo(Integer.valueOf(id2[1]));
			} 
		});
		_eventFiles = new LinkedList<File>(Arrays.asList(files));
	}
	
	private void prepStateVariableStore() {
		_stateVariables = _context.getSharedPreferences(_STOREKEY, Context.MODE_PRIVATE);
	}
	
	/**
	* Inserts the event packet to front of the available queue
	*/
	@Override
	synchronized public void insertEventFront(CalnenixDataPacket evt) {
		insertEvent(evt, true);
	}

	/**
	* Inserts the event packet to the available queue
	*/
	@Override
	synchronized public void insertEvent(CalnenixDataPacket evt) {
		insertEvent(evt, false);
	}
	
	synchronized private void insertEvent(CalnenixDataPacket evt, boolean atFront) {
		if (evt.getId() == null)
			evt.setId(System.currentTimeMillis() + "_" + _eventCount++);
		
		String eventId = evt.getId();
		
		FileOutputStream fos = null;
		ObjectOutputStream os = null;
		
		try {
			File dataDir = _context.getDir(_folder, Context.MODE_PRIVATE);
			File evtFile = new File(dataDir, eventId);
			
			_logger.i("Writing event file: " + eventId);
			
			fos = new FileOutputStream(evtFile);
			os = new ObjectOutputStream(fos);
			
			os.writeObject(evt);
			
			if (atFront)
				_eventFiles.addFirst(evtFile);
			else
				_eventFiles.addLast(evtFile);
			
			// max queue size: drop the oldest events
			while (eventsSize() > _config.getEventTableSizeMaximum()) {
				// Removes from the head, so when the queue is full a packet just inserted at the
				// front is dropped first.
				dequeueEvent();
			}
			
			// Wakes any threads waiting on this store's monitor.
			notifyAll();
		} catch (Exception ex) {
			_logger.e("Error storing event to disk", ex);
		} finally {
			try { 
				if (fos != null)
					fos.close();
				if (os != null)
					os.close();
			} catch (Exception e) {
				_logger.e("Error closing FileOutputStream", e);
			}
		}
	}

	/**
	* Returns the event packet at top of the queue, null if no packet exists
	*/
	@Override
	synchronized public CalnenixDataPacket dequeueEvent() {
		CalnenixDataPacket evt = null;
		// An empty queue gives null.
		if (_eventFiles.size() == 0)
			return null;
			
		FileInputStream fis = null;
		ObjectInputStream is = null;

		// The file leaves the queue and is deleted even when reading fails. An unreadable file
		// yields null once and is then gone.
		File file = _eventFiles.removeFirst();
		
		_logger.i("Reading event file: " + file.getName());
		
		try {
			fis = new FileInputStream(file);
			is = new ObjectInputStream(fis);

			evt = (CalnenixDataPacket)is.readObject();

		} catch (Exception ex) {
			_logger.e("Exception loading event file.", ex);
		} finally {
			try {
				if (fis != null)
					fis.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
				_logger.e("Exception closing input stream.", e);
			}
			
			file.delete();
		}
		
		return evt;
	}
	
	/** 
	* Returns the current size of the event queue
	* @return Total events currently in the store
	* 
	*/
	@Override
	synchronized public int eventsSize() {
		return _eventFiles.size();
	}

	/**
	* Inserts a state var into the store
	*/
	@Override
	synchronized public void insertStateVariable(String name, String value) {
		SharedPreferences.Editor editor = _stateVariables.edit();
		editor.putString(name, value);
		editor.commit();
	}

	/**
	* Retrieves a state variable from the store
	* @param name The name of the state variable to retrieve
	* @return The state var value, or null if the record is not found
	*/
	@Override
	synchronized public String retrieveStateVariable(String name) {
		// Null when the name was never stored.
		return _stateVariables.getString(name, null);
	}

	/**
	* Nothing to close for this store
	*/
	@Override
	public void close() {
		// nothing to do !
	}
}
