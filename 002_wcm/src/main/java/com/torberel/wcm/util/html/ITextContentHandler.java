/*
 * Declares callbacks for raw text: a start signal, character chunks given as a slice of an array,
 * and an end signal.
 */
package com.torberel.wcm.util.html;

import java.io.IOException;

public interface ITextContentHandler {
	
    public void textCharacters(char ch[], int start, int length) throws IOException;
	public void endTextDocument() throws IOException; 
	public void startTextDocument() throws IOException;

}
