/*
 * Stand-in for the repository framework's ResourceNameUnassignableException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.namespace;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class ResourceNameUnassignableException extends ResourceException {
  public ResourceNameUnassignableException(String message) { super(message); }
  public ResourceNameUnassignableException(String message, String rid) { super(message, rid); }
}
