/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.io;

import java.io.IOException;
import java.util.Base64;

/** Base64 through the JDK's java.util.Base64. */
public class Base64OutputStream {

	private Base64OutputStream() {
	}

	/**
	 * Encodes length bytes from offset; insertCR and insertLF break the output into 76-character
	 * lines ending with the chosen characters.
	 */
	public static byte[] encode(byte[] data, int offset, int length, boolean insertCR, boolean insertLF) throws IOException {
		byte[] part = new byte[length];
		System.arraycopy(data, offset, part, 0, length);
		if (!insertCR && !insertLF) {
			return Base64.getEncoder().encode(part);
		}
		byte[] separator = (insertCR ? (insertLF ? "\r\n" : "\r") : "\n").getBytes("US-ASCII");
		return Base64.getMimeEncoder(76, separator).encode(part);
	}
}
