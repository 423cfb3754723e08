package com.torberel.wcm.service.indexmanagement.retrieval.search;

/**
 * The value ranges of a property among the hits of a search.
 */
public interface IPropertyRangeList
{
  public int size();
}
