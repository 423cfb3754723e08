/*
 * Stand-in for the configuration framework's CannotAccessConfigException (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

/** Thrown when a plugin, configurable or file can't be read or written. */
public class CannotAccessConfigException extends ConfigException {
  public CannotAccessConfigException(String message) {
    super(message);
  }

  public CannotAccessConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
