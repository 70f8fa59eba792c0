/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.system;

public class SIMCardException extends Exception {
	public SIMCardException(String msg) {
		super(msg);
	}
}
