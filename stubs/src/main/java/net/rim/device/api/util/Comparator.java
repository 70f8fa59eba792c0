/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.util;

/** Compares two objects; it is a java.util.Comparator, so the JDK's sorting takes it. */
public interface Comparator extends java.util.Comparator<Object> {
	int compare(Object o1, Object o2);
}
