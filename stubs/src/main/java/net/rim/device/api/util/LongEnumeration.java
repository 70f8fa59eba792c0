/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.util;

public interface LongEnumeration {
	boolean hasMoreElements();

	long nextElement();
}
