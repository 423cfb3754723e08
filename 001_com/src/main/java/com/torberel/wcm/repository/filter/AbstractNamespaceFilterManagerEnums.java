/*
 * Adds two abstract methods to the namespace filter manager base: one returns a filter for
 * reading, given a filter and a NamespaceFilterMode, and one returns a filter for writing.
 */
package com.torberel.wcm.repository.filter;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.enums.NamespaceFilterMode;

public abstract class AbstractNamespaceFilterManagerEnums extends AbstractNamespaceFilterManager
{
	public abstract INamespaceFilter getFilterForRead(INamespaceFilter nsFilterInc, NamespaceFilterMode mode) throws WcmException;
	public abstract INamespaceFilter getFilterForWrite(INamespaceFilter properties) throws WcmException;
}
