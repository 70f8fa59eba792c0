/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.system;

/** An object kept in the persistent store under a long key; commit() writes a copy of its contents to the store. */
public final class PersistentObject {

	private final long key;
	private Object contents;

	PersistentObject(long key, Object contents) {
		this.key = key;
		this.contents = contents;
	}

	public synchronized Object getContents() {
		return contents;
	}

	public synchronized void setContents(Object contents) {
		this.contents = contents;
	}

	public void commit() {
		PersistentStore.write(key, getContents());
	}
}
