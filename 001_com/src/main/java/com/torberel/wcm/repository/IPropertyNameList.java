/*
 * Ordered list of property names with access and insertion by index. It sorts with a raw
 * Comparator, gives a java.util.List through toList, and returns a list without the system
 * property names.
 */
package com.torberel.wcm.repository;

import java.util.Comparator;
import java.util.List;

/**
 * An ordered list of property names.
 *
 * @see PropertyNameList
 */
public interface IPropertyNameList
{
  public IPropertyName get(int index);

  public int size();

  public boolean add(IPropertyName p);

  public void add(int index, IPropertyName p);

  public IPropertyNameListIterator listIterator();

  public List toList();

  public void sort(Comparator c);

  public IPropertyNameList getListWithoutSystemPropertyNames();
}
