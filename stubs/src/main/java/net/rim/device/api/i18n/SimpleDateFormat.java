/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.i18n;

import java.util.Date;

/** Handed on to the JDK's SimpleDateFormat; one instance may be shared by threads. */
public class SimpleDateFormat {

	private final java.text.SimpleDateFormat format;

	public SimpleDateFormat(String pattern) {
		format = new java.text.SimpleDateFormat(pattern);
	}

	public synchronized String format(Date date) {
		return format.format(date);
	}
}
