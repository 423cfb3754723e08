/*
 * Stand-in for the repository framework's OperationNotCompletedException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.exception;

public class OperationNotCompletedException extends ResourceException {
  public OperationNotCompletedException(String message) { super(message); }
  public OperationNotCompletedException(String message, String rid) { super(message, rid); }
}
