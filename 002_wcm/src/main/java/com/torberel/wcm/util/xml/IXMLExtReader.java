/*
 * Extends the SAX XMLReader with an input source set beforehand, a no-argument parse, a stepwise
 * parseNextEvents returning a boolean, and discard.
 */
package com.torberel.wcm.util.xml;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public interface IXMLExtReader extends XMLReader {
	public void setInput(InputSource is) throws SAXException;
	public boolean parseNextEvents() throws SAXException, IOException;
	public void parse() throws IOException, SAXException;
	public void discard();
}
