/*
 * Extends IResourceList with a settable type string and a property map per resource;
 * setPropertyBag can throw WcmException.
 */
package com.torberel.wcm.repository;

import java.util.Map;

public interface ITypedResourceList extends IResourceList {
  public String getType();

  public void setType(String type);

  public Map getPropertyBag(IResource res);

  public void setPropertyBag(IResource res, Map propertyBag) throws com.torberel.wcm.WcmException;
}
