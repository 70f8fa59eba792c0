/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.system;

/**
 * The radio's state, settable by a run or a test; the defaults come from system properties
 * (rim.network.name, rim.network.country, rim.network.type, rim.active.wafs).
 */
public final class RadioInfo {

	/** Wireless access families, as bits of getActiveWAFs(). */
	public static final int WAF_3GPP = 1;
	public static final int WAF_CDMA = 2;
	public static final int WAF_WLAN = 4;
	public static final int WAF_IDEN = 8;

	public static volatile String networkName = System.getProperty("rim.network.name", "Carrier");
	public static volatile String networkCountryCode = System.getProperty("rim.network.country", "310");
	/** Network type code: 3 GPRS, 4 CDMA, 5 IDEN, 6 WiFi, 7 UMTS. */
	public static volatile int networkType = Integer.getInteger("rim.network.type", 3);
	public static volatile int activeWAFs = Integer.getInteger("rim.active.wafs", WAF_3GPP);
	public static volatile int currentNetworkIndex = 0;

	private RadioInfo() {
	}

	public static String getCurrentNetworkName() {
		return networkName;
	}

	public static int getCurrentNetworkIndex() {
		return currentNetworkIndex;
	}

	/** The country code of the network at index; only the current network is known here. */
	public static String getNetworkCountryCode(int index) {
		return index == currentNetworkIndex ? networkCountryCode : null;
	}

	public static int getActiveWAFs() {
		return activeWAFs;
	}

	public static int getNetworkType() {
		return networkType;
	}
}
