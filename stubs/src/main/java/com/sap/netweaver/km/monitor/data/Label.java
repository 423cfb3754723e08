/*
 * Stand-in for the portal monitor's Label (outside code not in this commit).
 */
package com.sap.netweaver.km.monitor.data;

public class Label {
  private final String text;

  public Label(String text) {
    this.text = text;
  }

  public String toString() {
    return text;
  }
}
