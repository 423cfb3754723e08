package com.sap.netweaver.bc.rf.common.property;

/*
 * Stand-in for the repository framework's PropertyReadOnlyException (outside code not in this commit).
 */
public class PropertyReadOnlyException extends AbstractPropertyException {
  public PropertyReadOnlyException(String message, String rid, String propertyName) { super(message, rid, propertyName); }
}
