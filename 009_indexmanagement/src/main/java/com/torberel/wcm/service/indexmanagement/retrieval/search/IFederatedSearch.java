package com.torberel.wcm.service.indexmanagement.retrieval.search;

/**
 * Makes the query objects of the search (the index service hands it out as its
 * "federatedSearchInstance").
 */
public interface IFederatedSearch
{
  public IQueryEntry getNewQueryEntry();

  public IQueryEntryList getNewQueryEntryList();
}
