package com.torberel.wcm.repository.filter;

import com.torberel.wcm.repository.IPropertyNameList;

/**
 * A filter manager of type PROPERTY.
 *
 * @see AbstractPropertyFilterManager
 */
public interface IPropertyFilterManager extends IFilterManager
{
  /**
   * The names of the properties the filter changes on read, or null for all.
   */
  public IPropertyNameList getFilteredPropertyNamesForRead();
}
