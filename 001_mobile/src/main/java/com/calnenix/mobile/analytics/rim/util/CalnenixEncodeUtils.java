/*
 * Hashes strings with SHA-1 and encodes bytes as URL-safe Base64 for the collection code. The hash
 * path turns text into bytes with a chosen charset, digests them, then passes the digest to
 * Base64URLEncode, which swaps '+' and '/' for '-' and '_' and drops a trailing '='. Encoding
 * problems fall back to other behaviour rather than throw.
 */
package com.calnenix.mobile.analytics.rim.util;

import com.calnenix.mobile.analytics.rim.CalnenixDataCollector;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.rim.device.api.crypto.Digest;
import net.rim.device.api.crypto.DigestFactory;
import net.rim.device.api.crypto.NoSuchAlgorithmException;
import net.rim.device.api.crypto.SHA1Digest;
import net.rim.device.api.io.Base64OutputStream;

public class CalnenixEncodeUtils 
{	
	private static final String ISO_8859_1 = "ISO-8859-1";
	private static final String UTF_8 = "UTF-8";
	private static final String UTF_16BE = "UTF-16BE";
	private static final String US_ASCII = "US-ASCII";
	private static final String DEFAULT_STR_ENCODING = ISO_8859_1;
	
	private static final String SHA1 = "SHA1";
	private static final String MD5  = "MD5";
	
	public static String toBase64SHA1Hash(int data)
	{
		return toBase64SHA1Hash(Integer.toString(data));
	}
	
	public static String toBase64SHA1Hash(String data)
	{
		return toBase64SHA1Hash(data, DEFAULT_STR_ENCODING);
	}
	
	
	/**
	 * An unsupported encoding is logged and the platform default charset is used instead, so the
	 * same text can hash differently on devices with different defaults.
	 */
	public static String toBase64SHA1Hash( String data, String encoding) 
	{
		byte[] buffer = null;
		try
		{
			buffer = data.getBytes(encoding);
		}catch(UnsupportedEncodingException uee)
		{
			CalnenixDataCollector.getLog().e("The encoding type of \"" + encoding + "\" isn't valid, switching to useing String.getbytes() w/ no encoding.");
			 buffer = data.getBytes();
		}
		
		Digest digest;
		try 
		{
			digest = DigestFactory.getInstance(SHA1);
		} catch (NoSuchAlgorithmException e) 
		{
			// Falls back to the SHA-1 class directly when the factory can't supply the algorithm
			// by name.
			digest = new SHA1Digest();
		}

		digest.update(buffer, 0, buffer.length);

		byte[] bytes = new byte[digest.getDigestLength()];
		digest.getDigest(bytes, 0, true);
		
		return Base64URLEncode(bytes);

	}

	public static String Base64Encode(String data) 
	{
		return Base64URLEncode(data.getBytes());
	}
	
	public static String Base64URLEncode(byte[] data) 
	{
		String res = "";
		try{
		 res = new String(Base64OutputStream.encode(data, 0, data.length, false, false));
		}
		catch(IOException ioe)
		{
			res = "BASE64_CONVERSION_FAILED";
		}
		res = res.replace('+', '-');
		res = res.replace('/', '_');

		// A 20-byte SHA-1 digest encodes to 28 characters ending in one '=', so the returned hash
		// is 27 characters.
		if (res.endsWith("=")) 
		{
			res = res.substring(0, res.length() - 1);
		}

		return res;
	}

}
