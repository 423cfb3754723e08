/*
 * Stand-in for the repository framework's OperationNotSupportedException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.exception;

public class OperationNotSupportedException extends ResourceException {
  public OperationNotSupportedException(String message) { super(message); }
  public OperationNotSupportedException(String message, String rid) { super(message, rid); }
}
