/*
 * Immutable pairing of a resource and its rank value. Both are fixed at construction, and the
 * resource is stored as given without a null check.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.search;

import com.torberel.wcm.repository.IResource;

/**
 * A hit of a search (built by AbstractSearchIndexCollection through CrtClassLoaderRegistry).
 */
public class SearchResult implements ISearchResult
{
  private final IResource resource;
  private final float rankValue;

  public SearchResult(IResource resource, float rankValue)
  {
    this.resource = resource;
    this.rankValue = rankValue;
  }

  public IResource getResource()
  {
    return resource;
  }

  public float getRankValue()
  {
    return rankValue;
  }
}
