/*
 * Stand-in for the configuration framework's client context (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

final class ClientContext implements IConfigClientContext {
  private final String userId;
  private final String configManagerName;

  ClientContext(String userId, String configManagerName) {
    this.userId = userId;
    this.configManagerName = configManagerName;
  }

  public String getUserId() {
    return userId;
  }

  public String getConfigManagerName() {
    return configManagerName;
  }

  public String toString() {
    return "ConfigClientContext[" + userId + ", " + configManagerName + "]";
  }
}
