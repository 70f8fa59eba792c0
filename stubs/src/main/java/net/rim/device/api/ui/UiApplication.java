/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.ui;

import net.rim.device.api.system.Application;

/** An application with a user interface; its lifecycle is the one of Application. */
public abstract class UiApplication extends Application {

	public UiApplication() {
		super();
	}
}
