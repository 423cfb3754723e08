/*
 * Stand-in for the component runtime's ContextException (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

public class ContextException extends Exception {
  public ContextException(String message) { super(message); }
  public ContextException(String message, Throwable cause) { super(message, cause); }
}
