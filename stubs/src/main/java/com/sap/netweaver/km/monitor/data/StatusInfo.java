/*
 * Stand-in for the portal monitor's StatusInfo (outside code not in this commit).
 */
package com.sap.netweaver.km.monitor.data;

public class StatusInfo {
  private final Status status;
  private final String message;

  public StatusInfo(Status status, String message) {
    this.status = status;
    this.message = message;
  }

  public Status getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }

  public String toString() {
    return status + ": " + message;
  }
}
