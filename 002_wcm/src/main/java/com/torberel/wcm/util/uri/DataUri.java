package com.torberel.wcm.util.uri;

/**
 * A "data:" URI (RFC 2397): "[mediatype][;base64],data". The remainder must hold the ','.
 */
public class DataUri extends GenericUri
{
	public DataUri(String remainder) throws IllegalArgumentException
	{
		super("data", remainder);
		if (remainder == null || remainder.indexOf(',') < 0)
			throw new IllegalArgumentException("data uri lacks ',': " + remainder);
	}
}
