package com.calnenix.mobile.analytics.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.calnenix.mobile.analytics.CalnenixDataCollector;

import java.util.Locale;

/**
 * Device and application values for the event parameters. Each getter of a device text gives
 * "unknown" for an empty value, and each getter gives null when the value cannot be read.
 */
public abstract class CalnenixAndroidValueFetcher {

	private static final String REFERRER_STORE = "CALNENIX_REFERRER";
	private static final String REFERRER_KEY = "referrer";

	private static String orUnknown(String value) {
		return (value == null || value.length() == 0) ? "unknown" : value;
	}

	public static String getDeviceModel() {
		return orUnknown(Build.MODEL);
	}

	public static String getOSVersion() {
		return orUnknown(Build.VERSION.RELEASE);
	}

	public static String getLocaleLanguage() {
		return orUnknown(Locale.getDefault().getDisplayLanguage());
	}

	public static String getLocaleCountry() {
		return orUnknown(Locale.getDefault().getDisplayCountry());
	}

	/**
	 * @return the active network's type name, such as "WIFI" or "MOBILE"
	 */
	public static String getConnectionType(Object context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) ((Context) context).getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return orUnknown(info != null ? info.getTypeName() : null);
		} catch (Exception ex) {
			CalnenixDataCollector.getLog().d("Exception fetching ActiveNetworkInfo value", ex);
			return null;
		}
	}

	public static String getVersionCode(Object context) {
		try {
			Context ctx = (Context) context;
			return String.valueOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode);
		} catch (Exception ex) {
			CalnenixDataCollector.getLog().d("Exception fetching the version code", ex);
			return null;
		}
	}

	public static String getSimOperatorName(Object context) {
		try {
			TelephonyManager tm = (TelephonyManager) ((Context) context).getSystemService(Context.TELEPHONY_SERVICE);
			return orUnknown(tm.getSimOperatorName());
		} catch (Exception ex) {
			CalnenixDataCollector.getLog().d("Exception fetching the SIM operator name", ex);
			return null;
		}
	}

	public static String getCountryCode(Object context) {
		try {
			TelephonyManager tm = (TelephonyManager) ((Context) context).getSystemService(Context.TELEPHONY_SERVICE);
			return orUnknown(tm.getNetworkCountryIso());
		} catch (Exception ex) {
			CalnenixDataCollector.getLog().d("Exception fetching the network country code", ex);
			return null;
		}
	}

	/**
	 * @return width x height in pixels, for example "1080x1920"
	 */
	public static String getScreenResolution(Object context) {
		try {
			DisplayMetrics dm = ((Context) context).getResources().getDisplayMetrics();
			return dm.widthPixels + "x" + dm.heightPixels;
		} catch (Exception ex) {
			CalnenixDataCollector.getLog().d("Exception fetching the screen resolution", ex);
			return null;
		}
	}

	/**
	 * Stores the install referrer for the first event.
	 */
	public static void setAndroidMarketReferrer(String referrer, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(REFERRER_STORE, Context.MODE_PRIVATE).edit();
		editor.putString(REFERRER_KEY, referrer);
		editor.commit();
	}

	/**
	 * @return the stored install referrer, or null if none was stored
	 */
	public static String getAndroidMarketReferrer(Object context) {
		return ((Context) context).getSharedPreferences(REFERRER_STORE, Context.MODE_PRIVATE).getString(REFERRER_KEY, null);
	}
}
