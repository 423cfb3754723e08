/*
 * Stand-in for the repository framework's ResourceNotCollectionException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.exception;

public class ResourceNotCollectionException extends ResourceException {
  public ResourceNotCollectionException(String message) { super(message); }
  public ResourceNotCollectionException(String message, String rid) { super(message, rid); }
}
