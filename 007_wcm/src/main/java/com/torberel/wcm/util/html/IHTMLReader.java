/*
 * Declares a reader that takes HTML from a byte stream or a character reader and passes what it
 * parses to a content handler. It can parse the whole input at once or one event per call.
 */
package com.torberel.wcm.util.html;

import java.io.IOException;

public interface IHTMLReader {

	public IHTMLContentHandler getContentHandler();
	public void setContentHandler(IHTMLContentHandler contentHandler);

	public String getEncoding() throws HTMLException, IOException;

	public void setSource(java.io.InputStream inputStream)
		throws HTMLException, IOException;
	public void setSource(java.io.InputStream inputStream, String full)
		throws HTMLException, IOException;
	public void setSource(java.io.Reader input)
		throws HTMLException, IOException;

	public void parse() throws HTMLException, IOException;

	public boolean parseNextEvent() throws HTMLException, IOException;

	public void discard();
}
