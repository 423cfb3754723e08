/*
 * Stand-in for the cluster cache's region factory (outside code not in this commit). Regions are
 * configured: those named (comma-separated) in the system property "cache.regions", and those
 * defined with defineCacheRegion. An unknown region name gives null.
 */
package com.sap.util.cache;

import java.util.HashMap;
import java.util.Map;

public final class CacheRegionFactory {
  public static final String REGIONS_PROPERTY = "cache.regions";

  private static final CacheRegionFactory INSTANCE = new CacheRegionFactory();

  private final Map regions = new HashMap();

  private CacheRegionFactory() {
    String names = System.getProperty(REGIONS_PROPERTY);
    if (names != null) {
      String[] list = names.split(",");
      for (int i = 0; i < list.length; i++) {
        if (list[i].trim().length() > 0) {
          defineCacheRegion(list[i].trim());
        }
      }
    }
  }

  public static CacheRegionFactory getInstance() {
    return INSTANCE;
  }

  public synchronized CacheRegion getCacheRegion(String name) {
    return (CacheRegion) regions.get(name);
  }

  public synchronized CacheRegion defineCacheRegion(String name) {
    CacheRegion region = (CacheRegion) regions.get(name);
    if (region == null) {
      region = new CacheRegion(name);
      regions.put(name, region);
    }
    return region;
  }
}
