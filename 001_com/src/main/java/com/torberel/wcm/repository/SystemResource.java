package com.torberel.wcm.repository;

/**
 * Singleton implementation of ISystemResource.
 */
public class SystemResource implements ISystemResource {
  private static SystemResource singleton = null;

  /**
   * Default constructor that is private. Implementation of this class is a singleton.
   */
  private SystemResource() {
  }

  /**
   * GetInstance implementation for singleton
   * @return Reference to the single instance
   */
  public static SystemResource getInstance() {
    // The instance is created lazily on the first call, and later calls return that same object.
    if (singleton == null)
      singleton = new SystemResource();
    return singleton;
  }
}
