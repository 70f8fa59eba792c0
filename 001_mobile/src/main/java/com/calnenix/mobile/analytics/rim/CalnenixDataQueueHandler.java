package com.calnenix.mobile.analytics.rim;

import com.calnenix.mobile.analytics.rim.objPools.CalnenixDataPacket;
import com.calnenix.mobile.analytics.rim.objPools.CalnenixDataPacketFactory;
import com.calnenix.mobile.analytics.rim.util.HttpConnectionFactory;

import java.util.Random;

import javax.microedition.io.HttpConnection;

/**
 * <p><b>CalnenixDataQueueHandler</b> class manage the in memory event objects.</p>
 */
public final class CalnenixDataQueueHandler
{
    
    /**
     * <p>Max number of times to send to server before fail and reuse the data packet of the event.</p>
     */
    private static int max_retry = 5;
    /**
     * <p> How often to check if RIM network monitor is good. Defaults to 5 seconds.</p>
     */
    private static long how_often_to_check_monitors = 5000; // 5 seconds
    /**
     * <p> Defaults to 1 second. Sleep queue processing thread if a response code type 500 is
     * encountered.</p>
     */
    private static long sleep_time_after_500 = 1000;
    /**
     * <p> Defaults to 0. Sleep queue processing thread if a response code type 400 is
     * encountered.</p>
     */
    private static long sleep_time_after_400 = 0;
    /**
     * <p> Defaults to 1 second. Sleep queue processing thread between dcsget calls. This to slow down
     * the posting to the server. </p>
     */
    private static long sleep_between_sends = 1000;
    /**
     * <p> Set to true to add a random pause on transmitting event after 500 response code.</p>
     */
    private static boolean use_random_backoff = true;
    
    /**
     * <p>variable to hold calnenix id </p>
     */
    private String _dcsid;
    private String _base_url;
    /**
     * <p>string to hold service name</p>
     */
    private String _svc;
    private String srv_url;
    private CalnenixRIMDataStore _dataStore;
  
    private ICalnenixLogger _log;
    private boolean _isDebugEnabled;
    private boolean isSecure = false;
    private CalnenixTransmitTask taskSender;
    private HttpConnectionFactory connectionFactory;
    private CalnenixInnerQueueHandler queueProcessingThread;
    
    
    /**
     * 
     * @return true if processing events
     */
    public boolean is_processEvents()
    {
        return _processEvents;
    }
    /**
     * 
     * @param processEvents set to turn on or off event processing
     */
    public void set_processEvents(boolean processEvents)
    {
        this._processEvents = processEvents;
    }
    /**
     * <p>true to process events, false to pause event processing.</p>
     */
    private volatile boolean _processEvents = true;
    /**
     * <p> Set to true to stop processing the queue.</p>
     */
    private volatile boolean _terminateProcessing = false;
    
    /**
     * 
     * @return true if queue is terminating
     */
    private boolean is_queueProcessingTerminated()
    {
        return _terminateProcessing;
    }
    
    /**
     * <p> Call this to signal the queue processing to stop</p>
     */
    public void terminateQueueHandlers()
    {
        // Sets the flag and wakes a loop waiting on event_lock for an empty queue.
        _terminateProcessing = true;
        synchronized (CalnenixRIMDataStore.event_lock)
        {
            CalnenixRIMDataStore.event_lock.notifyAll();
        }
    }
    
    /**
     * <p> Worker thread that runs the queue processing.</p>
     * 
     */
    private static class CalnenixInnerQueueHandler extends Thread
    {
        private final CalnenixDataQueueHandler queueHandler;
        
        /**
         * Holds the owning handler so the thread can run its processQueue loop.
         */
        private CalnenixInnerQueueHandler(CalnenixDataQueueHandler handler)
        {
            queueHandler = handler;
        }
        
        public void run()
        {
            try
            {
                // quick sleep before starting to process the queue
                Thread.sleep(400);
            }
            catch (InterruptedException ex)
            {
            }
            
            queueHandler.processQueue();
        }
    }
    /**
     * @param retryCount Retry count of the event
     * @return Return the random time of sending the event to the calnenix server.
     */
    private static long random_transmit_retry_time(int retryCount)
    {
        Random random = new Random();
        
        // The remainder's magnitude lies in 0..499, so the result lies between 1 and
        // retryCount*499+1. For example, 3 retries with a remainder of 120 give 361, and 2 with
        // -300 give 601.
        return (retryCount * Math.abs(random.nextLong() % 500)) + 1;
    }
    
    /**
     * 
     * @param in_ds Data Store holding the events queue
     * @param in_max_retry max retries before re-using data packet
     * @param in_how_often_to_check_monitors how often to check if network is good (in ms)
     * @param in_sleep_time_after_500 use a back off after receiving a 500 response
     * @param in_sleep_time_after_400 use a back off after receiving a 400 response
     * @param in_sleep_between_sends small sleep after each post
     * @param in_retries_before_sleeping not used
     * @param in_use_random_backoff random retry 
     * @param in_dcsid Calnenix id
     * @param in_base_url base url
     * @param in_svc Service
     * @param in_log Custom logging method
     * @param in_isDebugEnabled Enable or desable debug logging
     */
    protected CalnenixDataQueueHandler(CalnenixRIMDataStore in_ds,int in_max_retry,long in_how_often_to_check_monitors,
            long in_sleep_time_after_500, long in_sleep_time_after_400,
            long in_sleep_between_sends, int in_retries_before_sleeping, boolean in_use_random_backoff,
            String in_dcsid, String in_base_url, String in_svc, ICalnenixLogger in_log, boolean in_isDebugEnabled)
    {
        this._dataStore = in_ds;
        // These tuning values are static, so each new handler overwrites them for every instance
        // in the process.
        max_retry = in_max_retry;
        how_often_to_check_monitors = in_how_often_to_check_monitors;
        sleep_time_after_500 = in_sleep_time_after_500;
        sleep_time_after_400 = in_sleep_time_after_400;
        sleep_between_sends = in_sleep_between_sends;
        use_random_backoff = in_use_random_backoff;
        
        this._dcsid = in_dcsid;
        this._base_url = in_base_url;
        this._svc = in_svc;
        this._log = in_log;
        this._isDebugEnabled = in_isDebugEnabled;

        // Must run before the worker thread starts, because processQueue reads srv_url and
        // isSecure when it builds the connection factory.
        setIsSecureAndDCURL();
        
        // The worker thread is started from inside the constructor, so processing begins as soon
        // as the handler exists.
        queueProcessingThread = new CalnenixInnerQueueHandler(this);
        queueProcessingThread.start();
    }
    /**
     * This method set the Is secure flag for secure Url and initialize the URL with parameters
     */
    public void setIsSecureAndDCURL()
    {
        // Builds base + "/" + dcsid + "/" + svc. A slash is added only when the base lacks one, so
        // a trailing slash on the base is never doubled.
        StringBuffer sb = new StringBuffer();
        sb.append(_base_url);
        if (!_base_url.endsWith("/"))
        {
            sb.append("/");
        }
        
        sb.append(_dcsid);
        sb.append("/");
        sb.append(_svc);
        
        if (_isDebugEnabled)
        {
            sb.append("?dcsverbose=true");
        }
        
        srv_url = sb.toString();
        
        if (_isDebugEnabled)
        {
            _log.d("svc_url=" + srv_url);
        }
        
        isSecure = srv_url.startsWith("https"); // lower case, 'https'
        
    }
    
    /**
     *<p>Main processor for the events queue. Waits until the network monitors are ok, polling
     *at the configured interval, then processes any waiting events. On a failed send the event
     *is put back at the head of the queue until it has been retried max_retry times, and the
     *queue sleeps depending on the response code.</p>
     */
    public void processQueue()
    {
        boolean monitorsOk = false;
        
        _log.d("PQH:event processor started, tid=" + Thread.currentThread());
        
        // Created once, on the worker thread, and reused for every send in the loop.
        if (connectionFactory == null)
        {
            connectionFactory = new HttpConnectionFactory(srv_url, ";ConnectionTimeout=" + CalnenixDataCollector.getResponseTransmitTimeout(),
                    31, _log, _isDebugEnabled);
        }
        
        if (taskSender == null)
        {
            taskSender = new CalnenixTransmitTask(connectionFactory,  isSecure, _log, _isDebugEnabled);
        }
        int responseCode = 0;
        int sleepTime = 0;
        CalnenixDataPacket eventPacket = null;
        int lastTransport = 0;
        
        while (!is_queueProcessingTerminated())
        {
            // check network monitors
            monitorsOk = CalnenixDataCollector.getInstance().areMonitorsOk();
            // Polls until the network monitors report ok or termination is asked for.
            while (!monitorsOk && !is_queueProcessingTerminated())
            {
                QueSleep(how_often_to_check_monitors);

                monitorsOk = CalnenixDataCollector.getInstance().areMonitorsOk();
            }
            while (!_processEvents)
            {
                QueSleep(500);
            }

            // event_lock is shared with the data store. wait() gives the lock up until another
            // thread notifies on it.
            synchronized (CalnenixRIMDataStore.event_lock)
            {
                if (_isDebugEnabled)
                {
                    _log.d("PQH:aquired read lock on the events queue");
                }

                // Loops rather than waiting once, so a wakeup with the queue still empty waits
                // again.
                while (_dataStore.eventsSize() == 0 && !is_queueProcessingTerminated())
                {
                    try
                    {
                        CalnenixRIMDataStore.event_lock.wait();
                    }
                    catch (Exception ex)
                    {
                        if (_isDebugEnabled)
                        {
                            _log.d("PQH:unknown error waiting on the read_event_lock", ex);
                        }

                        // Any failure while waiting, interruption included, ends processQueue and
                        // with it the worker thread.
                        return;
                    }
                }

                // Paused or terminated while the lock was held. Restarts the outer loop without
                // dequeuing, so the termination, monitor and pause checks run again.
                if (!_processEvents || is_queueProcessingTerminated())
                {
                    continue;
                }

                eventPacket = _dataStore.dequeueEvent();

            }

            if (_isDebugEnabled)
            {
                // Read outside the lock, so the size may already differ from the queue's current
                // contents.
                _log.d("PQH:processing next event. new queue size=" + _dataStore.eventsSize());
            }
            
            if (eventPacket == null)
            {
                // this shouldnt happen but if it does, just reloop
                continue;
            }

            // Leaves its outcome in the packet's response code, which picks the branch below.
            transmitEvent(eventPacket);
            responseCode = eventPacket.getResponseCode();
            sleepTime = 0;

            // no network, put back and wait for the network poll time
            // unknown error, retry with random time retry
            // 500 response code, retry with increased time +sleep_time_after_500
            if (responseCode == HttpConnection.HTTP_OK || responseCode == HttpConnection.HTTP_ACCEPTED)
            {
                // its gone, send to recycler for reuse
                CalnenixDataPacketFactory.getInstance().releaseWTDataPacket(eventPacket);
            }
            else if (responseCode == CalnenixTransmitTask.NETWORK_CONN_TO_HOST_FAILED)
            {
                // no network: put it back at head of queue until network comes back
                _dataStore.enqueueEventAtBeginning(eventPacket);
                // sleep for the network poll time
                sleepTime += how_often_to_check_monitors;
                if (_isDebugEnabled)
                {
                    _log.d("PQH:no network connect or the host is unreachable, sleep="
                            + how_often_to_check_monitors + "ms");
                }

            } else if (responseCode == CalnenixTransmitTask.UNKNOWN_ERROR)
            {
                // unknown error
                eventPacket.incrementRetryCount();
                
                // The packet is put back while the incremented count is at most max_retry. With
                // max_retry 5, a count of 5 is requeued and a count of 6 goes back to the pool.
                if (eventPacket.getRetryCount() <= max_retry)
                {
                    _dataStore.enqueueEventAtBeginning(eventPacket);
                }
                else
                {
                    CalnenixDataPacketFactory.getInstance()
                            .releaseWTDataPacket(eventPacket);
                }
                
                if (_isDebugEnabled)
                {
                    _log.d("PQH:unknown response code");
                }
                
                // Uses the count after the increment, so the random range widens with each retry.
                sleepTime += random_transmit_retry_time(eventPacket.getRetryCount());
                
            }
            else if (responseCode >= 500 && responseCode <= 599)
            {
                eventPacket.incrementRetryCount();
                
                if (_isDebugEnabled)
                {
                    _log.d("PQH:response code 500, retryCount="
                            + eventPacket.getRetryCount());
                }
                
                if (eventPacket.getRetryCount() <= max_retry)
                {
                    _dataStore.enqueueEventAtBeginning(eventPacket);
                }
                else
                {
                    CalnenixDataPacketFactory.getInstance()
                            .releaseWTDataPacket(eventPacket);
                }
                
                // Fixed back off for 5xx, optionally widened by the random term below.
                sleepTime += sleep_time_after_500;
                
                if (use_random_backoff)
                {
                    sleepTime += random_transmit_retry_time(eventPacket.getRetryCount());
                }
            }
            else if ((responseCode >= 400 && responseCode <= 499) || responseCode == CalnenixTransmitTask.RESPONSE_CODE_NOT_SET)
            {
                eventPacket.incrementRetryCount();
                
                if (_isDebugEnabled)
                {
                    _log.d("PQH:response code 400, retryCount="
                            + eventPacket.getRetryCount());
                }
                
                
                if (eventPacket.getRetryCount() <= max_retry)
                {
                    _dataStore.enqueueEventAtBeginning(eventPacket);
                }
                else
                {
                    CalnenixDataPacketFactory.getInstance()
                            .releaseWTDataPacket(eventPacket);
                }
                
                sleepTime += sleep_time_after_400;
            }
            else
            {
                // unknown, retry but something is wrong, give it retry counts too
                if (_isDebugEnabled)
                {
                    _log.d("PQH:unhandled response code, sleeping queue processing");
                }
                
                eventPacket.incrementRetryCount();
                
                if (eventPacket.getRetryCount() <= max_retry)
                {
                    _dataStore.enqueueEventAtBeginning(eventPacket);
                }
                else
                {
                    CalnenixDataPacketFactory.getInstance()
                            .releaseWTDataPacket(eventPacket);
                }
                
            }
            
            // clear
            eventPacket = null;
            
            // Transport 1 is treated as high speed and any other value as low speed. Any
            // result other than 200 or 202 marks the store OFFLINE.
            lastTransport = connectionFactory.getLastTransport();
            
            // check the last used transport to determine low or high speed network
            if (lastTransport == 1)
            {
                if (responseCode == HttpConnection.HTTP_OK || responseCode == HttpConnection.HTTP_ACCEPTED)
                {
                    _dataStore.persistFrequency = CalnenixPersistFrequency.ONLINE_HIGHSPEED;
                }
                else
                {
                    // transport connected but not getting to server
                    _dataStore.persistFrequency = CalnenixPersistFrequency.OFFLINE;
                }
            }
            else
            {
                if (responseCode == HttpConnection.HTTP_OK || responseCode == HttpConnection.HTTP_ACCEPTED)
                {
                    _dataStore.persistFrequency = CalnenixPersistFrequency.ONLINE_LOWSPEED;
                }
                else
                {
                    _dataStore.persistFrequency = CalnenixPersistFrequency.OFFLINE;
                }
            }
            
            // The pause is doubled off transport 1. For example, 1000 ms becomes 2000 ms. A 500 on
            // transport 1 with defaults sleeps 1000 + random + 1000 ms.
            sleepTime += sleep_between_sends *
                    ((lastTransport == 1) ? 1:2);
            
            QueSleep(sleepTime);
        }
    }
    /**
     * This function is used to send the request to the server
     * @param eventPacket This packet initializes CalnenixTransmitTask
     */
    public void transmitEvent(CalnenixDataPacket eventPacket)
    {
        if (eventPacket != null)
        {
            
            taskSender.initTransmitTask(eventPacket);
            
            try
            {
                taskSender.sendEvent();
                
                if (_isDebugEnabled)
                {
                    _log.d("PQH:results of sending the packet, reponseTime=" + eventPacket.getResponseTime() +
                            ", reponseCode=" + eventPacket.getResponseCode() +
                            ", retryCount=" + eventPacket.getRetryCount());
                }
                
            } catch (Exception ex)
            {
                // will cause wait,retry
                if (eventPacket.getResponseCode() == CalnenixTransmitTask.RESPONSE_CODE_NOT_SET)
                {
                    eventPacket.setResponseCode(CalnenixTransmitTask.UNKNOWN_ERROR);
                }
                
                _log.d("PQH:transmitEvent", ex);
            }
        }
    }
    /**
     * 
     * @param millis Time to sleep in ms
     */
    private void QueSleep(long millis)
    {
        // Zero or negative totals, possible from the random back off, skip the sleep. Interrupts
        // are swallowed.
        if (millis < 1)
        {
            return;
        }
        
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex)
        {
        }
    }
}
