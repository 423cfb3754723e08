/*
 * Declares forward-only iteration over URI values, with no removal step.
 */
package com.torberel.wcm.util.uri;

public interface IUriIterator
{
	boolean hasNext();

	URI next();
}
