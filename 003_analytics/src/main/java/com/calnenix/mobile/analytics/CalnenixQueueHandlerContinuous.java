package com.calnenix.mobile.analytics;

import com.calnenix.mobile.analytics.utils.CalnenixFuture;

import java.net.HttpURLConnection;
import java.util.Random;
import java.util.concurrent.Future;

/**
 * Class to handle all event queue processing.
 * This works with the data collector who adds events to the queue.
 * */
public final class CalnenixQueueHandlerContinuous extends CalnenixQueueHandler {

	/** Internal thread for processing event queue */
	private CalnenixInnerQueueHandler queueProcessingThread;
	/**
	 * volatile, so a flag set by shutdown on another thread is seen by the processing loop.
	 */
	private volatile boolean _terminateProcessing = false;

	/** Returns true if the queue handler is terminated */
	private boolean is_queueProcessingTerminated () {
		return _terminateProcessing;
	}
	/** Terminate the queue handler (this will cause the internal thread to exit)*/
	public void terminateQueueHandlers (){
		_terminateProcessing = true;
	}

	/** Counts the number of send attemps to limit retries*/
	private long attemptedSendCount = 1;

	/**
	 * Returns a randomized transmit retry time scaled by the number of attempts.
	 * @param numberOfAttempts number of transmit attempts.
	 * @return randomized retry time in ms
	 * */
	private static long random_transmit_retry_time(int numberOfAttempts)
	{
		Random randomGenerator = new Random();
		// The remainder's magnitude lies in 0..499, so the result lies between 1 and
		// numberOfAttempts * 499 + 1. For example, 3 attempts with a remainder of -200 give 601.
		return numberOfAttempts * Math.abs(randomGenerator.nextLong() % 500) + 1;
	}

	/**
	 * Initializes a new instance of <code>CalnenixQueueHandlerContinuous</code> requiring the singleton
	 * data collector.
	 * @param dataStore ICalnenixDataStore instance for storage/retrieval of events
	 * */
	protected CalnenixQueueHandlerContinuous(ICalnenixDataStore dataStore){
		_dataStore = dataStore;
		_config = CalnenixDataCollector.getCurrentConfig();
		queueProcessingThread =  new CalnenixInnerQueueHandler();
		queueProcessingThread.start();
	}

	/**
	 * The main event processing loop (runs in the inner thread)
	 * */
	public void processQueue() {
		CalnenixDataPacket eventData = null;
		ICalnenixLogger log = CalnenixDataCollector.getLog();
		log.d("PQH:event processor started, tid="+Thread.currentThread());
		//_dataStore processing until terminated, always running in a separate thread
		while (!is_queueProcessingTerminated()){
			eventData = null;
			// This pause runs before every dequeue, including the loops that follow a failed send.
			QueSleep(_config.getSleepBetweenSends());
			log.d("PQH:aquiring read lock on the events queue");
			synchronized(_dataStore){
				// Size is re-checked after each wakeup. wait releases the store's lock until
				// something notifies on the same object. Any exception here, including
				// interruption, ends this thread for good.
				while (_dataStore.eventsSize()==0)
					try{
						_dataStore.wait();
					} catch (Exception ex) {
						log.d("PQH:unknown error waiting on the read_event_lock", ex);
						return; //exit process queue thread
					}
				// pull one event from the queue
				eventData = _dataStore.dequeueEvent();
				log.d("PQH:processing next event");
			}

			if (eventData==null) {
				continue;
			}

			//check the status of the monitors
			CalnenixDataCollector dc = CalnenixDataCollector.getInstance();
			// The dequeued event stays held here while paused, with the pause polled every 500 ms.
			while (dc.isEventQueuePaused()){
				QueSleep(500);
			}
			
			boolean monitorFailure = false;
			// The event is requeued at the front only once, however long the monitors stay down.
			// The continue then drops the local reference, so the event is dequeued again later.
			while(!dc.areMonitorsOk()){
				if (!monitorFailure && eventData != null){
					_dataStore.insertEventFront(eventData);
					log.d("PQH:Storing event due to monitor failure");
				}
				monitorFailure = true;
				QueSleepController(_config.getMonitorCheckTime());
			}
			if (monitorFailure){
				continue;
			}

			// Send to the server.
			transmitEvent(eventData);

			int code = eventData.getResponseCode();

			if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_ACCEPTED) {
				//Success!
			} else if (code == CalnenixTransmitTask.NETWORK_CONN_TO_HOST_FAILED) {
				//Place back on the queue. Can not find the host
				_dataStore.insertEventFront(eventData);
				//Sleep and go back up to the top
				log.d("PQH:no network connect or the host is unreachable, attempt="+attemptedSendCount+", retries="+_config.getRetriesBeforeSleep()+", sleep=" + _config.getMonitorCheckTime() + "ms");
				// Counted sleep. With retriesBeforeSleep at 3, the first two results of this code
				// skip the sleep, and the third sleeps and resets the counter.
				QueSleepController(_config.getMonitorCheckTime(), true);
				continue;
			} else if (code == CalnenixTransmitTask.UNKNOWN_ERROR) {
				//For all other errors put the packet and try again
				updateRetryAndRequeue(eventData);
				log.d("PQH:unknown response code");
				QueSleepController(random_transmit_retry_time(eventData.getRetryCount()));
				continue;
			} else if (code >= 500 && code <= 599) { // (Server side errors)
				log.d("PQH:response code 500, retryCount="+eventData.getRetryCount());
				updateRetryAndRequeue(eventData);

				if (_config.useRandomBackoff())
					QueSleepController(random_transmit_retry_time(eventData.getRetryCount()) + _config.getSleepTimeAfter500());
				else
					QueSleepController(_config.getSleepTimeAfter500());

				continue;
			} else if ((code >= 400 && code <= 499) ||
					 code == 0) {
				// 4xx and 0 get no wait beyond the pause at the top of the loop.
				log.d("PQH:response code 400, retryCount="+eventData.getRetryCount());
				updateRetryAndRequeue(eventData);
				continue;
			} else {
				log.d("PQH:unhandled response code, sleeping queue processing");
				updateRetryAndRequeue(eventData);
				continue;
			}
		}
	}

	/**
	 * This method controls and tracks sleep times during the main processing loop.
	 * It allows us to track the number of retries and avoid additional sleep times unnecessarily.
	 * @param timeToSleep number of milliseconds to sleep
	 * @return true if the transmit attempts have reached the retry limit.
	 * */
	private boolean QueSleepController(long timeToSleep){
		return QueSleepController(timeToSleep, false);
	}

	/**
	 * This method controls and tracks sleep times during the main processing loop.
	 * It allows us to track the number of retries and avoid additional sleep times unnecessarily.
	 * @param timeToSleep number of milliseconds to sleep
	 * @param countAttempt true = increment the retry count
	 * @return true if the transmit attempts have reached the retry limit.
	 * */
	private boolean QueSleepController(long timeToSleep, boolean countAttempt){
		boolean limitReached = true;
		// Post-increment compares the old count. With a limit of 3, counts 1 and 2 skip the sleep,
		// and count 3 sleeps. An uncounted call always sleeps and resets.
		if (countAttempt && attemptedSendCount++ < _config.getRetriesBeforeSleep()) {
			limitReached = false;
		} else {
			//Reached retry count, sleep now.
			QueSleep(timeToSleep);
			//Reset the retry count
			attemptedSendCount = 1;
		}
		return limitReached;
	}

	/**
	 * This method controls sleep times during the main processing loop..
	 * @param timeToSleep number of milliseconds to sleep
	 * */
	private void QueSleep(long timeToSleep) {
		// Zero or negative times, such as a negative random backoff, skip sleeping.
		if (timeToSleep <1) {				
			return;
		}
		
		try{
			Thread.sleep(timeToSleep);
		} catch (InterruptedException ie) { }
	}

	/**
	 * Noop for the continuous handler
	 */
	public Future<Integer> sendEvents(){
		// Returns an already-completed future holding -1, since this handler sends continuously.
		return new CalnenixFuture<Integer>(-1);
	}

	/**
	 * Noop for the continuous handler
	 */
	public Future<Integer> sendEvents(long maxBurstLength, int maxBurstCount){
		return new CalnenixFuture<Integer>(-1);
	}

	/**
	 * Handle the continuous shutdown
	 */
	public void shutdown(){
		terminateQueueHandlers();
		// wakes the thread if it waits on an empty store
		queueProcessingThread.interrupt();
	}

	/**
	 * Thread used to process the queue
	 * */
	private class CalnenixInnerQueueHandler extends Thread {
		/** Implementation of thread's run method */
		public void run(){
			//Ensure that the data collector is initialized
			while (!CalnenixDataCollector.getInstance().getIsConfigured()){
				try{
					sleep(200);
				} catch (InterruptedException ignored){
				}
			}
			// Polls every 200 ms until the collector reports it is configured, so no event is sent
			// before then.
			processQueue();
		}
	}
}
