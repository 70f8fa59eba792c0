package com.calnenix.mobile.analytics;

import com.calnenix.mobile.analytics.android.CalnenixAndroidValueFetcher;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Utility class used to build and format the name/value pairs used to represent
 * Calnenix data parameters
 * 
 * 
 */
public abstract class CalnenixParameterFactory {
	
	/**
	 * The user agent to be included in the POST header
	 */
	protected static String UA = "CalnenixClientLibrary/v1.4.0.27" + "+(" + "App_Android)";

	/**
	 * Maximum length of a single parameter value
	 */
	protected static final int PARAM_VALUE_LENGTH = 512;
	
	/**
	 * Maximum length of a parameter key
	 */
	protected static final int PARAM_KEY_LENGTH = 64;

	/**
	 * Maximum length of the entire parameter set (example: this also includes
	 * things '=' and '&')
	 */
	protected static final int BODY_LENGTH = 4096;

	/**
	 * this is for transforming the string keys into {@link CalnenixParameters}
	 */
	private static final Map<String, CalnenixParameters> keylookup = new TreeMap<String, CalnenixParameters>();

	static {
		// Maps wire names such as "WT.co" to their constants, so the String overload can
		// type-check custom keys that match a known parameter.
		try {
			for (final CalnenixParameters param : CalnenixParameters.values()) {
				keylookup.put(param.toString(), param);
			}
		} catch (final Exception ex) {
		}
	}

	/**
	 * Encodes string using UTF-8.
	 * @param val the value to encode
	 * @return the encoded value, or the value itself if it cannot be encoded
	 */
	protected static String encodeString(final String val) {
		// URLEncoder turns spaces into '+'. Without UTF-8 support, the raw value is returned and a
		// warning is logged.
		String encoded = null;
		try {
			encoded = URLEncoder.encode(val, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			CalnenixDataCollector.getLog().w("Error encoding parameter", e);
			encoded = val;
		}
		return encoded;
	}

	/**
	 * Adds a {@code CalnenixParameters} to a map of parameters. Checks for
	 * existence of the parameter and only adds, if not a duplicate
	 * 
	 * @param paramSet
	 *            map of parameters
	 * @param key
	 *            parameter key
	 * @param value
	 *            value to be added
	 * @throws IllegalCalnenixParameterValueException
	 */
	protected static void hydrateValue(final Map<String, String> paramSet, final CalnenixParameters key, final String value)
			throws IllegalCalnenixParameterValueException {

		// Null or empty values are skipped without removing anything. The type check runs before
		// the duplicate check, so even a value that will not be stored must be valid.
		if (key != null && value != null && value.length() > 0) {
			CalnenixParameters.validateParameterValue(key, value);
			// Existing keys are never overwritten, so the first value to reach the map wins.
			// Caller-supplied entries beat the device and app values added later, and a repeated
			// key keeps its first value.
			if (!paramSet.containsKey(key.toString())) {
				// The limit counts characters before encoding; percent-encoding can make the
				// stored value longer.
				if (value.length() > PARAM_VALUE_LENGTH) {
					throw new IllegalCalnenixParameterValueException("parameter value is too long. " + 
							"key:" + key + 
							",value:" + value);
				} else {
					paramSet.put(key.toString(), encodeString(value));
				}
				
			}
		}
	}

	/**
	 * Adds a key,value pair to a map of parameters. Checks for existence of
	 * parameter
	 * 
	 * @param paramSet
	 *            map of parameters
	 * @param key
	 *            parameter key
	 * @param value
	 *            parameter value
	 * @return the length of string added to the length of the body
	 * @throws IllegalCalnenixParameterValueException
	 */
	protected static int hydrateValue(final Map<String, String> paramSet, final String key, final String value)
			throws IllegalCalnenixParameterValueException {
		// The return value is a change in body length, not a total. It is positive on add, and may
		// be zero or negative on update or removal. populateParameterMap sums these deltas.
		int expectedLength = 0;
		if (key != null && value != null && key.length() > 0 && value.length() > 0) {
			// Known wire names get type validation and skip the key length limit; unknown keys get
			// only the 64-character limit.
			if (keylookup.containsKey(key)) {
				CalnenixParameters.validateParameterValue(keylookup.get(key), value);
			} else {
				if (key.length() > PARAM_KEY_LENGTH) {
					throw new IllegalCalnenixParameterValueException("parameter key is too long. " +
							"key:" + key + 
							",value:" + value);
				}
			}

			final String encodedKey = encodeString(key);
			if (!paramSet.containsKey(encodedKey)) {

				if (value.length() > PARAM_VALUE_LENGTH) {
					throw new IllegalCalnenixParameterValueException("parameter value is too long. " + 
							"key:" + key + 
							",value:" + value);
				} else {
					// Counts unencoded characters: key "abc" with value "hello" adds 3 + 5 + 2 =
					// 10.
					expectedLength += key.length() + value.length();
					expectedLength += 2; // for the "=" and "&"

					paramSet.put(encodedKey, encodeString(value));
				}
			} else {
				// it was an update to the parameter set
				final String oldValue = paramSet.get(encodedKey);

				if (value.length() > PARAM_VALUE_LENGTH) {
					throw new IllegalCalnenixParameterValueException("parameter value is too long. " + 
							"key:" + key + 
							",value:" + value);
				} else {
					// The key and separators are already counted, so only the value changes: old
					// "abc" to new "hello" gives +2.
					expectedLength += value.length();
					paramSet.put(encodedKey, encodeString(value));

					if (oldValue != null) {
						try {
							// Stored values are encoded, so they are decoded before measuring. If
							// decoding fails, nothing is subtracted.
							expectedLength -= URLDecoder.decode(oldValue, "UTF-8").length();
						} catch (final UnsupportedEncodingException e) {
							// ignore
						}
					}
				}

			}
		} else {
			// A non-empty key with a null or empty value removes its entry and subtracts the old
			// value and key lengths and the separators.
			if (key != null && key.length() > 0 && (value == null || value.length() == 0)) {
				// remove the key/value from the parameter set
				final String encodedKey = encodeString(key);
				if (paramSet.containsKey(encodedKey)) {
					final String oldValue = paramSet.get(encodedKey);
					if (oldValue != null) {
						try {
							expectedLength -= URLDecoder.decode(oldValue, "UTF-8").length();
							expectedLength -= key.length();
							expectedLength -= 2; // for the "=" and "&"
						} catch (final UnsupportedEncodingException e) {
							// ignore
						}
						paramSet.remove(encodedKey);
					}
				}
			}

		}
		return expectedLength;
	}

	/**
	 * Returns the length of the parameter set
	 * 
	 * @param paramSet
	 *            the parameter set
	 * @return total character length of body
	 */
	protected static int getParamsLength(final Map<String, String> paramSet) {
		int expectedLength = 0;
		// A null or empty map gives 0. For example, {"a":"bc"} gives 1 + 2 + 2 = 5.
		if (paramSet != null && paramSet.size() != 0) {
			for (final String key : paramSet.keySet()) {
				expectedLength += key.length() + paramSet.get(key).length();
				expectedLength += 2; // for the "=" and "&"
			}
		}
		return expectedLength;
	}

	/**
	 * Returns the formatted parameter map containing all of the parameters for
	 * any post payload, and additional custom parameters from the user
	 * 
	 * @param dc
	 *            the {@link CalnenixDataCollector}
	 * @param eventType
	 *            the {@link CalnenixEventType}
	 * @param parameterSet
	 *            custom user parameters
	 * @param appConfiguration
	 *            the {@link CalnenixConfig}
	 * @return the formatted parameter map
	 */
	protected static synchronized Map<String, String> getParameters(final CalnenixDataCollector dc, final CalnenixEventType eventType,
			final Map<String, String> parameterSet, final CalnenixConfig appConfiguration) {

		// Any exception is logged and null is returned, so callers must handle null.
		try {

			// The copy leaves the caller's map untouched. Caller values go in first and, since the
			// enum overload never overwrites, they take precedence.
			Map<String, String> payloadParams = (parameterSet == null) ? new TreeMap<String, String> () : new TreeMap<String, String>(parameterSet);

			hydrateValue(payloadParams, CalnenixParameters.WT_CO, "yes");
			hydrateValue(payloadParams, CalnenixParameters.WT_DM, CalnenixAndroidValueFetcher.getDeviceModel());
			hydrateValue(payloadParams, CalnenixParameters.WT_OS, CalnenixAndroidValueFetcher.getOSVersion());
			hydrateValue(payloadParams, CalnenixParameters.WT_AV, appConfiguration.getAppVersion());
			hydrateValue(payloadParams, CalnenixParameters.WT_A_NM, appConfiguration.getAppName());
			hydrateValue(payloadParams, CalnenixParameters.WT_A_CAT, appConfiguration.getAppCategory());
			hydrateValue(payloadParams, CalnenixParameters.WT_A_PUB, appConfiguration.getAppPublisher());
			hydrateValue(payloadParams, CalnenixParameters.WT_CT, CalnenixAndroidValueFetcher.getConnectionType(CalnenixDataCollector.getContext()));
			// WT.av is already set from the app configuration above, so the version code is used
			// only when that value was null or empty.
			hydrateValue(payloadParams, CalnenixParameters.WT_AV, CalnenixAndroidValueFetcher.getVersionCode(CalnenixDataCollector.getContext()));
			hydrateValue(payloadParams, CalnenixParameters.WT_DC, CalnenixAndroidValueFetcher.getSimOperatorName(CalnenixDataCollector.getContext()));
			hydrateValue(payloadParams, CalnenixParameters.WT_G_CO, CalnenixAndroidValueFetcher.getCountryCode(CalnenixDataCollector.getContext()));
			hydrateValue(payloadParams, CalnenixParameters.WT_UL, CalnenixAndroidValueFetcher.getLocaleLanguage());
			hydrateValue(payloadParams, CalnenixParameters.WT_UC, CalnenixAndroidValueFetcher.getLocaleCountry());
			hydrateValue(payloadParams, CalnenixParameters.WT_SR, CalnenixAndroidValueFetcher.getScreenResolution(CalnenixDataCollector.getContext()));

			return payloadParams;

		} catch (final Exception e) {
			CalnenixDataCollector.getLog().e("Exception thrown populating parameter values.", e);
		}
		return null;
	}

	/**
	 * Populates any parameters which need to be populated first i.e. before any
	 * other parameters are populated
	 * 
	 * @param payloadParams
	 *            the parameter map
	 * @param uri
	 *            the URI string
	 * @param title
	 *            the title string
	 * @param pageOfInterest
	 *            the page of interest string
	 * @param system
	 *            system page string
	 * @throws IllegalCalnenixParameterValueException
	 */
	protected static void populatePreProcessParameters(final Map<String, String> payloadParams, final String uri, final String title,
			final String pageOfInterest, final String system) throws IllegalCalnenixParameterValueException {
		hydrateValue(payloadParams, CalnenixParameters.DCS_URI, uri);
		hydrateValue(payloadParams, CalnenixParameters.WT_TI, title);
		hydrateValue(payloadParams, CalnenixParameters.WT_PI, pageOfInterest);
		hydrateValue(payloadParams, CalnenixParameters.WT_SYS, system);

		// One timestamp feeds WT.ets and sets the calendar that WT.tz is read from. If the map
		// already holds WT.ets, that value is kept.
		long ets = System.currentTimeMillis();
		hydrateValue(payloadParams, CalnenixParameters.WT_ETS, String.valueOf(ets));

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ets);
		// Whole hours of the raw offset, without daylight saving. Division truncates toward zero:
		// +5:30 gives 5 and -3:30 gives -3.
		int tz = cal.getTimeZone().getRawOffset() / 3600000;

		hydrateValue(payloadParams, CalnenixParameters.WT_TZ, String.valueOf(tz));

	}

	/**
	 * Populates any session i.e. standard parameters that changes from
	 * request-to-request
	 * 
	 * @param dc
	 *            the {@link CalnenixDataCollector}
	 * @param paramMap
	 *            the parameter map
	 * @param append
	 *            the caller's custom data, checked for WT.dl
	 * @throws IllegalCalnenixParameterValueException
	 */
	protected static synchronized void populateSessionAndIdParameters(final CalnenixDataCollector dc, final Map<String, String> paramMap,
			final Map<String, String> append) throws IllegalCalnenixParameterValueException {

		// Synchronized because it reads and writes session state on dc.
		CalnenixConfig configuration = CalnenixDataCollector.getCurrentConfig();

		long lastEventTime = dc.getLastEventTime();
		long originalSessionStartTime = dc.getSessionStartTime();
		long sessionStartTime = originalSessionStartTime;
		String vid = dc.getVisitorId();

		// Requires WT.ets in the map as a decimal long, so populatePreProcessParameters must run
		// before this; a missing or non-numeric value throws NumberFormatException.
		long currentEventTime = Long.parseLong(paramMap.get(CalnenixParameters.WT_ETS.toString()));

		// A last event time of 0 means no prior event, so a fresh session starts with
		// first-of-session, day and visit flags and a duration of 0.
		if (lastEventTime == 0) {
			// The first event
			sessionStartTime = currentEventTime;
			dc.setSessionStartTime(sessionStartTime);
			dc.setLastEventTime(currentEventTime);
			// -1 means no view yet in this session, so the first view reports no WT.dur_v.
			dc.setLastViewTimeInSession(-1);
			hydrateValue(paramMap, CalnenixParameters.WT_VT_F_S, "1");
			hydrateValue(paramMap, CalnenixParameters.WT_VT_F_D, "1");
			hydrateValue(paramMap, CalnenixParameters.WT_VT_F, "1");
			hydrateValue(paramMap, CalnenixParameters.WT_DUR_S, "0");
			hydrateValue(paramMap, CalnenixParameters.WT_FR, CalnenixDataCollector.firstReferrerSync());
		} else {
			// All future events
			// Start a new session if the session timeout or the session
			// maximum is exceeded

			// Determine timezone sign
			String tzs = "" + configuration.getTZ();
			if (!tzs.startsWith("-")) {
				tzs = "+" + tzs;
			}

			// Check if this is a new day. If it is, then Track a view facet.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT" + tzs));
			cal.setTimeInMillis(currentEventTime);
			final int eventDay = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);

			cal.setTimeInMillis(lastEventTime);
			// Compares the year and day of year, in the configured zone.
			if (cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR) != eventDay) {
				hydrateValue(paramMap, CalnenixParameters.WT_VT_F_D, "1");
			}

			// A new session starts when the gap since the last event exceeds the timeout, or when
			// the session's age exceeds the maximum. Both are compared against epoch milliseconds.
			if ((currentEventTime > lastEventTime + configuration.getSessionTimeout()) 
					|| (currentEventTime > sessionStartTime + configuration.getSessionMax())) {
				sessionStartTime = currentEventTime;
				dc.setSessionStartTime(sessionStartTime);
				dc.setLastViewTimeInSession(-1);
				hydrateValue(paramMap, CalnenixParameters.WT_VT_F_S, "1");

				// Check if it is a returning session
				if (originalSessionStartTime == CalnenixDataCollector.SESSION_RESET) {
					hydrateValue(paramMap, CalnenixParameters.WT_VT_RS, "1");
				}
			}

			// Reads the start time back from dc after a possible reset, so a new session reports
			// 0. Truncates: 1999 ms gives 1.
			long dur_s = (currentEventTime - dc.getSessionStartTime()) / 1000; // convert to seconds
			hydrateValue(paramMap, CalnenixParameters.WT_DUR_S, String.valueOf(dur_s));
			dc.setLastEventTime(currentEventTime);
		}

		long installTime = dc.getInstallTime();
		// Whole days since install. For example, 200000000 ms is 200000 s, which gives 2 days.
		long dur_i = (currentEventTime - installTime) / 1000;
		dur_i = ((dur_i / 60) / 60) / 24;
		hydrateValue(paramMap, CalnenixParameters.WT_DUR_I, String.valueOf(dur_i));

		// Check if this is a view event.
		// The initial view is marked by a WT.dl with a value of 0.
		boolean isView = true;
		// WT.dl in append takes precedence over paramMap. If neither has it, the event counts as a
		// view; any value other than "0" means not a view.
		if (append != null && append.containsKey(CalnenixParameters.WT_DL.toString())) {
			isView = append.get(CalnenixParameters.WT_DL.toString()).equals("0");
		} else if (paramMap.containsKey(CalnenixParameters.WT_DL.toString())) {
			isView = paramMap.get(CalnenixParameters.WT_DL.toString()).equals("0");
		}
		if (isView) {
			long lastViewTimeInSession = dc.getLastViewTimeInSession();
			long dur_v = (currentEventTime - lastViewTimeInSession) / 1000;
			if (lastViewTimeInSession == -1) {
				// this is the 1st view in this session.
				// don't track duration for this one
			} else {
				hydrateValue(paramMap, CalnenixParameters.WT_DUR_V, String.valueOf(dur_v));
			}
			// Only views move this marker, so WT.dur_v measures view-to-view time.
			dc.setLastViewTimeInSession(currentEventTime);
		}
		hydrateValue(paramMap, CalnenixParameters.WT_CO_F, vid);
		hydrateValue(paramMap, CalnenixParameters.WT_VTID, vid);
		hydrateValue(paramMap, CalnenixParameters.WT_VTVS, String.valueOf(sessionStartTime));
		// Built from the stored map values, so caller-supplied WT.vtid or WT.vtvs feed the session
		// id, e.g. "v1.12345".
		hydrateValue(paramMap, CalnenixParameters.WT_VT_SID, paramMap.get(CalnenixParameters.WT_VTID.toString()) + "." + paramMap.get(CalnenixParameters.WT_VTVS.toString()));
	}

	/**
	 * Populates any parameters which must be populated after standard
	 * parameters
	 * 
	 * @param payloadParams
	 *            the parameter map
	 * @param event
	 *            event string
	 * @param contentGroup
	 *            the content group string
	 * @throws IllegalCalnenixParameterValueException
	 */
	protected static void populateExtendedParameters(final Map<String, String> payloadParams, final String event, final String contentGroup)
			throws IllegalCalnenixParameterValueException {
		hydrateValue(payloadParams, CalnenixParameters.WT_EV, event);
		hydrateValue(payloadParams, CalnenixParameters.WT_CG_N, contentGroup);
	}

	/**
	 * Adds each custom parameter provided by the user to the parameter map
	 * 
	 * @param payloadParams
	 *            the request parameter map
	 * @param append
	 *            the provided custom parameters
	 * @throws IllegalCalnenixParameterValueException
	 */
	protected static void populateParameterMap(final Map<String, String> payloadParams, final Map<String, String> append)
			throws IllegalCalnenixParameterValueException {
		if (append != null) {
			// determine if we are going to exceed the max length
			int current = getParamsLength(payloadParams);
			for (final String key : append.keySet()) {
				// num of chars we expect to add via the append map
				current += hydrateValue(payloadParams, key, append.get(key));
			}
			if (current > BODY_LENGTH) {
				throw new IllegalCalnenixParameterValueException("Custom provided data exceeds the allowed Parameter Set length");
			}

		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Always throws.
		throw new CloneNotSupportedException("Clone the ParameterFactory, You can not, hmm");
	}

}
