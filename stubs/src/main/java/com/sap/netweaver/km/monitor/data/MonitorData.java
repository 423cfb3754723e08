/*
 * Stand-in for the portal monitor's MonitorData (outside code not in this commit).
 */
package com.sap.netweaver.km.monitor.data;

public class MonitorData {
  private final StatusInfo status;
  private final StatusInfoList statusInfos;
  private final ConfigData config;
  private final StructuredDataList structuredData;
  private final URLList urls;
  private final RollingLogList logs;

  public MonitorData(StatusInfo status, StatusInfoList statusInfos, ConfigData config, StructuredDataList structuredData,
      URLList urls, RollingLogList logs) {
    this.status = status;
    this.statusInfos = statusInfos;
    this.config = config;
    this.structuredData = structuredData;
    this.urls = urls;
    this.logs = logs;
  }

  public StatusInfo getStatus() {
    return status;
  }

  public StatusInfoList getStatusInfos() {
    return statusInfos;
  }

  public ConfigData getConfigData() {
    return config;
  }

  public StructuredDataList getStructuredData() {
    return structuredData;
  }

  public URLList getURLs() {
    return urls;
  }

  public RollingLogList getLogs() {
    return logs;
  }
}
