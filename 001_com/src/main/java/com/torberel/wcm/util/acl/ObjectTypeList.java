/*
 * A mutable object-type collection backed by a LinkedList: add appends in order and allows
 * duplicates and null, and iterator wraps the list's own iterator.
 */
package com.torberel.wcm.util.acl;

import java.util.LinkedList;
import java.util.List;

public final class ObjectTypeList implements IObjectTypeList
{
  private List m_list = null;

  public ObjectTypeList()
  {
    m_list = new LinkedList();
  }

  public void add(IObjectType objectType)
  {
    m_list.add(objectType);
  }

  public IObjectTypeListIterator iterator()
  {
    return new ObjectTypeListIterator(m_list.iterator());
  }
}
