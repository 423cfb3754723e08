/*
 * Checked exception whose message puts "Syntax error: " before the given text.
 */
package com.torberel.wcm.util.regex.re;

public class RESyntaxException extends Exception
{
	public RESyntaxException(String errorString)
	{
		super(
					"Syntax error: "+
					errorString
				 );
	}
};
