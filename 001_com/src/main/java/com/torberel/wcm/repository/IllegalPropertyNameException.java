/*
 * A property exception that is itself an IName, carrying the rejected namespace and local name.
 * Callers can read the name straight off the exception, and can get the namespace either raw or
 * with null mapped to an empty string.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.util.name.IName;

public class IllegalPropertyNameException extends AbstractPropertyException implements IName {

  private String namespace;
  private String name;
  
  public IllegalPropertyNameException(String msg, com.torberel.wcm.util.uri.RID resourceID, String namespace, String name) {
    // Passes null as the third superclass argument, because this path has no property name object
    // to give.
    super(msg, resourceID, null);
    this.namespace = namespace;
    this.name = name;
  }

  public IllegalPropertyNameException(com.sap.netweaver.bc.rf.common.property.AbstractPropertyException newEx, IPropertyName propName, String namespace, String name) {
    super(newEx, propName);
    this.namespace = namespace;
    this.name = name;
  }
  
  public String getName() {
    return name;
  }

  public String getNamespaceOrNull() {
    return namespace; 
  }

  public String getNamespace() {
    // Maps a null namespace to "", while getNamespaceOrNull keeps null visible.
    return (namespace == null ? "" : namespace);
  }

}
