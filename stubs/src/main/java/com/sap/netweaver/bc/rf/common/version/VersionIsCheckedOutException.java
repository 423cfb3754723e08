/*
 * Stand-in for the repository framework's VersionIsCheckedOutException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.version;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class VersionIsCheckedOutException extends ResourceException {
  public VersionIsCheckedOutException(String message) { super(message); }
  public VersionIsCheckedOutException(String message, String rid) { super(message, rid); }
}
