/*
 * Stand-in for the component runtime's ConfigurationException (host runtime not in this commit).
 */
package com.torberel.wcm.crt.configuration;

public class ConfigurationException extends Exception {
  public ConfigurationException(String message) { super(message); }
  public ConfigurationException(String message, Throwable cause) { super(message, cause); }
}
