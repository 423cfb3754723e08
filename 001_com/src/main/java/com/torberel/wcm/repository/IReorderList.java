package com.torberel.wcm.repository;

/**
 * An ordered list of positionings handed to {@link ICollection#reorder(IReorderList)}.
 *
 * @see ReorderList
 */
public interface IReorderList
{
  public int size();

  public boolean add(IPositioning positioning);

  public IPositioning get(int index);

  public void add(int index, IPositioning positioning);

  public IReorderListIterator listIterator();
}
