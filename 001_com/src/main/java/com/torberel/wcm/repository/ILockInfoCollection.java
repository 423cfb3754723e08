package com.torberel.wcm.repository;

/**
 * The locks of a resource.
 */
public interface ILockInfoCollection
{
  public ILockInfoIterator iterator();
}
