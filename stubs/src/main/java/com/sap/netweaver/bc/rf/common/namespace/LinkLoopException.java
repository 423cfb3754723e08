/*
 * Stand-in for the repository framework's LinkLoopException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.namespace;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class LinkLoopException extends ResourceException {
  public LinkLoopException(String message) { super(message); }
  public LinkLoopException(String message, String rid) { super(message, rid); }
}
