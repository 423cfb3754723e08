/*
 * Stand-in for the repository framework's ResourceNotFoundException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.exception;

public class ResourceNotFoundException extends ResourceException {
  public ResourceNotFoundException(String message) { super(message); }
  public ResourceNotFoundException(String message, String rid) { super(message, rid); }
}
