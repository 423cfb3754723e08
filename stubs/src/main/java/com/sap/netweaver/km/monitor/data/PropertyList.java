/*
 * Stand-in for the portal monitor's PropertyList (outside code not in this commit).
 */
package com.sap.netweaver.km.monitor.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyList {
  private final Map entries = new LinkedHashMap();

  public void putEntry(String name, String value) {
    entries.put(name, value);
  }

  /** The named values, in the order put. */
  public Map getEntries() {
    return Collections.unmodifiableMap(entries);
  }

  public String toString() {
    return entries.toString();
  }
}
