/*
 * Stand-in for the repository framework's ResourceException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.exception;

public class ResourceException extends Exception {
  private final String rid;

  public ResourceException() { this(null, null, null); }
  public ResourceException(String message) { this(message, null, null); }
  public ResourceException(String message, String rid) { this(message, rid, null); }
  public ResourceException(String message, Throwable cause) { this(message, null, cause); }

  public ResourceException(String message, String rid, Throwable cause) {
    super(message, cause);
    this.rid = rid;
  }

  /** The id of the resource the failure concerns, or null. */
  public String getRID() {
    return rid;
  }
}
