package com.torberel.wcm.util.http;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * A Content-Type value: the MIME type, its parameters and the charset (parameter "charset").
 */
public class ContentType
{
	public static final ContentType TEXT_XML_UTF8 = new ContentType("text/xml", null, "UTF-8");
	public static final ContentType TEXT_HTML = new ContentType("text/html", null, null);
	public static final ContentType TEXT_PLAIN = new ContentType("text/plain", null, null);
	public static final ContentType APPLICATION_OCTET_STREAM = new ContentType("application/octet-stream", null, null);

	private final String mimeType;
	/** The parameters other than charset, as given, each with its leading "; ". */
	private final String parameters;
	private final String encoding;

	private ContentType(String mimeType, String parameters, String encoding)
	{
		this.mimeType = mimeType;
		this.parameters = parameters;
		this.encoding = encoding;
	}

	/**
	 * Parses "type/subtype; name=value; charset=x". The type is lower-cased; a quoted charset is
	 * unquoted.
	 */
	public static ContentType valueOf(String value)
	{
		return valueOf(value, null);
	}

	/**
	 * As valueOf(value), with encoding as charset (a charset in value is replaced; a null encoding
	 * keeps it).
	 */
	public static ContentType valueOf(String value, String encoding)
	{
		if (value == null)
			value = "";
		String[] parts = value.split(";");
		String mime = parts[0].trim().toLowerCase(Locale.ENGLISH);
		String charset = null;
		StringBuffer params = new StringBuffer();
		for (int i = 1; i < parts.length; i++)
		{
			String p = parts[i].trim();
			if (p.length() == 0)
				continue;
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase("charset"))
			{
				charset = unquote(p.substring(eq + 1).trim());
			}
			else
			{
				params.append("; ").append(p);
			}
		}
		if (encoding != null)
			charset = encoding;
		return new ContentType(mime, params.length() > 0 ? params.toString() : null, charset);
	}

	private static String unquote(String s)
	{
		if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
			return s.substring(1, s.length() - 1);
		return s;
	}

	/**
	 * Maps a charset name as found in documents (any case, maybe quoted or padded) to the name
	 * Java knows it by. A name Java does not know is returned trimmed; null stays null.
	 */
	public static String mapEncoding(String encoding)
	{
		if (encoding == null)
			return null;
		String name = unquote(encoding.trim());
		try
		{
			if (Charset.isSupported(name))
				return Charset.forName(name).name();
		}
		catch (IllegalArgumentException ex)
		{
			// illegal charset name: handed on as is, so the reader reports it
		}
		return name;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	/**
	 * The charset, or null if none is given.
	 */
	public String getEncoding()
	{
		return encoding;
	}

	/**
	 * The full header value, e.g. "text/xml; charset=UTF-8".
	 */
	public String getContentType()
	{
		StringBuffer sb = new StringBuffer(mimeType);
		if (parameters != null)
			sb.append(parameters);
		if (encoding != null)
			sb.append("; charset=").append(encoding);
		return sb.toString();
	}

	public String toString()
	{
		return getContentType();
	}
}
