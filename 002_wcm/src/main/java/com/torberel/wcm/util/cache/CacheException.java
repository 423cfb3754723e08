package com.torberel.wcm.util.cache;

import com.torberel.wcm.WcmException;

/**
 * Exception class for chache operations.
 */
public class CacheException extends WcmException
{

	/**
	 * No message constructor.
	 */
	public CacheException()
	{
		super();
	}

	/**
	 * Constructor with a message that describes the problem.
	 * @param s - the problem description.
	 */
	public CacheException(String s)
	{
		super(s);
	}

	/**
	 * Exception wrapper
	 * @param e - an exception to wrap in the <code>CacheException</code>.
	 */
	public CacheException(Exception e)
	{
		// CacheFactory routes every failure that is not already a CacheException through this
		// constructor, so callers see one exception type.
		super(e);
	}
}
