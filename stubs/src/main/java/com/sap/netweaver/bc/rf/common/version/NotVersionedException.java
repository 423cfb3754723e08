/*
 * Stand-in for the repository framework's NotVersionedException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.version;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class NotVersionedException extends ResourceException {
  public NotVersionedException(String message) { super(message); }
  public NotVersionedException(String message, String rid) { super(message, rid); }
}
