/*
 * Stand-in for the configuration framework's SimpleProperty (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

public class SimpleProperty implements IConfigProperty {
  private final String name;
  private final String value;

  public SimpleProperty(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValueAsString() {
    return value;
  }

  public Object getValueAsObject() {
    return value;
  }

  public String toString() {
    return name + "=" + value;
  }
}
