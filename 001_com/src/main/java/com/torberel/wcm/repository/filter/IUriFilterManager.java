package com.torberel.wcm.repository.filter;

/**
 * A filter manager of type URI.
 *
 * @see AbstractUriFilterManager
 */
public interface IUriFilterManager extends IFilterManager
{
}
