/*
 * Stand-in for the repository framework's ResourceNotVersionException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.version;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class ResourceNotVersionException extends ResourceException {
  public ResourceNotVersionException(String message) { super(message); }
  public ResourceNotVersionException(String message, String rid) { super(message, rid); }
}
