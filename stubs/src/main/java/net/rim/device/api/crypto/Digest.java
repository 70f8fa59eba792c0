/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.crypto;

public interface Digest {
	void update(byte[] data, int offset, int length);

	int getDigestLength();

	/** Writes the digest at offset, resets the digest when asked, and returns the digest length. */
	int getDigest(byte[] buffer, int offset, boolean reset);
}
