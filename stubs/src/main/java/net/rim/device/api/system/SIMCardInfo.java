/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.system;

/** The SIM card's IMSI, one byte per digit; null (the default, or property rim.imsi unset) means no SIM card. */
public final class SIMCardInfo {

	public static volatile String imsi = System.getProperty("rim.imsi");

	private SIMCardInfo() {
	}

	public static byte[] getIMSI() throws SIMCardException {
		String s = imsi;
		if (s == null) {
			throw new SIMCardException("no SIM card");
		}
		return IDENInfo.digits(s);
	}
}
