package com.sap.netweaver.bc.rf.common.namespace;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

/*
 * Stand-in for the repository framework's CollectionNotOrderedException (outside code not in this commit).
 */
public class CollectionNotOrderedException extends ResourceException {
  public CollectionNotOrderedException(String message) { super(message); }
  public CollectionNotOrderedException(String message, String rid) { super(message, rid); }
}
