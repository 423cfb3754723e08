/*
 * Declares a possibly relative reference with a fragment that can be resolved against a base IUri;
 * HttpUrl.resolve takes getUri as the whole result when isAbsolute is true.
 */
package com.torberel.wcm.util.uri;

public interface IUriReference
{
	IUriReference appendPath(String segment) throws UnsupportedOperationException;
	IUriReference setQuery(String query);

	String getFragmentIdentifier();
	String getScheme();
	String getAuthority();
	String getPath();
	String getQuery();

	IUri getUri();

	boolean isAbsolute();

	IUriReference resolveWith(IUri baseUri) throws IllegalArgumentException;

	String toExternalForm();
}
