package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

/**
 * The AbstractPropertyException is a general class which indicates problems with
 * properties of internal resources.
 */
public class AbstractPropertyException extends ResourceException {

  /**
   * Every constructor assigns this, so it is null only when the caller passes null.
   */
  private IPropertyName name = null;

  /**
   * Creates a new AbstractPropertyException.
   * @param msg a message.
   * @param propertyName the propertyName.
   * @param resourceID the URI.
   * 
   */
  public AbstractPropertyException(String msg, URI resourceID, IPropertyName propertyName) {
    // Not logged on construction; the property name is kept apart from the message.
    super(msg, resourceID, false);
    name = propertyName;
  }
  
  /**
   * Creates a new AbstractPropertyException.
   * @param msg a message.
   * @param propertyName the propertyName.
   * @param resourceID the RID.
   * 
   */
  public AbstractPropertyException(String msg, RID resourceID, IPropertyName propertyName) {
    super(msg, resourceID, false);
    name = propertyName;
  }
  
  /**
   * Creates a new AbstractPropertyException from a non public version.
   * 
   * @param newEx the new exception.
   * @param propertyName the name of the property.
   */
  public AbstractPropertyException(com.sap.netweaver.bc.rf.common.property.AbstractPropertyException newEx, IPropertyName propertyName) {
    // No log flag is passed here, so logging follows the one-argument superclass constructor,
    // unlike the other two constructors.
    super(newEx); 
    name = propertyName;
  }
      
  /**
   * 
   * @return the name of the property.
   */
  public IPropertyName getPropertyName() {
    return name;   
  }
}
