/*
 * Stand-in for the configuration framework's IConfigAttributeEnumerate (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

public interface IConfigAttributeEnumerate extends IConfigAttribute {
  /** The values the attribute may take. */
  String[] getValues();
}
