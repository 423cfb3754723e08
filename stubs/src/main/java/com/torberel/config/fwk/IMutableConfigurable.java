/*
 * Stand-in for the configuration framework's IMutableConfigurable (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

public interface IMutableConfigurable extends IConfigurable {
  void setId(String id) throws ConfigException;
}
