package com.calnenix.mobile.analytics.rim.util.encoders;

import java.io.IOException;
import java.io.Writer;

/**
 * Form-encodes strings as UTF-8: letters, digits and "-_.*" stay, a space becomes '+', every other
 * byte becomes %XX.
 */
public final class URLUTF8Encoder
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * The number of characters encode writes for s.
	 */
	public static int getEncodedSize(String s)
	{
		int size = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (isUnreserved(c) || c == ' ')
			{
				size += 1;
			}
			else
			{
				int bytes = utf8Length(s, i);
				if (bytes == 4)
				{
					i++;
				}
				size += 3 * bytes;
			}
		}
		return size;
	}

	public static void encode(String s, Writer out) throws IOException
	{
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (isUnreserved(c))
			{
				out.write(c);
			}
			else if (c == ' ')
			{
				out.write('+');
			}
			else
			{
				int cp = c;
				if (utf8Length(s, i) == 4)
				{
					cp = 0x10000 + ((c - 0xD800) << 10) + (s.charAt(++i) - 0xDC00);
				}
				if (cp < 0x80)
				{
					writeByte(out, cp);
				}
				else if (cp < 0x800)
				{
					writeByte(out, 0xC0 | (cp >> 6));
					writeByte(out, 0x80 | (cp & 0x3F));
				}
				else if (cp < 0x10000)
				{
					writeByte(out, 0xE0 | (cp >> 12));
					writeByte(out, 0x80 | ((cp >> 6) & 0x3F));
					writeByte(out, 0x80 | (cp & 0x3F));
				}
				else
				{
					writeByte(out, 0xF0 | (cp >> 18));
					writeByte(out, 0x80 | ((cp >> 12) & 0x3F));
					writeByte(out, 0x80 | ((cp >> 6) & 0x3F));
					writeByte(out, 0x80 | (cp & 0x3F));
				}
			}
		}
	}

	private static boolean isUnreserved(char c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				|| c == '-' || c == '_' || c == '.' || c == '*';
	}

	/**
	 * UTF-8 byte count of the character at i; 4 for a surrogate pair, whose low half follows at i+1.
	 * A lone surrogate counts as the 3 bytes of its own value.
	 */
	private static int utf8Length(String s, int i)
	{
		char c = s.charAt(i);
		if (c < 0x80)
			return 1;
		if (c < 0x800)
			return 2;
		if (c >= 0xD800 && c <= 0xDBFF && i + 1 < s.length() && s.charAt(i + 1) >= 0xDC00 && s.charAt(i + 1) <= 0xDFFF)
			return 4;
		return 3;
	}

	private static void writeByte(Writer out, int b) throws IOException
	{
		out.write('%');
		out.write(HEX[(b >> 4) & 0xF]);
		out.write(HEX[b & 0xF]);
	}
}
