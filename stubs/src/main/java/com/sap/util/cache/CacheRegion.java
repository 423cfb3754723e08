/*
 * Stand-in for a region of the cluster cache (outside code not in this commit).
 */
package com.sap.util.cache;

public class CacheRegion {
  private final String name;
  private final CacheFacade facade;

  CacheRegion(String name) {
    this.name = name;
    this.facade = new CacheFacade(name);
  }

  public String getName() {
    return name;
  }

  public CacheFacade getCacheFacade() {
    return facade;
  }
}
