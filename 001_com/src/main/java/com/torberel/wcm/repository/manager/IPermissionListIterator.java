package com.torberel.wcm.repository.manager;

/**
 * Iterates over a permission list.
 */
public interface IPermissionListIterator
{
  public boolean hasNext();

  public IPermission next();
}
