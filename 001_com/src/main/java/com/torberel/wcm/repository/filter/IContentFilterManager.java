package com.torberel.wcm.repository.filter;

import com.torberel.wcm.WcmException;

/**
 * Supplies IContentFilter wrappers for read and write access.
 */
public interface IContentFilterManager extends IFilterManager
{
	// get the filter instance to wrap an IContent instance
	public IContentFilter getFilterForRead(IContentFilter content) throws WcmException;

	/**
	 * Wraps content for writing; the read counterpart is above.
	 */
	public IContentFilter getFilterForWrite(IContentFilter content) throws WcmException;
}
