package com.calnenix.mobile.analytics.rim;

import com.calnenix.mobile.analytics.ICalnenixMonitorChecker;
import com.calnenix.mobile.analytics.IllegalCalnenixParameterValueException;
import com.calnenix.mobile.analytics.exceptions.QueueRejectedExecutionException;
import com.calnenix.mobile.analytics.rim.objPools.CalnenixDataPacket;
import com.calnenix.mobile.analytics.rim.objPools.CalnenixEventTaskFactory;
import com.calnenix.mobile.analytics.rim.util.MyCallable;
import com.calnenix.mobile.analytics.rim.util.ThreadPool;
import com.calnenix.mobile.analytics.rim.util.CalnenixRIMPermissionsHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/* 	Singleton Pattern */
public class CalnenixDataCollector {

	/**
	 * Data collector version
	 */
	public static final String BUILD_VERSION = "v1.1.0.125";

	/**
	 *  hold the version of the application	
	 */
	private static String applicationVersion = "";

	/**
	 *  hold the name of the application	
	 */
	private static String applicationName = "YOUR_APPLICATION_NAME_HERE";

	/**
	 * hold the category of the application
	 */
	private static String applicationCategory = "YOUR_APPLICATION_CATEGORY_HERE";

	/**
	 * hold the name of the publisher
	 */
	private static String applicationPublisher = "YOUR_PUBLISHER_NAME_HERE";

	/**
	 * master switch to enable/diable the data collector
	 */
	private static boolean dataCollectorEnabled = true;

	/**
	 * hold the Calnenix unique profile id 
	 */
	private static String dcsid = "YOUR_CALNENIX_DCSID_HERE";

	/**
	 * hold the Calnenix Data Collector URL
	 */
	private static String wt_dc_url = "";

	/**
	 * Hold the service URI Path to be passed to the web service to receive events.
	 */
	private static String wt_dc_event_service = "events.svc";

	/**
	 * Hold the service URI Path to be passed to the web service to request a unique identifier.
	 */
	private static String wt_dc_id_service = "ids.svc";

	/**
	 * Hold the method in which to obtain a RIM user identifier; UUID or PIN Hash
	 */
	private static CalnenixIdMethod wt_id_method = CalnenixIdMethod.RIM_PIN_HASH;

	/**
	 * Hold the offset timezone value relative to the timezone that the data collector is set up to use
	 */	
	private static int wt_dc_timezone = -8;

	/**
	 * Hold the Calnenix function switch (dcsverbose) that tells the web service whether or not to 
	 * include response strings or not.
	 */
	private static boolean dcsverbose = false;

	/**
	 * Determines whether sending an application termination event is captured to add to the queue
	 */
	private static boolean captureApplicationShutdownEvent = false;

	/**
	 * The representation context; either PLAIN or BASE64
	 */
	private static CalnenixDCSFormat dcsFormat = CalnenixDCSFormat.PLAIN;

	/**
	 * The time in milliseconds of inactivity before a user's session ends
	 */
	private static long sessionTimeout = 30 * 60 * 1000;

	/**
	 * The time in milliseconds for the session to expire.  After this amount of time has expired
	 * the session will end and a new session will need to be started.
	 */
	private static long sessionExpiration = 480 * 60 * 1000;

	/**
	 * The maximum size of the temporary event table.
	 */
	private static int eventTableSizeMaximum = 1000;

	/**
	 * Defines, in milliseconds, how often to check the monitors
	 */
	private static long how_often_to_check_monitors = 300000;

	/**
	 * Defines, in milliseconds, how long to sleep after a 500 response
	 */
	private static long sleep_time_after_500 = 300000;

	/**
	 * Defines, in milliseconds, how long to sleep after a 400 response
	 */
	private static long sleep_time_after_400 = 0;

	/**
	 * Defines, in milliseconds, how long to sleep between remote submissions when
	 * there is no error.
	 */
	private static long sleep_between_sends = 200;

	/**
	 * Defines, the number of retry attempts before pausing the queue before each
	 * subsequent retry attempt on the problematic event.
	 */
	private static int retries_before_sleeping = 3;

	/**
	 * Determines if each packet should be detained with a random backoff delay between
	 * attempts.
	 */
	private static boolean use_random_backoff = true;

	/**
	 * Defines, the number of retry attempts for a particular packet before it gets pulled and archived.
	 */
	private static int eventRetryMaximum = 50;

	/**
	 * indicates whether you want the package to persist events that have been collected while offline
	 */
	private static boolean wt_persist_events_collected_offline = true;

	/**
	 * String value used for logging to indicate the source of the log entry
	 */
	private static String logTag = "Calnenix";

	/**
	 * Logger for this class
 	*/
	protected final static CalnenixLogger _Log = new CalnenixLogger(logTag);

	/**
	 * Minimum battery percentage needed to capture events
	 */
	private static int chargeThresholdMinimum = 30;

	/**
	 * Stack trace capture lines
	 */
	private static int stackTraceCaptureLines = 1;

	/**
	 * Response transmit timeout in milliseconds
	 */
	private static int responseTransmitTimeout = 10000;

	/**
	 * Number of events to fetch from the data store for triggered sending queue
	 */
	private static int eventQueueFetchSize = 10;

	/**
	 * Keep track of the fact that the Calnenix Data Collector API has been started
	 */
	private static boolean hasStarted = false;

	/**
	 * Keep track of whether or not this app has been configured
	 */
	private static boolean configured = true;

	/**
	 * One submission thread; read only in Init().
	 */
	private static int eventSubmissionNumThreads = 1;

	/**
	 * Used by external to debug class; useful for debugging
	 */
	private static boolean _debugOn = true;

	/**
	 * Guards the read, create and store sequence in fetchVisitorId.
	 */
	protected final Object _visitorIdLock = new Object();

	/**
	 * Placeholder held until fetchVisitorId stores a real id.
	 */
	static final String UNSET_VID_VALUE = "WT_VID_IS_NOT_SET";

	/**
     *  holds current visitor id
     */
	protected String _visitorId = UNSET_VID_VALUE;

	/**
     *  Holds last event time value
     */
	protected volatile long _lastEventTime = 0;

	/**
     *  Holds current session start time value
     */
	protected volatile long _currentSessionStartTime = 0;

	/**
	 * Set when _lastEventTime changes, so that saveEventTimeIfChanged stores it
	 */
	protected volatile boolean _lastEventTimeUpdated;

	/**
	 * Set when _currentSessionStartTime changes, so that saveEventTimeIfChanged stores it
	 */
	protected volatile boolean _currentSessionStartTimeUpdated;

	/**
     *  Holds the monitor checkers that areMonitorsOk consults
     */
	private Vector _monitorCheckers;      

	/**
     *  Holds RIM battery check
     */
	private CalnenixRIMBatteryCheck _batteryCheck;

	/**
	 * Interface to the application's data storage utility.
	 */
	protected final CalnenixRIMDataStore _dataStore;

	protected final CalnenixDataQueueHandler _queueHandler;

	protected final CalnenixIdentityService _identityService;

	/**
     *  multithreaded pool for submissions
     */
	private ThreadPool _eventSubmissionPool;

	/**
	 * Builds the single instance. The queue handler gets a copy of each static setting as it
	 * stands right now, so setters called after the first getInstance() do not reach it. Init()
	 * must run after _batteryCheck is assigned because Init() adds it to the monitor list;
	 * swapping them would register null.
	 */
	private CalnenixDataCollector() {
		_lastEventTime = 0;
		_currentSessionStartTime = 0;
		// The persistence flag is read once here; changing it later does not affect this store.
		_dataStore =  new CalnenixRIMDataStore(CalnenixDataCollector.isWt_persist_events_collected_offline());
		_identityService = new CalnenixIdentityService(this);		
		_batteryCheck = new CalnenixRIMBatteryCheck();

		Init();
		hasStarted = true;
		_queueHandler = new CalnenixDataQueueHandler(
			_dataStore,
			CalnenixDataCollector.getEventRetryMaximum(), 
			CalnenixDataCollector.getMonitorCheckPeriod(),
			CalnenixDataCollector.getHowLongToSleepAfter500(),
			CalnenixDataCollector.getHowLongToSleepAfter400(),
			CalnenixDataCollector.getSleepBetweenSends(),
			CalnenixDataCollector.getRetryAttemptsBeforeSleeping(),
			CalnenixDataCollector.getUseRandomBackoffOnTransFailure(),
			CalnenixDataCollector.getDcsid(),
			CalnenixDataCollector.getWt_dc_url(),
			CalnenixDataCollector.getWt_dc_event_service(),
			CalnenixDataCollector.getLog(),
			CalnenixDataCollector.isDebugOn());
	}

	private void Init() {
		// Starts from the placeholder; the real id is loaded lazily by getVisitorId.
		setVisitorId(UNSET_VID_VALUE);
		_monitorCheckers = new Vector(3);
		// The pool size is read only here, so it is fixed once the instance exists.
		_eventSubmissionPool = new ThreadPool(eventSubmissionNumThreads, isDebugOn());

		_monitorCheckers.addElement(_batteryCheck);		
	}

	/**
	 * sets data collector configuration
	 */
	protected static void BasicConfiguration(
		String dcsid,
		String wt_dcs_url,
		String wt_id_method,
		boolean dcsverbose) {

		// Only takes effect for the queue handler if called before the first getInstance(),
		// because the handler copies dcsid and the URL at construction. The id method string is
		// converted through CalnenixIdMethod.getIdMethod.
		CalnenixDataCollector.dcsid = dcsid;
		wt_dc_url = wt_dcs_url;
		CalnenixDataCollector.wt_id_method = CalnenixIdMethod.getIdMethod(wt_id_method);
		CalnenixDataCollector.dcsverbose = dcsverbose;
	}
	
	public void Initialize() {
		InitializeInternal(false);
	}
	
	public void Initialize(boolean truncateEvents) {
		InitializeInternal(truncateEvents);
	}	

	/**
	 * A lack of permissions disables collection but does not return early, so a requested
	 * truncation is still queued. Truncation runs on the submission pool, not on the caller's
	 * thread. A failure, or a rejected assignment, is only logged.
	 */
	private void InitializeInternal(boolean truncateEvents) {
		if (! CalnenixRIMPermissionsHelper.checkForMinimalPermissionsToCollect(CalnenixDataCollector.getWt_dc_url())) {
			CalnenixDataCollector.getLog().d("DC: we don't have enough permissions to collect and send data.");
			// Later submitEventTask calls, and the handlers that test the flag, drop their events
			// from here on; nothing here turns collection back on.
			setDataCollectorEnabled(false);
		}
		if(truncateEvents) {
			MyCallable truncateTask = new MyCallable() {
				public Object execute() {
					try {
						if(isDebugOn())
							_Log.d("Truncating event store");

						_dataStore.truncateEvents();
					} catch(Exception ex) {
						_Log.e("Exception truncating event store", ex);
					}
					return null;
				}
			};
			try {
				_eventSubmissionPool.assign(truncateTask);
			} catch(QueueRejectedExecutionException e) {
				_Log.e("Exception truncating event store", e);
			}	
		}
	}

	/**
	 * This solution (Initialization On Demand Holder idiom) is thread-safe without requiring special
	 * language constructs (ie. volatile or synchronized).
	 */
	private static class SingletonHolder { 
		/**
		 * Created on the first getInstance() call, so static settings that the constructor reads
		 * must be in place before then.
		 */
		private static final CalnenixDataCollector INSTANCE = new CalnenixDataCollector();
	}

	public static CalnenixDataCollector getInstance() {
		return SingletonHolder.INSTANCE;
	}

	protected static long getMonitorCheckPeriod() {
		return how_often_to_check_monitors;
	}

	protected static void setMonitorCheckPeriod(long milliseconds) {
		how_often_to_check_monitors = milliseconds;
	}

	protected static long getHowLongToSleepAfter500() {
		return sleep_time_after_500;
	}

	protected static void setHowLongToSleepAfter500(long milliseconds) {
		sleep_time_after_500 = milliseconds;
	}

	protected static long getHowLongToSleepAfter400() {
		return sleep_time_after_400;
	}

	protected static void setHowLongToSleepAfter400(long milliseconds) {
		sleep_time_after_400 = milliseconds;
	}

	protected static long getSleepBetweenSends() {
		return sleep_between_sends;
	}

	protected static void setSleepBetweenSends(long milliseconds) {
		sleep_between_sends = milliseconds;
	}

	protected static int getRetryAttemptsBeforeSleeping() {
		return retries_before_sleeping;
	}

	protected static void setRetryAttemptsBeforeSleeping(int numberOfRetries) {
		retries_before_sleeping = numberOfRetries;
	}

	protected static boolean getUseRandomBackoffOnTransFailure() {
		return use_random_backoff;
	}

	protected static void setUseRandomBackoffOnTransFailure(boolean useRandomBackoff) {
		use_random_backoff = useRandomBackoff;
	}

	protected static int getEventRetryMaximum() {
		return eventRetryMaximum;
	}

	protected static void setEventRetryMaximum(int eventRetryMaximum) {
		CalnenixDataCollector.eventRetryMaximum = eventRetryMaximum;
	}

	protected static boolean isWt_persist_events_collected_offline() {
		return CalnenixDataCollector.wt_persist_events_collected_offline;
	}

	protected static void setWt_persist_events_collected_offline(boolean wt_persist_events_collected_offline) {
		CalnenixDataCollector.wt_persist_events_collected_offline = wt_persist_events_collected_offline;
	}

	/**
	 * get the configured dcsid for this Calnenix profile
	 */
	protected static String getDcsid() {
		return dcsid;
	}

	protected static void setDcsid(String dcsid) {
		CalnenixDataCollector.dcsid = dcsid;
	}

	/**
	 * get the configured Calnenix service url for this Calnenix profile
	 */
	protected static String getWt_dc_url() {
		return wt_dc_url;
	}

	protected static void setWt_dc_url(String wt_dc_url) {
		CalnenixDataCollector.wt_dc_url = wt_dc_url;
	}

	/**
	 * get the configured Calnenix event service path for this Calnenix profile
	 */
	protected static String getWt_dc_event_service() {
		return wt_dc_event_service;
	}

	protected static void setWt_dc_event_service(String wt_dc_event_service) {
		CalnenixDataCollector.wt_dc_event_service = wt_dc_event_service;
	}

	/**
	 * get the configured Calnenix id service path for this Calnenix profile
	 */
	protected static String getWt_dc_id_service() {
		return wt_dc_id_service;
	}

	protected static void setWt_dc_id_service(String wt_dc_id_service) {
		CalnenixDataCollector.wt_dc_id_service = wt_dc_id_service;
	}

	protected static CalnenixIdMethod getCalnenixIdMethod() {
		return CalnenixDataCollector.wt_id_method;
	}

	protected static void setCalnenixIdMethod(CalnenixIdMethod calnenixIdMethod) {
		CalnenixDataCollector.wt_id_method = calnenixIdMethod;
	}

	/**
	 * whether to send the dcsverbose switch to the Calnenix service
	 */
	protected static boolean sendDcsverbose() {
		return CalnenixDataCollector.dcsverbose;
	}

	/**
	 * Data collector version
	 */
	protected static String getVersion() {
		return BUILD_VERSION;
	}

	protected static void setDcsverbose(boolean dcsverbose) {
		CalnenixDataCollector.dcsverbose = dcsverbose;
	}

	/**
	 *  returns the application version
	 */
	protected static String getApplicationVersion() {
		return applicationVersion;
	}

	protected static void setApplicationVersion(String applicationVersion) {
		CalnenixDataCollector.applicationVersion = applicationVersion;
	}

	/**
	 *  returns the application name
	 */
	protected static String getApplicationName() {
		return applicationName;
	}

	protected static void setApplicationName(String applicationName) {
		CalnenixDataCollector.applicationName = applicationName;
	}

	/**
	 *  returns the application category
	 */
	protected static String getApplicationCategory() {
		return applicationCategory;
	}

	protected static void setApplicationCategory(String applicationCategory) {
		CalnenixDataCollector.applicationCategory = applicationCategory;
	}

	/**
	 *  returns the application publisher
	 */
	protected static String getApplicationPublisher() {
		return CalnenixDataCollector.applicationPublisher;
	}

	protected static void setApplicationPublisher(String applicationPublisher) {
		CalnenixDataCollector.applicationPublisher = applicationPublisher;
	}

	protected static boolean captureApplicationShutdownEvent() {
		return CalnenixDataCollector.captureApplicationShutdownEvent;
	}

	protected static void setCaptureApplicationShutdownEvent(boolean captureApplicationShutdownEvent) {
		CalnenixDataCollector.captureApplicationShutdownEvent = captureApplicationShutdownEvent;
	}

	/**
	 * The representation context; either PLAIN or BASE64
	 */
	protected static CalnenixDCSFormat getDcsFormat() {
		return dcsFormat;
	}

	protected static void setDcsFormat(CalnenixDCSFormat dcsFormat) {
		CalnenixDataCollector.dcsFormat = dcsFormat;
	}

	/**
	 * get the session timeout in milliseconds, based on the number of minutes set by the user
	 */
	protected static long getSessionTimeout() {
		return sessionTimeout;
	}

	/**
	 * Takes minutes and stores milliseconds: 30 becomes 1,800,000. Passing getSessionTimeout()
	 * back in would multiply the value again.
	 */
	protected static void setSessionTimeout(long sessionTimeout) {
		CalnenixDataCollector.sessionTimeout = sessionTimeout * 60 * 1000;
	}

	/**
	 * get the time for the entire session to expire in milliseconds, based on the number of minutes set by the user
	 */
	protected static long getSessionExpiration() {
		return sessionExpiration;
	}

	/**
	 * Takes minutes and stores milliseconds: 480 becomes 28,800,000.
	 */
	protected static void setSessionExpiration(long sessionExpiration) {
		CalnenixDataCollector.sessionExpiration = sessionExpiration * 60 * 1000;
	}

	/**
     *  Returns the tag used for logging
     */
	protected static String getLogTag() {
		return logTag;
	}

	/**
     *  Sets the tag to use for logging.
     */
	protected static void setLogTag(String logTag) {
		CalnenixDataCollector.logTag = logTag;
	}

	/**
	 * Gets the event table size maximum
	 */
	protected static int getEventTableSizeMaximum() {
		return eventTableSizeMaximum;
	}

	protected static void setEventTableSizeMaximum(int eventTableSizeMaximum) {
		CalnenixDataCollector.eventTableSizeMaximum = eventTableSizeMaximum;
	}

	protected static int getTimezoneOffset() {
		return wt_dc_timezone;
	}

	protected static void setTimezoneOffset(int timezone) {		
		wt_dc_timezone = timezone;
	}

	protected static int getChargeThresholdMinimum() {
		return CalnenixDataCollector.chargeThresholdMinimum; 
	}

	/**
	 * Sets the minimum battery charge value at which events are allowed to be collected.
	 * @param chargeThresholdMinimum
	 */
	protected static void setChargeThresholdMinimum(int chargeThresholdMinimum) { 
		// Values above 100 clamp to 100. Values below 1 reset to the default of 30, not to 1: 0
		// gives 30, 150 gives 100, 45 stays 45.
		if (chargeThresholdMinimum > 100)
			CalnenixDataCollector.chargeThresholdMinimum = 100;
		else if (chargeThresholdMinimum < 1)
			CalnenixDataCollector.chargeThresholdMinimum = 30;
		else
			CalnenixDataCollector.chargeThresholdMinimum = chargeThresholdMinimum;
	} 

	/**
	 * Gets the stack trace capture lines
	 */
	protected static int getStackTraceCaptureLines() {
		return CalnenixDataCollector.stackTraceCaptureLines; 
	}

	protected static void setStackTraceCaptureLines(int stackTraceCaptureLines) { 
		CalnenixDataCollector.stackTraceCaptureLines = stackTraceCaptureLines;
	}

	/**
	 * Gets the response transmit timeout in milliseconds
	 */
	protected static int getResponseTransmitTimeout() {
		return CalnenixDataCollector.responseTransmitTimeout; 
	}

	protected static void setResponseTransmitTimeout(int responseTransmitTimeout) { 
		CalnenixDataCollector.responseTransmitTimeout = responseTransmitTimeout;
	}

	/**
	 * Get no of events fetched from data store for queuing purpose
	 */
	protected static int getEventQueueFetchSize() {
		return CalnenixDataCollector.eventQueueFetchSize; 
	}

	protected static void setEventQueueFetchSize(int eventQueueFetchSize) { 
		CalnenixDataCollector.eventQueueFetchSize = eventQueueFetchSize;
	}

	protected static boolean isHasStarted() { 
		return CalnenixDataCollector.hasStarted; 
	}

	protected static void setHasStarted(boolean hasStarted) { 
		CalnenixDataCollector.hasStarted = hasStarted; 
	}

	protected static boolean isDcsverbose() { 
		return CalnenixDataCollector.dcsverbose; 
	}

	protected static boolean isDataCollectorEnabled() { 
		return CalnenixDataCollector.dataCollectorEnabled; 
	}

	protected static void setDataCollectorEnabled(boolean dataCollectorEnabled) {
		CalnenixDataCollector.dataCollectorEnabled = dataCollectorEnabled; 
	}

	protected static boolean isConfigured() { 
		return CalnenixDataCollector.configured; 
	}

	public static void setConfigured(boolean configured) { 
		CalnenixDataCollector.configured = configured; 
	}

	protected static boolean isDebugOn() { 
		return _debugOn; 
	}

	protected static void setDebugOn(boolean on) {
		_debugOn = on;
	}

	private boolean _visitorIdLoaded = false;

	/**
	 * The first call loads or creates the id through fetchVisitorId; later calls return the cached
	 * value. setVisitorId does not mark the id as loaded, so an id set that way before the first
	 * call here is replaced by the stored one.
	 */
	protected String getVisitorId() {
		if(!_visitorIdLoaded) {
			fetchVisitorId();
			_visitorIdLoaded = true;
		}
		return _visitorId; 
	}

	protected void setVisitorId(String id) {
		_visitorId = id;
	}

	protected long getLastEventTime() {
		return _lastEventTime;
	}

	protected long getCurrentSessionStartTime() {
		return _currentSessionStartTime; 
	}

	protected void setCurrentSessionStartTime(long sessionStartTime) {
		_currentSessionStartTime = sessionStartTime;	
	}

	public static CalnenixLogger getLog() { return _Log; }

	protected CalnenixRIMDataStore getDataStore() { return _dataStore; }

	/**
	 * Passing true stops queue processing and false resumes it; the flag is inverted for the
	 * handler.
	 */
	public void pauseEventQueueProcessing(boolean on) {
		_queueHandler.set_processEvents(!on);
	}

	/**
	 * A null or empty checker list counts as OK. The && short-circuits, so once one checker fails,
	 * the remaining isOk() calls are skipped.
	 */
	protected boolean areMonitorsOk() {
		boolean ok = true;
		if(_monitorCheckers != null 
			&& _monitorCheckers.size() > 0) {

			for (Enumeration iter = _monitorCheckers.elements(); iter.hasMoreElements();) {
				ok = ok && ((ICalnenixMonitorChecker)iter.nextElement()).isOk();
			}
		}
		return ok;
	}

	/**
	 * Method for broadcasting an Application Launch event
	 */
	public void onApplicationStart(String applicationName, Hashtable customData) throws IllegalCalnenixParameterValueException {
	    // Create parameters hastable object from passed in parameters
	    Hashtable params = new Hashtable();
	    // Unlike the terminate, background and foreground handlers, this method has no enabled
	    // check. When disabled, the event is still built and session state is still updated;
	    // submitEventTask then drops it. The same holds for every handler below that lacks the
	    // check.
	    String uri = "/application/start"; 
	    // A null name falls back to the configured application name.
	    String name = applicationName != null?applicationName:CalnenixDataCollector.applicationName;

	    // Populate parameters object with provided values
	    populateBaseParameters(params, uri, name, name, "startup");
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "61");
	    populateCustomParameters(params, customData);

		CalnenixEventTask task = CalnenixEventTaskFactory.getInstance().acquireWTEventTask(
			this,
		    CalnenixEventType.APPLICATION_START,
			params);

	    // Broadcast
	    submitEventTask(task);
	}

	/**
	 * Method for broadcasting an Application Exit event
	 */
	public void onApplicationTerminate(String applicationName, Hashtable customData) throws IllegalCalnenixParameterValueException {

		// When the collector is disabled, nothing is recorded and nothing is persisted.
		if (!dataCollectorEnabled) return;

	    // Create parameters hastable object from passed in parameters
	    Hashtable params = new Hashtable();
		String uri = "/application/terminate";
		String name = applicationName != null?applicationName:CalnenixDataCollector.applicationName;

	    // An unconfigured collector records nothing and does not persist on terminate.
	    if (isConfigured()) {
		    // Populate parameters object with provided values
		    populateBaseParameters(params, uri, name, name, "exit");
			CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "61");

			populateCustomParameters(params, customData);

		    CalnenixEventTask task = CalnenixEventTaskFactory.getInstance().acquireWTEventTask(
				this,
			    CalnenixEventType.APPLICATION_TERMINATE,
				params);
		    
		    // Run the task synchronously before persisting
			task.run();

		    // The task ran on this thread above, so its event is already queued in the store when
		    // this persist runs. Reordering the two calls would persist without the terminate
		    // event.
		    _dataStore.persistEvents();
		}
	}

	/**
	 * Method for broadcasting an Application Background event
	 */
	public void onApplicationBackground(String applicationName, Hashtable customData) throws IllegalCalnenixParameterValueException {
			if (!dataCollectorEnabled) return;

		    // Create parameters hastable object from passed in parameters
		    Hashtable params = new Hashtable();
		    String uri = "/application/background"; 
		    String name = applicationName != null?applicationName:CalnenixDataCollector.applicationName;

		    // Populate parameters object with provided values
		    populateBaseParameters(params, uri, name, name, "background");
			CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "61");

			populateCustomParameters(params, customData);

			CalnenixEventTask task = CalnenixEventTaskFactory.getInstance().acquireWTEventTask(
				this,
			    CalnenixEventType.APPLICATION_BACKGROUND,
				params);

		    // Broadcast
		    submitEventTask(task);

	}

	/**
	 * Method for broadcasting an Application Foreground event
	 */
	public void onApplicationForeground(String applicationName, Hashtable customData) throws IllegalCalnenixParameterValueException {

			if (!dataCollectorEnabled) return;

		    // Create parameters hastable object from passed in parameters
		    Hashtable params = new Hashtable();
		    String uri = "/application/foreground"; 
		    String name = applicationName != null?applicationName:CalnenixDataCollector.applicationName;

		    // Populate parameters object with provided values
		    populateBaseParameters(params, uri, name, name, "foreground");
			CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "61");

			populateCustomParameters(params, customData);

			CalnenixEventTask task = CalnenixEventTaskFactory.getInstance().acquireWTEventTask(
				this,
			    CalnenixEventType.APPLICATION_FOREGROUND,
				params);

		    // Broadcast
		    submitEventTask(task);
	}
	
	/**
	 * Method for broadcasting an Application Error event
	 */
	public void onApplicationError(String applicationName, Hashtable customData) throws IllegalCalnenixParameterValueException {
			// Create parameters hastable object from passed in parameters
		    Hashtable params = new Hashtable();
		    String uri = "/application/error"; 
		    String name = applicationName != null?applicationName:CalnenixDataCollector.applicationName;

		    // Populate parameters object with provided values
		    populateBaseParameters(params, uri, name, name, "error");
			CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "61");
			populateCustomParameters(params, customData);

			CalnenixEventTask task = CalnenixEventTaskFactory.getInstance().acquireWTEventTask(
				this,
			    CalnenixEventType.APPLICATION_ERROR,
				params);

		    // Broadcast
		    submitEventTask(task);
	}

	/**
	 * Method for broadcasting an Activity Start event
	 */
	public void onActivityStart(String activityName, Hashtable customData) throws IllegalCalnenixParameterValueException {
		    // Create parameters hastable object from passed in parameters
		    Hashtable params = new Hashtable();
		    String uri = "/activity/start"; 

		    // Populate parameters object with provided values
		    populateBaseParameters(params, uri, activityName, activityName, "start");
			CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "61");
			populateCustomParameters(params, customData);

			CalnenixEventTask task = CalnenixEventTaskFactory.getInstance().acquireWTEventTask(
				this,
			    CalnenixEventType.ACTIVITY_START,
				params);

		    // Broadcast
		    submitEventTask(task);
	}

	/**
	 * Method for broadcasting an Activity End event
	 */
	public void onActivityEnd(String activityName, Hashtable customData) throws IllegalCalnenixParameterValueException {
			// Create parameters hastable object from passed in parameters
		    Hashtable params = new Hashtable();
		    String uri = "/activity/end"; 

		    // Populate parameters object with provided values
		    populateBaseParameters(params, uri, activityName, activityName, "end");
			CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "61");
			populateCustomParameters(params, customData);

			CalnenixEventTask task = CalnenixEventTaskFactory.getInstance().acquireWTEventTask(
				this,
			    CalnenixEventType.ACTIVITY_END,
				params);

		    // Broadcast
		    submitEventTask(task);
	}

	/**
	 * Method for broadcasting an Activity Pause event
	 */
	public void onActivityPause(String activityName, Hashtable customData) throws IllegalCalnenixParameterValueException {

			// Create parameters hastable object from passed in parameters
		    Hashtable params = new Hashtable();
		    String uri = "/activity/pause"; 

		    // Populate parameters object with provided values
		    populateBaseParameters(params, uri, activityName, activityName, "pause");
			CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "61");
			populateCustomParameters(params, customData);

			CalnenixEventTask task = CalnenixEventTaskFactory.getInstance().acquireWTEventTask(
				this,
			    CalnenixEventType.ACTIVITY_PAUSE,
				params);

		    // Broadcast
		    submitEventTask(task);
	}

	/**
	 * Method for broadcasting an Content View event
	 */
	public void onContentView(String eventPath, String eventDesc, String eventType, Hashtable customData, String contentGroup) throws IllegalCalnenixParameterValueException {
		    // Create parameters hastable object from passed in parameters
		    Hashtable params = new Hashtable();
		    // A null path falls back to the default URI for this event type; the other event
		    // handlers below do the same.
		    String uri = eventPath != null?eventPath:"/content/view"; 

		    // Populate parameters object with provided values
		    populateBaseParameters(params, uri, eventDesc, eventDesc, "content");
			populateExtendedParameters(params, eventType, contentGroup);
			CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "0");
			populateCustomParameters(params, customData);

			CalnenixEventTask task = CalnenixEventTaskFactory.getInstance().acquireWTEventTask(
				this,
			    CalnenixEventType.APPLICATION_CONTENT_VIEW,
				params);

		    // Broadcast
		    submitEventTask(task);
	}
	
	/**
	 * Method for broadcasting an Screen View event
	 */
	public void onScreenView(String eventPath, String eventDesc, String eventType, Hashtable customData, String contentGroup) throws IllegalCalnenixParameterValueException {
		    // Create parameters hastable object from passed in parameters
		    Hashtable params = new Hashtable();
		    String uri = eventPath != null?eventPath:"/screen/view"; 

		    // Populate parameters object with provided values
		    populateBaseParameters(params, uri, eventDesc, eventDesc, "screen");
			populateExtendedParameters(params, eventType, contentGroup);
			CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "0");
			populateCustomParameters(params, customData);

			CalnenixEventTask task = CalnenixEventTaskFactory.getInstance().acquireWTEventTask(
				this,
			    CalnenixEventType.APPLICATION_SCREEN_VIEW,
				params);

		    // Broadcast
		    submitEventTask(task);
	}
	
	/**
	 * Method for sending an ad click event 
	 */
	public void onAdClickEvent(String eventPath, String eventDesc, String eventType, Hashtable customData, String adName) throws IllegalCalnenixParameterValueException {
	
		    // Create parameters hastable object from passed in parameters
		    Hashtable params = new Hashtable();
		    String uri = eventPath != null?eventPath:"/ad/click"; 

		    // Populate parameters object with provided values
		    populateBaseParameters(params, uri, eventDesc, eventDesc, "adclick");
			CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_A_AN, adName);
			CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_A_AC, "1");
			CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_EV, eventType);
			CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "60");
			populateCustomParameters(params, customData);

			CalnenixEventTask task = CalnenixEventTaskFactory.getInstance().acquireWTEventTask(
				this,
			    CalnenixEventType.APPLICATION_AD_CLICK,
				params);

		    // Broadcast
		    submitEventTask(task);
	}
			  
	/**
	 * Method for broadcasting an Ad Impression event 
	 */
	public void onAdImpressionEvent(String eventPath, String eventDesc, String eventType, Hashtable customData, String[] adNames) throws IllegalCalnenixParameterValueException {
	
	    // Create parameters hastable object from passed in parameters
	    Hashtable params = new Hashtable();
	    String uri = eventPath != null?eventPath:"/ad/impression"; 

	    // Populate parameters object with provided values
	    populateBaseParameters(params, uri, eventDesc, eventDesc, "adimpression");
	    // Join the non-empty ad names and one impression per ad, separated by ';'
		StringBuffer ads = new StringBuffer();
		StringBuffer imps = new StringBuffer();
		boolean appendSeparator = false;
		// For {"a", null, "", "b"} this yields "a;b" and "1;1". An empty array sends two empty
		// strings, and a null array throws NullPointerException.
		for (int i = 0; i < adNames.length; i++) {
			if(adNames[i] != null && adNames[i].length() > 0) {
				if(appendSeparator) {
					ads.append(";");
					imps.append(";");
				}
				ads.append(adNames[i]);
				imps.append("1");
				appendSeparator = true;
			}
		}

		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_A_AN, ads.toString());
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_A_AI, imps.toString());
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_EV, eventType);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "60");
		populateCustomParameters(params, customData);

		CalnenixEventTask task = CalnenixEventTaskFactory.getInstance().acquireWTEventTask(
			this,
		    CalnenixEventType.APPLICATION_AD_IMPRESSION,
			params);

	    // Broadcast
	    submitEventTask(task);
	}

	/**
	 * Method for broadcasting an Search event
	 */	
	public void onSearchEvent(String eventPath, String eventDesc, String eventType, Hashtable customData, String searchPhrase, String searchResult) throws IllegalCalnenixParameterValueException {
	
	    // Create parameters hastable object from passed in parameters
	    Hashtable params = new Hashtable();
	    String uri = eventPath != null?eventPath:"/search"; 

	    // Populate parameters object with provided values
	    populateBaseParameters(params, uri, eventDesc, eventDesc, "search");
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_OSS, searchPhrase);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_OSS_R, searchResult);
        CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_EV, eventType);
        CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "0");
		populateCustomParameters(params, customData);

		CalnenixEventTask task = CalnenixEventTaskFactory.getInstance().acquireWTEventTask(
			this,
		    CalnenixEventType.APPLICATION_SEARCH,
			params);

	    // Broadcast
	    submitEventTask(task);
	}

	/**
	 * Method for broadcasting an product view event
	 */	
	public void onProductView(String eventPath, String eventDesc, String eventType,	Hashtable customData, String contentGroup, String productId, String productSku) throws IllegalCalnenixParameterValueException {
		
	    // Create parameters hastable object from passed in parameters
	    Hashtable params = new Hashtable();
	    String uri = eventPath != null?eventPath:"/product/view"; 

	    // Populate parameters object with provided values
	    populateBaseParameters(params, uri, eventDesc, eventDesc, "product");
		populateExtendedParameters(params, eventType, contentGroup);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_PN_ID, productId);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_PN_SKU, productSku);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "0");
		populateCustomParameters(params, customData);

		CalnenixEventTask task = CalnenixEventTaskFactory.getInstance().acquireWTEventTask(
			this,
		    CalnenixEventType.APPLICATION_PRODUCT_VIEW,
			params);

	    // Broadcast
	    submitEventTask(task);
	}
		
	/**
	 * Method for broadcasting an media event
	 */	
	public void onMediaEvent(String eventPath, String eventDesc, String eventType, Hashtable customData, String contentGroup, String mediaName, String mediaType, String mediaEventType) throws IllegalCalnenixParameterValueException {
	    // Create parameters hastable object from passed in parameters
	    Hashtable params = new Hashtable();
	    String uri = eventPath != null?eventPath:"/media"; 

	    // Populate parameters object with provided values
		populateBaseParameters(params, uri, eventDesc, eventDesc, "media");
		populateExtendedParameters(params, eventType, contentGroup);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_CLIP_EV, mediaEventType);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_CLIP_N, mediaName);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_CLIP_T, mediaType);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "60");
		populateCustomParameters(params, customData);

		CalnenixEventTask task = CalnenixEventTaskFactory.getInstance().acquireWTEventTask(
			this,
		    CalnenixEventType.APPLICATION_MEDIA_EVENT,
			params);

	    // Broadcast
	    submitEventTask(task);
	}
	
	/**
	 * Method for broadcasting an conversion event
	 */	
	public void onConversionEvent(String eventPath, String eventDesc, String eventType, Hashtable customData, String contentGroup, String conversionName) throws IllegalCalnenixParameterValueException {
		
		// Create parameters hastable object from passed in parameters
	    Hashtable params = new Hashtable();
	    String uri = eventPath != null?eventPath:"/conversion"; 

	    // Populate parameters object with provided values
		populateBaseParameters(params, uri, eventDesc, eventDesc, "conversion");
		populateExtendedParameters(params, eventType, contentGroup);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_CONV, conversionName);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_SI_CS, "1");
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "0");
		populateCustomParameters(params, customData);
        
        CalnenixEventTask task = CalnenixEventTaskFactory.getInstance().acquireWTEventTask(
			this,
		    CalnenixEventType.APPLICATION_CONVERSION,
          params);

        // Submit the task
        submitEventTask(task);
	}
	
	/**
	 * Method for broadcasting a click event
	 */
	public void onButtonClick(String eventPath, String eventDesc, String eventType, Hashtable customData) throws IllegalCalnenixParameterValueException {
	    // Create parameters hastable object from passed in parameters
	    Hashtable params = new Hashtable();
	    String uri = eventPath != null?eventPath:"/button"; 

	    // Populate parameters object with provided values
		populateBaseParameters(params, uri, eventDesc, eventDesc, "button");
        CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "60");
        CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_EV, eventType);
		populateCustomParameters(params, customData);

		CalnenixEventTask task = CalnenixEventTaskFactory.getInstance().acquireWTEventTask(
			this,
		    CalnenixEventType.APPLICATION_BUTTON_CLICK,
			params);

	    // Broadcast
	    submitEventTask(task);
	}
	
	/**
	 * Method for broadcasting a custom event
	 */	
	public void onCustomEvent(String eventPath, String eventDesc, Hashtable customData) throws IllegalCalnenixParameterValueException {
	    // Create parameters hastable object from passed in parameters
	    Hashtable params = new Hashtable();
	    String uri = eventPath != null?eventPath:"/custom"; 

	    // Populate parameters object with provided values
		populateBaseParameters(params, uri, eventDesc, eventDesc, "custom");
        CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "0");
		populateCustomParameters(params, customData);

		CalnenixEventTask task = CalnenixEventTaskFactory.getInstance().acquireWTEventTask(
			this,
		    CalnenixEventType.APPLICATION_CUSTOM,
			params);

	    // Broadcast
	    submitEventTask(task);
	}

	
	/**
	 * Populates the base event parameters and updates the visit and session tracking state.
	 */
	private synchronized void populateBaseParameters(Hashtable params, String uri, String wt_ti, String wt_pi, String sys) throws IllegalCalnenixParameterValueException {

		// A zero last event time means nothing has been recorded since the instance was built, so
		// the persisted times are restored first. Each value has its own try, so a missing or
		// unparsable one leaves only that field at 0. If lastEventTime stays 0, the event below is
		// treated as a first visit.
		if (_lastEventTime == 0) {
			try {
				String stored =_dataStore.retrieveStateVariable(CalnenixRIMDataStore.LAST_EVT_TIME);
				if(stored != null){
					_lastEventTime = Long.parseLong(stored);
				}
				
			} catch(Exception ex) {
			
			}

			try {
				String stored =_dataStore.retrieveStateVariable(CalnenixRIMDataStore.CURR_SESS_START_TIME);
				if(stored != null){
					_currentSessionStartTime = Long.parseLong(stored);
				}
				
			} catch(Exception ex) {
			
			}
		}
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.DCS_URI, uri);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_TI, wt_ti);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_PI, wt_pi);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_SYS, sys);		

        // Wall clock time in milliseconds, sent as WT_ETS and used for all session and day checks
        // below.
        long eventTime = System.currentTimeMillis();
		
        CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_ETS, String.valueOf(eventTime));
		
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, (int)eventTime);
		// Whole hours from the zone's raw offset, which excludes daylight saving. Integer division
		// drops partial hours: +5:30 is 19,800,000 / 3,600,000 = 5.
		int tzOffset = cal.getTimeZone().getRawOffset() / 3600000;
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_TZ, String.valueOf(tzOffset));
		
		// Set for first visit
		if(_lastEventTime == 0) {
			_currentSessionStartTime = eventTime;
			_lastEventTime = eventTime;
			_lastEventTimeUpdated = true;
			_currentSessionStartTimeUpdated = true;

            /* Set for first visit */
			CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_VT_F_S, "1");

			/* Set for each day of first visit */
			CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_VT_F_D, "1");	

			/* First visit flag */
			CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_VT_F, "1");
			
			getLog().i("WT_VT_F_S=1");
		} else {
			
			// Builds the data server zone id from the configured offset in hours. The default -8
			// gives "GMT-8", 0 gives "GMT+0" and 5 gives "GMT+5".
			String strDSTimezone = "" + getTimezoneOffset();
			if(!strDSTimezone.startsWith("-")){
				strDSTimezone = "+" + strDSTimezone;
			}
			Calendar calInDsTimezone = Calendar.getInstance(TimeZone.getTimeZone("GMT" + strDSTimezone));
		
			Date eventDate = new Date();
			eventDate.setTime(eventTime);
	
			// Determine the date in the timezone of the data server
			calInDsTimezone.setTime(eventDate);
			// One calendar is reused for both dates, so the event day must be read before the
			// calendar is reset to the last event time. The year and day of year name the date.
			int eventDay = calInDsTimezone.get(Calendar.YEAR) * 1000 + calInDsTimezone.get(Calendar.DAY_OF_YEAR);
			
			Date lastEventDate = new Date();
			lastEventDate.setTime(_lastEventTime);
	
			// Determine the last event date
			calInDsTimezone.setTime(lastEventDate);
			int lastEventDay = calInDsTimezone.get(Calendar.YEAR) * 1000 + calInDsTimezone.get(Calendar.DAY_OF_YEAR);
			
			// If they are different days set new day
			if(lastEventDay != eventDay) {
				CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_VT_F_D, "1");
			}
			// Determine if session timeout has been exceeded
			if ((eventTime - _lastEventTime > sessionTimeout) || (eventTime - _currentSessionStartTime > sessionExpiration)) {
				if(isDebugOn()) {
					getLog().i("WT_VT_F_S=1");
					getLog().i("eventTime=" + eventTime);
					getLog().i("lastEventTime=" + _lastEventTime);
					getLog().i("currentSessionStartTime=" + _currentSessionStartTime);
					getLog().i("sessionTimeout=" + sessionTimeout);
					getLog().i("sessionExpiration=" + sessionExpiration);
					getLog().i("lastEventTime-et=" + (eventTime - _lastEventTime));
					getLog().i("currentSessionStartTime-et=" + (eventTime - _currentSessionStartTime));
					getLog().i("lastEventTime-mod=" + (( eventTime - _lastEventTime > sessionTimeout)));
					getLog().i("currentSessionStartTime-mod=" + (( eventTime - _currentSessionStartTime > sessionExpiration)));
				}
				// Only the session start moves here; the last event time is updated below for
				// every event.
				_currentSessionStartTime = eventTime;
				_currentSessionStartTimeUpdated = true;

				if(isDebugOn()) {
					getLog().i("lastEventTime=" + _lastEventTime);
					getLog().i("currentSessionStartTime=" + _currentSessionStartTime);
				}

				 /* Set for each session timeout  */
				CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_VT_F_S, "1");
			}
			// The last event time advances on every event, whether or not a new session started.
			_lastEventTime = eventTime;
			_lastEventTimeUpdated = true;
		}
	}


	private void populateExtendedParameters(Hashtable params, String eventType, String contentGroup) throws IllegalCalnenixParameterValueException {
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_EV, eventType);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_CG_N, contentGroup);
	}

	private void populateCustomParameters(Hashtable params, Hashtable customData) throws IllegalCalnenixParameterValueException {
		if (customData != null) {
			// The 4096 limit covers the whole parameter table, not just the custom entries: the
			// count starts at the size of the base parameters and grows by the length each
			// hydrateValue reports. For example, 300 base plus 3800 custom gives 4100 and throws.
			// The check runs after every entry is added, so params is already filled when the
			// exception is thrown. Keys and values are cast to String, so a non-String throws
			// ClassCastException.
			int currentSize = CalnenixParameterFactory.getParamsLength(params); 

			for (Enumeration iter = customData.keys(); iter.hasMoreElements();) {
			String key = (String)iter.nextElement();
				currentSize += CalnenixParameterFactory.hydrateValue(params, key, (String)customData.get(key));
			}
		
			if(currentSize > CalnenixParameterFactory.BODY_LENGTH){
				throw new IllegalCalnenixParameterValueException("Custom data exceeds maximum allowed, actual=" + currentSize + ", maximum=" + CalnenixParameterFactory.BODY_LENGTH);
			}	
		}
	}


	/**
	 * Submit a Calnenix task for submission
	 */
	private void submitEventTask(CalnenixEventTask task) {

		getLog().d("submitEventTask, entry");

		// A disabled collector drops the task silently. An unconfigured one also drops it, with no
		// inline fallback.
		if (!dataCollectorEnabled) 	return;
			    
		try {
			if(isConfigured()) {
				_eventSubmissionPool.assign(task);
				getLog().i("submitEventTask, submitted");
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			// If handing the task to the pool fails, it runs on the caller's thread instead, and
			// any exception it throws is discarded.
			try { task.run(); } catch (Exception e) {}
		}		    
	}

	/**
	 * Adds bookkeeping fields to the caller's table in place, replacing any entries with the same
	 * keys. A new event starts with zero retries, zero response time and code 0. A null table or any
	 * store failure returns false. Any store failure is logged.
	 */
	protected boolean addEvent(Hashtable data) {
  		synchronized(_eventSubmissionPool) {
			try {
				if(data == null)
					return false;

				// Enqueue time, which can differ from the WT_ETS event time set when the
				// parameters were built.
				data.put(CalnenixDataPacket._UTC, new Long(System.currentTimeMillis()));
				data.put(CalnenixDataPacket._RETRYCOUNT, new Integer(0));
				data.put(CalnenixDataPacket._RESPONSETIME, new Long(0));
				data.put(CalnenixDataPacket._RESPONSECODE, new Integer(0));

				getDataStore().enqueueEvent(data);
				return true;
			} catch (Exception ex) {
				_Log.e("Exception thrown adding Event to datastore:" + ex.getMessage(), ex);
				return false;
			}
		}
	}

	/**
	 * get the unique visitor id from the data store, creating and storing one if absent
	 */
	protected void fetchVisitorId() {
		// Holding the lock means only one caller creates and stores an id. Concurrent callers then
		// read the stored one instead of each generating their own.
		synchronized(_visitorIdLock) {
			String id = _dataStore.retrieveStateVariable(CalnenixRIMDataStore.VISITOR_ID);
			// An id is generated only when none is stored yet. After that, the stored id is
			// reused on every later start.
			if(id == null) {
				id = _identityService.getConfiguredUniqueId(wt_id_method);
				_dataStore.insertStateVariable(CalnenixRIMDataStore.VISITOR_ID, id);
			}
			setVisitorId(id);
			getLog().d("FetchVID: tid=" + Thread.currentThread() + " : ID=" + id);
		}
	}

	/**
	 * Writes each time only when it changed since the last save, then clears its flag. The values
	 * are stored as decimal strings, which populateBaseParameters reads back with Long.parseLong
	 * after a restart.
	 */
	protected void saveEventTimeIfChanged() {
		if(_lastEventTimeUpdated) {
			getDataStore().insertStateVariable(CalnenixRIMDataStore.LAST_EVT_TIME, String.valueOf(_lastEventTime));
			_lastEventTimeUpdated = false;
		}

		if(_currentSessionStartTimeUpdated) {
			getDataStore().insertStateVariable(CalnenixRIMDataStore.CURR_SESS_START_TIME, String.valueOf(_currentSessionStartTime));
			_currentSessionStartTimeUpdated = false;
		}
	}

}
