/*
 * Stand-in for the configuration framework's InitialConfigException (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

/** Thrown when the framework or a configuration manager can't be set up. */
public class InitialConfigException extends ConfigException {
  public InitialConfigException(String message) {
    super(message);
  }

  public InitialConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
