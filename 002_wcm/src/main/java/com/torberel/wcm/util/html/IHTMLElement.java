package com.torberel.wcm.util.html;

import java.io.IOException;
import java.io.Writer;

/**
 * Interface IHTMLElement
 *  
 */
public interface IHTMLElement
{
    /**
     * Retrieve element name.
     * @return Name of the element retrieved.
     */
    String getName();
   
    /**
     * Retrieve length of element name.
     * @return Length of the element name.
     */
    int getNameLength();

    /**
     * Check if element has given name.
     * @param name Name to check.
     * @return True if this element has the given name, false otherwise.
     */
    boolean hasName(String name);
	
    /**
     * Copy the element on the given reusable buffer
     * @param buffer buffer to restore the current element into
     * @param offset starting offset the text starts at
     * @return number of chars copied
     */
    int copyTo(char[] buffer, int offset);

	/**
	* Returns the total number of bytes (or chars) needed to write the element into a byte-array.
	*/
	int length();

    /**
     * Writes the current html-element into Writer
     * @param writer writer to retrieve the current element into
     * @return number of written characters
     */
    int writeTo(Writer writer) throws IOException;
}
