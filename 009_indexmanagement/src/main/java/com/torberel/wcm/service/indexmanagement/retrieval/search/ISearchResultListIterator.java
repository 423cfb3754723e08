/*
 * Forward-only cursor over hits, with no remove.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.search;

public interface ISearchResultListIterator
{
  public boolean hasNext();

  public ISearchResult next();
}
