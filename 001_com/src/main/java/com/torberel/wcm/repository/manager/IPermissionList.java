package com.torberel.wcm.repository.manager;

/**
 * A list of permissions.
 */
public interface IPermissionList
{
  public IPermissionListIterator iterator();
}
