/*
 * Loads the data collector's settings once, either from an XML resource found through a named
 * class or from an ICalnenixConfig object, and passes each value to a static setter on
 * CalnenixDataCollector. Each configurator builds one ConfigSettings per known key, and each
 * constructor registers itself in the static values table. A key read from XML therefore maps back
 * to the same instance that LoadConfig compares against by identity. The XML path parses the
 * stream into XMLObject entries and applies the debug entry first so that later settings are
 * logged. It then sends every entry through LoadConfig, logging failures for each setting and
 * carrying on.
 */
package com.calnenix.mobile.analytics.rim;

import com.calnenix.mobile.analytics.exceptions.WTConfigfileNotFoundException;
import com.calnenix.mobile.analytics.exceptions.CalnenixException;
import com.calnenix.mobile.analytics.rim.util.CalnenixRIMPermissionsHelper;
import com.calnenix.mobile.analytics.rim.util.XMLObject;
import com.calnenix.mobile.analytics.rim.util.XMLObjectHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import net.rim.device.api.util.CharacterUtilities;
import net.rim.device.api.xml.parsers.ParserConfigurationException;
import net.rim.device.api.xml.parsers.SAXParser;
import net.rim.device.api.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Internal class used to load in configuration settings set in the config
 * file.
 *
 */
public final class CalnenixConfigurator {
    /**
     * Maps each setting name to a ConfigSettings object. Every new configurator overwrites all
     * entries, so lookups must come after the configurator used for LoadConfig is built, as
     * LoadConfigFile does; otherwise the identity checks in LoadConfig would match nothing.
     */
    private static final Hashtable values = new Hashtable(37);
    // siteID - 30 characters, stored lower case. It is checked in LoadConfig to
    // verify validity, which throws at that time if there is an issue
    private final ConfigSettings WT_DC_DCSID = new ConfigSettings("wt_dc_dcsid", true);
    /**
     * Settings built with true as the second argument are marked required; the flag is only stored
     * and read back through isRequired, and LoadConfig does not consult it.
     */
    private final ConfigSettings WT_DC_URL = new ConfigSettings("wt_dc_url", true);
    private final ConfigSettings WT_DC_EVENT_SERVICE = new ConfigSettings("wt_dc_event_service", true);
    private final ConfigSettings WT_DC_ID_SERVICE = new ConfigSettings("wt_dc_id_service", true);
    private final ConfigSettings WT_DC_ID_METHOD = new ConfigSettings("wt_dc_id_method");
    /**
     * wt_dc_debug has no branch in LoadConfig; only the dedicated debug step in each
     * LoadConfigFile overload applies it.
     */
    private final ConfigSettings WT_DC_DEBUG = new ConfigSettings("wt_dc_debug");
    private final ConfigSettings WT_DC_FORMAT = new ConfigSettings("wt_dc_format");
    private final ConfigSettings WT_DC_CAPTURE_APPLICATION_SHUTDOWN = new ConfigSettings("wt_dc_capture_application_shutdown");
    private final ConfigSettings WT_DC_SESSION_TIMEOUT = new ConfigSettings("wt_dc_session_timeout");
    private final ConfigSettings WT_DC_SESSION_MAXIMUM = new ConfigSettings("wt_dc_session_maximum");
    private final ConfigSettings WT_DC_EVENT_TABLE_SIZE_MAXIMUM = new ConfigSettings("wt_dc_event_table_size_maximum");
    private final ConfigSettings WT_DC_CHARGE_THRESHOLD_MINIMUM = new ConfigSettings("wt_dc_charge_threshold_minimum");
    private final ConfigSettings WT_DC_RESPONSE_TIMEOUT = new ConfigSettings("wt_dc_response_timeout");
    private final ConfigSettings WT_DC_EVENT_QUEUE_FETCH_SIZE = new ConfigSettings("wt_dc_event_queue_fetch_size");
    private final ConfigSettings WT_DC_EVENT_RETRY_MAXIMUM = new ConfigSettings("wt_dc_event_retry_maximum");
    private final ConfigSettings WT_DC_ENABLED = new ConfigSettings("wt_dc_enabled");
    private final ConfigSettings WT_DC_TIMEZONE = new ConfigSettings("wt_dc_timezone");
    private final ConfigSettings WT_DC_APP_VERSION = new ConfigSettings("wt_dc_app_version");
    // App specific settings (REQUIRED)
    private final ConfigSettings WT_DC_APP_NAME = new ConfigSettings("wt_dc_app_name", true);
    private final ConfigSettings WT_DC_APP_CATEGORY = new ConfigSettings("wt_dc_app_category", true);
    private final ConfigSettings WT_DC_APP_PUBLISHER = new ConfigSettings("wt_dc_app_publisher", true);
    // Application permissions configuration info //
    private final ConfigSettings WT_DC_REQUEST_PERMISSION = new ConfigSettings("wt_dc_request_permission");
    // Queue monitor thread tuning parameters
    private final ConfigSettings WT_DC_QUEUE_MONITOR_CHECK_PERIOD = new ConfigSettings("wt_dc_queue_monitor_check_period");
    /**
     * The two sleep-after settings, the between-sends sleep and the retry-attempts setting are
     * applied only from the XML file; the ICalnenixConfig overload never passes them to
     * LoadConfig.
     */
    private final ConfigSettings WT_DC_QUEUE_SLEEP_TIME_AFTER_500 = new ConfigSettings("wt_dc_queue_sleep_time_after_500");
    private final ConfigSettings WT_DC_QUEUE_SLEEP_TIME_AFTER_400 = new ConfigSettings("wt_dc_queue_sleep_time_after_400");
    private final ConfigSettings WT_DC_QUEUE_SLEEP_TIME_BETWEEN_SENDS = new ConfigSettings("wt_dc_queue_sleep_time_between_sends");
    private final ConfigSettings WT_DC_QUEUE_RETRY_ATTEMPTS_BETWEEN_SLEEPS = new ConfigSettings("wt_dc_queue_retry_attempts_between_sleeps");
    private final ConfigSettings WT_DC_QUEUE_USE_RANDOM_BACKOFF_ON_ERROR = new ConfigSettings("wt_dc_queue_use_random_backoff_on_error");
    // Persist the event queue to the file system
    private final ConfigSettings WT_DC_PERSIST_EVENTS = new ConfigSettings("wt_dc_persist_events");
    /**
     * Set by the first call to either LoadConfigFile overload and never cleared, so configuration
     * is applied at most once per class load.
     */
    private static boolean LoadConfigCalled = false;

    /**
     * Walks the string from its last character to its first and fails on the first character that
     * CharacterUtilities treats as neither a letter nor a digit. An empty string passes; "ab1_"
     * fails at '_' on the first check.
     */
    private static boolean isAlphaNumeric(final String s) {

        int i = s.length();
        while (i-- > 0) {
            if (!(CharacterUtilities.isLetter(s.charAt(i)) || CharacterUtilities.isDigit(s.charAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies one setting by comparing the given object against this instance's fields by identity
     * and calling the matching CalnenixDataCollector setter. Only the dcsid, url and permission
     * branches throw. The numeric and text branches swallow parse and setter exceptions, so a bad
     * value leaves the collector's current value in place. A key with no branch, such as
     * wt_dc_debug, is only logged.
     */
    private void LoadConfig(final ConfigSettings configSetting, final String value) throws CalnenixException {
        // XML keys that are not in values look up to null and are dropped here without being
        // logged.
        if (null == configSetting) return;

        CalnenixDataCollector.getLog().i(configSetting.getKey() + "=" + value);

        if (configSetting.equals(WT_DC_DCSID)) {
            // Accepts exactly 30 characters: a case-insensitive "dcs" prefix, 22 letters or digits
            // at positions 3 to 24, an underscore at position 25 and 4 letters or digits at
            // positions 26 to 29. For example, "DCS" plus 22 alphanumerics, "_" and 4
            // alphanumerics gives 3+22+1+4=30 and passes. The length test runs first, so charAt
            // and substring never go out of range.
            if (null == value || 30 != value.length() || !value.toLowerCase().startsWith("dcs") || '_' != value.charAt(25) || !isAlphaNumeric(value.substring(3, 25)) || !isAlphaNumeric(value.substring(26, 30))) {
                throw new CalnenixException("Error, invalid value for wt_dcs_dcsid=" + value);
            } else {
                // Stored lower-cased, so values that differ only in case configure the same id.
                CalnenixDataCollector.setDcsid(value.toLowerCase());
            }
        } else if (configSetting.equals(WT_DC_URL)) {
            // Only the prefix is checked, case-insensitively, so values starting with "http" or
            // "HTTPS" both pass; the original casing is kept when stored.
            if (null == value || 0 == value.length() || !value.toLowerCase().startsWith("http")) {
                throw new CalnenixException("Error, invalid value for wt_dcs_url=" + value);
            } else {
                CalnenixDataCollector.setWt_dc_url(value);
            }
        } else if (configSetting.equals(WT_DC_EVENT_SERVICE)) {
            // The event and id service values are passed through without any check, including null
            // or empty values.
            CalnenixDataCollector.setWt_dc_event_service(value);
        } else if (configSetting.equals(WT_DC_ID_SERVICE)) {
            CalnenixDataCollector.setWt_dc_id_service(value);
        } else if (configSetting.equals(WT_DC_ID_METHOD)) {
            CalnenixDataCollector.setCalnenixIdMethod(CalnenixIdMethod.getIdMethod(value));
        } else if (configSetting.equals(WT_DC_FORMAT)) {
            CalnenixDataCollector.setDcsFormat(CalnenixDCSFormat.getFormat(value));
        } else if (configSetting.equals(WT_DC_CAPTURE_APPLICATION_SHUTDOWN)) {
            // noop
        } else if (configSetting.equals(WT_DC_SESSION_TIMEOUT)) {
            try {
                // A missing or non-numeric value makes parseInt throw, and the empty catch leaves
                // the current timeout unchanged; the numeric settings that follow use the same
                // pattern.
                CalnenixDataCollector.setSessionTimeout(Integer.parseInt(value));
            } catch (Exception ex) {
            }
        } else if (configSetting.equals(WT_DC_SESSION_MAXIMUM)) {
            try {
                CalnenixDataCollector.setSessionExpiration(Integer.parseInt(value));
            } catch (Exception ex) {
            }
        } else if (configSetting.equals(WT_DC_EVENT_TABLE_SIZE_MAXIMUM)) {
            try {
                CalnenixDataCollector.setEventTableSizeMaximum(Integer.parseInt(value));
            } catch (Exception ex) {
            }
        } else if (configSetting.equals(WT_DC_CHARGE_THRESHOLD_MINIMUM)) {
            try {
                CalnenixDataCollector.setChargeThresholdMinimum(Integer.parseInt(value));
            } catch (Exception ex) {
            }
        } else if (configSetting.equals(WT_DC_RESPONSE_TIMEOUT)) {
            try {
                CalnenixDataCollector.setResponseTransmitTimeout(Integer.parseInt(value));
            } catch (Exception ex) {
            }
        } else if (configSetting.equals(WT_DC_EVENT_QUEUE_FETCH_SIZE)) {
            try {
                CalnenixDataCollector.setEventQueueFetchSize(Integer.parseInt(value));
            } catch (Exception ex) {
            }
        } else if (configSetting.equals(WT_DC_EVENT_RETRY_MAXIMUM)) {
            try {
                int x = Integer.parseInt(value);
                // Negative counts fall back to the collector's current maximum, so "-1" changes
                // nothing while "0" is stored as zero.
                x = (x >= 0) ? x : CalnenixDataCollector.getEventRetryMaximum();
                CalnenixDataCollector.setEventRetryMaximum(x);
            } catch (Exception ex) {
            }
        } else if (configSetting.equals(WT_DC_ENABLED)) {
            try {
                boolean enable = false;
                // Only a case-insensitive "true" enables collection; null, empty or any other text
                // disables it, so a value such as "yes" turns the collector off.
                if ("true".equalsIgnoreCase(value)) enable = true;
                CalnenixDataCollector.setDataCollectorEnabled(enable);
            } catch (Exception ex) {
            }
        } else if (configSetting.equals(WT_DC_TIMEZONE)) {
            try {
                CalnenixDataCollector.setTimezoneOffset(Integer.parseInt(value));
            } catch (Exception ex) {
            }
        } else if (configSetting.equals(WT_DC_APP_VERSION)) {
            try {
                CalnenixDataCollector.setApplicationVersion(value);
            } catch (Exception ex) {
            }
        } else if (configSetting.equals(WT_DC_APP_NAME)) {
            try {
                // Empty, null or placeholder names are reported as errors but are still stored, so
                // the collector runs with them; the category and publisher branches below behave
                // the same way.
                if (null == value || 0 == value.length() || value.equals("YOUR_APPLICATION_NAME_HERE")) {
                    // String concatenation calls ConfigSettings.toString, so the message shows the
                    // key name wt_dc_app_name.
                    CalnenixDataCollector._Log.e("Error, please update the " + WT_DC_APP_NAME + " setting");
                }
                CalnenixDataCollector.setApplicationName(value);
            } catch (Exception ex) {
            }
        } else if (configSetting.equals(WT_DC_APP_CATEGORY)) {
            try {
                if (null == value || 0 == value.length() || value.equals("YOUR_APPLICATION_CATEGORY_HERE")) {
                    CalnenixDataCollector._Log.e("Error, please update the " + WT_DC_APP_CATEGORY + " setting");
                }
                CalnenixDataCollector.setApplicationCategory(value);
            } catch (Exception ex) {
            }
        } else if (configSetting.equals(WT_DC_APP_PUBLISHER)) {
            try {
                if (null == value || 0 == value.length() || value.equals("YOUR_PUBLISHER_NAME_HERE")) {
                    CalnenixDataCollector._Log.e("Error, please update the " + WT_DC_APP_PUBLISHER + " setting");
                }
                CalnenixDataCollector.setApplicationPublisher(value);
            } catch (Exception ex) {
            }
        } else if (configSetting.equals(WT_DC_REQUEST_PERMISSION)) {
            // Permissions are requested only for a case-insensitive "true"; any other text skips
            // the request.
            if (value.toLowerCase().equals("true")) {
                try {
                    if (!CalnenixRIMPermissionsHelper.requestPermissionsRequiredForCollection()) {
                        throw new CalnenixException("ApplicationPermissionsManager failed to set permissions");
                    }
                } catch (Exception ex) {
                    // Both a false result and any exception from the helper are reported as the
                    // same CalnenixException.
                    throw new CalnenixException("ApplicationPermissionsManager failed to set permissions");
                }
            }
        }
        // Queue monitoring thread and resend queue check period
        else if (configSetting.equals(WT_DC_QUEUE_MONITOR_CHECK_PERIOD)) {
            try {
                int x = Integer.parseInt(value);
                // A positive value is multiplied by 1000 before it is stored, so "5" becomes 5000;
                // zero or a negative number keeps the current period.
                long t = (x > 0) ? x * 1000 : CalnenixDataCollector.getMonitorCheckPeriod();
                CalnenixDataCollector.setMonitorCheckPeriod(t);
            } catch (Exception ex) {
            }
        } else if (configSetting.equals(WT_DC_QUEUE_SLEEP_TIME_AFTER_500)) {
            try {
                long x = Long.parseLong(value);
                // A negative value keeps the current delay and zero is accepted; the next two
                // settings follow the same rule.
                x = (x >= 0) ? x : CalnenixDataCollector.getHowLongToSleepAfter500();
                CalnenixDataCollector.setHowLongToSleepAfter500(x);
            } catch (Exception ex) {
            }
        } else if (configSetting.equals(WT_DC_QUEUE_SLEEP_TIME_AFTER_400)) {
            try {
                long x = Long.parseLong(value);
                x = (x >= 0) ? x : CalnenixDataCollector.getHowLongToSleepAfter400();
                CalnenixDataCollector.setHowLongToSleepAfter400(x);
            } catch (Exception ex) {
            }
        } else if (configSetting.equals(WT_DC_QUEUE_SLEEP_TIME_BETWEEN_SENDS)) {
            try {
                long x = Long.parseLong(value);
                x = (x >= 0) ? x : CalnenixDataCollector.getSleepBetweenSends();
                CalnenixDataCollector.setSleepBetweenSends(x);
            } catch (Exception ex) {
            }
        } else if (configSetting.equals(WT_DC_QUEUE_RETRY_ATTEMPTS_BETWEEN_SLEEPS)) {
            try {
                int x = Integer.parseInt(value);
                x = (x >= 0) ? x : CalnenixDataCollector.getRetryAttemptsBeforeSleeping();
                // Negative counts keep the current number of retry attempts; zero is stored as
                // given.
                CalnenixDataCollector.setRetryAttemptsBeforeSleeping(x);
            } catch (Exception ex) {
            }
        } else if (configSetting.equals(WT_DC_QUEUE_USE_RANDOM_BACKOFF_ON_ERROR)) {
            try {
                // A null value throws inside the try and is ignored.
                CalnenixDataCollector.setUseRandomBackoffOnTransFailure(value.toLowerCase().equals("true"));
            } catch (Exception ex) {
            }
        } // Persist the event queue to the file system
        else if (configSetting.equals(WT_DC_PERSIST_EVENTS)) {
            boolean persistData = true;
            try {
                // Unlike wt_dc_enabled, this setting defaults to on: only a case-insensitive
                // "false" turns persistence off, and null or any other text leaves it on.
                if ("false".equalsIgnoreCase(value)) persistData = false;
                CalnenixDataCollector.setWt_persist_events_collected_offline(persistData);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the configuration file. It first looks for the file relative to the given class,
     * then at the root of the classpath (/&lt;filename&gt;). If the file is found, it is
     * processed looking for the config settings. These config settings change the operating
     * parameters of the Calnenix Data Collector.
     * @param className
     *            - The fully qualified name of the class used to locate the file
     * @param filename
     *            - The filename that contains the calnenix configuration. This file must
     *            be next to the given class or at the root of the classpath.
     */
    public static void LoadConfigFile(final String className, final String filename) {
        // The flag is shared with the ICalnenixConfig overload, so only the first call of either
        // one takes effect. It is set before any loading, so a failed load is not retried by a
        // later call.
        if (LoadConfigCalled) return;
        LoadConfigCalled = true;
        // Building the configurator re-registers all its settings in values, which must happen
        // before the lookups below so that the objects found there are this instance's fields.
        final CalnenixConfigurator configurator = new CalnenixConfigurator();
        try {
            // If Class.forName fails, the outer catch logs the error and the load ends with
            // nothing applied.
            final Class locatorClass = Class.forName(className);
            // getResourceAsStream with a bare name resolves relative to the class's package; the
            // retry with a leading slash resolves from the classpath root.
            InputStream is = locatorClass.getResourceAsStream(filename);
            if (null == is)
                is = locatorClass.getResourceAsStream("/" + filename);
            if (null == is) throw new WTConfigfileNotFoundException("WTConfigfileNotFoundException:" + filename + " was not next to this class(" + className + "), nor was it found at(/" + filename + ")");
            // getXMLObjects logs parse errors itself, so a malformed file yields whatever entries
            // were collected instead of an exception here.
            XMLObject[] xmlObjects = getXMLObjects(is);
            is.close();
            // Apply the debug setting first, so that the other settings can be logged
            for (int i = 0; i < xmlObjects.length; i++) {
                final ConfigSettings cs = (ConfigSettings) values.get(xmlObjects[i].getConfigKey());
                final String value = xmlObjects[i].getStringField(xmlObjects[i].getConfigKey());
                if (null != cs && cs.equals(configurator.WT_DC_DEBUG)) {
                    try {
                        boolean debug = false;
                        if ("true".equalsIgnoreCase(value))
                            debug = true;
                        CalnenixDataCollector.setDebugOn(debug);
                        CalnenixDataCollector.setDcsverbose(debug);
                    } catch (Exception ex) {
                    }
                    // Only the first wt_dc_debug entry is applied; the loop stops there.
                    break;
                }
            }

            CalnenixDataCollector.getLog().i("Calnenix SDK Version=" + CalnenixDataCollector.BUILD_VERSION);

            // This pass sees the debug entry again, but LoadConfig has no branch for it, so it is
            // only logged.
            for (int i = 0; i < xmlObjects.length; i++) {
                // Each entry has its own try, so one invalid setting, such as a bad dcsid, is
                // logged and the remaining entries are still applied.
                try {
                    final ConfigSettings cs = (ConfigSettings) values.get(xmlObjects[i].getConfigKey());
                    configurator.LoadConfig(cs, xmlObjects[i].getStringField(xmlObjects[i].getConfigKey()));
                } catch (Exception e) {
                    // Concatenating with an empty string turns a null key or value into the text
                    // "null" for the message.
                    final String configKey = "" + xmlObjects[i].getConfigKey();
                    final String configValue = "" + xmlObjects[i].getStringField(xmlObjects[i].getConfigKey());
                    CalnenixDataCollector.getLog().e("Error processing config file parameter, " + configKey + "=" + configValue, e);
                }
            }
        } catch (Exception e) {
            // Catches the missing-file exception, class lookup failures and stream errors, all of
            // which happen before any setting is applied, so the collector keeps its current
            // values.
            CalnenixDataCollector.getLog().e("Error loading config file", e);
        }

    }

    /**
     * Reads the configuration parameters from a developer provided implementation of the
     * Calnenix interface defined at ICalnenixConfig.
     * @param config
     *            - the configuration values to apply
     */
    public static void LoadConfigFile(final ICalnenixConfig config) {
        // Shares the once-only flag with the file overload, so whichever overload runs first wins.
        if (LoadConfigCalled) return;
        LoadConfigCalled = true;
        // Applies a fixed list of settings in the order below. The event and id services, id
        // method, format, response timeout, fetch size and queue tuning settings are not taken
        // from config on this path.
        final CalnenixConfigurator configurator = new CalnenixConfigurator();
        // Debug is applied first and directly, not through LoadConfig, as in the file overload, so
        // the logging of each later setting follows the chosen debug mode.
        String val = config.wt_dc_debug();
        try {
            boolean debug = false;
            if ("true".equalsIgnoreCase(val))
                debug = true;
            CalnenixDataCollector.setDebugOn(debug);
            CalnenixDataCollector.setDcsverbose(debug);
        } catch (Exception ex) {
        }

        // WT_DC_APP_CATEGORY
        val = config.wt_dc_app_category();
        // Each getter's value goes through LoadConfig in its own try, so a rejected value is
        // logged and the remaining settings are still applied.
        try {
            configurator.LoadConfig(configurator.WT_DC_APP_CATEGORY, val);
        } catch (Exception e) {
            CalnenixDataCollector.getLog().e("Error processing config file parameter, " + configurator.WT_DC_APP_CATEGORY.toString() + "=" + val, e);
        }

        // WT_DC_APP_NAME
        val = config.wt_dc_app_name();
        try {
            configurator.LoadConfig(configurator.WT_DC_APP_NAME, val);
        } catch (Exception e) {
            CalnenixDataCollector.getLog().e("Error processing config file parameter, " + configurator.WT_DC_APP_NAME.toString() + "=" + val, e);
        }

        // WT_DC_APP_PUBLISHER
        val = config.wt_dc_app_publisher();
        try {
            configurator.LoadConfig(configurator.WT_DC_APP_PUBLISHER, val);
        } catch (Exception e) {
            CalnenixDataCollector.getLog().e("Error processing config file parameter, " + configurator.WT_DC_APP_PUBLISHER.toString() + "=" + val, e);
        }

        // WT_DC_APP_VERSION
        val = config.wt_dc_app_version();
        try {
            configurator.LoadConfig(configurator.WT_DC_APP_VERSION, val);
        } catch (Exception e) {
            CalnenixDataCollector.getLog().e("Error processing config file parameter, " + configurator.WT_DC_APP_VERSION.toString() + "=" + val, e);
        }

        // WT_DC_CHARGE_THRESHOLD_MINIMUM
        val = config.wt_dc_charge_threshold_minimum();
        try {
            configurator.LoadConfig(configurator.WT_DC_CHARGE_THRESHOLD_MINIMUM, val);
        } catch (Exception e) {
            CalnenixDataCollector.getLog().e("Error processing config file parameter, " + configurator.WT_DC_CHARGE_THRESHOLD_MINIMUM.toString() + "=" + val, e);
        }

        // WT_DC_DCSID
        val = config.wt_dc_dcsid();
        try {
            // An invalid dcsid throws from LoadConfig and is only logged here, which leaves the
            // collector's dcsid unchanged.
            configurator.LoadConfig(configurator.WT_DC_DCSID, val);
        } catch (Exception e) {
            CalnenixDataCollector.getLog().e("Error processing config file parameter, " + configurator.WT_DC_DCSID.toString() + "=" + val, e);
        }

        // WT_DC_ENABLED
        val = config.wt_dc_enabled();
        try {
            configurator.LoadConfig(configurator.WT_DC_ENABLED, val);
        } catch (Exception e) {
            CalnenixDataCollector.getLog().e("Error processing config file parameter, " + configurator.WT_DC_ENABLED.toString() + "=" + val, e);
        }

        // WT_DC_EVENT_RETRY_MAXIMUM
        val = config.wt_dc_event_retry_maximum();
        try {
            configurator.LoadConfig(configurator.WT_DC_EVENT_RETRY_MAXIMUM, val);
        } catch (Exception e) {
            CalnenixDataCollector.getLog().e("Error processing config file parameter, " + configurator.WT_DC_EVENT_RETRY_MAXIMUM.toString() + "=" + val, e);
        }

        // WT_DC_REQUEST_PERMISSION
        val = config.wt_dc_request_permission();
        try {
            // A false result or a failure from the permission helper arrives here as a
            // CalnenixException and is logged.
            configurator.LoadConfig(configurator.WT_DC_REQUEST_PERMISSION, val);
        } catch (Exception e) {
            CalnenixDataCollector.getLog().e("Error processing config file parameter, " + configurator.WT_DC_REQUEST_PERMISSION.toString() + "=" + val, e);
        }

        // WT_DC_SESSION_MAXIMUM
        val = config.wt_dc_session_maximum();
        try {
            configurator.LoadConfig(configurator.WT_DC_SESSION_MAXIMUM, val);
        } catch (Exception e) {
            CalnenixDataCollector.getLog().e("Error processing config file parameter, " + configurator.WT_DC_SESSION_MAXIMUM.toString() + "=" + val, e);
        }

        // WT_DC_SESSION_TIMEOUT
        val = config.wt_dc_session_timeout();
        try {
            configurator.LoadConfig(configurator.WT_DC_SESSION_TIMEOUT, val);
        } catch (Exception e) {
            CalnenixDataCollector.getLog().e("Error processing config file parameter, " + configurator.WT_DC_SESSION_TIMEOUT.toString() + "=" + val, e);
        }

        // WT_DC_TIMEZONE
        val = config.wt_dc_timezone();
        try {
            configurator.LoadConfig(configurator.WT_DC_TIMEZONE, val);
        } catch (Exception e) {
            CalnenixDataCollector.getLog().e("Error processing config file parameter, " + configurator.WT_DC_TIMEZONE.toString() + "=" + val, e);
        }

        // WT_DC_URL
        val = config.wt_dc_url();
        try {
            configurator.LoadConfig(configurator.WT_DC_URL, val);
        } catch (Exception e) {
            CalnenixDataCollector.getLog().e("Error processing config file parameter, " + configurator.WT_DC_URL.toString() + "=" + val, e);
        }

        // WT_DC_EVENT_TABLE_SIZE_MAXIMUM
        val = config.wt_dc_event_table_size_maximum();
        // This setting and the persist setting below swallow failures without logging, unlike the
        // calls above them.
        try {
            configurator.LoadConfig(configurator.WT_DC_EVENT_TABLE_SIZE_MAXIMUM, val);
        } catch (Exception ex) {
        }

        // WT_DC_PERSIST_EVENTS
        val = config.wt_dc_persist_events();
        try {
            configurator.LoadConfig(configurator.WT_DC_PERSIST_EVENTS, val);
        } catch (Exception ex) {
        }
    }

    /**
     * Parses the whole stream with a SAX parser that feeds XMLObjectHandler, then returns the
     * entries the handler collected. Configuration, SAX and I/O errors are logged rather than
     * rethrown, so a failure partway through returns the entries read before it. The caller still
     * owns the stream and closes it.
     */
    final static XMLObject[] getXMLObjects(final InputStream is) throws ParserConfigurationException {
        final XMLObjectHandler xmlObjectHandler = new XMLObjectHandler();
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            final SAXParser parser = factory.newSAXParser();
            parser.parse(is, xmlObjectHandler);
        } catch (ParserConfigurationException e) {
            CalnenixDataCollector.getLog().e("ParserConfigurationException", e);
        } catch (SAXException e) {
            CalnenixDataCollector.getLog().e("SAXException", e);
        } catch (IOException e) {
            CalnenixDataCollector.getLog().e("IOException", e);
        }
        return xmlObjectHandler.getXMLObjects();
    }

    /**
     * Each instance of this inner class adds itself to the static values table under its name in
     * the constructor, so the table always holds the settings of the most recently built
     * CalnenixConfigurator. equals is not overridden, so two settings with the same name from
     * different configurators never match.
     */
    private class ConfigSettings {
        /**
         * _name and _configKey always hold the same string: toString returns one and getKey
         * returns the other.
         */
        private final String _name;
        private final String _configKey;
        private final boolean _required;

        ConfigSettings(final String name) {
            _name = name;
            _configKey = name;
            _required = false;
            // Registering replaces any earlier entry for the same name, including one made by a
            // previous configurator.
            values.put(name, this);
        }

        ConfigSettings(final String name, final boolean required) {
            _name = name;
            _configKey = name;
            _required = required;
            values.put(name, this);
        }

        public String getKey() {
            return _configKey;
        }

        public boolean isRequired() {
            return _required;
        }

        public String toString() {
            return _name;
        }
    }
}
