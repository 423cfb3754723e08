/*
 * Stand-in for the configuration framework's uri of a config item (host runtime not in this
 * commit; see Configuration).
 */
package com.torberel.config.fwk;

final class ConfigUri implements IConfigUri {
  private final String manager;
  private final String path;

  ConfigUri(String manager, String path) {
    this.manager = manager;
    this.path = path;
  }

  public String getConfigManagerName() {
    return manager;
  }

  public String getPath() {
    return path;
  }

  public boolean equals(Object other) {
    return other instanceof ConfigUri && ((ConfigUri) other).manager.equals(manager) && ((ConfigUri) other).path.equals(path);
  }

  public int hashCode() {
    return manager.hashCode() * 31 + path.hashCode();
  }

  public String toString() {
    return "config://" + manager + path;
  }
}
