/*
 * Stand-in for the repository framework's AbstractPropertyException (outside code not in this commit).
 */
package com.sap.netweaver.bc.rf.common.property;

import com.sap.netweaver.bc.rf.common.exception.ResourceException;

public abstract class AbstractPropertyException extends ResourceException {
  private final String propertyName;

  protected AbstractPropertyException(String message, String rid, String propertyName) {
    super(message, rid);
    this.propertyName = propertyName;
  }

  public String getPropertyName() {
    return propertyName;
  }
}
