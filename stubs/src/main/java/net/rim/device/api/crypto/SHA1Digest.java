/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.crypto;

import java.security.MessageDigest;

/** SHA-1, handed on to the JDK's MessageDigest. */
public class SHA1Digest implements Digest {

	private final MessageDigest md;

	public SHA1Digest() {
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] data, int offset, int length) {
		md.update(data, offset, length);
	}

	public int getDigestLength() {
		return md.getDigestLength();
	}

	public int getDigest(byte[] buffer, int offset, boolean reset) {
		byte[] digest;
		if (reset) {
			digest = md.digest();
		} else {
			try {
				digest = ((MessageDigest) md.clone()).digest();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
		System.arraycopy(digest, 0, buffer, offset, digest.length);
		return digest.length;
	}
}
