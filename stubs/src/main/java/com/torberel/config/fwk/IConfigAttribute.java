/*
 * Stand-in for the configuration framework's IConfigAttribute (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

public interface IConfigAttribute {
  String getName();

  /** "string" (the default), "boolean", "integer", "long" or "enumerate". */
  String getType();

  String getDefaultValue();
}
