/*
 * Stand-in for the repository framework's ResourceNameAlreadyAssignedException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.namespace;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class ResourceNameAlreadyAssignedException extends ResourceException {
  public ResourceNameAlreadyAssignedException(String message) { super(message); }
  public ResourceNameAlreadyAssignedException(String message, String rid) { super(message, rid); }
}
