/*
 * Serializable record of one event: its parameter map, an id, a retry count and the send and
 * response details. The map converts to and from a "k=v&k=v" string, used by the SQLite-row
 * constructor and the string accessors. toJson builds a JSON form. Cloning is refused.
 */
package com.calnenix.mobile.analytics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * Event data packet kept in the internal data store
 *
 */
final public class CalnenixDataPacket implements Serializable {
	
	/**
	 * The file store writes packets with ObjectOutputStream, so a changed UID would make event
	 * files already on disk fail to load.
	 */
	private static final long serialVersionUID = 1L;
		
	private Map<String, String> _eventData = null;
	/**
	 * The file store fills this with "millis_count" when it is null.
	 */
	private String _id = null;

	private int _retryCount = 0;
	
	private long _sentTime = 0;
	private long _responseTime = 0;
	private int _responseCode = 0;
	private String _responseBody = null;

	private static int _eventCount = 0;
	
	public CalnenixDataPacket() {
	}
	
	public CalnenixDataPacket(Map<String, String> eventData) {
		this._eventData = eventData;
	}	

	/**
	 * A packet read back from the SQLite store; utc is the row's event time, not kept here.
	 */
	public CalnenixDataPacket(long id, long utc, String eventData, int retryCount) {
		// The id of a row read back from the store becomes the string form of that number.
		this._id = String.valueOf(id);
		this._eventData = convertStringToMap(eventData);
		this._retryCount = retryCount;
	}

	public long getID() {
		// Works only when _id is a decimal number, as set by the SQLite-row constructor.
		return Long.parseLong(_id);
	}
	
	/**
	 * {a=1, b=2} gives "a=1&b=2", in the map's iteration order. Values are written without
	 * escaping.
	 */
	private static String convertMapToString (Map<String, String> eventData) {
		if (eventData == null || eventData.size() == 0) {
			return "";
		}
		
		StringBuilder result = new StringBuilder();
		
		String param;
		boolean isNotFirst = false;
		for (Iterator<String> iterator = eventData.keySet().iterator(); iterator.hasNext();) {
			if (!isNotFirst) {
				isNotFirst = true;
			} else {
				result.append("&");
			}
			
			param = iterator.next();
			result.append(param).append("=").append(eventData.get(param));
		}
		
		return result.toString();
	}
	
	/**
	 * Returns null, not an empty map, for null or "". Splitting with a limit of 2 keeps later '='
	 * in the value, so "k=x=y" gives k → "x=y". A pair with no '=' is skipped.
	 */
	private static Map<String, String> convertStringToMap (String eventData) {
		if (eventData == null || eventData.length() == 0) {
			return null;
		}
		
		Map<String, String> map = new HashMap<String, String>();
		
		String[] pairs = eventData.split("&");
		for (String pair : pairs) {
			String[] keyValue = pair.split("=",2);
			if (keyValue.length == 2) {
				map.put(keyValue[0], keyValue[1]);
			}
		}
		
		return map;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
	    // Always throws, so packets can be copied only by building a new one.
	    throw new CloneNotSupportedException("Clone the Packet, You can not, hmm");
	}
	
	public Map<String, String> getEventData() {
		return _eventData;
	}

	public void setEventData(Map<String, String> eventData) {
		this._eventData = eventData;
	}
	
	public String getEventDataString() {
		return convertMapToString(_eventData);
	}
	
	public void setEventDataString(String eventData) {
		this._eventData = convertStringToMap(eventData);
	}

	public long getSentTime() {
		return _sentTime;
	}

	public void setSentTime(long sentTime) {
		this._sentTime = sentTime;
	}

	public long getResponseTime() {
		return _responseTime;
	}

	public void setResponseTime(long responseTime) {
		this._responseTime = responseTime;
	}

	public int getResponseCode() {
		return _responseCode;
	}

	public void setResponseCode(int responseCode) {
		this._responseCode = responseCode;
	}

	public String getResponseBody() {
		return _responseBody;
	}

	public void setResponseBody(String responseBody) {
		this._responseBody = responseBody;
	}
	
	public int getRetryCount() {
		return this._retryCount;
	}

	public void setRetryCount(int retryCount) {
		this._retryCount = retryCount;
	}

	public void incrementRetryCount() {
		this._retryCount++;
	}
	
	public String getId() {
		return _id;
	}

	public void setId(String id) {
		this._id = id;
	}


	/**
	 * Writes the fields under fixed names, with serializeVersion 1. An exception is logged and the
	 * JSON built so far is returned.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("serializeVersion", 1L);
			json.put("id", _id);
			
			JSONObject eventData = new JSONObject();
			for (String key : _eventData.keySet())
				eventData.put(key, _eventData.get(key));
			json.put("eventData", eventData);
			json.put("sentTime", _sentTime);
			json.put("responseTime", _responseTime);
			json.put("retryCount", _retryCount);
			json.put("responseCode", _responseCode);
			json.put("responseBody", _responseBody);
		} catch (Exception ex) {
			CalnenixDataCollector.getLog().e("Error serializing event", ex);
		}
		
		return json;
	}
}
