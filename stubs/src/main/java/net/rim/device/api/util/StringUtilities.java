/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.util;

public final class StringUtilities {

	private StringUtilities() {
	}

	/** A 64-bit hash of the string's characters (FNV-1a); equal strings give equal keys. */
	public static long stringHashToLong(String s) {
		long h = 0xcbf29ce484222325L;
		for (int i = 0; i < s.length(); i++) {
			h ^= s.charAt(i);
			h *= 0x100000001b3L;
		}
		return h;
	}
}
