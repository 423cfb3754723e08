/*
 * Extends the object factory with two methods that register a resource type against a class.
 */
package com.torberel.wcm.repository.so;

import java.util.Vector;

public interface IMutableObjectFactory extends IObjectFactory
{
  public void registerClass(String resourceType, Class interfaceRef) throws SoException;

  public void registerClass(String resourceType, Class interfaceRef, Vector classRefImpls) throws SoException;

}
