/*
 * Sets up the data collector once per process. ConfigureDC stores the application context, creates
 * the logger and the collector singleton on the calling thread, then hands the rest to a
 * background thread. That thread builds the config and applies overrides, wraps the
 * uncaught-exception handler, and creates the file-based event store. It then copies state
 * variables out of the old SQLite store, records first-run and install times, and attaches the
 * monitors, queue handler, remote-config check and identity service. It marks the collector
 * configured only after the optional delay. On the first run it may also send a campaign-referrer
 * event.
 */
package com.calnenix.mobile.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calnenix.mobile.analytics.android.CalnenixAndroidBatteryCheck;
import com.calnenix.mobile.analytics.android.CalnenixAndroidConnectivityCheck;
import com.calnenix.mobile.analytics.db.WT_STORE_CONSTANTS;
import com.calnenix.mobile.analytics.utils.CalnenixLogTag;
import com.calnenix.mobile.analytics.utils.CalnenixLogger;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class CalnenixConfigurator {

    volatile private static boolean _configureDCCalled = false;

    /**
     * Configures Calnenix Data Collector
     *
     * @param applicationContext the application's context
     */
    public static void ConfigureDC(Context applicationContext) {
        // Same as the full overload with no delay and no overrides.
        ConfigureDC(applicationContext, 0, new HashMap<String, String>());
    }

    /**
     *
     * @param applicationContext the application's context
     * @param initDelay until DC will actually allow you to track events in milliseconds
     * @param configOverrides configuration values set from code
     */
    public static void ConfigureDC(Context applicationContext, int initDelay, Map<String, String> configOverrides) {
        // Any later call returns here without doing anything.
        if (_configureDCCalled)
            return;
        else
            _configureDCCalled = true;

        // store the application Context globally for this process
        CalnenixDataCollector.setContext(applicationContext.getApplicationContext());

        // init logger
        CalnenixDataCollector.setLogger(new CalnenixLogger(new CalnenixLogTag("Calnenix")));

        // init CalnenixDataCollector singleton
        CalnenixDataCollector.getInstance();

        // The remaining setup runs on its own thread, so ConfigureDC returns before the collector
        // is configured.
        new Thread(new CalnenixInitializer(initDelay, configOverrides)).start();
    }

    private static class CalnenixInitializer implements Runnable {
        private int _delay;
        private Map<String, String> _overrideConfig;
        private CalnenixInitializer(int delay, Map<String, String> overrideConfig) {
            _delay = delay;
            _overrideConfig = overrideConfig;
        }

        public void run() {
            Context appCtx = (Context)CalnenixDataCollector.getContext();

            boolean firstExecution = false;

            CalnenixConfig config = new CalnenixConfig();
            // The config is published first. Each override is then applied through its
            // ConfigSettings enum constant, skipping validation.
            CalnenixDataCollector.setConfig(config);

            if (_overrideConfig != null) {
                for (Map.Entry<String, String> entry : _overrideConfig.entrySet()) {
                    // getEnum gives null for an unknown key, so that override is ignored.
                    CalnenixConfig.ConfigSettings setting = CalnenixConfig.ConfigSettings.getEnum(entry.getKey());
                    if (setting != null)
                        setting.setValueBypassValidation(entry.getValue());
                }
            }

            // set up unhandled exception handler
            if (config.useUncaughtExceptionHandler()) {
                Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
                // Wraps the current default handler only once. If a Calnenix handler is already
                // installed, it is not wrapped again.
                if (!(currentHandler instanceof CalnenixUncaughtExceptionHandler)) {
                    Thread.setDefaultUncaughtExceptionHandler(
                            new CalnenixUncaughtExceptionHandler(currentHandler));
                }
            }

            // set up event data store
            ICalnenixDataStore dataStore = new CalnenixDataStoreFileBased(
                    CalnenixDataCollector.getLog());
            // The new store is attached before migration, so migrated variables go into it.
            CalnenixDataCollector.getInstance().setDataStore(dataStore);

            // migrate existing data from sqlite store (if exists)
            CalnenixDataStore dataStoreMigrate = new CalnenixDataStore(CalnenixDataCollector.getLog());
            // Null when the old table is missing or could not be read; migration is then skipped.
            Map<String, String> stateVars = dataStoreMigrate.getStateVariables();
            if (stateVars != null) {
                for (String key: stateVars.keySet()) {
                    dataStore.insertStateVariable(key, stateVars.get(key));
                }
            }
            // The old database is deleted even when nothing was copied, so migration runs at most
            // once.
            dataStoreMigrate.deleteDB();

            // get current date time (1st execution stamp)
            String firstExecutionTime = dataStore.retrieveStateVariable(WT_STORE_CONSTANTS.FIRST_EXECUTION_TIME);
            // No stored first-execution time in either store means this is the first run. The
            // current time is saved and becomes the fallback install time below.
            if (firstExecutionTime == null) {
                firstExecution = true;
                firstExecutionTime = String.valueOf(System.currentTimeMillis());
                dataStore.insertStateVariable(WT_STORE_CONSTANTS.FIRST_EXECUTION_TIME, firstExecutionTime);
            }

            long installTime;
            try {
                // get package info
                PackageManager pm = appCtx.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(appCtx.getPackageName(), 0);

                // firstInstallTime is read reflectively; falls back to the first execution time
                Field field = pi.getClass().getField("firstInstallTime");
                // Any failure in the package lookup or the reflective field read falls through to
                // the catch.
                installTime = field.getLong(pi);
            } catch (Exception e) {
                // The stored first-execution time always exists here, because it was set above if
                // it was missing.
                installTime = Long.valueOf(dataStore.retrieveStateVariable(WT_STORE_CONSTANTS.FIRST_EXECUTION_TIME));
            }

            CalnenixDataCollector.getInstance().setInstallTime(installTime);

            // Synchronized because the list is handed to the collector and may be read from other
            // threads.
            List<ICalnenixMonitorChecker> monitors = Collections.synchronizedList(
                    new LinkedList<ICalnenixMonitorChecker>());
            CalnenixAndroidBatteryCheck batteryMonitor = new CalnenixAndroidBatteryCheck(appCtx,
                    config.getChargeThreshold());
            // The battery check is registered for ACTION_BATTERY_CHANGED broadcasts, so it
            // receives charge updates to test against the configured threshold.
            appCtx.registerReceiver(batteryMonitor, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            monitors.add(batteryMonitor);
            monitors.add(new CalnenixAndroidConnectivityCheck(appCtx));
            CalnenixDataCollector.getInstance().setMonitorCheckers(monitors);

            // set up the queue handler based on config
            if (config.getTransmissionStrategy() == CalnenixConfig.TransmissionStrategy.BURST)
                CalnenixDataCollector.getInstance().setQueueHandler(new CalnenixQueueHandlerBurst(
                        dataStore));
            else
                CalnenixDataCollector.getInstance().setQueueHandler(new CalnenixQueueHandlerContinuous(
                        dataStore));

            CalnenixDataCollector.getInstance().setRCSCheck(
                    new CalnenixRemoteConfigCheck());

            CalnenixIdentityService idService = new CalnenixIdentityService(
                    CalnenixDataCollector.getInstance());
            CalnenixDataCollector.getInstance().setIdentityService(idService);

            // The sleep comes after every component is attached but before setIsConfigured, so
            // tracking stays blocked for at least _delay ms.
            if (_delay > 0) {
                try {
                    Thread.sleep(_delay);
                } catch (InterruptedException e) {}
            }

            // finally
            CalnenixDataCollector.getInstance().setIsConfigured(true);

            // digest referral
            if (firstExecution && config.getCampaignReferrerEnabled()) {
                // get() blocks this setup thread until the referrer lookup finishes. Interruption
                // or failure silently skips the event.
                Future<String> referrerTask = CalnenixDataCollector.firstReferrerAsync();
                try {
                    String referrer = referrerTask.get();
                    if (referrer != null && referrer != "unknown") {
                        Map<String, String> extraParams = ParseReferrer(referrer);
                        // The parsed referrer pairs are sent together with these fixed tags and
                        // the raw referrer string.
                        extraParams.put("WT.dl", "61");
                        extraParams.put("WT.sys", "referrer");
                        extraParams.put("dcsref", referrer);
                        CalnenixDataCollector.getInstance().onCustomEvent("/CampaignReferrer", "Campaign Referrer", extraParams);
                    }
                } catch (IllegalCalnenixParameterValueException e) {
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                }
            }
        }

    }

    /**
     * Parses a referrer into key/value pairs. For "x?a=1&b=&c=2=3&d=4", the text after '?' is
     * split on '&'. The result is {a=1, d=4}. "b=" is dropped because its value is empty, and
     * "c=2=3" is dropped because it has three parts.
     */
    private static Map<String, String> ParseReferrer(String referrer) {
        Map<String, String> params = new HashMap<String, String>();

        if (null == referrer)
            referrer = "";

        // A '?' is stripped only when it is not the first character. "?a=1" keeps its '?' and
        // yields the key "?a".
        if (referrer.indexOf("?") > 0)
            referrer = referrer.substring(referrer.indexOf("?") + 1);

        for (String s : referrer.split("&")) {
            if (null == s || s == "")
                continue;

            String[] ss = s.split("=");
            if (ss.length == 2 && ss[0].length() > 0 && ss[1].length() > 0) {
                params.put(ss[0], ss[1]);
            }
        }

        return params;
    }

}
