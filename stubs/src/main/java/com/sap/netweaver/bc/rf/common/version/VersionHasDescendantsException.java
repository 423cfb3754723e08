/*
 * Stand-in for the repository framework's VersionHasDescendantsException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.version;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class VersionHasDescendantsException extends ResourceException {
  public VersionHasDescendantsException(String message) { super(message); }
  public VersionHasDescendantsException(String message, String rid) { super(message, rid); }
}
