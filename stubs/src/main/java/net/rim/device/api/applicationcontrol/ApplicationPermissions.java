/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.applicationcontrol;

import java.util.Hashtable;

/**
 * A set of permissions: the device's current values, plus those added to be asked for.
 */
public class ApplicationPermissions {

	/** The value the device reports for a permission the user has granted. */
	static final int GRANTED = 999;
	/** The value the device reports for a permission not granted. */
	static final int NOT_GRANTED = 0;

	final Hashtable<Integer, Integer> values = new Hashtable<Integer, Integer>();

	public void addPermission(int permission) {
		if (!values.containsKey(permission)) {
			values.put(permission, NOT_GRANTED);
		}
	}

	public int getPermission(int permission) {
		Integer value = values.get(permission);
		return value == null ? NOT_GRANTED : value.intValue();
	}
}
