/*
 * Stand-in for the repository framework's PropertyTypeMismatchException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.property;

public class PropertyTypeMismatchException extends AbstractPropertyException {
  public PropertyTypeMismatchException(String message, String rid, String propertyName) { super(message, rid, propertyName); }
}
