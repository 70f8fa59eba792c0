package com.calnenix.mobile.analytics;

/**
* Interface to be implemented by custom data store classes.
*/
public interface ICalnenixDataStore {
	/**
	* Inserts the event packet to the available queue
	*/
	public void insertEvent(CalnenixDataPacket evt);
	/**
	 * Puts the packet at the head of the queue, so it is dequeued before older events.
	 */
	public void insertEventFront(CalnenixDataPacket evt);
	public CalnenixDataPacket dequeueEvent();
	public int eventsSize();

	public void insertStateVariable(String stateVarName, String stateVarValue);
	public String retrieveStateVariable(String stateVarName);
	
	public void close();
}
