package com.sap.netweaver.km.monitor;

/*
 * Stand-in for the portal monitor's IMonitorService (outside code not in this commit).
 */
public interface IMonitorService {
  /** Registers the provider under its category and id (a later one with the same ids replaces it). */
  void registerInfoProvider(String category, String id, IMonitorInfoProvider provider);
}
