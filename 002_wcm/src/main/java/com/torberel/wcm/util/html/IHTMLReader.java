/*
 * Declares an HTML reader that takes its source from a byte stream, with or without a named
 * encoding, or from a character Reader. It holds two handlers: a structured IHTMLContentHandler
 * and a raw ITextContentHandler. parse runs over the input, while parseNextEvent advances one
 * event and returns a boolean.
 */
package com.torberel.wcm.util.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public interface IHTMLReader {
	
	public IHTMLContentHandler getContentHandler();

	public ITextContentHandler getRawContentHandler();

	public void setContentHandler(IHTMLContentHandler contHandler);

	public void setRawContentHandler(ITextContentHandler contHandler);
	
	
	public String getEncoding() throws HTMLException, IOException;

	public void setSource(InputStream ins) throws HTMLException, IOException;
	public void setSource(InputStream ins, String encoding) throws HTMLException, IOException;
	public void setSource(Reader r) throws HTMLException, IOException;

	public void parse() throws HTMLException, IOException;
	public boolean parseNextEvent() throws HTMLException, IOException;

	public void discard();

}
