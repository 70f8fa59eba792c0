/*
 * Stores configuration strings in a private SharedPreferences file named by the store key, which
 * defaults to "CALNENIX_SETTINGS" and is opened through the context held by CalnenixDataCollector.
 * Each write commits at once. A stored empty string counts as absent, so contains returns false
 * and getConfig returns null for it.
 */
package com.calnenix.mobile.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Config store backed by a private SharedPreferences file. CalnenixDataCollector's context must
 * be set before it is constructed.
 */
public class CalnenixConfigStorePrefs implements ICalnenixConfigStore {

	private String _STOREKEY = "";
	private SharedPreferences _settings;

	public CalnenixConfigStorePrefs() {
		this("CALNENIX_SETTINGS");
	}

	public CalnenixConfigStorePrefs(String storekey) {
		_STOREKEY = storekey;
		// The file is opened once, here, so CalnenixDataCollector.setContext must already have
		// run.
		_settings = ((Context)CalnenixDataCollector.getContext()).getSharedPreferences(_STOREKEY, Context.MODE_PRIVATE);
	}

	/* (non-Javadoc)
	 * @see com.calnenix.mobile.analytics.ICalnenixConfigStore#setConfig(java.lang.String, java.lang.String)
	 */
	public void setConfig(String key, String value) {
		SharedPreferences.Editor editor = _settings.edit();
		editor.putString(key, value);
		// commit writes to disk before returning, so the value is stored once setConfig returns.
		editor.commit();
	}

	/* (non-Javadoc)
	 * @see com.calnenix.mobile.analytics.ICalnenixConfigStore#setConfig(com.calnenix.mobile.analytics.CalnenixConfig.ConfigSettings, java.lang.String)
	 */
	public void setConfig(CalnenixConfig.ConfigSettings key, String value) {
		// Enum keys are reduced to their string key, so both overloads read and write the same
		// entries.
		setConfig(key.getKey(), value);
	}
	
	/* (non-Javadoc)
	 * @see com.calnenix.mobile.analytics.ICalnenixConfigStore#contains(java.lang.String)
	 */
	public boolean contains(String key) {
		// A missing key and a key stored as "" both give false.
		return !_settings.getString(key, "").equals("");
	}

	/* (non-Javadoc)
	 * @see com.calnenix.mobile.analytics.ICalnenixConfigStore#getConfig(java.lang.String)
	 */
	public String getConfig(String key) {
		String value = _settings.getString(key, "");
		// Turns "" into null, so callers need to test for null only.
		if (value.equals(""))
			value = null;
		return value;
	}

	/* (non-Javadoc)
	 * @see com.calnenix.mobile.analytics.ICalnenixConfigStore#getConfigMap()
	 */
	public Map<String, ?> getConfigMap() {
		return _settings.getAll();
	}

}
