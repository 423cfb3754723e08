package com.torberel.wcm.repository.filter;

/**
 * A filter manager of type NAMESPACE.
 *
 * @see AbstractNamespaceFilterManager
 */
public interface INamespaceFilterManager extends IFilterManager
{
}
