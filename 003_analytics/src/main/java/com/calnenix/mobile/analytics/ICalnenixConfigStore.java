/*
 * Contract for keeping configuration values by string or enum key, with lookup, presence test and
 * full-map access.
 */
package com.calnenix.mobile.analytics;

import java.util.Map;

/**
 *
 * Used to store configuration values
 *
 */
public interface ICalnenixConfigStore {

	public void setConfig(String key, String value);
	public void setConfig(CalnenixConfig.ConfigSettings key, String value);
	public boolean contains(String key);
	public String getConfig(String key);
	public Map<String, ?> getConfigMap();

}
