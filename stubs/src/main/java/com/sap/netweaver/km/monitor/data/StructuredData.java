/*
 * Stand-in for the portal monitor's StructuredData (outside code not in this commit).
 */
package com.sap.netweaver.km.monitor.data;

public class StructuredData {
  private final Label label;
  private final PropertyList properties;

  public StructuredData(Label label, PropertyList properties) {
    this.label = label;
    this.properties = properties;
  }

  public Label getLabel() {
    return label;
  }

  public PropertyList getProperties() {
    return properties;
  }

  public String toString() {
    return label + " " + properties;
  }
}
