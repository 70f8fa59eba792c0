/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.system;

/** The GSM radio's IMEI, one byte per digit; set it, or the property rim.imei, for a run. */
public final class GPRSInfo {

	public static volatile String imei = System.getProperty("rim.imei", "490154203237518");

	private GPRSInfo() {
	}

	public static byte[] getIMEI() {
		return IDENInfo.digits(imei);
	}

	public static String imeiToString(byte[] imei) {
		return IDENInfo.digitString(imei);
	}
}
