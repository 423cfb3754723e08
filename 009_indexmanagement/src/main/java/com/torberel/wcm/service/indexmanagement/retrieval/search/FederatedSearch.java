package com.torberel.wcm.service.indexmanagement.retrieval.search;

/**
 * The "federatedSearchInstance" of the index service: makes the query objects.
 */
public class FederatedSearch implements IFederatedSearch
{
  public IQueryEntry getNewQueryEntry()
  {
    return new QueryEntry();
  }

  public IQueryEntryList getNewQueryEntryList()
  {
    return new QueryEntryList();
  }
}
