/*
 * Stand-in for the portal monitor's Status (outside code not in this commit).
 */
package com.sap.netweaver.km.monitor.data;

public final class Status {
  public static final Status OK = new Status("OK");
  public static final Status WARNING = new Status("WARNING");
  public static final Status ERROR = new Status("ERROR");

  private final String name;

  private Status(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }
}
