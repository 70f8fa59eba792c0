/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.crypto;

public final class DigestFactory {

	private DigestFactory() {
	}

	public static Digest getInstance(String algorithm) throws NoSuchAlgorithmException {
		if ("SHA1".equalsIgnoreCase(algorithm) || "SHA-1".equalsIgnoreCase(algorithm)) {
			return new SHA1Digest();
		}
		throw new NoSuchAlgorithmException(algorithm);
	}
}
