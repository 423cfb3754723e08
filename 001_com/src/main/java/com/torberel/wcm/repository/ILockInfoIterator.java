package com.torberel.wcm.repository;

/**
 * Iterates over an {@link ILockInfoCollection}.
 */
public interface ILockInfoIterator
{
  public boolean hasNext();

  public ILockInfo next();
}
