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
	 * Created eagerly when the class loads, so getInstance always returns this one instance
	 * without locking.
	 */
	private static CalnenixRequestDispatcher _instance = new CalnenixRequestDispatcher();

	private CalnenixRequestDispatcher() {}

	public static CalnenixRequestDispatcher getInstance() {
		return _instance;
	}

	/**
	 * Params are read by position, and each verb has its own fixed layout. A missing index or a
	 * wrong JSON type throws JSONException. An unknown verb does nothing and still returns "OK",
	 * the only value this method ever returns.
	 */
	public String dispatch(String verb, JSONArray params) throws IllegalCalnenixParameterValueException, JSONException {
		String ret = "OK";
		if ("onApplicationStart".equals(verb)) {
			String campaignId   = params.getString(0);
			// Every verb needs a JSON object at its map position, even an empty {}. A missing
			// entry there throws instead of giving an empty map.
			Map<String,String> extraParams = getMap(params, 1);
			CalnenixDataCollector.getInstance().onApplicationStart(campaignId, extraParams);
		} else if ("onApplicationError".equals(verb)) {
			String error   = params.getString(0);
			Map<String,String> extraParams = getMap(params, 1);
			CalnenixDataCollector.getInstance().onApplicationError(error, extraParams);
		} else if ("onApplicationTerminate".equals(verb)) {
			String param   = params.getString(0);
			Map<String,String> extraParams = getMap(params, 1);
			CalnenixDataCollector.getInstance().onApplicationTerminate(param, extraParams);
		} else if ("onActivityStart".equals(verb)) {
			String title   = params.getString(0);
			Map<String,String> extraParams = getMap(params, 1);
			CalnenixDataCollector.getInstance().onActivityStart(title, extraParams);
		} else if ("onActivityEnd".equals(verb)) {
			String title   = params.getString(0);
			Map<String,String> extraParams = getMap(params, 1);
			CalnenixDataCollector.getInstance().onActivityEnd(title, extraParams);
		} else if ("onAdClickEvent".equals(verb)) {
			String id   = params.getString(0);
			String placement   = params.getString(1);
			String target   = params.getString(2);
			// The map sits between the positional strings, so the keyword comes after it at index
			// 4. The positions follow the collector call's argument order.
			Map<String,String> extraParams = getMap(params, 3);
			String keyword   = params.getString(4);
			CalnenixDataCollector.getInstance().onAdClickEvent(id, placement, target, extraParams, keyword);		
		} else if ("onAdImpressionEvent".equals(verb)) {
			String id   = params.getString(0);
			String placement   = params.getString(1);
			String networkId   = params.getString(2);
			Map<String,String> extraParams = getMap(params, 3);
			// The value at index 4 must be a JSON array; an empty array gives a zero-length
			// String[].
			String[] keywords   = getStringArray(params, 4);
			CalnenixDataCollector.getInstance().onAdImpressionEvent(id, placement, networkId, extraParams, keywords);
		} else if ("onButtonClick".equals(verb)) {
			String buttonId   = params.getString(0);
			String buttonText   = params.getString(1);
			String destinationUrl   = params.getString(2);
			Map<String,String> extraParams = getMap(params, 3);
			CalnenixDataCollector.getInstance().onButtonClick(buttonId, buttonText, destinationUrl, extraParams);
		} else if ("onConversionEvent".equals(verb)) {
			String eventId   = params.getString(0);
			String eventName   = params.getString(1);
			String conversionId   = params.getString(2);
			Map<String,String> extraParams = getMap(params, 3);
			String currencyCode = params.getString(4);
			String value = params.getString(5);
			CalnenixDataCollector.getInstance().onConversionEvent(eventId, eventName, conversionId, extraParams, currencyCode, value);		
		} else if ("onCustomEvent".equals(verb)) {
			String eventName   = params.getString(0);
			String eventId   = params.getString(1);
			Map<String,String> extraParams = getMap(params, 2);
			CalnenixDataCollector.getInstance().onCustomEvent(eventName, eventId, extraParams);
		} else if ("onMediaEvent".equals(verb)) {
			String mediaId   = params.getString(0);
			String mediaName   = params.getString(1);
			String mediaType   = params.getString(2);
			// Params 4 to 7 come after the map, in the collector's argument order.
			Map<String,String> extraParams = getMap(params, 3);	
			String mediaState   = params.getString(4);
			String mediaPosition   = params.getString(5);
			String mediaLength = params.getString(6);
			String startTime = params.getString(7);
			CalnenixDataCollector.getInstance().onMediaEvent(mediaId, mediaName, mediaType, extraParams, mediaState, mediaPosition, mediaLength, startTime);
		} else if ("onProductView".equals(verb)) {
			String itemId   = params.getString(0);
			String itemName   = params.getString(1);
			String itemCategory   = params.getString(2);
			Map<String,String> extraParams = getMap(params, 3);	
		    String quantity = params.getString(4);
			String currencyCode   = params.getString(5);
			String price   = params.getString(6);									
			CalnenixDataCollector.getInstance().onProductView(itemId, itemName, itemCategory, extraParams, quantity, currencyCode, price);
    	} else if ("onScreenView".equals(verb)) {
			String screenName   = params.getString(0);
			String windowTitle  = params.getString(1);
			String qualifier   = params.getString(2);
			Map<String,String> extraParams = getMap(params, 3);
			String url = params.getString(4);			
			CalnenixDataCollector.getInstance().onScreenView(screenName, windowTitle, qualifier, extraParams, url);
		} else if ("onSearchEvent".equals(verb)) {
			String category   = params.getString(0);
			String searchQuery   = params.getString(1);
			String qualifier   = params.getString(2);
			Map<String,String> extraParams = getMap(params, 3);
			String number   = params.getString(4);
			String searchId   = params.getString(5);
			CalnenixDataCollector.getInstance().onSearchEvent(category, searchQuery, qualifier, extraParams, number, searchId);							
		}	
	
		return ret;
	}

	/**
	 * Copies the array at idx element by element; the result is never null.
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
	 * Flattens the object at idx into strings with toString, so {"a":1,"b":[2]} gives a="1" and
	 * b="[2]". Key order is not kept, and {} gives an empty map, never null.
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
