/*
 * Stand-in for the component runtime's StartupException (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

public class StartupException extends Exception {
  public StartupException(String message) { super(message); }
  public StartupException(Throwable cause) { super(cause == null ? null : cause.getMessage(), cause); }
  public StartupException(String message, Throwable cause) { super(message, cause); }
}
