/*
 * A typed forward iterator over permissions that offers hasNext and next only.
 */
package com.torberel.wcm.util.acl;

public interface IAclPermissionListIterator
{
  public boolean hasNext();
  public IAclPermission next();
}
