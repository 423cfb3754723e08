/*
 * Stand-in for the repository framework's LockInPlaceException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.lock;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class LockInPlaceException extends ResourceException {
  public LockInPlaceException(String message) { super(message); }
  public LockInPlaceException(String message, String rid) { super(message, rid); }
}
