package com.torberel.wcm.repository.filter;

/**
 * A filter manager of type RID.
 *
 * @see AbstractRidFilterManager
 */
public interface IRidFilterManager extends IFilterManager
{
}
