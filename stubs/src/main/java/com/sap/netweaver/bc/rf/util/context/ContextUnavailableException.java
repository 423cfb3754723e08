/*
 * Stand-in for the repository framework's ContextUnavailableException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.util.context;

public class ContextUnavailableException extends Exception {
  public ContextUnavailableException(String message) { super(message); }
}
