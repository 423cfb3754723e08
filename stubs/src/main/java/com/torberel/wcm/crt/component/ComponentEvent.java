/*
 * Stand-in for the component runtime's ComponentEvent (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

import java.util.EventObject;

public class ComponentEvent extends EventObject {
  public static final class Type {
    public static final Type COMPONENT_ADDED = new Type("component added");
    public static final Type COMPONENT_REMOVED = new Type("component removed");

    private final String name;

    private Type(String name) {
      this.name = name;
    }

    public String toString() {
      return name;
    }
  }

  private final Type type;
  private final String componentUri;
  private final Class componentClass;

  public ComponentEvent(Object source, Type type, String componentUri, Class componentClass) {
    super(source);
    this.type = type;
    this.componentUri = componentUri;
    this.componentClass = componentClass;
  }

  public Type getType() {
    return type;
  }

  /** The uri under which CrtSystem.lookupComponentByUri finds the component. */
  public String getComponentUri() {
    return componentUri;
  }

  public Class getComponentClass() {
    return componentClass;
  }

  public String toString() {
    return type + ": " + componentUri;
  }
}
