package com.torberel.wcm.repository.filter;

import com.torberel.wcm.WcmException;

/**
 * Counterpart of IContentFilterManager that works on IContentFilter2.
 */
public interface IContentFilterManager2 extends IFilterManager
{
	// get the filter instance to wrap an IVaryingContent instance
	public IContentFilter2 getFilterForRead(IContentFilter2 content) throws WcmException;

	/**
	 * Wraps content for writing; the read counterpart is above.
	 */
	public IContentFilter2 getFilterForWrite(IContentFilter2 content) throws WcmException;
}
