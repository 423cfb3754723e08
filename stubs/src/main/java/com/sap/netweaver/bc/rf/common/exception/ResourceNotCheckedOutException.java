/*
 * Stand-in for the repository framework's ResourceNotCheckedOutException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.exception;

public class ResourceNotCheckedOutException extends ResourceException {
  public ResourceNotCheckedOutException(String message) { super(message); }
  public ResourceNotCheckedOutException(String message, String rid) { super(message, rid); }
}
