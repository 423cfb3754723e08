/*
 * Stand-in for the repository framework's TuccConstraintViolationException (outside code not in this commit).
 */
package com.sap.netweaver.bc.tuccmonitor;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class TuccConstraintViolationException extends ResourceException {
  public TuccConstraintViolationException(String message, String rid) { super(message, rid); }
}
