/*
 * Stand-in for the repository framework's ResourceNameInvalidException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.namespace;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class ResourceNameInvalidException extends ResourceException {
  public ResourceNameInvalidException(String message) { super(message); }
  public ResourceNameInvalidException(String message, String rid) { super(message, rid); }
}
