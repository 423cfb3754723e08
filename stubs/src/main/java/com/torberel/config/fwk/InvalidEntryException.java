/*
 * Stand-in for the configuration framework's InvalidEntryException (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

/** Thrown when an entry (listener domain, property) is not valid. */
public class InvalidEntryException extends ConfigException {
  public InvalidEntryException(String message) {
    super(message);
  }

  public InvalidEntryException(String message, Throwable cause) {
    super(message, cause);
  }
}
