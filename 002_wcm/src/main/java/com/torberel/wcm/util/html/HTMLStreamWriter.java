package com.torberel.wcm.util.html;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Content handler that writes the HTML it receives back out: tags as they stood (with any changes
 * made to their attributes) and text as it came. The writer is flushed at the end of the
 * document.
 */
public class HTMLStreamWriter implements IHTMLContentHandler
{
	private final Writer writer;

	public HTMLStreamWriter(Writer writer)
	{
		this.writer = writer;
	}

	/**
	 * Writes to out in the given encoding (the platform's default when null).
	 */
	public HTMLStreamWriter(OutputStream out, String encoding) throws UnsupportedEncodingException
	{
		this(encoding != null ? new OutputStreamWriter(out, encoding) : new OutputStreamWriter(out));
	}

	public void startDocument() throws HTMLException
	{
	}

	public void endDocument() throws HTMLException
	{
		try
		{
			writer.flush();
		}
		catch (IOException ex)
		{
			throw new HTMLException(ex);
		}
	}

	public void characters(char[] ch, int start, int length) throws HTMLException
	{
		try
		{
			writer.write(ch, start, length);
		}
		catch (IOException ex)
		{
			throw new HTMLException(ex);
		}
	}

	public void startElement(IHTMLElementStart elem) throws HTMLException
	{
		write(elem);
	}

	public void endElement(IHTMLElement elem) throws HTMLException
	{
		write(elem);
	}

	private void write(IHTMLElement elem) throws HTMLException
	{
		try
		{
			elem.writeTo(writer);
		}
		catch (IOException ex)
		{
			throw new HTMLException(ex);
		}
	}
}
