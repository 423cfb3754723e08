package com.torberel.config.fwk;

/*
 * Stand-in for the configuration framework's IConfigurable (host runtime not in this commit; see Configuration).
 */
public interface IConfigurable extends IConfigItem {
  IConfigClass getConfigClass();

  /** The property that identifies the configurable. */
  IConfigProperty getId();

  String getIdValue();

  IConfigProperty[] getProperties();

  /** The property, or null when the configurable has no value and the class no default for it. */
  IConfigProperty getProperty(String name);

  String getPropertyValue(String name);

  /** A copy under another id, not yet stored. */
  IMutableConfigurable doClone(String newId) throws ConfigException;

  /** Stores the configurable in its plugin (adds it when new). */
  void commit() throws ConfigException;
}
