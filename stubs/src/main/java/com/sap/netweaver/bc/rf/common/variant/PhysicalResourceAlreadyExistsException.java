/*
 * Stand-in for the repository framework's PhysicalResourceAlreadyExistsException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.variant;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class PhysicalResourceAlreadyExistsException extends ResourceException {
  public PhysicalResourceAlreadyExistsException(String message) { super(message); }
  public PhysicalResourceAlreadyExistsException(String message, String rid) { super(message, rid); }
}
