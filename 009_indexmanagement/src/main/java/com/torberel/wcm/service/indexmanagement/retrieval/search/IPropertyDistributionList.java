package com.torberel.wcm.service.indexmanagement.retrieval.search;

/**
 * How the hits of a search spread over the values of properties.
 */
public interface IPropertyDistributionList
{
  public int size();
}
