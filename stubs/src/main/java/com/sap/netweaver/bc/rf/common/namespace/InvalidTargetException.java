/*
 * Stand-in for the repository framework's InvalidTargetException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.namespace;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class InvalidTargetException extends ResourceException {
  public InvalidTargetException(String message) { super(message); }
  public InvalidTargetException(String message, String rid) { super(message, rid); }
}
