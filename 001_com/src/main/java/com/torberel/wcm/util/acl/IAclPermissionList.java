/*
 * A sized, iterable list of permissions with its own typed iterator.
 */
package com.torberel.wcm.util.acl;

public interface IAclPermissionList
{
  public IAclPermissionListIterator iterator();
  public int size();
}
