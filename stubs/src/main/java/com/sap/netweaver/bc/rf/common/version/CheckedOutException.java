/*
 * Stand-in for the repository framework's CheckedOutException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.version;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class CheckedOutException extends ResourceException {
  public CheckedOutException(String message) { super(message); }
  public CheckedOutException(String message, String rid) { super(message, rid); }
}
