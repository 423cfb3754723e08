package com.torberel.wcm.service.indexmanagement.retrieval.search;

import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.enums.PropertyType;

/**
 * Property helpers of the search: the type of a property and an empty property of that type.
 */
public interface ISearchUtils
{
  public IProperty createInitialProperty(IPropertyName propName) throws ResourceException;

  public PropertyType getPropertyType(IPropertyName propName) throws ResourceException;
}
