/*
 * Stand-in for the component runtime's ComponentState (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

public final class ComponentState {
  public static final ComponentState NOT_INIT = new ComponentState("not initialized");
  public static final ComponentState INIT_ERROR = new ComponentState("initialization error");
  public static final ComponentState RUNNING = new ComponentState("running");
  public static final ComponentState STOPPED = new ComponentState("stopped");

  private final String name;

  private ComponentState(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return name;
  }
}
