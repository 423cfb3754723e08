package com.torberel.wcm.repository;

/**
 * Iterates over a property name list.
 *
 * @see PropertyNameListIterator
 */
public interface IPropertyNameListIterator
{
  public boolean hasNext();

  public IPropertyName next();
}
