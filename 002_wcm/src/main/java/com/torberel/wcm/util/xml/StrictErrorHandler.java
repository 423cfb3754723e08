package com.torberel.wcm.util.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Makes a parser fail on every error, recoverable ones too; warnings are ignored. Without it, a
 * DocumentBuilder prints errors to stderr and goes on.
 */
public class StrictErrorHandler implements ErrorHandler
{
	public void warning(SAXParseException ex) throws SAXException
	{
	}

	public void error(SAXParseException ex) throws SAXException
	{
		throw ex;
	}

	public void fatalError(SAXParseException ex) throws SAXException
	{
		throw ex;
	}
}
