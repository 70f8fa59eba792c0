package com.calnenix.mobile.analytics;

import com.calnenix.mobile.analytics.android.CalnenixAndroidValueFetcher;
import com.calnenix.mobile.analytics.db.WT_STORE_CONSTANTS;
import com.calnenix.mobile.analytics.utils.CalnenixFuture;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The data collector singleton. CalnenixConfigurator fills it; its event methods build each
 * event's parameters and hand a {@link CalnenixTaskSubmitEvent} to one background thread, which
 * holds it until configuration has finished.
 */
public class CalnenixDataCollector {

	/**
	 * The session start left behind by onApplicationTerminate, so the next event starts a
	 * returning session.
	 */
	public static final long SESSION_RESET = -1;

	private static final String UNKNOWN_REFERRER = "unknown";

	/**
	 * State variable names in the data store
	 */
	private static final String VISITOR_ID = "visitorId";
	private static final String LAST_EVENT_TIME = "lastEventTime";
	private static final String SESSION_START_TIME = "currentSessionStartTime";

	private static Object _context;
	private static ICalnenixLogger _log;
	private static CalnenixConfig _config;

	private ICalnenixDataStore _dataStore;
	private long _installTime;
	private List<ICalnenixMonitorChecker> _monitorCheckers;
	private CalnenixQueueHandler _queueHandler;
	private CalnenixRemoteConfigCheck _rcsCheck;
	private CalnenixIdentityService _identityService;

	private volatile boolean _isConfigured = false;
	private final Object _configuredLock = new Object();
	private volatile boolean _eventQueuePaused = false;
	private final Object _visitorIdLock = new Object();

	/**
	 * One thread, so events are processed in the order they were called.
	 */
	private final ExecutorService _eventExecutor = Executors.newSingleThreadExecutor();

	private CalnenixDataCollector() {
	}

	/**
	 * Initialization On Demand Holder idiom: thread-safe without locking.
	 */
	private static class SingletonHolder {
		private static final CalnenixDataCollector INSTANCE = new CalnenixDataCollector();
	}

	public static CalnenixDataCollector getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public static Object getContext() {
		return _context;
	}

	public static void setContext(Object context) {
		_context = context;
	}

	public static ICalnenixLogger getLog() {
		return _log;
	}

	public static void setLogger(ICalnenixLogger logger) {
		_log = logger;
	}

	public static CalnenixConfig getCurrentConfig() {
		return _config;
	}

	public static void setConfig(CalnenixConfig config) {
		_config = config;
	}

	public static boolean isDebugOn() {
		return _config != null && _config.isDebug();
	}

	/**
	 * @return the stored install referrer, or "unknown"
	 */
	public static String firstReferrerSync() {
		String referrer = CalnenixAndroidValueFetcher.getAndroidMarketReferrer(_context);
		return referrer != null ? referrer : UNKNOWN_REFERRER;
	}

	/**
	 * @return a completed future of {@link #firstReferrerSync()}
	 */
	public static Future<String> firstReferrerAsync() {
		return new CalnenixFuture<String>(firstReferrerSync());
	}

	protected void setDataStore(ICalnenixDataStore dataStore) {
		_dataStore = dataStore;
	}

	protected void setInstallTime(long installTime) {
		_installTime = installTime;
	}

	protected long getInstallTime() {
		return _installTime;
	}

	protected void setMonitorCheckers(List<ICalnenixMonitorChecker> monitorCheckers) {
		_monitorCheckers = monitorCheckers;
	}

	protected void setQueueHandler(CalnenixQueueHandler queueHandler) {
		_queueHandler = queueHandler;
	}

	protected void setRCSCheck(CalnenixRemoteConfigCheck rcsCheck) {
		_rcsCheck = rcsCheck;
	}

	protected void setIdentityService(CalnenixIdentityService identityService) {
		_identityService = identityService;
	}

	/**
	 * Setting true lets the events waiting for configuration go on.
	 */
	protected void setIsConfigured(boolean isConfigured) {
		synchronized (_configuredLock) {
			_isConfigured = isConfigured;
			_configuredLock.notifyAll();
		}
	}

	public boolean getIsConfigured() {
		return _isConfigured;
	}

	/**
	 * Passing true holds back sending of queued events, false resumes it.
	 */
	public void pauseEventQueueProcessing(boolean pause) {
		_eventQueuePaused = pause;
	}

	public boolean isEventQueuePaused() {
		return _eventQueuePaused;
	}

	/**
	 * Sends the queued events through the queue handler (a burst; the continuous handler sends
	 * by itself and returns -1).
	 */
	public Future<Integer> sendEvents() {
		return _queueHandler.sendEvents();
	}

	public Future<Integer> sendEvents(long maxBurstLength, int maxBurstCount) {
		return _queueHandler.sendEvents(maxBurstLength, maxBurstCount);
	}

	/**
	 * A null or empty checker list counts as OK; the first checker that fails ends the check.
	 */
	protected boolean areMonitorsOk() {
		if (_monitorCheckers == null) {
			return true;
		}
		synchronized (_monitorCheckers) {
			for (ICalnenixMonitorChecker checker : _monitorCheckers) {
				if (!checker.isOk()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The stored visitor id; one is made and stored when there is none.
	 */
	protected String getVisitorId() {
		synchronized (_visitorIdLock) {
			String id = _dataStore.retrieveStateVariable(VISITOR_ID);
			if (id == null) {
				id = _identityService.getUniqueId();
				_dataStore.insertStateVariable(VISITOR_ID, id);
			}
			return id;
		}
	}

	protected void setVisitorId(String visitorId) {
		_dataStore.insertStateVariable(VISITOR_ID, visitorId);
	}

	protected long getSessionStartTime() {
		return getLongStateVariable(SESSION_START_TIME, 0);
	}

	protected void setSessionStartTime(long sessionStartTime) {
		_dataStore.insertStateVariable(SESSION_START_TIME, String.valueOf(sessionStartTime));
	}

	protected long getLastEventTime() {
		return getLongStateVariable(LAST_EVENT_TIME, 0);
	}

	protected void setLastEventTime(long lastEventTime) {
		_dataStore.insertStateVariable(LAST_EVENT_TIME, String.valueOf(lastEventTime));
	}

	protected long getLastViewTimeInSession() {
		return getLongStateVariable(WT_STORE_CONSTANTS.LAST_VIEW_TIME_IN_SESSION, -1);
	}

	protected void setLastViewTimeInSession(long lastViewTimeInSession) {
		_dataStore.insertStateVariable(WT_STORE_CONSTANTS.LAST_VIEW_TIME_IN_SESSION, String.valueOf(lastViewTimeInSession));
	}

	private long getLongStateVariable(String name, long missing) {
		String value = _dataStore.retrieveStateVariable(name);
		try {
			return value != null ? Long.parseLong(value) : missing;
		} catch (NumberFormatException e) {
			return missing;
		}
	}

	/**
	 * Wraps the event's parameters in a data packet and queues it.
	 */
	protected void addEvent(Map<String, String> eventData) {
		_dataStore.insertEvent(new CalnenixDataPacket(eventData));
	}

	/**
	 * Waits until configuration has finished.
	 */
	private void awaitConfigured() throws InterruptedException {
		synchronized (_configuredLock) {
			while (!_isConfigured) {
				_configuredLock.wait();
			}
		}
	}

	/**
	 * Hands the event to the background thread, where it waits for configuration and is then
	 * added to the queue.
	 */
	private Future<Map<String, String>> submitEvent(CalnenixEventType eventType, Map<String, String> params, Map<String, String> customData) {
		final CalnenixTaskSubmitEvent task = new CalnenixTaskSubmitEvent(this, eventType, params, customData);
		return _eventExecutor.submit(new Callable<Map<String, String>>() {
			public Map<String, String> call() throws Exception {
				awaitConfigured();
				return task.call();
			}
		});
	}

	/**
	 * Waits until the events handed on so far have been processed, or the timeout has passed.
	 */
	void awaitSubmittedEvents(long timeoutMillis) {
		try {
			_eventExecutor.submit(new Runnable() {
				public void run() {
				}
			}).get(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			getLog().d("Events still waiting to be processed", e);
		}
	}

	/**
	 * A null name falls back to the configured application name.
	 */
	private static String appName(String name) {
		return (name != null || _config == null) ? name : _config.getAppName();
	}

	/**
	 * Builds and submits an event with the base parameters and WT.dl.
	 */
	private void submitBaseEvent(CalnenixEventType eventType, String uri, String title, String sys, String dl, Map<String, String> customData)
			throws IllegalCalnenixParameterValueException {
		Map<String, String> params = new TreeMap<String, String>();
		CalnenixParameterFactory.populatePreProcessParameters(params, uri, title, title, sys);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, dl);
		submitEvent(eventType, params, customData);
	}

	/**
	 * Method for broadcasting an Application Launch event
	 */
	public void onApplicationStart(String applicationName, Map<String, String> customData) throws IllegalCalnenixParameterValueException {
		submitBaseEvent(CalnenixEventType.APPLICATION_START, "/application/start", appName(applicationName), "startup", "61", customData);
	}

	/**
	 * Method for broadcasting an Application Exit event. The session start is then set to
	 * SESSION_RESET.
	 */
	public void onApplicationTerminate(String applicationName, Map<String, String> customData) throws IllegalCalnenixParameterValueException {
		submitBaseEvent(CalnenixEventType.APPLICATION_TERMINATE, "/application/terminate", appName(applicationName), "exit", "61", customData);
		_eventExecutor.submit(new Callable<Void>() {
			public Void call() throws Exception {
				awaitConfigured();
				setSessionStartTime(SESSION_RESET);
				return null;
			}
		});
	}

	/**
	 * Method for broadcasting an Application Error event
	 */
	public void onApplicationError(String applicationName, Map<String, String> customData) throws IllegalCalnenixParameterValueException {
		submitBaseEvent(CalnenixEventType.APPLICATION_ERROR, "/application/error", appName(applicationName), "error", "61", customData);
	}

	/**
	 * Method for broadcasting an Activity Start event
	 */
	public void onActivityStart(String activityName, Map<String, String> customData) throws IllegalCalnenixParameterValueException {
		submitBaseEvent(CalnenixEventType.ACTIVITY_START, "/activity/start", activityName, "start", "61", customData);
	}

	/**
	 * Method for broadcasting an Activity End event
	 */
	public void onActivityEnd(String activityName, Map<String, String> customData) throws IllegalCalnenixParameterValueException {
		submitBaseEvent(CalnenixEventType.ACTIVITY_END, "/activity/end", activityName, "end", "61", customData);
	}

	/**
	 * Method for broadcasting a Screen View event
	 */
	public void onScreenView(String eventPath, String eventDesc, String eventType, Map<String, String> customData, String contentGroup)
			throws IllegalCalnenixParameterValueException {
		Map<String, String> params = new TreeMap<String, String>();
		CalnenixParameterFactory.populatePreProcessParameters(params, eventPath != null ? eventPath : "/screen/view", eventDesc, eventDesc, "screen");
		CalnenixParameterFactory.populateExtendedParameters(params, eventType, contentGroup);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "0");
		submitEvent(CalnenixEventType.APPLICATION_SCREEN_VIEW, params, customData);
	}

	/**
	 * Method for sending an ad click event
	 */
	public void onAdClickEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData, String adName)
			throws IllegalCalnenixParameterValueException {
		Map<String, String> params = new TreeMap<String, String>();
		CalnenixParameterFactory.populatePreProcessParameters(params, eventPath != null ? eventPath : "/ad/click", eventDesc, eventDesc, "adclick");
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_A_AN, adName);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_A_AC, "1");
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_EV, eventType);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "60");
		submitEvent(CalnenixEventType.APPLICATION_AD_CLICK, params, customData);
	}

	/**
	 * Method for broadcasting an Ad Impression event: the non-empty ad names and one impression
	 * per ad, each joined with ';'.
	 */
	public void onAdImpressionEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData, String[] adNames)
			throws IllegalCalnenixParameterValueException {
		Map<String, String> params = new TreeMap<String, String>();
		CalnenixParameterFactory.populatePreProcessParameters(params, eventPath != null ? eventPath : "/ad/impression", eventDesc, eventDesc, "adimpression");
		StringBuilder ads = new StringBuilder();
		StringBuilder imps = new StringBuilder();
		for (String adName : adNames) {
			if (adName != null && adName.length() > 0) {
				if (ads.length() > 0) {
					ads.append(";");
					imps.append(";");
				}
				ads.append(adName);
				imps.append("1");
			}
		}
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_A_AN, ads.toString());
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_A_AI, imps.toString());
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_EV, eventType);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "60");
		submitEvent(CalnenixEventType.APPLICATION_AD_IMPRESSION, params, customData);
	}

	/**
	 * Method for broadcasting a Search event
	 */
	public void onSearchEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData, String searchPhrase, String searchResult)
			throws IllegalCalnenixParameterValueException {
		Map<String, String> params = new TreeMap<String, String>();
		CalnenixParameterFactory.populatePreProcessParameters(params, eventPath != null ? eventPath : "/search", eventDesc, eventDesc, "search");
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_OSS, searchPhrase);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_OSS_R, searchResult);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_EV, eventType);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "0");
		submitEvent(CalnenixEventType.APPLICATION_SEARCH, params, customData);
	}

	/**
	 * Method for broadcasting a Product View event
	 */
	public void onProductView(String eventPath, String eventDesc, String eventType, Map<String, String> customData, String contentGroup, String productId,
			String productSku) throws IllegalCalnenixParameterValueException {
		Map<String, String> params = new TreeMap<String, String>();
		CalnenixParameterFactory.populatePreProcessParameters(params, eventPath != null ? eventPath : "/product/view", eventDesc, eventDesc, "product");
		CalnenixParameterFactory.populateExtendedParameters(params, eventType, contentGroup);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_PN_ID, productId);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_PN_SKU, productSku);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "0");
		submitEvent(CalnenixEventType.APPLICATION_PRODUCT_VIEW, params, customData);
	}

	/**
	 * Method for broadcasting a Media event
	 */
	public void onMediaEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData, String contentGroup, String mediaName,
			String mediaType, String mediaEventType) throws IllegalCalnenixParameterValueException {
		Map<String, String> params = new TreeMap<String, String>();
		CalnenixParameterFactory.populatePreProcessParameters(params, eventPath != null ? eventPath : "/media", eventDesc, eventDesc, "media");
		CalnenixParameterFactory.populateExtendedParameters(params, eventType, contentGroup);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_CLIP_EV, mediaEventType);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_CLIP_N, mediaName);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_CLIP_T, mediaType);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "60");
		submitEvent(CalnenixEventType.APPLICATION_MEDIA_EVENT, params, customData);
	}

	/**
	 * Method for broadcasting a Conversion event
	 */
	public void onConversionEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData, String contentGroup,
			String conversionName) throws IllegalCalnenixParameterValueException {
		Map<String, String> params = new TreeMap<String, String>();
		CalnenixParameterFactory.populatePreProcessParameters(params, eventPath != null ? eventPath : "/conversion", eventDesc, eventDesc, "conversion");
		CalnenixParameterFactory.populateExtendedParameters(params, eventType, contentGroup);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_CONV, conversionName);
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_SI_CS, "1");
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "0");
		submitEvent(CalnenixEventType.APPLICATION_CONVERSION, params, customData);
	}

	/**
	 * Method for broadcasting a Button Click event
	 */
	public void onButtonClick(String eventPath, String eventDesc, String eventType, Map<String, String> customData)
			throws IllegalCalnenixParameterValueException {
		Map<String, String> params = new TreeMap<String, String>();
		CalnenixParameterFactory.populatePreProcessParameters(params, eventPath != null ? eventPath : "/button", eventDesc, eventDesc, "button");
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_DL, "60");
		CalnenixParameterFactory.hydrateValue(params, CalnenixParameters.WT_EV, eventType);
		submitEvent(CalnenixEventType.APPLICATION_BUTTON_CLICK, params, customData);
	}

	/**
	 * Method for broadcasting a Custom event
	 */
	public void onCustomEvent(String eventPath, String eventDesc, Map<String, String> customData) throws IllegalCalnenixParameterValueException {
		submitBaseEvent(CalnenixEventType.APPLICATION_CUSTOM, eventPath != null ? eventPath : "/custom", eventDesc, "custom", "0", customData);
	}
}
