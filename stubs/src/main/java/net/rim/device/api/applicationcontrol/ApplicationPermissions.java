/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.applicationcontrol;

import java.util.Hashtable;

/**
 * A set of permissions: the device's current values, plus those added to be asked for.
 */
public class ApplicationPermissions {

	/** The value the device reports for a permission the user has granted. */
	public static final int VALUE_ALLOW = 1;
	/** The value the device reports for a permission not granted. */
	public static final int VALUE_DENY = 0;

	final Hashtable<Integer, Integer> values = new Hashtable<Integer, Integer>();

	public void addPermission(int permission) {
		if (!values.containsKey(permission)) {
			values.put(permission, VALUE_DENY);
		}
	}

	public int getPermission(int permission) {
		Integer value = values.get(permission);
		return value == null ? VALUE_DENY : value.intValue();
	}
}
