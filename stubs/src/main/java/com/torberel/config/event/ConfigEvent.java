/*
 * Stand-in for the configuration framework's ConfigEvent (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.event;

import com.torberel.config.fwk.IConfigUri;

import java.util.EventObject;

public class ConfigEvent extends EventObject {
  public static final int CONFIGMANAGER_INITIALIZED = 1;
  public static final int CONFIGMANAGER_TERMINATED = 2;
  public static final int CONFIGURABLE_ADDED = 3;
  public static final int CONFIGURABLE_UPDATED = 4;
  public static final int CONFIGURABLE_DELETED = 5;
  public static final int CONFIGURABLE_LOADED = 6;

  private final int type;
  private final IConfigUri sourceUri;

  public ConfigEvent(Object source, int type, IConfigUri sourceUri) {
    super(source);
    this.type = type;
    this.sourceUri = sourceUri;
  }

  public int getType() {
    return type;
  }

  /** The configuration manager or configurable the event is about. */
  public IConfigUri getSourceUri() {
    return sourceUri;
  }

  public String toString() {
    return "ConfigEvent[" + type + ", " + sourceUri + "]";
  }
}
