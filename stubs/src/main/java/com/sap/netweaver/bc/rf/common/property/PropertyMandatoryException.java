/*
 * Stand-in for the repository framework's PropertyMandatoryException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.property;

public class PropertyMandatoryException extends AbstractPropertyException {
  public PropertyMandatoryException(String message, String rid, String propertyName) { super(message, rid, propertyName); }
}
