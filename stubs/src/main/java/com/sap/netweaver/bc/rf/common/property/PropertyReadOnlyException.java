/*
 * Stand-in for the repository framework's PropertyReadOnlyException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.property;

public class PropertyReadOnlyException extends AbstractPropertyException {
  public PropertyReadOnlyException(String message, String rid, String propertyName) { super(message, rid, propertyName); }
}
