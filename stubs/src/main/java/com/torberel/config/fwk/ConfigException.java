/*
 * Stand-in for the configuration framework's ConfigException (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

public class ConfigException extends Exception {
  public ConfigException(String message) {
    super(message);
  }

  public ConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
