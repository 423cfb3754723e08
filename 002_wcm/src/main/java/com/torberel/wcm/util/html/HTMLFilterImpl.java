package com.torberel.wcm.util.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Base of HTML filters: it reads through its parent reader, receives the parent's events and
 * passes each one on to its own content handler (if one is set). Subclasses override the event
 * methods to look at or change the events and call super to pass them on.
 */
public class HTMLFilterImpl implements IHTMLFilter, IHTMLContentHandler
{
	private IHTMLReader parent;
	private IHTMLContentHandler contentHandler;

	public HTMLFilterImpl()
	{
	}

	public HTMLFilterImpl(IHTMLReader parent)
	{
		this.parent = parent;
	}

	public IHTMLReader getParent()
	{
		return parent;
	}

	public void setParent(IHTMLReader newparent)
	{
		parent = newparent;
	}

	public IHTMLContentHandler getContentHandler()
	{
		return contentHandler;
	}

	public void setContentHandler(IHTMLContentHandler contHandler)
	{
		contentHandler = contHandler;
	}

	/**
	 * The raw text goes straight from the parent to the handler.
	 */
	public ITextContentHandler getRawContentHandler()
	{
		return parent != null ? parent.getRawContentHandler() : null;
	}

	public void setRawContentHandler(ITextContentHandler contHandler)
	{
		checkParent();
		parent.setRawContentHandler(contHandler);
	}

	public String getEncoding() throws HTMLException, IOException
	{
		checkParent();
		return parent.getEncoding();
	}

	public void setSource(InputStream ins) throws HTMLException, IOException
	{
		checkParent();
		parent.setSource(ins);
	}

	public void setSource(InputStream ins, String encoding) throws HTMLException, IOException
	{
		checkParent();
		parent.setSource(ins, encoding);
	}

	public void setSource(Reader r) throws HTMLException, IOException
	{
		checkParent();
		parent.setSource(r);
	}

	public void parse() throws HTMLException, IOException
	{
		setupParse();
		parent.parse();
	}

	public boolean parseNextEvent() throws HTMLException, IOException
	{
		setupParse();
		return parent.parseNextEvent();
	}

	public void discard()
	{
		if (parent != null)
			parent.discard();
	}

	private void setupParse() throws HTMLException
	{
		checkParent();
		if (parent.getContentHandler() != this)
			parent.setContentHandler(this);
	}

	private void checkParent() throws IllegalStateException
	{
		if (parent == null)
			throw new IllegalStateException("no parent reader set");
	}

	// IHTMLContentHandler: pass every event on

	public void startDocument() throws HTMLException
	{
		if (contentHandler != null)
			contentHandler.startDocument();
	}

	public void endDocument() throws HTMLException
	{
		if (contentHandler != null)
			contentHandler.endDocument();
	}

	public void characters(char[] ch, int start, int length) throws HTMLException
	{
		if (contentHandler != null)
			contentHandler.characters(ch, start, length);
	}

	public void startElement(IHTMLElementStart elem) throws HTMLException
	{
		if (contentHandler != null)
			contentHandler.startElement(elem);
	}

	public void endElement(IHTMLElement elem) throws HTMLException
	{
		if (contentHandler != null)
			contentHandler.endElement(elem);
	}
}
