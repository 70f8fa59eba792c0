/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * The device event log, kept in memory: each entry is "name level message", the message shown as
 * text when its log was registered with the string viewer, else as its bytes' numbers.
 */
public final class EventLogger {

	public static final int ALWAYS_LOG = 0;
	public static final int ERROR = 2;
	public static final int WARNING = 3;
	public static final int INFORMATION = 4;
	public static final int DEBUG_INFO = 5;

	/** Viewer types: how a log's entries are shown. */
	public static final int VIEWER_NUMBER = 0;
	public static final int VIEWER_STRING = 1;

	/** What was logged, oldest first. */
	public static final List<String> entries = Collections.synchronizedList(new ArrayList<String>());

	private static final Hashtable<Long, String> names = new Hashtable<Long, String>();
	private static final Hashtable<Long, Integer> viewers = new Hashtable<Long, Integer>();

	private EventLogger() {
	}

	/** Registers a log under guid and name, shown with the given viewer type. */
	public static boolean register(long guid, String name, int viewerType) {
		names.put(guid, name);
		viewers.put(guid, viewerType);
		return true;
	}

	/** Keeps the entry when guid is registered; false otherwise. */
	public static boolean logEvent(long guid, byte[] data, int level) {
		String name = names.get(guid);
		if (name == null) {
			return false;
		}
		String shown = viewers.get(guid) == VIEWER_STRING ? new String(data) : Arrays.toString(data);
		entries.add(name + " " + level + " " + shown);
		return true;
	}
}
