package com.torberel.wcm.repository;

/**
 * Iterates over the properties of a property map.
 *
 * @see PropertyIterator
 */
public interface IPropertyIterator
{
  public boolean hasNext();

  public IProperty next();

  public void remove();
}
