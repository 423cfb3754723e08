/*
 * A typed forward iterator over object types that offers hasNext and next only.
 */
package com.torberel.wcm.util.acl;

public interface IObjectTypeListIterator
{
  public boolean hasNext();
  public IObjectType next();
}
