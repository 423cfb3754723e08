/*
 * Stand-in for the portal monitor service that collects the providers' data (outside code not in this commit).
 */
package com.sap.netweaver.km.monitor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class MonitorService implements IMonitorService {
  private final Map providers = new TreeMap();

  public synchronized void registerInfoProvider(String category, String id, IMonitorInfoProvider provider) {
    providers.put(category + "/" + id, provider);
  }

  /** Current data of every registered provider, keyed "category/id". */
  public Map collect() {
    Map copy;
    synchronized (this) {
      copy = new TreeMap(providers);
    }
    Map result = new LinkedHashMap();
    for (Iterator it = copy.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      result.put(e.getKey(), ((IMonitorInfoProvider) e.getValue()).retrieveMonitorData());
    }
    return result;
  }
}
