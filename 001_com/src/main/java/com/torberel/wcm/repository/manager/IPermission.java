package com.torberel.wcm.repository.manager;

/**
 * A named permission of a repository manager, e.g. "leaf_read_content".
 *
 * @see Permission
 */
public interface IPermission
{
  public String getName();
}
