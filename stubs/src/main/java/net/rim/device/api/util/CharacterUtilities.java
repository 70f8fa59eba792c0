/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.util;

/** Handed on to java.lang.Character. */
public final class CharacterUtilities {

	private CharacterUtilities() {
	}

	public static boolean isLetter(char c) {
		return Character.isLetter(c);
	}

	public static boolean isDigit(char c) {
		return Character.isDigit(c);
	}
}
