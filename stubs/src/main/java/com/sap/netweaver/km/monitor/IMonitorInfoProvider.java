/*
 * Stand-in for the portal monitor's IMonitorInfoProvider (outside code not in this commit).
 */
package com.sap.netweaver.km.monitor;

import com.sap.netweaver.km.monitor.data.MonitorData;

public interface IMonitorInfoProvider {
  MonitorData retrieveMonitorData();
}
