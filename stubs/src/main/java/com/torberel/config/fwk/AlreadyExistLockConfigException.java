/*
 * Stand-in for the configuration framework's AlreadyExistLockConfigException (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

/** Thrown when another client holds the plugin lock. */
public class AlreadyExistLockConfigException extends LockConfigException {
  public AlreadyExistLockConfigException(String message) {
    super(message);
  }

  public AlreadyExistLockConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
