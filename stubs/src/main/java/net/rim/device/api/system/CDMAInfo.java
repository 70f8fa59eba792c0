/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.system;

/** The CDMA radio's ESN; set it, or the property rim.esn, for a run. */
public final class CDMAInfo {

	public static volatile int esn = Integer.decode(System.getProperty("rim.esn", "0x1F2E3D4C"));

	private CDMAInfo() {
	}

	public static int getESN() {
		return esn;
	}
}
