/*
 * Declares a URI as a scheme plus remainder that can resolve a reference against itself.
 */
package com.torberel.wcm.util.uri;

public interface IUri
{
	String getScheme();
	String getRemainder();
	IUri resolve(IUriReference ref) throws IllegalArgumentException;
	String toExternalForm();
}
