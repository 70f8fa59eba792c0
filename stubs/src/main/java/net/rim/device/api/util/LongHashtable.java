/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.util;

import java.util.Enumeration;
import java.util.Hashtable;

/** A hashtable keyed by long, over java.util.Hashtable. */
public class LongHashtable {

	private final Hashtable<Long, Object> table = new Hashtable<Long, Object>();

	public Object put(long key, Object value) {
		return table.put(key, value);
	}

	public Object get(long key) {
		return table.get(key);
	}

	public int size() {
		return table.size();
	}

	public LongEnumeration keys() {
		final Enumeration<Long> keys = table.keys();
		return new LongEnumeration() {
			public boolean hasMoreElements() {
				return keys.hasMoreElements();
			}

			public long nextElement() {
				return keys.nextElement().longValue();
			}
		};
	}
}
