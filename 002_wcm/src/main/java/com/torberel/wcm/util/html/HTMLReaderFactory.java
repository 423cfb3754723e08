/*
 * Supplies a new HTMLReaderImpl as the IHTMLReader on each call.
 */
package com.torberel.wcm.util.html;

public class HTMLReaderFactory {
	
	public static IHTMLReader createHTMLReader() throws HTMLException{
		return new HTMLReaderImpl();
	}
}
