/*
 * Stand-in for the repository framework's OperationNotAllowedException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.exception;

public class OperationNotAllowedException extends ResourceException {
  public OperationNotAllowedException(String message) { super(message); }
  public OperationNotAllowedException(String message, String rid) { super(message, rid); }
}
