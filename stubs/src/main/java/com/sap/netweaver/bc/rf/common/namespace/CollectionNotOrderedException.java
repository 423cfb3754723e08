/*
 * Stand-in for the repository framework's CollectionNotOrderedException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.namespace;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public class CollectionNotOrderedException extends ResourceException {
  public CollectionNotOrderedException(String message) { super(message); }
  public CollectionNotOrderedException(String message, String rid) { super(message, rid); }
}
