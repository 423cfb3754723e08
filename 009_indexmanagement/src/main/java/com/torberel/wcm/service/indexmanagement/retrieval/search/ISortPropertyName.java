package com.torberel.wcm.service.indexmanagement.retrieval.search;

import com.torberel.wcm.repository.IPropertyName;

/**
 * The property a search result is sorted by, and the order.
 */
public interface ISortPropertyName
{
  public IPropertyName getPropertyName();

  public boolean isAscending();
}
