/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.system;

/**
 * An application's base. The device calls activate() when the application comes to the foreground
 * and deactivate() when it goes to the background; a run here calls them itself.
 */
public abstract class Application {

	private final Object dispatchLock = new Object();

	public Application() {
	}

	public void activate() {
	}

	public void deactivate() {
	}

	/** Makes the calling thread the application's event thread; like on the device it never returns. */
	public void enterEventDispatcher() {
		synchronized (dispatchLock) {
			while (true) {
				try {
					dispatchLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
