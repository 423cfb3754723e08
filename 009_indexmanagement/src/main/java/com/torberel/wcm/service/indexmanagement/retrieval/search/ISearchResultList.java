package com.torberel.wcm.service.indexmanagement.retrieval.search;

/**
 * The hits of a search, best first.
 */
public interface ISearchResultList
{
  public int size();

  public ISearchResult get(int index);

  public void add(ISearchResult result);

  public ISearchResultListIterator listIterator();
}
