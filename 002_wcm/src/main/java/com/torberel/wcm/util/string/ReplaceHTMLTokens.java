package com.torberel.wcm.util.string;

import java.io.BufferedReader;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reader that replaces numeric character references ("&#65;", "&#x41;") by the characters they
 * stand for. '<', '>' and '&' come out as "&lt;", "&gt;" and "&amp;", so a reader further down
 * (RemoveHTMLTags) does not take them for markup. Everything else passes unchanged, named entities
 * included; a malformed reference is passed on as it stood.
 */
public class ReplaceHTMLTokens extends FilterReader
{
	/** Longest reference looked at: "&#x10FFFF;" */
	private static final int MAX_REFERENCE = 10;

	private String pending;
	private int pendingPos;

	public ReplaceHTMLTokens(Reader in)
	{
		// a reference is looked ahead into and given back when it is none
		super(in.markSupported() ? in : new BufferedReader(in));
	}

	public int read() throws IOException
	{
		if (pending != null)
		{
			char c = pending.charAt(pendingPos++);
			if (pendingPos >= pending.length())
				pending = null;
			return c;
		}
		int c = in.read();
		if (c != '&')
			return c;

		in.mark(MAX_REFERENCE);
		int c2 = in.read();
		if (c2 != '#')
		{
			in.reset();
			return c;
		}
		StringBuffer sb = new StringBuffer();
		int radix = 10;
		int d = in.read();
		if (d == 'x' || d == 'X')
		{
			radix = 16;
			d = in.read();
		}
		while (d != -1 && d != ';' && Character.digit((char) d, radix) >= 0 && sb.length() < 7)
		{
			sb.append((char) d);
			d = in.read();
		}
		int code = -1;
		if (d == ';' && sb.length() > 0)
		{
			code = Integer.parseInt(sb.toString(), radix);
		}
		if (code < 0 || !Character.isValidCodePoint(code))
		{
			in.reset();
			return c;
		}
		switch (code)
		{
			case '<':
				pending = "lt;";
				break;
			case '>':
				pending = "gt;";
				break;
			case '&':
				pending = "amp;";
				break;
			default:
				char[] chars = Character.toChars(code);
				if (chars.length == 1)
					return chars[0];
				pending = new String(chars, 1, 1);
				pendingPos = 0;
				return chars[0];
		}
		pendingPos = 0;
		return '&';
	}

	public int read(char[] buffer, int offset, int length) throws IOException
	{
		int count = 0;
		while (count < length)
		{
			int c = read();
			if (c == -1)
				return count == 0 ? -1 : count;
			buffer[offset + count++] = (char) c;
			if (pending == null && !in.ready())
				break;
		}
		return count;
	}

	public boolean markSupported()
	{
		return false;
	}

	public long skip(long n) throws IOException
	{
		long skipped = 0;
		while (skipped < n && read() != -1)
			skipped++;
		return skipped;
	}

	public boolean ready() throws IOException
	{
		return pending != null || in.ready();
	}
}
