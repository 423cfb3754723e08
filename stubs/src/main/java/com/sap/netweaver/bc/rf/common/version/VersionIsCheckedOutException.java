package com.sap.netweaver.bc.rf.common.version;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

/*
 * Stand-in for the repository framework's VersionIsCheckedOutException (outside code not in this commit).
 */
public class VersionIsCheckedOutException extends ResourceException {
  public VersionIsCheckedOutException(String message) { super(message); }
  public VersionIsCheckedOutException(String message, String rid) { super(message, rid); }
}
