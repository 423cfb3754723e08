/*
 * Stand-in for the configuration framework's IConfigClass (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

public interface IConfigClass {
  String getName();

  /** The name of the attribute that identifies a configurable of this class. */
  String getIdAttributeName();

  /** The definition of the attribute, or null. */
  IConfigAttribute getAttribute(String name);

  /** Whether this class is the named class or derived from it. */
  boolean isA(String className);
}
