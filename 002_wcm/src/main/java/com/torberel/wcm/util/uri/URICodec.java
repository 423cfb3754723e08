package com.torberel.wcm.util.uri;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Escapes and unescapes URI components as %nn sequences of their UTF-8 bytes. The static methods
 * are the default codec; an instance does the same and may be passed where a codec is asked for.
 */
public class URICodec
{
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** Characters never escaped (RFC 2396 "unreserved"). */
	private static final String UNRESERVED = "-_.!~*'()";

	/** Left as is by Encode: every reserved character, so a whole URI keeps its structure. */
	private static final String URI_KEEP = UNRESERVED + ";/?:@&=+$,";

	/** Left as is by EncodePath: the characters a path may hold, segments separated by '/'. */
	private static final String PATH_KEEP = UNRESERVED + "/:@&=+$,";

	/** Left as is in a query name or value; '&', '=', '+' and '#' are escaped. */
	private static final String QUERY_KEEP = UNRESERVED + "/:@$,;?";

	public URICodec()
	{
	}

	public String encode(String s)
	{
		return Encode(s);
	}

	public String decode(String s)
	{
		return Decode(s);
	}

	public String encodePath(String s)
	{
		return EncodePath(s);
	}

	/**
	 * Escapes all characters that may not stand in a URI, keeping the reserved ones like '/' and
	 * '?'. '%' is escaped, so Decode(Encode(s)) gives s back.
	 */
	public static String Encode(String s)
	{
		return escape(s, URI_KEEP);
	}

	/**
	 * Escapes a path: like Encode, but '?', '#' and ';' are escaped too.
	 */
	public static String EncodePath(String s)
	{
		return escape(s, PATH_KEEP);
	}

	/**
	 * Replaces %nn sequences by the characters they encode in UTF-8 (or ISO-8859-1 when the bytes
	 * are no valid UTF-8). '+' stays as it is.
	 */
	public static String Decode(String s)
	{
		return unescape(s, false);
	}

	/**
	 * Builds "name=value&..." from the properties, names and values escaped.
	 */
	public static String EncodeQuery(Properties parameter)
	{
		if (parameter == null)
			return null;
		StringBuffer sb = new StringBuffer(64);
		for (Enumeration e = parameter.propertyNames(); e.hasMoreElements();)
		{
			String name = (String) e.nextElement();
			if (sb.length() > 0)
				sb.append('&');
			sb.append(escape(name, QUERY_KEEP));
			sb.append('=');
			sb.append(escape(parameter.getProperty(name), QUERY_KEEP));
		}
		return sb.toString();
	}

	/**
	 * Parses "name=value&..." into properties; '+' stands for a space. A later parameter of the
	 * same name replaces an earlier one; a name without '=' gets the value "".
	 */
	public static Properties DecodeQuery(String query)
	{
		Properties props = new Properties();
		for (Iterator i = DecodeQueryParameter(query).iterator(); i.hasNext();)
		{
			UriQuery.Parameter p = (UriQuery.Parameter) i.next();
			props.setProperty(p.name, p.value != null ? p.value : "");
		}
		return props;
	}

	/**
	 * Builds the query string from a list of UriQuery.Parameter, in list order. A parameter with a
	 * null value is written as its name alone.
	 */
	public static String EncodeQueryParameter(List parameter)
	{
		StringBuffer sb = new StringBuffer(64);
		for (Iterator i = parameter.iterator(); i.hasNext();)
		{
			UriQuery.Parameter p = (UriQuery.Parameter) i.next();
			if (sb.length() > 0)
				sb.append('&');
			sb.append(escape(p.name, QUERY_KEEP));
			if (p.value != null)
			{
				sb.append('=');
				sb.append(escape(p.value, QUERY_KEEP));
			}
		}
		return sb.toString();
	}

	/**
	 * Parses a query string into a modifiable list of UriQuery.Parameter, keeping order and
	 * duplicates. A name without '=' has a null value; empty pieces ("a&&b") are skipped.
	 */
	public static List DecodeQueryParameter(String query)
	{
		List list = new ArrayList(10);
		if (query == null)
			return list;
		StringTokenizer tok = new StringTokenizer(query, "&");
		while (tok.hasMoreTokens())
		{
			String item = tok.nextToken();
			if (item.length() == 0)
				continue;
			int index = item.indexOf('=');
			if (index < 0)
				list.add(new UriQuery.Parameter(unescape(item, true), null));
			else
				list.add(new UriQuery.Parameter(unescape(item.substring(0, index), true),
						unescape(item.substring(index + 1), true)));
		}
		return list;
	}

	private static String escape(String s, String keep)
	{
		if (s == null)
			return null;
		int len = s.length();
		int i = 0;
		while (i < len && isKept(s.charAt(i), keep))
			i++;
		if (i == len)
			return s;

		StringBuffer sb = new StringBuffer(len + 16);
		sb.append(s, 0, i);
		while (i < len)
		{
			char c = s.charAt(i);
			if (isKept(c, keep))
			{
				sb.append(c);
				i++;
			}
			else
			{
				// a surrogate pair is one code point and encoded as a whole
				int end = i + 1;
				if (Character.isHighSurrogate(c) && end < len && Character.isLowSurrogate(s.charAt(end)))
					end++;
				byte[] bytes = s.substring(i, end).getBytes(UTF8);
				for (int j = 0; j < bytes.length; j++)
				{
					sb.append('%');
					sb.append(HEX[(bytes[j] >> 4) & 0x0f]);
					sb.append(HEX[bytes[j] & 0x0f]);
				}
				i = end;
			}
		}
		return sb.toString();
	}

	private static boolean isKept(char c, String keep)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c < 128 && keep.indexOf(c) >= 0);
	}

	private static String unescape(String s, boolean plusIsSpace)
	{
		if (s == null)
			return null;
		if (s.indexOf('%') < 0 && !(plusIsSpace && s.indexOf('+') >= 0))
			return s;

		StringBuffer sb = new StringBuffer(s.length());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int len = s.length();
		for (int i = 0; i < len;)
		{
			char c = s.charAt(i);
			if (c == '%' && i + 2 < len && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0)
			{
				bytes.reset();
				while (i + 2 < len && s.charAt(i) == '%' && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0)
				{
					bytes.write((hex(s.charAt(i + 1)) << 4) | hex(s.charAt(i + 2)));
					i += 3;
				}
				sb.append(decodeBytes(bytes.toByteArray()));
			}
			else
			{
				sb.append(plusIsSpace && c == '+' ? ' ' : c);
				i++;
			}
		}
		return sb.toString();
	}

	private static String decodeBytes(byte[] b)
	{
		CharsetDecoder decoder = UTF8.newDecoder();
		decoder.onMalformedInput(CodingErrorAction.REPORT);
		decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
		try
		{
			CharBuffer cb = decoder.decode(ByteBuffer.wrap(b));
			return cb.toString();
		}
		catch (CharacterCodingException ex)
		{
			return new String(b, LATIN1);
		}
	}

	private static int hex(char c)
	{
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		return -1;
	}
}
