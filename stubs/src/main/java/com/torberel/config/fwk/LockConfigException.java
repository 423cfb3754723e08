/*
 * Stand-in for the configuration framework's LockConfigException (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

/** Thrown when a plugin lock can't be taken or given back. */
public class LockConfigException extends ConfigException {
  public LockConfigException(String message) {
    super(message);
  }

  public LockConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
