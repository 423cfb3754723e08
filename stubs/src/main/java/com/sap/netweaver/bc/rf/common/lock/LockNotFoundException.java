/*
 * Stand-in for the repository framework's LockNotFoundException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.lock;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class LockNotFoundException extends ResourceException {
  public LockNotFoundException(String message) { super(message); }
  public LockNotFoundException(String message, String rid) { super(message, rid); }
}
