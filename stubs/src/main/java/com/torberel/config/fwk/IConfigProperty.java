/*
 * Stand-in for the configuration framework's IConfigProperty (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

public interface IConfigProperty {
  String getName();

  /** The value as text, or null when the property is not set. */
  String getValueAsString();

  /** The value in the type the config class gives the attribute (Boolean, Integer, Long or String). */
  Object getValueAsObject();
}
