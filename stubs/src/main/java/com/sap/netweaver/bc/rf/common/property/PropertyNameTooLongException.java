/*
 * Stand-in for the repository framework's PropertyNameTooLongException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.property;

public class PropertyNameTooLongException extends AbstractPropertyException {
  public PropertyNameTooLongException(String message, String rid, String propertyName) { super(message, rid, propertyName); }
}
