/*
 * Stand-in for the portal monitor's StructuredDataList (outside code not in this commit).
 */
package com.sap.netweaver.km.monitor.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StructuredDataList {
  private final List entries = new ArrayList();

  public void putEntry(StructuredData entry) {
    entries.add(entry);
  }

  public List getEntries() {
    return Collections.unmodifiableList(entries);
  }

  public String toString() {
    return entries.toString();
  }
}
