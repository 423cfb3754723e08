package com.sap.netweaver.bc.rf.common.property;

/*
 * Stand-in for the repository framework's PropertyNameTooLongException (outside code not in this commit).
 */
public class PropertyNameTooLongException extends AbstractPropertyException {
  public PropertyNameTooLongException(String message, String rid, String propertyName) { super(message, rid, propertyName); }
}
