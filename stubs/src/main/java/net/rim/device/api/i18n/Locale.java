/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.i18n;

/** The device locale, handed on to the JDK's default Locale. */
public final class Locale {

	private final java.util.Locale locale;

	private Locale(java.util.Locale locale) {
		this.locale = locale;
	}

	public static Locale getDefault() {
		return new Locale(java.util.Locale.getDefault());
	}

	public String getDisplayLanguage() {
		return locale.getDisplayLanguage();
	}

	public String getDisplayCountry() {
		return locale.getDisplayCountry();
	}
}
