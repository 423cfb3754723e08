/*
 * Stand-in for the configuration framework's IConfigurable (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

public interface IConfigurable extends IConfigItem {
  IConfigClass getConfigClass();

  /** The property that identifies the configurable. */
  IConfigProperty getId();

  String getIdValue();

  IConfigProperty[] getProperties();

  /** The property, or null when the configurable has no value and the class no default for it. */
  IConfigProperty getProperty(String name);

  String getPropertyValue(String name);

  /** Name to value of the properties; with defaults, unset attributes of the class with a default too. */
  java.util.Map getProperties(boolean withDefaults);

  /** Sets (null: removes) the value in this working copy; commit or the plugin stores it. */
  void setPropertyValue(String name, String value) throws ConfigException;

  /** A copy under another id, not yet stored. */
  IMutableConfigurable doClone(String newId) throws ConfigException;

  /** Stores the configurable in its plugin (adds it when new). */
  void commit() throws ConfigException;
}
