/*
 * Stand-in for the repository framework's ContentUnavailableException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.content;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class ContentUnavailableException extends ResourceException {
  public ContentUnavailableException(String message) { super(message); }
  public ContentUnavailableException(String message, String rid) { super(message, rid); }
}
