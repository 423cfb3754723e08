/*
 * Stand-in for the repository framework's ExpectedCheckInRidException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.version;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class ExpectedCheckInRidException extends ResourceException {
  public ExpectedCheckInRidException(String message) { super(message); }
  public ExpectedCheckInRidException(String message, String rid) { super(message, rid); }
}
