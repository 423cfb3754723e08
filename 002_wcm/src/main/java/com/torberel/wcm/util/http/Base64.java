package com.torberel.wcm.util.http;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Base64 (RFC 2045) for HTTP authentication headers and entity tags.
 */
public class Base64
{
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private static final int[] VALUES = new int[128];
	static
	{
		for (int i = 0; i < VALUES.length; i++)
			VALUES[i] = -1;
		for (int i = 0; i < ALPHABET.length; i++)
			VALUES[ALPHABET[i]] = i;
	}

	/** Line length of encode(byte[]), as MIME has it. */
	private static final int DEFAULT_LINE_LENGTH = 76;

	/**
	 * Encodes the string's bytes in the platform's default charset.
	 */
	public static String encode(String s)
	{
		return encode(s.getBytes(), Integer.MAX_VALUE);
	}

	public static String encode(String s, String charset) throws UnsupportedEncodingException
	{
		return encode(s.getBytes(charset), Integer.MAX_VALUE);
	}

	public static String encode(byte[] data)
	{
		return encode(data, DEFAULT_LINE_LENGTH);
	}

	/**
	 * Encodes data, breaking lines with CRLF after lineLength characters (Integer.MAX_VALUE: one
	 * line).
	 */
	public static String encode(byte[] data, int lineLength)
	{
		StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4 + 2);
		int column = 0;
		for (int i = 0; i < data.length; i += 3)
		{
			int b0 = data[i] & 0xff;
			int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
			int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
			char[] quad = new char[4];
			quad[0] = ALPHABET[b0 >> 2];
			quad[1] = ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)];
			quad[2] = i + 1 < data.length ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=';
			quad[3] = i + 2 < data.length ? ALPHABET[b2 & 0x3f] : '=';
			for (int j = 0; j < 4; j++)
			{
				if (column >= lineLength)
				{
					sb.append("\r\n");
					column = 0;
				}
				sb.append(quad[j]);
				column++;
			}
		}
		return sb.toString();
	}

	/**
	 * Decodes base64 text; characters outside the alphabet (line breaks, spaces) are skipped, and
	 * decoding stops at '='.
	 */
	public static byte[] decode(String s)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(s.length() * 3 / 4);
		int buffer = 0;
		int bits = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '=')
				break;
			int v = c < 128 ? VALUES[c] : -1;
			if (v < 0)
				continue;
			buffer = (buffer << 6) | v;
			bits += 6;
			if (bits >= 8)
			{
				bits -= 8;
				bos.write((buffer >> bits) & 0xff);
			}
		}
		return bos.toByteArray();
	}
}
