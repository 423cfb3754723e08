package com.torberel.wcm.repository;

/**
 * Iterates over a reorder list.
 *
 * @see ReorderListIterator
 */
public interface IReorderListIterator
{
  public boolean hasNext();

  public IPositioning next();
}
