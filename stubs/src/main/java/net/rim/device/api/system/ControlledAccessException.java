/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.system;

/** Thrown by the device when the application lacks the right to what it called. */
public class ControlledAccessException extends RuntimeException {
	public ControlledAccessException(String msg) {
		super(msg);
	}
}
