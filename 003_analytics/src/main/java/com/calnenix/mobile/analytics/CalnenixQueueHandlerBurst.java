package com.calnenix.mobile.analytics;

import java.net.HttpURLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Class to handle all event queue processing.
 * This works with the data collector who adds events to the queue.
 * */
public class CalnenixQueueHandlerBurst extends CalnenixQueueHandler {
	/** Handles the task execution */
	private ScheduledExecutorService _scheduledExecutor;

	/**
	 * Initializes a new instance of <code>CalnenixQueueHandlerBurst</code> requiring the singleton
	 * data collector.
	 * @param dataStore ICalnenixDataStore instance for storage/retrieval of events
	 * */
	protected CalnenixQueueHandlerBurst(ICalnenixDataStore dataStore){
		// A single worker thread means the recurring burst and any sendEvents task never run at
		// the same time.
		_scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		_dataStore = dataStore;
		_config = CalnenixDataCollector.getCurrentConfig();
		// Must follow the _config assignment, because BurstTask's one-argument constructor reads
		// the burst duration and size from _config.
		this.start();
	}

	/**
	 * Starts the self-rescheduling chain. This first task runs at once, and each task with
	 * scheduleNext set queues the next one after the burst interval.
	 */
	private void start() {
		// Bursting runs on an ever recurring schedule. run now and every n ms.
		_scheduledExecutor.schedule(new BurstTask(true), 0, TimeUnit.SECONDS);
	}

    /**
     * Transmit the events in the queue.
     * @return An integer representing the number of events transmitted
     */
	public Future<Integer> sendEvents(){
		// Uses the configured duration and size and does not reschedule, so it adds one extra
		// burst beside the recurring chain.
		return _scheduledExecutor.schedule(new BurstTask(false), 0, TimeUnit.SECONDS);
	}

	/**
     * Transmit the events in the queue.
     * @param maxBurstLength Maximum amount of time to process in ms.
     * @param maxBurstCount Maimum amount of events to process.
     * @return An integer representing the number of events transmitted
     */
	public Future<Integer> sendEvents(long maxBurstLength, int maxBurstCount){
		return _scheduledExecutor.schedule(new BurstTask(maxBurstLength, maxBurstCount, false), 0, TimeUnit.SECONDS);
	}

	/**
	 * Handle the burst shutdown
	 */
	public void shutdown(){
		_scheduledExecutor.shutdown();
	}

	/**
	 * This is the actual task that handles the bursting process
	 * */
	private class BurstTask implements Callable<Integer> {
		private long _maxBurstLength;
		private int _maxBurstCount;
		/** If set to true this task will schedule a new version of itself */
		private boolean _scheduleNext;

		/**
		 * Limits are read from _config when the task is built, so config changes take effect from
		 * the next scheduled task.
		 */
		public BurstTask(boolean scheduleNext) {
			this(_config.getBurstDuration(), _config.getBurstSize(), scheduleNext);
		}

		public BurstTask(long maxBurstLength, int maxBurstCount, boolean scheduleNext) {
			this._maxBurstLength = maxBurstLength;
			this._maxBurstCount = maxBurstCount;
			this._scheduleNext = scheduleNext;
		}

		public Integer call(){
			int returnValue = -1;
			try{
				returnValue = burst();
			}catch (Exception e) {
				CalnenixDataCollector.getLog().e("PQH: Unknown exception while bursting", e);
            } finally {
            	// Runs in finally so the chain continues even when burst() throws; in that case
            	// call returns -1.
            	if (_scheduleNext) {
    				_scheduledExecutor.schedule(new BurstTask(true), _config.getBurstInterval(), TimeUnit.MILLISECONDS);
            	}
            }
            return returnValue;
		}

		/**
		 * Transmit events in the queue in an attempted burst.
		 * @return An integer representing the number of events transmitted
		 */
		private int burst() {
			int burstCount = 0; // Number of requests
			int errorCount = 0; // Number of requests that reacted with an error (unreachable host, unknown error or 5xx).
			int successCount = 0; // Number of requests that reacted successfully (200, 202)
			// Get default variables
			long sleepBetweenSends = CalnenixDataCollector.getCurrentConfig().getSleepBetweenSends();
			long startTime = System.currentTimeMillis();
			// The deadline is absolute. With a 10000 ms length started at time T, no new send
			// starts after T+10000, though a send already running can pass it.
			long deadline = startTime + _maxBurstLength;
			CalnenixDataPacket packet = null;
			CalnenixDataCollector dc = CalnenixDataCollector.getInstance();
			ICalnenixLogger log = CalnenixDataCollector.getLog();
			log.d("PQH: Starting event burst. "+_dataStore.eventsSize()+" events in queue.");

			while(!dc.isEventQueuePaused()) {
				// If the queue is empty stop
				if (_dataStore.eventsSize() <= 0) {
					log.d("PQH: The event queue is empty. Stopping");
					break;
				}

				if (System.currentTimeMillis() > deadline) {
					log.d("PQH: Max burst duration reached (" + _maxBurstLength + "ms.) Stopping");
					break;
				}
				if (burstCount >= _maxBurstCount) {
					log.d("PQH: Max number of requests reached (" + _maxBurstCount + ") Stopping");
					break;
				}
				if (errorCount >= _config.getBurstErrorMax()) {
					log.d("PQH: Max number of errors (" + errorCount + ") Stopping");
					break;
				}
				if (!dc.areMonitorsOk()) {
					log.d("PQH: Monitor not ok. Stopping");
					break;
				}
				//Only sleep between calls
				if (burstCount != 0) {
					try {
						Thread.sleep(sleepBetweenSends);
					} catch (InterruptedException ignored) {}
				}

				// Dequeue the data packet
				packet = _dataStore.dequeueEvent();
				// A null dequeue restarts the checks without counting toward the burst limit.
				if (packet == null) { continue; }

				// Call transmit
				transmitEvent(packet);

				// Handle the transmit response
				int code = packet.getResponseCode();
				// Only the unreachable host, unknown error and 5xx branches add to errorCount. 4xx,
				// 0 and any other code requeue without counting toward the error limit.
				if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_ACCEPTED) {
					// All good, keep processing.
					successCount++;
				} else if (code == CalnenixTransmitTask.NETWORK_CONN_TO_HOST_FAILED) {
					// Place back on the queue. Can not find the host
					_dataStore.insertEventFront(packet);
					errorCount++;
					log.d("PQH:no network connect or the host is unreachable");
				} else if (code == CalnenixTransmitTask.UNKNOWN_ERROR) {
					//For all other errors put the packet and try again
					updateRetryAndRequeue(packet);
					log.d("PQH:unknown response code");
					errorCount++;
				} else if (code >= 500 && code <= 599) { // (Server side errors)
					updateRetryAndRequeue(packet);
					log.d("PQH:response code 500, retryCount="+packet.getRetryCount());
					errorCount++;
				} else 	if ((code >= 400 && code <= 499) ||
						 code == 0) {
					log.d("PQH:response code 400, retryCount="+packet.getRetryCount());
					updateRetryAndRequeue(packet);
				} else {
					log.d("PQH:unhandled response code, sleeping queue processing");
					updateRetryAndRequeue(packet);
				}
				// Increment the burst count
				burstCount++;
			}
			log.d("PQH: Finishing event burst. "+burstCount+" requests sent in "+(System.currentTimeMillis() - startTime)+"ms. "+_dataStore.eventsSize()+" events in queue.");
			// Only 200 and 202 responses are counted; requeued packets are excluded.
			return successCount;
		}

	}
}
