package com.torberel.wcm.repository;

/**
 * Exposes one long timestamp for the implementing resource.
 */
public interface ITimestampedResource  {
  public long getTimestamp(); 
}
