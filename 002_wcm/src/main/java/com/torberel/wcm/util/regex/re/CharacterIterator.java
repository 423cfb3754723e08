package com.torberel.wcm.util.regex.re;

/**
 * isEnd lets callers test a position before calling charAt or substring on it.
 */
public interface CharacterIterator
{
	/** Return the string as a String. Starts at offset and
	* continues for #len characters.
	*/
	public String substring(int index, int len);

	/** Return the string as a String. Starts at offset and
	* continues until the end of the input.
	*/
	public String substring(int index);

	/** Return the character at position #index.
	 */
	public char charAt(int pos);

	/** Return true if #index is off the end of the input
	* (i.e. there is nothing to parse).
	*/
	public boolean isEnd(int pos);
}
