/*
 * Stand-in for the configuration framework's IConfigUri (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

public interface IConfigUri {
  /** The configuration manager the item belongs to. */
  String getConfigManagerName();

  /** The path of the item inside the manager: a plugin path, with "/" + id for a configurable. */
  String getPath();
}
