/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.system;

/**
 * Device values, settable by a run or a test; the defaults come from system properties
 * (rim.battery.level, rim.device.pin, rim.device.name, rim.software.version).
 */
public final class DeviceInfo {

	/** Battery charge in percent. */
	public static volatile int batteryLevel = Integer.getInteger("rim.battery.level", 100);
	/** The device PIN. */
	public static volatile int deviceId = Integer.decode(System.getProperty("rim.device.pin", "0x2A3B4C5D"));
	public static volatile String deviceName = System.getProperty("rim.device.name", "9800");
	public static volatile String softwareVersion = System.getProperty("rim.software.version", "6.0.0.141");

	private DeviceInfo() {
	}

	public static int getBatteryLevel() {
		return batteryLevel;
	}

	public static int getDeviceId() {
		return deviceId;
	}

	public static String getDeviceName() {
		return deviceName;
	}

	public static String getSoftwareVersion() {
		return softwareVersion;
	}
}
