package com.torberel.wcm.repository.filter;

/**
 * A namespace filter, handed out by a namespace filter manager.
 *
 * @see AbstractNamespaceFilterManagerEnums
 */
public interface INamespaceFilter extends IFilter
{
}
