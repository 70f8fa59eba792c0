/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.system;

/** The running application's descriptor; its name comes from the property rim.app.name. */
public final class ApplicationDescriptor {

	/** The running application's name. */
	public static volatile String applicationName = System.getProperty("rim.app.name", "CalnenixApp");

	private final String name;

	private ApplicationDescriptor(String name) {
		this.name = name;
	}

	public static ApplicationDescriptor currentApplicationDescriptor() {
		return new ApplicationDescriptor(applicationName);
	}

	public String getName() {
		return name;
	}
}
