package com.sap.netweaver.km.monitor;

import com.sap.netweaver.km.monitor.data.MonitorData;

/*
 * Stand-in for the portal monitor's IMonitorInfoProvider (outside code not in this commit).
 */
public interface IMonitorInfoProvider {
  MonitorData retrieveMonitorData();
}
