/*
 * Stand-in for the cluster cache's access to one cache region (outside code not in this
 * commit). One server here, so the region is a map in memory. A key ending in "**" given to
 * remove removes every key that starts with the part before it.
 */
package com.sap.util.cache;

import com.sap.util.cache.exception.CacheException;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFacade {
  private static final String WILDCARD = "**";

  private final String region;
  private final Map entries = new ConcurrentHashMap();

  CacheFacade(String region) {
    this.region = region;
  }

  public Object get(Object key) {
    return entries.get(key);
  }

  /**
   * Puts the value under the key. With invalidateOthers the other cluster nodes drop their copy;
   * with synchronous the call returns when they have (one node here: nothing to tell).
   */
  public void put(Object key, Object value, boolean invalidateOthers, boolean synchronous) throws CacheException {
    if (key == null || value == null) {
      throw new CacheException("null key or value for cache region " + region);
    }
    entries.put(key, value);
  }

  public void remove(Object key) {
    String k = key.toString();
    if (k.endsWith(WILDCARD)) {
      String prefix = k.substring(0, k.length() - WILDCARD.length());
      for (Iterator it = entries.keySet().iterator(); it.hasNext();) {
        if (it.next().toString().startsWith(prefix)) {
          it.remove();
        }
      }
    } else {
      entries.remove(key);
    }
  }

  public void removeBundle(Set keys) {
    for (Iterator it = keys.iterator(); it.hasNext();) {
      remove(it.next());
    }
  }

  public void clear() {
    entries.clear();
  }
}
