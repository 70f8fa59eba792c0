/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.crypto;

public class NoSuchAlgorithmException extends Exception {
	public NoSuchAlgorithmException(String msg) {
		super(msg);
	}
}
