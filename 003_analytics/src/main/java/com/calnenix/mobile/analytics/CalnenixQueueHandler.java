package com.calnenix.mobile.analytics;

import java.util.concurrent.Future;

/**
 * Handles event queue management.
 * 
 * 
 */
public abstract class CalnenixQueueHandler {

	protected ICalnenixDataStore _dataStore;

	protected CalnenixConfig _config;

	/**
	 * Sends the queued events to the Calnenix data collection service.
	 */
	public abstract Future<Integer> sendEvents();

	/**
	 * Sends the queued events to the Calnenix data collection service.
	 */
	public abstract Future<Integer> sendEvents(long maxBurstLength, int maxBurstCount);

	/**
	 * Shutdown queue operations.
	 */
	public abstract void shutdown();

	/**
	 * Transmits a datapacket to the Calnenix data collection service.
	 * 
	 * @param dataPacket
	 *            The datapacket to transmit
	 */
	public void transmitEvent (CalnenixDataPacket dataPacket) {
		if (dataPacket != null) {
			CalnenixTransmitTask transmitTask = new CalnenixTransmitTask(dataPacket, _config.getDCURL(), _config.getEventSVC(), _config.getDCSID(), CalnenixDataCollector.getLog(), _config);
			try {
				transmitTask.sendEvent();

				CalnenixDataCollector.getLog().d("PQH:results of sending the packet, reponseTime=" + dataPacket.getResponseTime() + ", reponseCode=" + dataPacket.getResponseCode() + ", retryCount=" + dataPacket.getRetryCount());
			} catch (Exception e) {
				// Records a fixed nonzero marker only when no response code was set, so an
				// existing code is kept.
				if (dataPacket.getResponseCode() == 0) {
					dataPacket.setResponseCode(CalnenixTransmitTask.UNKNOWN_ERROR);
				}
				CalnenixDataCollector.getLog().d("PQH:transmitEvent", e);
			}
		}
	}


	/**
	 * The count is incremented before the check. With a maximum of 3, the packet is requeued at
	 * counts 1 to 3 and dropped at 4. Requeued packets go to the front, ahead of newer events.
	 */
	public void updateRetryAndRequeue(CalnenixDataPacket dataPacket) {
		dataPacket.incrementRetryCount();
		if (dataPacket.getRetryCount() <= _config.getMaxRetryCount()) {
			_dataStore.insertEventFront(dataPacket);
		}
	}

}
