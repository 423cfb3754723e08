package com.torberel.wcm.util.html;

/**
 * Interface IHTMLContentHandler is called during HTML parsing to handle the
 * current parsing state and data.
 *  
 */
public interface IHTMLContentHandler
{
    /**
     * Receive notification of a start of a document.
     * 
     * @throws HTMLException when an error occurs
     */
    void startDocument() throws HTMLException;
    /**
     * Receive notification of the end of a document.
     * 
     * @throws HTMLException when an error occurs
     */
    void endDocument() throws HTMLException;
    /**
     * Receive notification of character data within an HTML element.
     * @param ch buffer holding the characters
	 * @param start offset of the first character in the buffer
     * @param length number of characters
     * 
     * @throws HTMLException when an error occurs
     */
    void characters(char[] ch, int start, int length) throws HTMLException;
    /**
     * Receive notification of a start element.
     * @param elem the start element
     * 
     * @throws HTMLException when an error occurs
     */
    void startElement(IHTMLElementStart elem) throws HTMLException;

    /**
     * Receive notification of an end element.
     * @param elem the end element
     * 
     * @throws HTMLException when an error occurs
     */
    void endElement(IHTMLElement elem) throws HTMLException;
}
