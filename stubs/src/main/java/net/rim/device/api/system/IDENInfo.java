/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.system;

/** The iDEN radio's IMEI, one byte per digit; set it, or the property rim.iden.imei, for a run. */
public final class IDENInfo {

	public static volatile String imei = System.getProperty("rim.iden.imei", "356938035643809");

	private IDENInfo() {
	}

	public static byte[] getIMEI() {
		return digits(imei);
	}

	public static String imeiToString(byte[] imei) {
		return digitString(imei);
	}

	static byte[] digits(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Character.digit(s.charAt(i), 10);
		}
		return b;
	}

	static String digitString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length);
		for (int i = 0; i < b.length; i++) {
			sb.append(Character.forDigit(b[i], 10));
		}
		return sb.toString();
	}
}
