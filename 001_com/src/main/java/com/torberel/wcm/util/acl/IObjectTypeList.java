/*
 * An iterable collection of object types that exposes a typed iterator and no size.
 */
package com.torberel.wcm.util.acl;

public interface IObjectTypeList
{
  public IObjectTypeListIterator iterator();
}
