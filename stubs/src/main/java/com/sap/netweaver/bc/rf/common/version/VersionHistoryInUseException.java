/*
 * Stand-in for the repository framework's VersionHistoryInUseException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.version;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class VersionHistoryInUseException extends ResourceException {
  public VersionHistoryInUseException(String message) { super(message); }
  public VersionHistoryInUseException(String message, String rid) { super(message, rid); }
}
