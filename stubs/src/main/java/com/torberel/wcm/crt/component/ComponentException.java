/*
 * Stand-in for the component runtime's ComponentException (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

public class ComponentException extends Exception {
  public ComponentException(String message) { super(message); }
  public ComponentException(String message, Throwable cause) { super(message, cause); }
}
