package com.calnenix.mobile.analytics.rim;

import com.calnenix.mobile.analytics.IllegalCalnenixParameterValueException;
import com.calnenix.mobile.analytics.rim.util.CalnenixCacheFetcher;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Generate values for parameters in an Event.
 * 
 */
public abstract class CalnenixParameterFactory {
	protected static String UA = "CalnenixClientLibrary/v1.1.0.125 (App_BlackBerry)";
	protected static final int PARAM_VALUE_LENGTH = 512;
	protected static final int PARAM_KEY_LENGTH = 64;
	protected static final int BODY_LENGTH = 4096;
	
	// locations for caching
	private static Hashtable cache = new Hashtable();
	private static Hashtable cacheableValueFetchers = new Hashtable();
	/**
	 * This holds built-in parameter names, so hydrateValue(Hashtable, String, String) can exempt
	 * them from the key length limit.
	 */
	private static final Hashtable keylookup = new Hashtable();

	// initialize the keylookup for built in parameters
	static
	{
		// If this throws, keylookup may be partial. Missing built-in names are then length-checked
		// like user keys.
		try {
			CalnenixParameters[] params = CalnenixParameters.getValues();
			if (params != null)
			{
				for (int i=0; i < params.length; i++)
				{
					keylookup.put(params[i].toString(), params[i]);
				}
			}
		}
		catch (Exception ex)
		{
		    // noop
		}

		// setup the cached values and the getter for retrieving the values
		cacheableValueFetchers.put(CalnenixParameters.WT_CO_F, new CalnenixCacheFetcher()
						{
							public String getValue()
							{
								return CalnenixDataCollector.getInstance().getVisitorId();
							}
						});
		cacheableValueFetchers.put(CalnenixParameters.WT_VTID, new CalnenixCacheFetcher()
						{
							public String getValue()
							{
								return CalnenixDataCollector.getInstance().getVisitorId();
							}
						});
		cacheableValueFetchers.put(CalnenixParameters.WT_CO, new CalnenixCacheFetcher()
						{
							public String getValue()
							{
								// WT_CO is always the constant "yes".
								return "yes";
							}
						});
		cacheableValueFetchers.put(CalnenixParameters.WT_DM, new CalnenixCacheFetcher()
						{
							public String getValue()
							{
								return CalnenixRIMValueFetcher.getDeviceModel();
							}
						});
		cacheableValueFetchers.put(CalnenixParameters.WT_OS, new CalnenixCacheFetcher()
						{
							public String getValue()
							{
								return CalnenixRIMValueFetcher.getPlatformVersion();
							}
						});
		cacheableValueFetchers.put(CalnenixParameters.WT_DC, new CalnenixCacheFetcher()
						{
							public String getValue()
							{
								return CalnenixRIMValueFetcher.getDataCarrier();
							}
						});	
		cacheableValueFetchers.put(CalnenixParameters.WT_AV, new CalnenixCacheFetcher()
						{
							public String getValue()
							{
								return CalnenixDataCollector.getApplicationVersion();
							}
						});
		cacheableValueFetchers.put(CalnenixParameters.WT_A_NM, new CalnenixCacheFetcher()
						{
							public String getValue()
							{
								return CalnenixDataCollector.getApplicationName();
							}
						});
		cacheableValueFetchers.put(CalnenixParameters.WT_A_CAT, new CalnenixCacheFetcher()
						{
							public String getValue()
							{
								return CalnenixDataCollector.getApplicationCategory();
							}
						});
		cacheableValueFetchers.put(CalnenixParameters.WT_A_PUB, new CalnenixCacheFetcher()
						{
							public String getValue()
							{
								return CalnenixDataCollector.getApplicationPublisher();
							}
						});
		cacheableValueFetchers.put(CalnenixParameters.WT_G_CO, new CalnenixCacheFetcher()
						{
							public String getValue()
							{
								return CalnenixRIMValueFetcher.getCountryCode();
							}
						});
		cacheableValueFetchers.put(CalnenixParameters.WT_UL, new CalnenixCacheFetcher()
						{
							public String getValue()
							{
								return CalnenixRIMValueFetcher.getLocaleLanguage();
							}
						});
		cacheableValueFetchers.put(CalnenixParameters.WT_UC, new CalnenixCacheFetcher()
						{
							public String getValue()
							{
								return CalnenixRIMValueFetcher.getLocaleCountry();
							}
						});
	}

	/**
	 * Helper function to add a parameter to the event. If cached parameter exists, that is used. 
	 * If cacheable parameter doesn't yet exist, it is stored in the cache for future event calls
	 * that reuse the exact parameter and value. 
	 * 
	 * If the parameter already exists in the event then skip the set operation. 
	 * 
	 * @param data
	 * @param key
	 * @param valueFetcher
	 * @throws IllegalCalnenixParameterValueException
	 */
	public static void hydrateValue(Hashtable data, CalnenixParameters key, CalnenixCacheFetcher valueFetcher) throws IllegalCalnenixParameterValueException
	{
		if (key != null)
		{
			String value;
			// A cached value is never refreshed, so later changes, such as to the visitor id or
			// carrier, are not picked up.
			if (cache.containsKey(key.toString()))
			{
				value = (String) cache.get(key.toString());
			}
			else 
			{
				// valueFetcher must be non-null when nothing is cached. Null or empty results are
				// not cached, so they are fetched again on the next call.
				value = valueFetcher.getValue();
				if (value != null && value.length() > 0)
					cache.put(key.toString(), value);
			}
		
			// only set pre-build parameter is caller hasn't already set; a null fetched value is
			// left out, so the parameters after it are still added
			if (value != null && !data.containsKey(key.toString()))
			{
				if (value.length() > PARAM_VALUE_LENGTH)
					throw new IllegalCalnenixParameterValueException("Parameter value is too long, value="+value+", length="+value.length()+", max="+PARAM_VALUE_LENGTH);
				data.put(key.toString(), value);
			}
		}
	}

	/**
	 * A null or empty value is ignored, and nothing is cached. A value already set by the caller
	 * wins.
	 */
	public static void hydrateValue(Hashtable data, CalnenixParameters key, String value) throws IllegalCalnenixParameterValueException
	{
		if (key != null && value != null && value.length() > 0)
		{
			// only set pre-build parameter is caller hasn't already set
			if (!data.containsKey(key.toString()))
			{
				if (value.length() > PARAM_VALUE_LENGTH)
					throw new IllegalCalnenixParameterValueException("Parameter value is too long, value="+value+", length="+value.length()+", max="+PARAM_VALUE_LENGTH);
				data.put(key.toString(), value);
			}
		}
	}

	/**
	 * Adds built-in parameter keys without checking the key length. User-defined parameter keys are
	 * checked against the key length limit. Existing values are overwritten.
	 * 
	 * @param data
	 * @param key
	 * @param value
	 * @throws IllegalCalnenixParameterValueException
	 * 
	 * @return Integer length of data stored in table
	 */
	public static int hydrateValue(Hashtable data, String key, String value) throws IllegalCalnenixParameterValueException
	{
		// The return value is the characters added. For a new key "abc" with value "xyz" it is
		// 3+3+2=8. Replacing an existing key returns only the new value length, 3, and does not
		// subtract the old value.
		int dataSize =0;
		
		if (key != null && value != null && key.length() > 0 && value.length() > 0)
		{
			// Built-in names skip the key length check, but the value length limit applies to
			// every key.
			if (!keylookup.containsKey(key))
			{
				if (key.length() > PARAM_KEY_LENGTH)
					throw new IllegalCalnenixParameterValueException("Parameter key is too long, key="+key+", length="+key.length()+", max="+PARAM_KEY_LENGTH);
			}
			
			if (value.length() > PARAM_VALUE_LENGTH)
				throw new IllegalCalnenixParameterValueException("Parameter value is too long, value="+value+", length="+value.length()+", max="+PARAM_VALUE_LENGTH);
			
			// a new key also counts the key and its two separators
			if (data.containsKey(key))
			{
				dataSize += value.length();					
			} else {
				dataSize += key.length();
				dataSize += value.length();
				dataSize += 2;
			}

			data.put(key, value);
		}

		return dataSize;
	}
	
	/**
	 * Calculates the size of a parameter hashtable. The size considers the sizes
	 * of the key and values. 
	 * 
	 * This function do not validate that the hashtable adheres to key/value restriction.
	 * 
	 * @param data 
	 * 				Is expected to be a {@link Hashtable} of {@link String} keys/values.
	 */
	public static int getParamsLength(Hashtable data)
	{
		if (data == null || data.size() == 0)
			return 0;
		
		int size = 0;
		Enumeration iter = data.keys();
		String key = null;
		
		while (iter.hasMoreElements())
		{
			key = (String) iter.nextElement();
			
			// This uses the same two-character overhead per pair as hydrateValue. {"WT.co":"yes"}
			// gives 5+3+2=10. Every key and value must be a String, or the cast throws.
			size += key.length();
			size += ((String)data.get(key)).length();
			size += 2;
		}
		
		return size;
	}
	
	/**
	 * Generates a list of parameter/values that are used (1) by CalnenixDataPacket to generate
	 * the actual dcs string sent to Calnenix and (2) used to persist in the event store.
	 * Function throws no exceptions.
	 */
	public static void getParameters(CalnenixDataCollector dc, CalnenixEventType type, Hashtable data)
	{
		// The first exception stops the remaining parameters. data keeps whatever was added before
		// it.
		try {
			// add timestamp for when the event was generated
			long eventTime = System.currentTimeMillis(); 
			// Milliseconds since the epoch. A caller-supplied WT.ets is kept.
			hydrateValue(data, CalnenixParameters.WT_ETS, String.valueOf(eventTime));
						
			// hydrate the cookies and other important tracking parameters
			hydrateValue(data, CalnenixParameters.WT_CO_F, (CalnenixCacheFetcher)cacheableValueFetchers.get(CalnenixParameters.WT_CO_F));
			hydrateValue(data, CalnenixParameters.WT_VTID, (CalnenixCacheFetcher)cacheableValueFetchers.get(CalnenixParameters.WT_VTID));
			hydrateValue(data, CalnenixParameters.WT_VTVS, String.valueOf(dc.getCurrentSessionStartTime()));
			// This must follow the WT_VTVS line because it reads that value back from data, which
			// is the caller's value if one was set. A visitor id "abc" and vtvs "1000" give
			// "abc.1000".
			final String vt_sid = dc.getVisitorId() + "." + data.get(CalnenixParameters.WT_VTVS.toString());
			hydrateValue(data, CalnenixParameters.WT_VT_SID, vt_sid);
			hydrateValue(data, CalnenixParameters.WT_CO, (CalnenixCacheFetcher)cacheableValueFetchers.get(CalnenixParameters.WT_CO));
	
			// add device information
			hydrateValue(data, CalnenixParameters.WT_DM, (CalnenixCacheFetcher)cacheableValueFetchers.get(CalnenixParameters.WT_DM));
			hydrateValue(data, CalnenixParameters.WT_OS, (CalnenixCacheFetcher)cacheableValueFetchers.get(CalnenixParameters.WT_OS));
			// Connection type is fetched on every call and never cached.
			hydrateValue(data, CalnenixParameters.WT_CT, CalnenixRIMValueFetcher.getConnectionType());

			hydrateValue(data, CalnenixParameters.WT_DC, (CalnenixCacheFetcher)cacheableValueFetchers.get(CalnenixParameters.WT_DC));
			
			/* Build parameters shared for all collection data from this library */
			hydrateValue(data, CalnenixParameters.WT_AV, (CalnenixCacheFetcher)cacheableValueFetchers.get(CalnenixParameters.WT_AV));
			hydrateValue(data, CalnenixParameters.WT_A_NM, (CalnenixCacheFetcher)cacheableValueFetchers.get(CalnenixParameters.WT_A_NM));
			hydrateValue(data, CalnenixParameters.WT_A_CAT, (CalnenixCacheFetcher)cacheableValueFetchers.get(CalnenixParameters.WT_A_CAT));
			hydrateValue(data, CalnenixParameters.WT_A_PUB, (CalnenixCacheFetcher)cacheableValueFetchers.get(CalnenixParameters.WT_A_PUB));
	
			/* International information */
			hydrateValue(data, CalnenixParameters.WT_G_CO, (CalnenixCacheFetcher)cacheableValueFetchers.get(CalnenixParameters.WT_G_CO));
	
			hydrateValue(data, CalnenixParameters.WT_UL, (CalnenixCacheFetcher)cacheableValueFetchers.get(CalnenixParameters.WT_UL));
			hydrateValue(data, CalnenixParameters.WT_UC, (CalnenixCacheFetcher)cacheableValueFetchers.get(CalnenixParameters.WT_UC));

			// if DCS is xml, then note this in the parameter store
			if (CalnenixDataCollector.getDcsFormat().equals(CalnenixDCSFormat.XML))
				hydrateValue(data, CalnenixParameters.DCS_FORMAT, CalnenixDCSFormat.XML.toString());
		} 
		catch (Exception ex)
		{
			CalnenixDataCollector.getLog().e("Exception thrown populating parameter values", ex);
		}	
	}

}
