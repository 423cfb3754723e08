package com.torberel.wcm.util.http.slim;

import com.torberel.wcm.util.http.Headers;
import com.torberel.wcm.util.http.HttpStatus;
import com.torberel.wcm.util.http.IResponse;

import java.io.InputStream;
import java.util.Iterator;

import org.w3c.dom.Document;

/**
 * The response SlimRequester hands out: status line and headers as read, and the body as a parsed
 * document or as a stream, whichever the requester set.
 */
public class SlimResponse implements IResponse
{
	private final HttpStatus status;
	private final Headers headers;
	private Document document;
	private InputStream stream;

	public SlimResponse(HttpStatus status, Headers headers)
	{
		this.status = status;
		this.headers = headers;
	}

	public void setDocument(Document document)
	{
		this.document = document;
	}

	public void setStream(InputStream stream)
	{
		this.stream = stream;
	}

	public Document getDocument()
	{
		return document;
	}

	public InputStream getStream()
	{
		return stream;
	}

	public String getContentType()
	{
		return headers.get("Content-Type");
	}

	/**
	 * The Content-Length header, or -1 if it is missing or no number.
	 */
	public long getContentLength()
	{
		String value = headers.get("Content-Length");
		if (value != null)
		{
			try
			{
				return Long.parseLong(value.trim());
			}
			catch (NumberFormatException ex)
			{
				// treated as missing
			}
		}
		return -1;
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public Iterator getHeaderNames()
	{
		return headers.keys();
	}

	public String getHttpVersion()
	{
		return status.getProtocol();
	}

	public int getStatus()
	{
		return status.getCode();
	}

	public String getStatusDescription()
	{
		return status.getDescription();
	}

	public boolean hasDocument()
	{
		return document != null;
	}

	public boolean hasStream()
	{
		return stream != null;
	}

	public String toString()
	{
		return status.toString();
	}
}
