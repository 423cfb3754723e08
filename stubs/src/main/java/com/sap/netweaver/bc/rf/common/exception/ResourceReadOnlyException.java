/*
 * Stand-in for the repository framework's ResourceReadOnlyException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.exception;

public class ResourceReadOnlyException extends ResourceException {
  public ResourceReadOnlyException(String message) { super(message); }
  public ResourceReadOnlyException(String message, String rid) { super(message, rid); }
}
