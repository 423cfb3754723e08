/*
 * Holds the outcome of one property change: the property name, its index among the changes, and
 * the exception it raised, if any.
 */
package com.torberel.wcm.repository;

/**
 * This class represents the execution result of a single property change operation.
 */
public class PropertyChangeResult {

  private IPropertyName propertyName = null;
  private ResourceException exception = null;
  /**
   * Declared as Integer rather than int, so a caller may leave the index null.
   */
  private Integer propChangeIdx = null;

  public PropertyChangeResult(IPropertyName propertyName, 
                              Integer propChangeIdx, 
                              ResourceException ex) {
    exception = ex;
    this.propertyName = propertyName;
    this.propChangeIdx = propChangeIdx;
  }

  public IPropertyName getPropertyName() {
    return propertyName;
  }
  
  public Integer getPropertyChangeIndex() {
    return propChangeIdx;
  }

  public ResourceException getResourceException() {
    return exception;
  }

  /**
   * A null exception marks the change as successful; the name and index play no part in this
   * check.
   */
  public boolean isOK() {
    return (exception == null);
  }
}
