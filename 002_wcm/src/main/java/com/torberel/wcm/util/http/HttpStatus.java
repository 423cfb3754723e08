/*
 * Holds the protocol, code and description of an HTTP status line, filled either by the line
 * constructor or by parse on an instance made empty. Until parse succeeds, the getters give null,
 * 0 and null, and toString shows them as "null 0 null".
 */
package com.torberel.wcm.util.http;

import com.torberel.wcm.WcmException;

/**
 * An HTTP status line, "HTTP/1.1 200 OK": protocol, three-digit code and description.
 */
public class HttpStatus
{
	private String protocol;
	private int code;
	private String description;

	public HttpStatus()
	{
	}

	public HttpStatus(String line) throws WcmException
	{
		parse(line);
	}

	/**
	 * Reads a status line. The description may be missing or hold spaces.
	 */
	public void parse(String line) throws WcmException
	{
		if (line == null)
			throw new WcmException("no status line", false);
		String s = line.trim();
		int sp1 = s.indexOf(' ');
		// The first token must be non-empty, start with "HTTP/" in any case and be followed by a
		// space, so "HTTP/1.1" alone is rejected.
		if (sp1 <= 0 || !s.regionMatches(true, 0, "HTTP/", 0, 5))
			throw new WcmException("illegal status line: " + line, false);
		String rest = s.substring(sp1 + 1).trim();
		int sp2 = rest.indexOf(' ');
		// Without a second space the code ends the line: "HTTP/1.0 204" gives code 204 and
		// description "".
		String codeString = sp2 < 0 ? rest : rest.substring(0, sp2);
		if (codeString.length() != 3)
			throw new WcmException("illegal status code in: " + line, false);
		try
		{
			code = Integer.parseInt(codeString);
		}
		catch (NumberFormatException ex)
		{
			throw new WcmException("illegal status code in: " + line, false);
		}
		// Fields are assigned only after the code has parsed, so a failed parse leaves the earlier
		// values as they were.
		protocol = s.substring(0, sp1);
		description = sp2 < 0 ? "" : rest.substring(sp2 + 1).trim();
	}

	public int getCode()
	{
		return code;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getDescription()
	{
		return description;
	}

	public String toString()
	{
		return protocol + " " + code + " " + description;
	}
}
