package com.torberel.config.fwk;

/*
 * Stand-in for the configuration framework's IMutableConfigurable (host runtime not in this commit; see Configuration).
 */
public interface IMutableConfigurable extends IConfigurable {
  void setId(String id) throws ConfigException;

  void setPropertyValue(String name, String value) throws ConfigException;
}
