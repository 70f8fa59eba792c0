/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.applicationcontrol;

import java.util.Map;

/**
 * Holds the permissions this application has on the device (per JVM). A request grants what it asks
 * for when the user answers yes, which {@link #userAllows} stands for (default true).
 */
public class ApplicationPermissionsManager {

	/** The user's answer to every permission prompt. */
	public static volatile boolean userAllows = true;

	private static final ApplicationPermissionsManager INSTANCE = new ApplicationPermissionsManager();
	private final ApplicationPermissions current = new ApplicationPermissions();

	public static ApplicationPermissionsManager getInstance() {
		return INSTANCE;
	}

	/** A copy of the application's current permissions. */
	public synchronized ApplicationPermissions getApplicationPermissions() {
		ApplicationPermissions copy = new ApplicationPermissions();
		copy.values.putAll(current.values);
		return copy;
	}

	/** Asks the user for the permissions in the set; true when all of them are granted afterwards. */
	public synchronized boolean invokePermissionsRequest(ApplicationPermissions permissions) {
		boolean all = true;
		for (Map.Entry<Integer, Integer> e : permissions.values.entrySet()) {
			if (userAllows) {
				current.values.put(e.getKey(), ApplicationPermissions.VALUE_ALLOW);
			}
			all &= current.getPermission(e.getKey()) == ApplicationPermissions.VALUE_ALLOW;
		}
		return all;
	}
}
