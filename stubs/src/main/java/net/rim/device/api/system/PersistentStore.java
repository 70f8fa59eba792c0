/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.system;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The device's persistent store, in memory for the life of the JVM. Each key has one live
 * PersistentObject; commit() writes a copy of its contents, as they stand then, to
 * {@link #committed}, which a later getPersistentObject starts from once the live object was
 * destroyed.
 */
public final class PersistentStore {

	/** What is written to the store, per key: copies of Vectors and Hashtables as committed. */
	public static final Hashtable<Long, Object> committed = new Hashtable<Long, Object>();

	private static final Object synch = new Object();
	private static final Hashtable<Long, PersistentObject> live = new Hashtable<Long, PersistentObject>();

	private PersistentStore() {
	}

	public static Object getSynchObject() {
		return synch;
	}

	public static PersistentObject getPersistentObject(long key) {
		synchronized (synch) {
			PersistentObject po = live.get(key);
			if (po == null) {
				po = new PersistentObject(key, copy(committed.get(key)));
				live.put(key, po);
			}
			return po;
		}
	}

	public static void destroyPersistentObject(long key) {
		synchronized (synch) {
			live.remove(key);
			committed.remove(key);
		}
	}

	static void write(long key, Object contents) {
		synchronized (synch) {
			if (contents == null) {
				committed.remove(key);
			} else {
				committed.put(key, copy(contents));
			}
		}
	}

	/** Copies Vectors and Hashtables all the way down; other objects (String, Long...) are kept. */
	private static Object copy(Object o) {
		if (o instanceof Vector) {
			Vector<?> v = (Vector<?>) o;
			synchronized (v) {
				Vector<Object> c = new Vector<Object>(v.size());
				for (int i = 0; i < v.size(); i++) {
					c.addElement(copy(v.elementAt(i)));
				}
				return c;
			}
		}
		if (o instanceof Hashtable) {
			Hashtable<?, ?> h = (Hashtable<?, ?>) o;
			synchronized (h) {
				Hashtable<Object, Object> c = new Hashtable<Object, Object>();
				for (Enumeration<?> e = h.keys(); e.hasMoreElements();) {
					Object k = e.nextElement();
					c.put(k, copy(h.get(k)));
				}
				return c;
			}
		}
		return o;
	}
}
