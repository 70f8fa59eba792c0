package com.calnenix.mobile.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * The data collector's settings. Each setting's value lives in its {@link ConfigSettings}
 * constant; a new CalnenixConfig starts every setting from its persisted value, or its default
 * when none was persisted.
 */
public class CalnenixConfig {

	/**
	 * How queued events are sent: one by one as they arrive, or in bursts on a schedule.
	 */
	public enum TransmissionStrategy {
		CONTINUOUS,
		BURST
	}

	private enum ValueType {
		STRING,
		BOOLEAN,
		INTEGER,
		LONG,
		URL,
		DCSID,
		STRATEGY
	}

	/**
	 * The settings, each with its key and default. Times are in milliseconds, except the session
	 * timeout and maximum (minutes) and the monitor check period (seconds), as on BlackBerry.
	 */
	public enum ConfigSettings {
		DCSID("wt_dc_dcsid", "YOUR_CALNENIX_DCSID_HERE", ValueType.DCSID),
		URL("wt_dc_url", "https://dc.calnenix.com/v1", ValueType.URL),
		EVENT_SERVICE("wt_dc_event_service", "events.svc", ValueType.STRING),
		DEBUG("wt_dc_debug", "false", ValueType.BOOLEAN),
		ENABLED("wt_dc_enabled", "true", ValueType.BOOLEAN),
		APP_NAME("wt_dc_app_name", "YOUR_APPLICATION_NAME_HERE", ValueType.STRING),
		APP_CATEGORY("wt_dc_app_category", "YOUR_APPLICATION_CATEGORY_HERE", ValueType.STRING),
		APP_PUBLISHER("wt_dc_app_publisher", "YOUR_PUBLISHER_NAME_HERE", ValueType.STRING),
		APP_VERSION("wt_dc_app_version", "", ValueType.STRING),
		TIMEZONE("wt_dc_timezone", "-8", ValueType.INTEGER),
		SESSION_TIMEOUT("wt_dc_session_timeout", "30", ValueType.LONG),
		SESSION_MAXIMUM("wt_dc_session_maximum", "480", ValueType.LONG),
		EVENT_TABLE_SIZE_MAXIMUM("wt_dc_event_table_size_maximum", "10000", ValueType.INTEGER),
		CHARGE_THRESHOLD_MINIMUM("wt_dc_charge_threshold_minimum", "30", ValueType.INTEGER),
		EVENT_RETRY_MAXIMUM("wt_dc_event_retry_maximum", "5", ValueType.INTEGER),
		QUEUE_MONITOR_CHECK_PERIOD("wt_dc_queue_monitor_check_period", "300", ValueType.LONG),
		QUEUE_SLEEP_TIME_AFTER_500("wt_dc_queue_sleep_time_after_500", "300000", ValueType.LONG),
		QUEUE_SLEEP_TIME_BETWEEN_SENDS("wt_dc_queue_sleep_time_between_sends", "200", ValueType.LONG),
		QUEUE_RETRY_ATTEMPTS_BETWEEN_SLEEPS("wt_dc_queue_retry_attempts_between_sleeps", "3", ValueType.INTEGER),
		QUEUE_USE_RANDOM_BACKOFF_ON_ERROR("wt_dc_queue_use_random_backoff_on_error", "true", ValueType.BOOLEAN),
		TRANSMISSION_STRATEGY("wt_dc_transmission_strategy", "continuous", ValueType.STRATEGY),
		BURST_INTERVAL("wt_dc_burst_interval", "300000", ValueType.LONG),
		BURST_DURATION("wt_dc_burst_duration", "10000", ValueType.LONG),
		BURST_SIZE("wt_dc_burst_size", "50", ValueType.INTEGER),
		BURST_ERROR_MAXIMUM("wt_dc_burst_error_maximum", "3", ValueType.INTEGER),
		CONFIG_CHECK_INTERVAL("wt_dc_config_check_interval", "0", ValueType.LONG),
		CONFIG_CHECK_URL("wt_dc_config_check_url", "https://dc.calnenix.com/v1/{configId}/config/{configVersion}", ValueType.URL),
		CAMPAIGN_REFERRER_ENABLED("wt_dc_campaign_referrer_enabled", "true", ValueType.BOOLEAN),
		UNCAUGHT_EXCEPTION_HANDLER("wt_dc_uncaught_exception_handler", "false", ValueType.BOOLEAN);

		private final String _key;
		private final String _defaultValue;
		private final ValueType _type;
		private volatile String _value;

		ConfigSettings(String key, String defaultValue, ValueType type) {
			_key = key;
			_defaultValue = defaultValue;
			_type = type;
			_value = defaultValue;
		}

		/**
		 * @param key a setting key such as "wt_dc_dcsid"
		 * @return the setting with that key, or null if there is none
		 */
		public static ConfigSettings getEnum(String key) {
			for (ConfigSettings setting : values()) {
				if (setting._key.equals(key)) {
					return setting;
				}
			}
			return null;
		}

		public String getKey() {
			return _key;
		}

		/**
		 * Sets the live value without checking it.
		 */
		public void setValueBypassValidation(String value) {
			_value = value;
		}

		private boolean isValid(String value) {
			if (value == null) {
				return false;
			}
			try {
				switch (_type) {
				case BOOLEAN:
					return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
				case INTEGER:
					Integer.parseInt(value);
					return true;
				case LONG:
					Long.parseLong(value);
					return true;
				case URL:
					return value.toLowerCase().startsWith("http");
				case DCSID:
					return value.length() == 30 && value.toLowerCase().startsWith("dcs") && value.charAt(25) == '_'
							&& isAlphaNumeric(value.substring(3, 25)) && isAlphaNumeric(value.substring(26, 30));
				case STRATEGY:
					return "continuous".equalsIgnoreCase(value) || "burst".equalsIgnoreCase(value);
				default:
					return true;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}

		private static boolean isAlphaNumeric(String s) {
			for (int i = 0; i < s.length(); i++) {
				if (!Character.isLetterOrDigit(s.charAt(i))) {
					return false;
				}
			}
			return true;
		}
	}

	private final ICalnenixConfigStore _configStore;
	private volatile String _configVersion = "0";
	private final Map<String, String> _customConfigMeta = new HashMap<String, String>();
	private volatile int _metaHashCode = 0;
	private volatile long _lastCheckTime = 0;

	/**
	 * Starts every setting from its persisted value, or its default. CalnenixDataCollector's
	 * context must already be set.
	 */
	public CalnenixConfig() {
		_configStore = new CalnenixConfigStorePrefs();
		for (ConfigSettings setting : ConfigSettings.values()) {
			String persisted = _configStore.getConfig(setting.getKey());
			setting._value = (persisted != null) ? persisted : setting._defaultValue;
		}
	}

	/**
	 * Sets a setting after checking its value.
	 * @param key the setting key
	 * @param value the new value
	 * @param persist true to keep the value for the next new CalnenixConfig
	 * @throws IllegalArgumentException for an unknown key or a value the setting does not take
	 */
	public void setConfigSetting(String key, String value, boolean persist) {
		ConfigSettings setting = ConfigSettings.getEnum(key);
		if (setting == null) {
			throw new IllegalArgumentException("Unknown config setting: " + key);
		}
		if (!setting.isValid(value)) {
			throw new IllegalArgumentException("Invalid value for config setting " + key + ": " + value);
		}
		setting._value = value;
		if (persist) {
			_configStore.setConfig(setting, value);
		}
	}

	/**
	 * Applies a remote configuration: known keys with valid values are set, others are logged and
	 * skipped; then the version is recorded.
	 */
	public void updateConfig(String version, Map<String, String> settings) {
		for (Map.Entry<String, String> entry : settings.entrySet()) {
			ConfigSettings setting = ConfigSettings.getEnum(entry.getKey());
			if (setting != null && setting.isValid(entry.getValue())) {
				setting._value = entry.getValue();
			} else {
				CalnenixDataCollector.getLog().w("Skipping remote config setting " + entry.getKey() + "=" + entry.getValue());
			}
		}
		_configVersion = version;
	}

	public String getConfigVersion() {
		return _configVersion;
	}

	public void setCustomConfigMeta(String key, String value) {
		synchronized (_customConfigMeta) {
			_customConfigMeta.put(key, value);
		}
	}

	/**
	 * @return a copy of the custom meta sent with each config check
	 */
	public Map<String, String> getCustomConfigMeta() {
		synchronized (_customConfigMeta) {
			return new HashMap<String, String>(_customConfigMeta);
		}
	}

	public int getMetaHashCode() {
		return _metaHashCode;
	}

	public void setMetaHashCode(int metaHashCode) {
		_metaHashCode = metaHashCode;
	}

	public long getLastCheckTime() {
		return _lastCheckTime;
	}

	public void setLastCheckTime(long lastCheckTime) {
		_lastCheckTime = lastCheckTime;
	}

	private static String getString(ConfigSettings setting) {
		return setting._value;
	}

	private static boolean getBoolean(ConfigSettings setting) {
		return "true".equalsIgnoreCase(setting._value);
	}

	/**
	 * A value that does not parse (an override is not checked) gives the default.
	 */
	private static long getLong(ConfigSettings setting) {
		try {
			return Long.parseLong(setting._value);
		} catch (NumberFormatException e) {
			return Long.parseLong(setting._defaultValue);
		}
	}

	private static int getInt(ConfigSettings setting) {
		return (int) getLong(setting);
	}

	public String getDCSID() {
		return getString(ConfigSettings.DCSID);
	}

	public String getDCURL() {
		return getString(ConfigSettings.URL);
	}

	public String getEventSVC() {
		return getString(ConfigSettings.EVENT_SERVICE);
	}

	public boolean isDebug() {
		return getBoolean(ConfigSettings.DEBUG);
	}

	public boolean isEnabled() {
		return getBoolean(ConfigSettings.ENABLED);
	}

	public String getAppName() {
		return getString(ConfigSettings.APP_NAME);
	}

	public String getAppCategory() {
		return getString(ConfigSettings.APP_CATEGORY);
	}

	public String getAppPublisher() {
		return getString(ConfigSettings.APP_PUBLISHER);
	}

	public String getAppVersion() {
		return getString(ConfigSettings.APP_VERSION);
	}

	/**
	 * @return the data server's offset from GMT in whole hours
	 */
	public int getTZ() {
		return getInt(ConfigSettings.TIMEZONE);
	}

	/**
	 * @return the idle time that ends a session, in milliseconds
	 */
	public long getSessionTimeout() {
		return getLong(ConfigSettings.SESSION_TIMEOUT) * 60 * 1000;
	}

	/**
	 * @return the age that ends a session, in milliseconds
	 */
	public long getSessionMax() {
		return getLong(ConfigSettings.SESSION_MAXIMUM) * 60 * 1000;
	}

	public int getEventTableSizeMaximum() {
		return getInt(ConfigSettings.EVENT_TABLE_SIZE_MAXIMUM);
	}

	public int getChargeThreshold() {
		return getInt(ConfigSettings.CHARGE_THRESHOLD_MINIMUM);
	}

	public int getMaxRetryCount() {
		return getInt(ConfigSettings.EVENT_RETRY_MAXIMUM);
	}

	/**
	 * @return how long to wait between monitor checks, in milliseconds
	 */
	public long getMonitorCheckTime() {
		return getLong(ConfigSettings.QUEUE_MONITOR_CHECK_PERIOD) * 1000;
	}

	public long getSleepTimeAfter500() {
		return getLong(ConfigSettings.QUEUE_SLEEP_TIME_AFTER_500);
	}

	public long getSleepBetweenSends() {
		return getLong(ConfigSettings.QUEUE_SLEEP_TIME_BETWEEN_SENDS);
	}

	public int getRetriesBeforeSleep() {
		return getInt(ConfigSettings.QUEUE_RETRY_ATTEMPTS_BETWEEN_SLEEPS);
	}

	public boolean useRandomBackoff() {
		return getBoolean(ConfigSettings.QUEUE_USE_RANDOM_BACKOFF_ON_ERROR);
	}

	public TransmissionStrategy getTransmissionStrategy() {
		return "burst".equalsIgnoreCase(getString(ConfigSettings.TRANSMISSION_STRATEGY)) ? TransmissionStrategy.BURST
				: TransmissionStrategy.CONTINUOUS;
	}

	public long getBurstInterval() {
		return getLong(ConfigSettings.BURST_INTERVAL);
	}

	public long getBurstDuration() {
		return getLong(ConfigSettings.BURST_DURATION);
	}

	public int getBurstSize() {
		return getInt(ConfigSettings.BURST_SIZE);
	}

	public int getBurstErrorMax() {
		return getInt(ConfigSettings.BURST_ERROR_MAXIMUM);
	}

	public long getConfigCheckInterval() {
		return getLong(ConfigSettings.CONFIG_CHECK_INTERVAL);
	}

	public String getConfigCheckURL() {
		return getString(ConfigSettings.CONFIG_CHECK_URL);
	}

	public boolean getCampaignReferrerEnabled() {
		return getBoolean(ConfigSettings.CAMPAIGN_REFERRER_ENABLED);
	}

	public boolean useUncaughtExceptionHandler() {
		return getBoolean(ConfigSettings.UNCAUGHT_EXCEPTION_HANDLER);
	}
}
