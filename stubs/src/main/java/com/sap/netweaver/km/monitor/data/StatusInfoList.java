/*
 * Stand-in for the portal monitor's StatusInfoList (outside code not in this commit).
 */
package com.sap.netweaver.km.monitor.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatusInfoList {
  private final List entries = new ArrayList();

  public void putEntry(StatusInfo entry) {
    entries.add(entry);
  }

  public List getEntries() {
    return Collections.unmodifiableList(entries);
  }

  public String toString() {
    return entries.toString();
  }
}
