/*
 * Routes analytics commands from web content to the CalnenixDataCollector singleton. Each command
 * is a verb plus a JSON array of positional arguments. dispatch matches the verb against fixed
 * names and reads strings by index. It turns the JSON object at a fixed index into a string map
 * with getMap, and turns a nested JSON array into a String[] with getStringArray for ad
 * impressions. An unknown verb does nothing. A missing or mistyped entry raises JSONException from
 * the org.json getters, before any collector call.
 */
package com.calnenix.mobile.analytics.android.webViewExtension;

import com.calnenix.mobile.analytics.IllegalCalnenixParameterValueException;
import com.calnenix.mobile.analytics.CalnenixDataCollector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Proxies commands from the webview to the Calnenix data collection layer
 */
public class CalnenixRequestDispatcher {

	/**
	 * Created eagerly when the class loads; the private constructor below keeps this the only
	 * instance outside the class itself.
	 */
	private static CalnenixRequestDispatcher _instance = new CalnenixRequestDispatcher();

	private CalnenixRequestDispatcher() {}

	public static CalnenixRequestDispatcher getInstance() {
		return _instance;
	}

	/**
	 * Always returns "OK" when it does not throw, because ret is never reassigned. A null or
	 * unrecognised verb matches no branch, since each test calls equals on the literal.
	 */
	public String dispatch(String verb, JSONArray params) throws IllegalCalnenixParameterValueException, JSONException {
		String ret = "OK";
		if ("onApplicationStart".equals(verb)) {
			// getString throws JSONException when the index is absent, so every branch needs all
			// its positions filled.
			String applicationName   = params.getString(0);
			Map<String,String> extraParams = getMap(params, 1);
			CalnenixDataCollector.getInstance().onApplicationStart(applicationName, extraParams);
		} else if ("onApplicationError".equals(verb)) {
			String applicationName   = params.getString(0);
			Map<String,String> extraParams = getMap(params, 1);
			CalnenixDataCollector.getInstance().onApplicationError(applicationName, extraParams);
		} else if ("onApplicationTerminate".equals(verb)) {
			String applicationName   = params.getString(0);
			Map<String,String> extraParams = getMap(params, 1);
			CalnenixDataCollector.getInstance().onApplicationTerminate(applicationName, extraParams);
		} else if ("onActivityStart".equals(verb)) {
			String activityName   = params.getString(0);
			Map<String,String> extraParams = getMap(params, 1);
			CalnenixDataCollector.getInstance().onActivityStart(activityName, extraParams);
		} else if ("onActivityEnd".equals(verb)) {
			String activityName   = params.getString(0);
			Map<String,String> extraParams = getMap(params, 1);
			CalnenixDataCollector.getInstance().onActivityEnd(activityName, extraParams);
		} else if ("onAdClickEvent".equals(verb)) {
			String eventPath   = params.getString(0);
			String eventDesc   = params.getString(1);
			String eventType   = params.getString(2);
			// The map sits between the positional strings, so the ad name comes after it at index
			// 4. The positions follow the collector call's argument order.
			Map<String,String> extraParams = getMap(params, 3);
			String adName   = params.getString(4);
			CalnenixDataCollector.getInstance().onAdClickEvent(eventPath, eventDesc, eventType, extraParams, adName);		
		} else if ("onAdImpressionEvent".equals(verb)) {
			String eventPath   = params.getString(0);
			String eventDesc   = params.getString(1);
			String eventType   = params.getString(2);
			Map<String,String> extraParams = getMap(params, 3);
			// Unlike the click branch, which takes one ad name string, index 4 must hold a nested
			// JSON array of names.
			String[] adNames   = getStringArray(params, 4);
			CalnenixDataCollector.getInstance().onAdImpressionEvent(eventPath, eventDesc, eventType, extraParams, adNames);
		} else if ("onButtonClick".equals(verb)) {
			String eventPath   = params.getString(0);
			String eventDesc   = params.getString(1);
			String eventType   = params.getString(2);
			Map<String,String> extraParams = getMap(params, 3);
			CalnenixDataCollector.getInstance().onButtonClick(eventPath, eventDesc, eventType, extraParams);
		} else if ("onConversionEvent".equals(verb)) {
			String eventPath   = params.getString(0);
			String eventDesc   = params.getString(1);
			String eventType   = params.getString(2);
			Map<String,String> extraParams = getMap(params, 3);
			// A conversion call needs six entries, for example
			// ["path","desc","type",{},"group","name"].
			String contentGroup = params.getString(4);
			String conversionName = params.getString(5);
			CalnenixDataCollector.getInstance().onConversionEvent(eventPath, eventDesc, eventType, extraParams, contentGroup, conversionName);		
		} else if ("onCustomEvent".equals(verb)) {
			String eventPath   = params.getString(0);
			String eventDesc   = params.getString(1);
			// Custom events carry no event type, so the map moves up to index 2.
			Map<String,String> extraParams = getMap(params, 2);
			CalnenixDataCollector.getInstance().onCustomEvent(eventPath, eventDesc, extraParams);
		} else if ("onMediaEvent".equals(verb)) {
			String eventPath   = params.getString(0);
			String eventDesc   = params.getString(1);
			String eventType   = params.getString(2);
			Map<String,String> extraParams = getMap(params, 3);	
			String contentGroup   = params.getString(4);
			String mediaName   = params.getString(5);
			String mediaType = params.getString(6);
			// The last of eight entries, so media calls need indices 0 through 7.
			String mediaEventType = params.getString(7);
			CalnenixDataCollector.getInstance().onMediaEvent(eventPath, eventDesc, eventType, extraParams, contentGroup, mediaName, mediaType, mediaEventType);
		} else if ("onProductView".equals(verb)) {
			String eventPath   = params.getString(0);
			String eventDesc   = params.getString(1);
			String eventType   = params.getString(2);
			Map<String,String> extraParams = getMap(params, 3);	
		    // Product views need seven entries: three strings, the map, then group, id and SKU.
		    String contentGroup = params.getString(4);
			String productId   = params.getString(5);
			String productSku   = params.getString(6);									
			CalnenixDataCollector.getInstance().onProductView(eventPath, eventDesc, eventType, extraParams, contentGroup, productId, productSku);
    	} else if ("onScreenView".equals(verb)) {
			String eventPath   = params.getString(0);
			String eventDesc  = params.getString(1);
			String eventType   = params.getString(2);
			Map<String,String> extraParams = getMap(params, 3);
			String contentGroup = params.getString(4);			
			CalnenixDataCollector.getInstance().onScreenView(eventPath, eventDesc, eventType, extraParams, contentGroup);
		} else if ("onSearchEvent".equals(verb)) {
			String eventPath   = params.getString(0);
			String eventDesc   = params.getString(1);
			String eventType   = params.getString(2);
			Map<String,String> extraParams = getMap(params, 3);
			// Search phrase and result follow the map at indices 4 and 5.
			String searchPhrase   = params.getString(4);
			String searchResult   = params.getString(5);
			CalnenixDataCollector.getInstance().onSearchEvent(eventPath, eventDesc, eventType, extraParams, searchPhrase, searchResult);							
		}	
	
		return ret;
	}

	/**
	 * Each element is read with getString, so an empty nested array yields a zero-length array.
	 */
	private String[] getStringArray(JSONArray params, int idx) throws JSONException {
		JSONArray arr = params.getJSONArray(idx);
		String[] ret  = new String[arr.length()];
		for (int i = 0; i < arr.length(); i++) {
			ret[i] = arr.getString(i);
		}
		return ret;
	}

	/**
	 * Every value is flattened with toString, so a number 5 becomes "5" and a nested object
	 * becomes its JSON text. An empty object gives an empty map. A non-object at idx throws.
	 */
	private Map<String, String> getMap(JSONArray params, int idx) throws JSONException {
		Map<String, String> ret = new HashMap<String, String>();
		JSONObject obj = params.getJSONObject(idx);
		Iterator<String> keys = obj.keys();
		while ( keys.hasNext() ) {
			String key = keys.next();
			ret.put(key, obj.get(key).toString());
		}
		return ret;
	}

}
