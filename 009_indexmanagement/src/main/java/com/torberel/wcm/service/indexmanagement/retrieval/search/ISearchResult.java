package com.torberel.wcm.service.indexmanagement.retrieval.search;

import com.torberel.wcm.repository.IResource;

/**
 * A hit of a search: the resource and its rank.
 */
public interface ISearchResult
{
  public IResource getResource();

  public float getRankValue();
}
