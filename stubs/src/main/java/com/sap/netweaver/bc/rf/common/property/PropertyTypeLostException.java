/*
 * Stand-in for the repository framework's PropertyTypeLostException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.property;

public class PropertyTypeLostException extends AbstractPropertyException {
  public PropertyTypeLostException(String message, String rid, String propertyName) { super(message, rid, propertyName); }
}
