package com.torberel.wcm.service.indexmanagement.retrieval.search;

/**
 * A search whose hits are fetched in pages.
 */
public interface ISearchSession
{
  public int getTotalNumberResultKeys();

  /** The hits from index start (from 1) to end (inclusive). */
  public ISearchResultList getSearchResults(int start, int end) throws com.torberel.wcm.WcmException;
}
