/*
 * Stand-in for the repository framework's OrderPositionInvalidException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.namespace;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class OrderPositionInvalidException extends ResourceException {
  public OrderPositionInvalidException(String message) { super(message); }
  public OrderPositionInvalidException(String message, String rid) { super(message, rid); }
}
