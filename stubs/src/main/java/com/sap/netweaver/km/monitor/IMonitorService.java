/*
 * Stand-in for the portal monitor's IMonitorService (outside code not in this commit).
 */
package com.sap.netweaver.km.monitor;

public interface IMonitorService {
  /** Registers the provider under its category and id (a later one with the same ids replaces it). */
  void registerInfoProvider(String category, String id, IMonitorInfoProvider provider);
}
